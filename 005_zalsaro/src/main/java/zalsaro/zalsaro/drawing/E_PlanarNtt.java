package zalsaro.zalsaro.drawing;

import java.io.IOException;
import java.util.Objects;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;

/**
 * Base for entities placed in a plane. The plane is given by an origin and a unit normal. The
 * entity also has a rotation around the normal and an optional uniform scale, which is null when
 * the entity has none.
 */
public abstract class E_PlanarNtt extends E_Ntt {

    protected E_PlanarNtt(short type){
	super(type);
    }
    /**
     * Origin and normal are copied into new vectors so the copy never shares them with obj. The
     * Double scale is immutable, so sharing it is harmless.
     */
    protected E_PlanarNtt(short type, E_PlanarNtt obj){
	super(type);
        this.origin = new E_Vt(obj.origin);
        this.normal = new E_Vt(obj.normal);
        this.rotation = obj.rotation;
        this.scale = obj.scale;
    }
    
    protected E_PlanarNtt(short type, double ox, double oy, double oz, E_Vt normal, 
  		    double angle, Double scale){
	  super(type);
        this.origin = new E_Vt(ox, oy, oz);
        // The normal must exist before setNormal runs, because setNormal copies into it and then
        // normalizes it.
        this.normal = new E_Vt(0, 0, 1);
        if(normal != null) setNormal(normal);
        this.rotation = angle;
        // The scale starts as null, so only setScale, which validates, can give the entity a
        // scale.
        this.scale = null;
        if(scale != null) setScale(scale);
    }
    
    /**
     * the origin of this entity
     * the default origin is 0,0,0
     * @see #getOrigin(E_Vt)
     */
    protected E_Vt origin;
    /**
     * the normal vector of this entity
     * the default normal is 0,0,1
     */
    protected E_Vt normal;

    /**
     * an angle of rotation around the normal of the entity.
     */
    protected double rotation;
    /**
     * a uniform scale of this entity, or null if the entity has none.
     * @see #setScale(double)
     */
      
    protected Double scale;
	
    /**
     * Return the view transformation matrix of this planar entity,
     * built from its origin and normal.
     *
     * @param directTransformation tell if the direct transformation
     *        or the inverse transformation matrix is requested.
     * @param m the matrix receiving the transformation.
     * @return the view transformation matrix.
     */
    public E_Mt getViewTransformation(boolean directTransformation, E_Mt m){
        // Only the origin and the normal feed the matrix. Rotation and scale are not part of it.
        return E_Toolkit.getViewTransformation(directTransformation,
                                               m,
                                               origin, normal, null,
                                               1.0, 0.0, 0, false);
    }

    /**
     * add a polar offset of the given angle to vt and transform it by m.
     */
    protected static E_Vt rotatedVector(double angle, E_Mt m, E_Vt vt){
	// Modifies vt in place and returns the same object.
	vt.addPolar(angle, 10.0);
	vt.transform(m);
	return vt;
    }
    
    /**
     * return the origin of this entity.
     */
    public E_Vt getOrigin(E_Vt o) {
        // Copies into the caller's vector, so the internal origin is never handed out.
        o.setCoordinates(origin);
        return o;
    }
    /**
     * set the normal of this entity
     * the normal is normalized 
     * @see #getNormal(E_Vt)
     */
    public void setNormal(E_Vt n) {
        normal.setCoordinates(n);
        normal.normalize(0);
    }
    /**
     * return the normal of this entity.
     * returned normal vector is normalized.
     * @see #setNormal(E_Vt)
     */ 
    public E_Vt getNormal(E_Vt o) {
        o.setCoordinates(normal);
        return o;
    }
     

    /**
     * get the rotation of this entity.
     * @see #setRotation(double)
     */
    public double getRotation(){
	return rotation;
    }

    /**
     * set the rotation of this entity.
     * @see #getRotation()
     */
    public void setRotation(double angle){
	this.rotation = angle;
    }


    /**
     * set the scale of this entity.
     * @throws IllegalArgumentException if the scale is not a positive finite value.
     */
    protected void setScale(double d){
        
        // Zero, negatives, anything up to 1.0E-7, infinities and NaN are rejected. On a throw the
        // previous scale is kept.
        if (d <= 1.0E-7 || Double.isInfinite(d) || Double.isNaN(d))
            throw new IllegalArgumentException("invalid scale value: " + d);
        scale = d;
    }

    @Override
    public boolean equals(Object entity){ 
       // The casts below assume super.equals returns true only for another E_PlanarNtt.
       // Objects.equals treats two null scales as equal.
       if(!super.equals(entity)) return false;
        return this.origin.equals(((E_PlanarNtt)entity).origin) &&
	       this.normal.equals(((E_PlanarNtt)entity).normal) &&
	       this.rotation == ((E_PlanarNtt)entity).rotation &&
	       Objects.equals(this.scale, ((E_PlanarNtt)entity).scale);
    }

    
    /**
     * transform the origin and normal of this planar entity with a
     * matrix and update its rotation accordingly.
     * @param m 4x4 matrix
     */
    @Override
    public void transform(E_Mt m){
	// The view matrix and reference vector must be taken before transformWithScale changes the
	// origin and normal. Afterwards they would describe the new plane instead of the old one.
	E_Mt mt = getViewTransformation(true, new E_Mt());

	E_Vt vt = rotatedVector(rotation, mt, new E_Vt());

	// Passing null makes the entity's own scale the one that is applied and updated.
	transformWithScale(m, null);

	// mt is reused as scratch for the inverse view of the new plane. Its old content is no longer
	// needed. The new rotation is the angle of the reference vector in the new plane's
	// coordinates.
	vt.transform(combineViewTransform(m, mt));
        rotation = E_Toolkit.roundDiff(vt.angle(null), rotation);
    }

    /**
     * The normal is turned into a second point, origin + normal * scale, and both points go
     * through mt. Their difference is the transformed normal, and its length is the new scale. For
     * example, scale 2 under a uniform scaling by 3 gives a normal of length 6, so the scale
     * becomes 6. Returns the updated factor, or null when factor is null.
     */
    protected Double transformWithScale(E_Mt mt, Double factor){
    	// factor (or else the entity scale) is applied to the normal before
    	// the transformation and recomputed from the transformed normal
    	if(factor != null) normal.mul(factor.doubleValue());
        else 
            if(scale != null) normal.mul(scale.doubleValue());
	
	// The normal becomes a point before transforming, so the translation in mt cancels out in the
	// subtraction below.
	normal.add(origin);

	normal.transform(mt);
	origin.transform(mt);
	
	normal.sub(origin);

	if(factor != null)
            factor = E_Toolkit.roundDiff(normal.distance(), factor.doubleValue());
	else if(scale != null)
            scale = E_Toolkit.roundDiff(normal.distance(), scale.doubleValue());
        // Normalizing last keeps the normal at unit length whatever scaling mt contains.
        normal.normalize(0);
	return(factor);
    }

    /**
     * return a copy of m multiplied by the inverse view transformation.
     */
    protected E_Mt combineViewTransform(E_Mt m, E_Mt t){
	// Works on a copy, so the caller's m is left unchanged.
	E_Mt result = new E_Mt(m);
        result.multiply(getViewTransformation(false, t));
	return result;
    }


    /**
     * write attributes of this entity on a stream.
     * @param stream the output stream
     */
    @Override
    protected void write(Stream stream) throws IOException{
	super.write(stream);
        stream.write(Tag.p, origin);
        // Default values are not written: a normal of 0,0,1, a rotation of 0, and a scale that is
        // null or 1.0.
        if(!normal.equals(0, 0, 1))
            stream.write(Tag.q, normal);
	// Type 64 is cast to E_Ellipse. When it is a circle, its rotation is not written.
	if(rotation != 0 && (type != 64 || ((E_Ellipse)this).isCircle()==false))
            stream.writeReal(Tag.a, rotation);
	if(scale != null && scale.doubleValue() != 1.0)
            stream.writeReal(Tag.d, scale);
    } 

    /**
     * read attributes of this entity from a stream.
     * @param stream the input stream
     */
    @Override
    protected void read(Stream stream, Tag key) throws IOException{
        switch(key){
	case p: 
            stream.readVt(origin);
            break;
        case n: 
        // Tags n and q both fill the normal.
        case q: 
            stream.readVt(normal);
            break;
	case a: 
            rotation = stream.readReal(0);
            break;
	case s:
	case d:  
            // A scale tag is applied only if the entity already has a scale. An invalid value is
            // reported through the stream and the previous scale is kept.
            if(scale != null){
                try{
                    setScale(stream.readReal(1.0));
                } 
                catch (IllegalArgumentException e) {
                    stream.showError(e.getMessage());
                }
            }
            break;
        default:
            super.read(stream, key);
        }
    }

}

/*
 * Keeps an entity as its own copies of at least three points. Constructors and setVts all go
 * through initVertices, which checks the count and copies each point, while reading from a stream
 * fills the array directly. viewTransform finds a plane through the points, moves them onto z = 0
 * and reports whether they are flat; transform, equals and write work vertex by vertex.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;

public class E_Polyline extends E_Ntt implements E_Storable { 
      
    /**
     * the array of points defining the vertices of the polyline.
     * @see #getVts()
     * @see #setVts(E_Vt[])
     * @see #setVts(Object[])
     */
    protected E_Vt[] vertices;

    
    E_Polyline(){
	this((short) 2);
    }

    protected E_Polyline(short type) {
      super(type);
    }
    
    public E_Polyline(E_Polyline obj){
	this((short) 2, obj.vertices);
    }
    
    public E_Polyline(E_Vt[] vts){
	this((short) 2, vts);
    }

    protected E_Polyline(short type, E_Vt[] vts){
	super(type);
    	setVts(vts);
    }

    public E_Polyline(Object[] vts){
	this((short) 2, vts);
    }

    protected E_Polyline(short type, Object[] vts){
	super(type);
	setVts(vts);
    }

    /**
     * get the points vector array.
     * @see #setVts(E_Vt[])
     * @see #setVts(Object[])
     */
    public E_Vt[] getVts(){
	// Returns the internal array itself, so changes to it or to its points change this polyline.
	return (vertices);
    }

    /**
     * set the points vector array from copies of the given points.
     * @see #getVts()
     * @see #setVts(Object[])
     */
    public void setVts(E_Vt[] vts) {
        initVertices(vts, null);
    }

    /**
     * set the points vector array.
     * @param vts an array of E_Vt objects, which are copied.
     * @see #getVts()
     * @see #setVts(E_Vt[])
     */
    public void setVts(Object[] vts) {
        initVertices(null, vts);
    }

    /**
     * Only one of the two arrays is used: vts when it is non-null, otherwise objs, whose elements
     * are cast to E_Vt. Fewer than 3 points throw, and type 8 also rejects more than 4; on a throw
     * the previous vertices are kept.
     */
    protected void initVertices(E_Vt[] vts, Object[] objs) {
        boolean vtArray = vts != null;
        int length = vtArray ? vts.length : objs.length;
        if (length < 3) {
            throw new IllegalArgumentException("a polyline must have at least 3 points (use a line).");
        } else if (type == 8 && length > 4) {
            throw new IllegalArgumentException("the number of bezier control point is greater then 4 (use a spline).");
        } else {
            vertices = new E_Vt[length];

            for (int cpt = 0; cpt < vertices.length; ++cpt) {
                vertices[cpt] = vtArray ? new E_Vt(vts[cpt]) : new E_Vt((E_Vt) objs[cpt]);
            }
        }
    }
    
    
    /**
     * transform the polyline to the plane z = 0.
     * @return the applied view transformation if the polyline is planar,
     * otherwise null.
     */
    public E_Mt viewTransform(E_Vt vt1, E_Vt vt2, double tol){
        // Scans triples from i = 2, taking the edges from vertices[i] to the two vertices before
        // it, and stops at the first i for which normalize(tol) on their mulV result returns true;
        // if none does, null is returned before any vertex changes.
        int i = 2;

	do{
            vt1.setCoordinates(vertices[i-2]);
            vt2.setCoordinates(vertices[i-1]);

            vt1.sub(vertices[i]);
            vt2.sub(vertices[i]);
	    vt2.mulV(vt1);
            if(vt2.normalize(tol)) break;
        }while(++i < vertices.length);

	if(i == vertices.length) return null;

	double maxValue;
        double maxValueAbs = Math.abs(vt2.getX());
        double yValueAbs = Math.abs(vt2.getY());
        double zValueAbs = Math.abs(vt2.getZ());

        // The component with the largest magnitude is made positive, z winning only when strictly
        // largest, then y over x; for example (0.6, 0, -0.8) becomes (-0.6, 0, 0.8).
        if(zValueAbs > maxValueAbs && zValueAbs > yValueAbs) 
	    maxValue = vt2.getZ();	    
        else if(yValueAbs > maxValueAbs) 
	    maxValue = vt2.getY();
        else 
	    maxValue = vt2.getX();
    
       	if(maxValue < 0) vt2.invert();

        vt1.setToMidpoint(vertices);
	E_Mt mt = E_Toolkit.getViewTransformation(false, 
					     new E_Mt(), 
					     vt1, vt2, null,
					     1.0, 0.0, 0.0, false);

	// The vertices are moved in place here and stay moved even when null is returned below; the
	// caller's vt1 and vt2 keep the midpoint and the normal.
	transform(mt);

	vt1 = new E_Vt();
        vt2 = new E_Vt();
	E_Vt.minMax(vertices, true, vt1, vt2);

        // The points count as planar when their z extent rounds to zero at tol.
        return E_Toolkit.roundOff(vt2.getZ()-vt1.getZ(), tol) != 0 ? null : mt;
    }
    
    @Override
    public boolean equals(Object p){ 
       if(!super.equals(p)) return false;
        // Vertices are compared pairwise in order, so the same points listed in another order are
        // not equal.
        if(this.vertices.length != ((E_Polyline)p).vertices.length) return false;
        for(int i = 0;i < this.vertices.length; i++)
	    if(!this.vertices[i].equals(((E_Polyline)p).vertices[i])) return false;
        return true;
    }

    @Override
    public void transform(E_Mt m){
	for(E_Vt p: vertices) {
            p.transform(m);
        }
    }
	
    @Override
    public E_Ntt duplicate(E_Ntt properties){
	    E_Polyline entity = new E_Polyline(this);
	    if(properties != null)
		entity.setProperties(properties);
	    return entity;
    }

    @Override
    public void write(Stream stream) throws IOException { 
	super.write(stream);
        stream.write(Tag.a, vertices);
    }
    
    @Override
    public void initRead(E_Storable e) {}

    @Override
    public void read(Stream stream, Tag key) throws IOException {
        switch(key){
            case a: 
                // Reads at least 3 points, passing a maximum of 4 for type 8 as initVertices
                // enforces and -1 otherwise; the points bypass initVertices.
                vertices = stream.readVts(3, type == 8 ? 4 : -1);
                break;
            default:
                super.read(stream, key);
        }
    }

    @Override
    public void addStoredChild(E_Storable e) {}

    @Override
    public void endRead() {}
    

}

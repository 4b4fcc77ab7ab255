/*
 * A spline entity of type 32 that adds a start and an end tangent point to the smooth-polygon
 * vertices; E_SPolygon uses them as the outer control points of the first and last segments. The
 * points are recomputed whenever vertices are set and written under tags b and c. On reading, they
 * come from the stream or, when absent, are rebuilt in endRead.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;

public class E_Spline extends E_SPolygon
{
  
    /**
     * the start tangent point: the second vertex mirrored
     * through the first vertex.
     * @see #getStartTangentPoint()
     */
    private E_Vt startTangent;
    /**
     * the end tangent point: the next to last vertex mirrored
     * through the last vertex.
     * @see #getEndTangentPoint()
     */
    private E_Vt endTangent;


    
    public E_Spline(E_Spline obj){
	super((short) 32, obj);
	// initVertices already ran inside the super constructor and created fresh tangent objects, so
	// here they take obj's values, which need not equal the recomputed ones after a read.
	startTangent.setCoordinates(obj.startTangent);
	endTangent.setCoordinates(obj.endTangent);
    }
    
    public E_Spline(E_Vt[] vts){
	super((short) 32, vts);
    }
    
    public E_Spline(Object[] vts){
	super((short) 32, vts);
    }

    /**
     * initializes start tangent and end tangent.
     * @see #getStartTangentPoint()
     * @see #getEndTangentPoint()
     */
    @Override
    protected void initVertices(E_Vt[] vts, Object[] objs) {
	super.initVertices(vts, objs);
	computeStartTangent();
	computeEndTangent();
    }

    /**
     * The second vertex mirrored through the first, 2*v0 - v1: for v0 = (0,0,0) and v1 = (1,2,0)
     * it is (-1,-2,0).
     */
    private void computeStartTangent(){
	E_Vt vt1 = new E_Vt(vertices[0]);
	startTangent = new E_Vt(vt1);
	vt1.sub(vertices[1]);
	startTangent.add(vt1);
    }
    
    /**
     * Same rule at the other end: twice the last vertex minus the next to last.
     */
    private void computeEndTangent(){
	E_Vt vt1 = new E_Vt(vertices[vertices.length-1]);
	endTangent = new E_Vt(vt1);
	vt1.sub(vertices[vertices.length-2]);
	endTangent.add(vt1);
    }
    
    /**
     * @return the start tangent point
     */
    public E_Vt getStartTangentPoint(){
	// Returns the stored object, not a copy.
	return startTangent;
    }
    
    /**
     * @return the end tangent point
     */
    public E_Vt getEndTangentPoint(){
	return endTangent;
    }

    @Override
    public E_Vt[] createControlPointsArray(){
	return super.createControlPointsArray();
    }
    
    @Override
    public boolean equals(Object p){ 
	if(!super.equals(p)) return false;
        return this.startTangent.equals(((E_Spline)p).startTangent)&&
               this.endTangent.equals( ((E_Spline)p).endTangent);
    }

    @Override
    public E_Ntt duplicate(E_Ntt properties){
	    E_Spline entity = new E_Spline(this);
	    if(properties != null) entity.setProperties(properties);
	    return entity;
    }
	
     @Override
     public void write(Stream stream) throws IOException { 
        super.write(stream);
        
        stream.write(Tag.b, startTangent); 
        stream.write(Tag.c, endTangent);
     }


     @Override
     public void initRead(E_Storable e) {
         super.initRead(e);
         // Clearing both tangents lets endRead tell which ones the stream supplied.
         startTangent = null;
         endTangent = null;
     }

     @Override
     public void read(Stream stream, Tag key) throws IOException {
         switch(key){
             case a: 
                 // Passes -1 as the maximum for this type, instead of taking the E_Polyline case.
                 vertices = stream.readVts(3, -1);
                 break;
             case b:  
                 startTangent = stream.readVt(new E_Vt());
                 break;
             case c:  
                 endTangent = stream.readVt(new E_Vt());
                 break;
             default:
                 super.read(stream, key);
         }
     }

     @Override
     public void endRead() {
         super.endRead();
         // A missing tangent is rebuilt from the vertices read, so this must run after every read
         // call.
         if(startTangent == null) computeStartTangent();
         if(endTangent == null) computeEndTangent();
     }

}

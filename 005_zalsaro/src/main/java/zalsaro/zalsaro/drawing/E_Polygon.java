/*
 * A polyline entity of type 4 whose constructors pass the points to E_Polyline, which checks and
 * copies them.
 */
package zalsaro.zalsaro.drawing;

public class E_Polygon extends E_Polyline
{
  
    E_Polygon(){
	super((short) 4);
    }

    public E_Polygon(E_Polygon obj){
	super((short) 4, obj.vertices);
    }

    public E_Polygon(E_Vt[] pts){
	super((short) 4, pts);
    }

    public E_Polygon(Object[] pts){
	super((short) 4, pts);
    }
    
    @Override
    public E_Ntt duplicate(E_Ntt properties){
   	    // The copy constructor copies every vertex, so the duplicate shares no points with this
   	    // polygon.
   	    E_Polygon entity = new E_Polygon(this);
   	    if(properties != null)
   		entity.setProperties(properties);
   	    return entity;
        }

}

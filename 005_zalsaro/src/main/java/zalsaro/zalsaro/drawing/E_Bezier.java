package zalsaro.zalsaro.drawing;

/**
 * Bezier curve entity.
 */
@SuppressWarnings("serial")
public class E_Bezier extends E_Polyline implements E_Multiline
{
   /** Function cache; indexed orders are
    * 0 = closed, quadric
    * 1 = closed, cubic
    * 2 = open, quadric
    * 3 = open, cubic */
   private static double[][][] cache =
   { (double[][])null, (double[][])null, (double[][])null, (double[][])null };

   /**
    * Segments to draw open splines.
    */
   private static final int SEGMENTS_OPEN = 8;

   /**
    * Segments to draw closed splines.
    */
   private static final int SEGMENTS_CLOSED = 24;

   /**
    * Standard constructor.
    * @param bezier
    */
   public E_Bezier(E_Bezier bezier)
   {
      super((short) 8, bezier.vertices);
   }

   /**
    * 
    * Standard constructor.
    * 
    * @param vertices
    */
   public E_Bezier(E_Vt[] vertices)
   {
      super((short) 8, vertices);
   }

   /**
    * 
    * Standard constructor.
    * 
    * @param data
    */
   public E_Bezier(Object[] data)
   {
      super((short) 8, data);
   }

   /* (non-Javadoc)
    * @see zalsaro.zalsaro.drawing.E_Polyline#duplicate(zalsaro.zalsaro.drawing.E_Ntt)
    */
   public E_Ntt duplicate(E_Ntt inheritFrom)
   {
      E_Bezier bezier = new E_Bezier(this);
      if(inheritFrom != null)
         bezier.setProperties(inheritFrom);
      return bezier;
   }

   /* (non-Javadoc)
    * @see zalsaro.zalsaro.drawing.E_Polyline#createPolyline(boolean, zalsaro.zalsaro.drawing.E_Mt)
    */
   public E_Polyline createPolyline(boolean closed, E_Mt transform)
   {
      // The flag selects closed sampling with 24 segments; otherwise open sampling with 8.
      int segm = closed ? SEGMENTS_CLOSED : SEGMENTS_OPEN;
      // Holds segm + 1 points: the two fixed ends plus segm - 1 computed inner points.
      E_Vt[] vts = new E_Vt[segm + 1];
      E_Vt vt = new E_Vt();

      double[][] fn = basis(closed, segm);
      // The curve passes through its first and last control points, so they are copied exactly and
      // only inner points are evaluated.
      vts[0] = new E_Vt(vertices[0]);
      for(int d = 1; d < segm; d++)
      {
         vts[d] = new E_Vt();
         // Basis columns start at the first inner sample, hence sd = d - 1.
         for(int v = 0, sd = d - 1; v < vertices.length; v++)
         {
            vt.setCoordinates(vertices[v]);
            vt.mul(fn[v][sd]);
            vts[d].add(vt);
         }
      }
      vts[segm] = new E_Vt(vertices[vertices.length - 1]);

      E_Polyline polyline = new E_Polyline();
      polyline.vertices = vts;
      return polyline;
   }

   /**
    * Get a function for an order.
    * 
    * @param closed
    *           boolean closed
    * @param order
    *           int order
    */
   private double[][] basis(boolean closed, int order)
   {
      // The cache slot depends only on the closed flag and on whether there are more than 3
      // vertices (cubic) or not (quadratic). Segment counts are fixed per flag, so one table per
      // slot fits every curve of that kind.
      int p = closed ? 0 : 2;
      if(vertices.length > 3)
         p++;
      if(cache[p] == null)
         cache[p] = bernstein(vertices.length - 1, order);
      return cache[p];
   }

   /**
    * Compute the Bernstein basis values for the inner sample points.
    * 
    * @param degree
    *           curve degree
    * @param order
    *           number of segments
    * @return double[][]
    */
   private static double[][] bernstein(int degree, int order)
   {
      int num = order - 1;
      double[][] mp = new double[degree + 1][num];

      for(int sd = 0; sd < num; sd++)
      {
         // Sample parameter. For order 8 and sd 0, s1 = 0.125 and s0 = 0.875, giving quadratic
         // weights 0.765625, 0.21875 and 0.015625, which sum to 1.
         double s1 = (double)(sd + 1) / order, s0 = 1 - s1;
         mp[0][sd] = Math.pow(s0, degree);
         if(degree == 2)
            mp[1][sd] = 2 * s0 * s1;
         else
         {
            mp[1][sd] = 3 * Math.pow(s0, 2) * s1;
            mp[2][sd] = 3 * s0 * Math.pow(s1, 2);
         }
         mp[degree][sd] = Math.pow(s1, degree);
      }
      return mp;
   }
}

package zalsaro.zalsaro.drawing;

/**
 * An arc is an ellipse extension with a start angle and a sweep angle.
 * 
 */
@SuppressWarnings("serial")
public class E_Arc extends E_Ellipse
{
   /**
    * Start angle in radians.
    */
   private double angleStart;
   /**
    * Sweep angle in radians.
    */
   private double angle;

   /**
    * Copy constructor.
    * @param arc
    */
   public E_Arc(E_Arc arc)
   {
      // Fields are copied directly because the source's start angle is already normalized.
      super((short) 128, arc);
      this.angleStart = arc.angleStart;
      this.angle = arc.angle;
   }

   /**
    * Full arc definition constructor.
    * 
    * @param origin
    *            vector origin
    * @param normal
    *            vector normal
    * @param radius_x
    *            radius on X-axis
    * @param radius_y
    *            radius on Y-axis
    * @param rotationAngle
    *            rotation angle in radians
    * @param angleStart
    *            start angle in radians
    * @param angle
    *            angle in radians
    */
   public E_Arc(E_Vt origin, E_Vt normal, double radius_x, double radius_y,
         double rotationAngle, double angleStart, double angle)
   {
      this(origin.getX(), origin.getY(), origin.getZ(), normal, radius_x,
            radius_y, rotationAngle, angleStart, angle);
   }

   /**
    * Full arc definition constructor.
    * 
    * @param x
    *            vector origin x-coordinate
    * @param y
    *            vector origin y-coordinate
    * @param z
    *            vector origin z-coordinate
    * @param normal
    *            vector normal
    * @param radius_x
    *            radius on X-axis
    * @param radius_y
    *            radius on Y-axis
    * @param rotationAngle
    *            rotation angle in radians
    * @param angleStart
    *            start angle in radians
    * @param angle
    *            angle in radians
    */
   public E_Arc(double x, double y, double z, E_Vt normal, double radius_x,
         double radius_y, double rotationAngle, double angleStart, double angle)
   {
      super((short) 128, x, y, z, normal, radius_x, radius_y, rotationAngle);
      setAngleStart(angleStart);
      this.angle = angle;
   }

   /**
    * Get start angle in radians.
    * 
    * @return double the start angle
    */
   public double getAngleStart()
   {
      return angleStart;
   }

   /**
    * Set the start angle in the range [0, 2pi).
    * 
    * @param angleStart
    *            the start angle to set in radians
    */
   public void setAngleStart(double angleStart)
   {
      // Normalized into [0, 2pi), so -pi/2 is stored as 3pi/2. The sweep angle is never normalized
      // and may be negative.
      this.angleStart = E_Toolkit.zeroTo2pi(angleStart);
   }

   /**
    * Get angle in radians.
    * 
    * @return Returns the angle.
    */
   public double getAngle()
   {
      return angle;
   }

   /**
    * Set angle to passed value
    * 
    * @param angle
    *            The angle to set.
    */
   public void setAngle(double angle)
   {
      this.angle = angle;
   }

   /* (non-Javadoc)
    * @see zalsaro.zalsaro.drawing.E_Ellipse#equals(java.lang.Object)
    */
   public boolean equals(Object obj)
   {
      if(super.equals(obj) == false)
         return false;
      // Exact double comparison, so angles that differ only by rounding make arcs unequal.
      return angleStart == ((E_Arc)obj).angleStart && angle == ((E_Arc)obj).angle;
   }

   /* (non-Javadoc)
    * @see zalsaro.zalsaro.drawing.E_Ellipse#duplicate(zalsaro.zalsaro.drawing.E_Ntt)
    */
   public E_Ntt duplicate(E_Ntt inheritFrom)
   {
      E_Arc arc = new E_Arc(this);
      if(inheritFrom != null)
         arc.setProperties(inheritFrom);
      return arc;
   }

   /**
    * Check whether the passed angle lies within the span of this arc.
    * 
    * @param angle
    *            angle in radians
    * @return boolean true if inside
    */
   public boolean isInside(double angle)
   {
      double a1 = angleStart;
      // End of the span, normalized. For example, start 3pi/2 with sweep pi gives an end of pi/2.
      double a2 = E_Toolkit.zeroTo2pi(angleStart + this.angle);
      // A negative sweep runs the other way from the start, so the bounds are swapped to keep
      // a1..a2 in increasing direction.
      if(this.angle < 0) {
         double memo = a1;
         a1 = a2;
         a2 = memo;
      }
      angle = E_Toolkit.zeroTo2pi(angle);
      if (a1 < a2)
         return angle >= a1 && angle <= a2;
      // Here a1 > a2, so the span wraps through 0. For a1 = 3pi/2 and a2 = pi/2, both 0 and 7pi/4
      // are inside. Bounds are inclusive. When a1 equals a2 (sweep 0 or a multiple of 2pi), every
      // angle counts as inside.
      return angle <= a2 || angle >= a1;
   }
}

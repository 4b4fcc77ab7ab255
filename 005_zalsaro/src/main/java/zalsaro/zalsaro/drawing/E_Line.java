/*
 * Models a 3D line segment by two endpoints and finds where it meets another segment, an ellipse
 * or arc, or a plane given by a point and a normal vector. Each intersects method returns a small
 * status code and writes the segment parameter of its hits into the fields t and t2. The segment
 * test also sets the collinear flag. Callers read these afterwards through the intersects_
 * accessors, so the values hold only until the next call on the same line. Segment tests work in a
 * 2D projection and can retry other projections when the segments overlap there. The segment is
 * saved and restored through Stream under tags a and b.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;

public class E_Line extends E_Ntt implements E_Storable {
   private E_Vt p1;
   private E_Vt p2;
   /**
    * Set on both lines by the segment test: true when they were found parallel and on one line in
    * the projection tried last.
    */
   private boolean collinear;
   /**
    * Parameter along this segment of the last hit, 0 at p1 and 1 at p2; every intersects call that
    * returns -1 leaves it NaN.
    */
   private double t;
   /**
    * Parameter of the second ellipse root; equal to t for a tangent hit.
    */
   private double t2;

   public E_Line(E_Line l) {
      this(l.p1.getX(), l.p1.getY(), l.p1.getZ(), l.p2.getX(), l.p2.getY(), l.p2.getZ());
   }

   public E_Line(E_Vt a, E_Vt b) {
      this(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
   }

   /**
    * Endpoints are always new vertices built from coordinates, so a line shares no E_Vt with the
    * caller or, through the copy constructor, with another line.
    */
   public E_Line(double x1, double y1, double z1, double x2, double y2, double z2) {
      super((short) 1);
      this.p1 = new E_Vt(x1, y1, z1);
      this.p2 = new E_Vt(x2, y2, z2);
   }

   public E_Vt getP1() {
      return this.p1;
   }

   public E_Vt getP2() {
      return this.p2;
   }

   @Override
   public boolean equals(Object obj) {
      // Endpoints are compared in order, so a line with swapped endpoints is not equal.
      if (super.equals(obj)) return this.p1.equals(((E_Line) obj).p1) && this.p2.equals(((E_Line) obj).p2);
      else return false;
   }

   @Override
   public void transform(E_Mt mtf) {
      // Moves the endpoints in place; t, t2 and collinear from earlier tests no longer describe
      // the moved line.
      this.p1.transform(mtf);
      this.p2.transform(mtf);
   }

   @Override
   public E_Ntt duplicate(E_Ntt ins) {
      // The copy constructor gives the duplicate its own endpoint objects.
      E_Line l = new E_Line(this);
      if (ins != null) l.setProperties(ins);
      return l;
   }

   /**
    * With collinear true (plane 0), a pair overlapping in the X-Y projection is retried in X-Z,
    * then Y-Z; with false (plane -1) such a pair returns -1 at once. Returns 2 when the crossing
    * lies within both segments, 1 when only within this one, 0 when outside this one, -1 when
    * there is no single crossing.
    */
   public int intersects(E_Line parm2, boolean collinear, E_Vt thisintr, E_Vt parm2intr) {
      int plane = 0;
      if (!collinear) plane = -1;
      return intersectSegments(plane, this, parm2, thisintr, parm2intr);
   }

   /**
    * plane picks the two axes v and h of the 2D test; the third, b, is only interpolated for the
    * result points. Values -1 and 0 use X-Y with Z as b, 1 uses X-Z with Y, 2 uses Y-Z with X.
    */
   private static int intersectSegments(int plane, E_Line l1, E_Line l2, E_Vt intr1, E_Vt intr2) {
      double l2p1_b;
      double l2p1_h;
      double l2p1_v;
      double l2p2_b;
      double l2p2_h;
      double l2p2_v;
      double l1p1_b;
      double l1p1_h;
      double l1p1_v;
      double l1p2_b;
      double l1p2_h;
      double l1p2_v;
      switch (plane) {
         case 1:
            l1p1_v = l1.p1.getX();
            l1p1_h = l1.p1.getZ();
            l1p1_b = l1.p1.getY();
            l1p2_v = l1.p2.getX();
            l1p2_h = l1.p2.getZ();
            l1p2_b = l1.p2.getY();
            l2p1_v = l2.p1.getX();
            l2p1_h = l2.p1.getZ();
            l2p1_b = l2.p1.getY();
            l2p2_v = l2.p2.getX();
            l2p2_h = l2.p2.getZ();
            l2p2_b = l2.p2.getY();
            break;
         case 2:
            l1p1_v = l1.p1.getY();
            l1p1_h = l1.p1.getZ();
            l1p1_b = l1.p1.getX();
            l1p2_v = l1.p2.getY();
            l1p2_h = l1.p2.getZ();
            l1p2_b = l1.p2.getX();
            l2p1_v = l2.p1.getY();
            l2p1_h = l2.p1.getZ();
            l2p1_b = l2.p1.getX();
            l2p2_v = l2.p2.getY();
            l2p2_h = l2.p2.getZ();
            l2p2_b = l2.p2.getX();
            break;
         default:
            l1p1_v = l1.p1.getX();
            l1p1_h = l1.p1.getY();
            l1p1_b = l1.p1.getZ();
            l1p2_v = l1.p2.getX();
            l1p2_h = l1.p2.getY();
            l1p2_b = l1.p2.getZ();
            l2p1_v = l2.p1.getX();
            l2p1_h = l2.p1.getY();
            l2p1_b = l2.p1.getZ();
            l2p2_v = l2.p2.getX();
            l2p2_h = l2.p2.getY();
            l2p2_b = l2.p2.getZ();
      }

      // Each segment becomes the line aden*v + anum*h + anum2 = 0, with coefficients h2-h1, v1-v2
      // and v2*h1-v1*h2.
      double aden = l1p2_h - l1p1_h;
      double bden = l2p2_h - l2p1_h;
      double anum = l1p1_v - l1p2_v;
      double bnum = l2p1_v - l2p2_v;
      boolean fwdl2 = false;
      boolean fwdl1 = false;
      // A segment with coincident endpoints in this projection has no direction. Its local copy of
      // p2 is nudged by 1e-7 along v so the equations stay solvable. fwdl1 then lets only a hit at
      // t exactly 0, the point itself, count.
      if (aden == 0.0 && anum == 0.0) {
         l1p2_v += 1.0E-7D;
         anum = -1.0E-7D;
         fwdl1 = true;
      }

      if (bden == 0.0 && bnum == 0.0) {
         l2p2_v += 1.0E-7D;
         bnum = -1.0E-7D;
         fwdl2 = true;
      }

      // Both segments at constant h, or below both at constant v, are parallel; they lie on one
      // line when those values agree within E_Toolkit's tolerance.
      boolean parallel = E_Toolkit.isZero(aden) && E_Toolkit.isZero(bden);
      if (parallel) {
         l1.collinear = E_Toolkit.isZero(l1p1_h - l2p1_h);
      } else {
         parallel = E_Toolkit.isZero(anum) && E_Toolkit.isZero(bnum);
         if (parallel) {
            l1.collinear = E_Toolkit.isZero(l1p1_v - l2p1_v);
         }
      }

      if (parallel) {
         return intersectCollinear(l1.collinear, plane, l1, l2, intr1, intr2);
      } else {
         // Cramer's rule on the two line equations: det near zero means parallel lines, and dv
         // near zero as well is taken as collinear.
         double anum2 = l1p2_v * l1p1_h - l1p1_v * l1p2_h;
         double bnum2 = l2p2_v * l2p1_h - l2p1_v * l2p2_h;
         double det = aden * bnum - bden * anum;
         double dv = anum * bnum2 - bnum * anum2;
         if (E_Toolkit.isZero(det)) {
            return intersectCollinear(E_Toolkit.isZero(dv), plane, l1, l2, intr1, intr2);
         } else {
            l2.collinear = false;
            l1.collinear = false;
            double ph = anum2 * bden - aden * bnum2;
            double pv2 = dv / det;
            double ph2 = ph / det;
            // Example: l1 from (0,0) to (4,2) with crossing (2,1) has aden=2, anum=-4, so the v
            // delta dominates and t=(2-0)/4=0.5.
            l1.t = computeSegmentParam(pv2, ph2, 0.0D, l1p1_v, l1p1_h, 0.0D, aden, anum, 0.0D);
            l2.t = computeSegmentParam(pv2, ph2, 0.0D, l2p1_v, l2p1_h, 0.0D, bden, bnum, 0.0D);
            // b is interpolated with each segment's own t, so intr1 and intr2 share v and h but
            // can differ in b when the segments are skew in 3D.
            if (intr1 != null) {
               intr1.setCoordinates(pv2, ph2, l1p1_b + (l1p2_b - l1p1_b) * l1.t);
            }

            if (intr2 != null) {
               intr2.setCoordinates(pv2, ph2, l2p1_b + (l2p2_b - l2p1_b) * l2.t);
            }

            int ret;
            // Both bounds are inclusive, and l2's range matters only once l1's parameter is in
            // range.
            if (!(l1.t < 0.0D) && !(l1.t > 1.0D)) {
               ret = !(l2.t < 0.0D) && !(l2.t > 1.0D) ? 2 : 1;
            } else {
               ret = 0;
            }

            // A nudged degenerate segment counts only when the crossing falls on its real point at
            // t exactly 0; case 2 falls through into the empty case 0.
            switch (ret) {
               case 1:
                  if (fwdl1 && l1.t != 0.0D) {
                     ret = 0;
                  }
                  break;
               case 2:
                  if (fwdl1 && l1.t != 0.0D) {
                     ret = 0;
                  } else if (fwdl2 && l2.t != 0.0D) {
                     ret = 0;
                  }
               case 0:
            }

            return ret;
         }
      }
   }

   /**
    * At depth plane>0 this only reports -1 so the caller can try the next plane. At the top level
    * with plane 0 and collinear, it retries plane 1 then 2 and restores X, Y, Z order in the
    * result. Otherwise both t become NaN and -1 is returned. The collinear flags end as set by the
    * last projection tried.
    */
   private static int intersectCollinear(boolean collinear, int plane, E_Line l1, E_Line l2, E_Vt intr1, E_Vt intr2) {
      l2.collinear = collinear;
      l1.collinear = collinear;
      if (plane > 0) {
         return -1;
      } else if (collinear && plane != -1) {
         ++plane;
         int ret = intersectSegments(plane, l1, l2, intr1, intr2);
         if (ret == -1) {
            ++plane;
            ret = intersectSegments(plane, l1, l2, intr1, intr2);
         }

         if (ret == -1) {
            l2.t = l1.t = Double.NaN;
         } else {
            // Only one vector is reordered; intr2, when separate, then receives a copy of it, so
            // both hold the point computed for l1.
            E_Vt tmpv = intr1;
            if (intr1 == null) {
               tmpv = intr2;
            }

            if (tmpv == null) return ret;

            // A retried projection stored coordinates as (v, h, b): plane 2 gives (Y, Z, X),
            // rotated back here, and plane 1 gives (X, Z, Y), fixed by swapping y and z.
            switch (plane) {
               case 2:
                  double t = tmpv.getX();
                  tmpv.setX(tmpv.getZ());
                  tmpv.setZ(tmpv.getY());
                  tmpv.setY(t);
                  break;
               default:
                  t = tmpv.getY();
                  tmpv.setY(tmpv.getZ());
                  tmpv.setZ(t);
            }

            if (intr2 != null && intr2 != tmpv) {
               intr2.setCoordinates(tmpv);
            }
         }

         return ret;
      } else {
         l2.t = l1.t = Double.NaN;
         return -1;
      }
   }

   public boolean intersects_isCollinear() {
      return this.collinear;
   }

   public double intersects_getT() {
      return this.t;
   }

   public void intersects_setT(double t1) {
      this.t = t1;
   }

   public double intersects_getT2() {
      return this.t2;
   }

   public void intersects_setT2(double t2) {
      this.t2 = t2;
   }

   /**
    * Works in the frame given by the ellipse's adjusted transform, where the ellipse is
    * x²/a²+y²/b²=1; only x and y of the transformed endpoints are used. Returns -1 when the
    * infinite line misses the ellipse. Otherwise it returns 1 for the first root on the segment
    * (and arc), 2 for the second alone, 3 for both or a tangent hit, and 0 for none. intr1 and
    * intr2 receive the roots even when they fall outside.
    */
   public int intersects(E_Ellipse ellipse, E_Vt intr1, E_Vt intr2) {
      E_Vt tmpv = new E_Vt();
      E_Mt trf = ellipse.getAdjustedTransform(null, false, new E_Mt());
      tmpv.setCoordinates(this.p1);
      tmpv.transform(trf);
      double v1x = tmpv.getX();
      double v1y = tmpv.getY();
      tmpv.setCoordinates(this.p2);
      tmpv.transform(trf);
      double v2x = tmpv.getX();
      double v2y = tmpv.getY();
      double a = ellipse.getRadiusX();
      double b = ellipse.getRadiusY();
      double bb = v2y - v1y;
      double aa = v1x - v2x;
      boolean fwd = false;
      // Zero-length segment in this frame: nudge x by a whole unit, and at the end keep only a hit
      // at t exactly 0.
      if (bb == 0.0D && aa == 0.0D) {
         ++v2x;
         aa = -1.0D;
         fwd = true;
      }

      // The segment's line is bb*x + aa*y + c = 0.
      double c = v2x * v1y - v1x * v2y;
      boolean hrz = aa != 0.0D;
      double A;
      double B;
      double C;
      // Substituting y=(-bb*x-c)/aa and multiplying by a²b²aa² gives A x²+B x+C=0. A vertical
      // segment (aa zero) fixes x=-c/bb and solves for y instead, which is why ptx and pty swap
      // below.
      if (hrz) {
         A = b * b * aa * aa + a * a * bb * bb;
         B = 2.0D * a * a * bb * c;
         C = a * a * (c * c - aa * aa * b * b);
      } else {
         A = a * a;
         B = 0.0D;
         C = b * b * (c * c / (bb * bb) - a * a);
      }

      double disc = B * B - 4.0D * A * C;
      if (disc < 0.0D) {
         this.t2 = this.t = Double.NaN;
         return -1;
      } else {
         int ret = 0;
         // Refills trf using the true flag; the local roots pass through it before being stored in
         // intr1 and intr2.
         ellipse.getAdjustedTransform(null, true, trf);
         double[] discarr = new double[2];
         if (disc == 0.0D) {
            discarr[1] = discarr[0] = 0.0D;
         } else {
            discarr[0] = Math.sqrt(disc);
            discarr[1] = -Math.sqrt(disc);
         }

         for (int i = 0; i < 2; ++i) {
            double ptx = (-B + discarr[i]) / (2.0D * A);
            double pty;
            if (hrz) {
               pty = (-bb * ptx - c) / aa;
            } else {
               pty = ptx;
               ptx = -c / bb;
            }

            E_Vt itsc = i == 0 ? intr1 : intr2;
            if (itsc != null) {
               itsc.setCoordinates(ptx, pty, 0.0D);
               itsc.transform(trf);
            }

            double t = computeSegmentParam(ptx, pty, 0.0D, v1x, v1y, 0.0D, bb, aa, 0.0D);
            if (isPointOnArc(t, ellipse, ptx, pty)) {
               // First valid root gives 1, the second alone gives 2, both give 3.
               ret = ret == 0 ? i + 1 : 3;
            }

            if (i == 0) {
               this.t = t;
            } else {
               this.t2 = t;
            }

            // disc exactly zero is a tangent: the single point fills both outputs and t2, and a
            // valid hit reports 3 as if both roots matched.
            if (disc == 0.0D) {
               if (intr2 != null && itsc != null) {
                  intr2.setCoordinates(itsc);
               }

               this.t2 = t;
               if (ret == 1) {
                  ret = 3;
               }
               break;
            }
         }

         if (ret > 0 && fwd && this.t != 0.0D) ret = 0;

         return ret;
      }
   }

   /**
    * t must lie in [0,1]. For entity type 128 the ellipse is cast to E_Arc, and atan2 of the local
    * point must also fall inside the arc.
    */
   private static boolean isPointOnArc(double t, E_Ellipse arcNtt, double ptx, double pty) {
      if (!(t < 0.0D) && !(t > 1.0D)) {
         if (arcNtt.type == 128) {
            double a = Math.atan2(pty, ptx);
            if (!((E_Arc) arcNtt).isInside(a)) return false;
            else return true;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * The plane holds the points q with vec·(q-cp)=0, and coordinates are shifted so cp is the
    * origin. Returns 1 when the crossing lies on the segment and 0 when it lies on its extension.
    * Returns -1 when the segment is parallel to the plane or has zero length.
    */
   public int intersects(E_Vt cp, E_Vt vec, E_Vt intr1) {
      double cpx = cp.getX();
      double cpy = cp.getY();
      double cpb = cp.getZ();
      double vecx = vec.getX();
      double vecy = vec.getY();
      double vecb = vec.getZ();
      double ccp1x = this.p1.getX() - cpx;
      double ccp1y = this.p1.getY() - cpy;
      double ccp1b = this.p1.getZ() - cpb;
      double ccp2x = this.p2.getX() - cpx;
      double ccp2y = this.p2.getY() - cpy;
      double ccp2b = this.p2.getZ() - cpb;
      // The direction is (-bseg, aseg, cseg) along x, y, z, following the 2D convention of the
      // other tests so computeSegmentParam can be shared.
      double aseg = ccp2y - ccp1y;
      double bseg = ccp1x - ccp2x;
      double cseg = ccp2b - ccp1b;
      this.t = Double.NaN;
      double intrx;
      double intry;
      double intrb;
      // Segment runs along z only, so x and y stay at p1's values and the plane equation gives z.
      if (aseg == 0.0D && bseg == 0.0D) {
         if (vecb == 0.0D || cseg == 0.0D) {
            return -1;
         }

         intrx = ccp1x;
         intry = ccp1y;
         intrb = (-vecx * intrx - vecy * intry) / vecb;
      } else if (aseg == 0.0D) {
         intry = ccp1y;
         double bconst = ccp2x * ccp1b - ccp1x * ccp2b;
         if (vecx == 0.0D && vecy == 0.0D) {
            if (cseg == 0.0D) {
               return -1;
            }

            intrb = 0.0D;
            intrx = -bconst / cseg;
         } else if (vecy == 0.0D && vecb == 0.0D) {
            intrx = 0.0D;
            intrb = -bconst / bseg;
         } else {
            double den = cseg * vecb - bseg * vecx;
            if (den == 0.0D) {
               return -1;
            }

            intrb = (bconst * vecx - cseg * vecy * intry) / den;
            intrx = cseg != 0.0D ? (-bseg * intrb - bconst) / cseg : (-vecy * intry - vecb * intrb) / vecx;
         }
      } else if (bseg == 0.0D) {
         intrx = ccp1x;
         double cconst = ccp2y * ccp1b - ccp1y * ccp2b;
         if (vecx == 0.0D && vecy == 0.0D) {
            if (cseg == 0.0D) {
               return -1;
            }

            intrb = 0.0D;
            intry = -cconst / cseg;
         } else if (vecx == 0.0D && vecb == 0.0D) {
            intry = 0.0D;
            intrb = cconst / aseg;
         } else {
            double den = aseg * vecy + cseg * vecb;
            if (den == 0.0D) {
               return -1;
            }

            intry = (-cconst * vecb - aseg * vecx * intrx) / den;
            intrb = (cseg * intry + cconst) / aseg;
         }
      } else {
         // den is bseg times the dot product of the direction with vec, so it is zero exactly when
         // the segment runs parallel to the plane.
         double den = bseg * (aseg * vecy - bseg * vecx + cseg * vecb);
         if (den == 0.0D) {
            return -1;
         }

         double bconst = ccp2x * ccp1y - ccp1x * ccp2y;
         double cconst = ccp2x * ccp1b - ccp1x * ccp2b;
         intry = (bseg * bconst * vecx + vecb * (aseg * cconst - cseg * bconst)) / den;
         intrx = (-bseg * intry - bconst) / aseg;
         intrb = (bseg * cseg * intry + cseg * bconst - aseg * cconst) / (aseg * bseg);
      }

      if (intr1 != null) {
         intr1.setCoordinates(intrx + cpx, intry + cpy, intrb + cpb);
      }

      this.t = computeSegmentParam(intrx, intry, intrb, ccp1x, ccp1y, ccp1b, aseg, bseg, cseg);
      return !(this.t < 0.0D) && !(this.t > 1.0D) ? 1 : 0;
   }

   /**
    * Divides the offset from p1 by the largest of the y, x and z deltas, so it never divides by a
    * tiny delta when a larger one exists. x wins ties with y, and z is used only when strictly
    * largest. Example: delta (1,0,3) gives cseg=3, so a point at z=1.5 above p1 has t=0.5.
    */
   private static double computeSegmentParam(double intrx, double intry, double intrb, double p1x, double p1y, double p1b, double aseg, double bseg, double cseg) {
      boolean xNOy = Math.abs(aseg) > Math.abs(bseg);
      double aterm = 0.0D;
      if (xNOy) {
         aterm = aseg;
      } else {
         aterm = bseg;
      }

      double curt;
      if (Math.abs(cseg) > Math.abs(aterm)) {
         curt = (intrb - p1b) / cseg;
      } else if (xNOy) {
         curt = (intry - p1y) / aseg;
      } else {
         curt = (intrx - p1x) / -bseg;
      }

      return curt;
   }

   @Override
   public void write(Stream s) throws IOException {
      // Parent fields are written first, then p1 under tag a and p2 under tag b.
      super.write(s);
      s.write(Tag.a, this.p1);
      s.write(Tag.b, this.p2);
   }

   @Override
   public void initRead(E_Storable parentInst) {
   }

   @Override
   public void read(Stream s, Tag tg) throws IOException {
      // Coordinates are read into the existing endpoint objects; any other tag goes to E_Ntt.
      switch (tg) {
         case b:
            s.readVt(this.p2);
            break;
         case a:
            s.readVt(this.p1);
            break;
         default:
            super.read(s, tg);
      }

   }

   @Override
   public void addStoredChild(E_Storable child) {
   }

   @Override
   public void endRead() {
   }
}

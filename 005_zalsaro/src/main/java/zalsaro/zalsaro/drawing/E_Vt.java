/*
 * Mutable 3D point or vector with component-wise arithmetic, comparisons, bounding-box helpers and
 * geometric tests. Nearly every operation overwrites x, y and z in place, so a caller that must
 * keep a value copies it first with the copy constructor or setCoordinates. The static minMax and
 * the instance minMax work as a pair to grow a bounding box over an array.
 */
package zalsaro.zalsaro.drawing;

public class E_Vt {

    private double x, y, z;

    public E_Vt() {
        this(0.0, 0.0, 0.0);
    }

    public E_Vt(E_Vt source) {
        x = source.x;
        y = source.y;
        z = source.z;
    }

    public E_Vt(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setCoordinates(E_Vt source) {
        x = source.x;
        y = source.y;
        z = source.z;
    }

    public void setCoordinates(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns false when any component is NaN or infinite.
     */
    public boolean isValid() {
        if (Double.isNaN(x)) {
            return false;
        }
        if (Double.isNaN(y)) {
            return false;
        }
        if (Double.isNaN(z)) {
            return false;
        }
        if (Double.isInfinite(x)) {
            return false;
        }
        if (Double.isInfinite(y)) {
            return false;
        }
        if (Double.isInfinite(z)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Compares with ==, so 0.0 and -0.0 match, and a NaN component makes two distinct
        // instances unequal.
        return x == ((E_Vt) obj).x && y == ((E_Vt) obj).y && z == ((E_Vt) obj).z;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, matching equals.
        int h = Double.hashCode(x + 0.0);
        h = 31 * h + Double.hashCode(y + 0.0);
        return 31 * h + Double.hashCode(z + 0.0);
    }

    public boolean equals(double x2, double y2, double z2) {
        return x == x2 && y == y2 && z == z2;
    }

    public int compareX(E_Vt v) {
        // Returns -1, 0 or 1, and a NaN on either side falls through to 1.
        return x == v.x ? 0 : x < v.x ? -1 : 1;
    }

    public int compareY(E_Vt v) {
        return y == v.y ? 0 : y < v.y ? -1 : 1;
    }

    public int compareZ(E_Vt v) {
        return z == v.z ? 0 : z < v.z ? -1 : 1;
    }

    public void setToMidpoint(E_Vt... vv) {
        // Sums the points and then divides by their count; with an empty array each component
        // becomes 0.0 / 0, which is NaN.
        x = y = z = 0.0;
        for (E_Vt v : vv) {
            add(v);
        }
        x /= vv.length;
        y /= vv.length;
        z /= vv.length;
    }

    public static void minMax(E_Vt[] vertices, boolean fullVertices, E_Vt minVertex, E_Vt maxVertex) {
        for (int i = 0; i < vertices.length; i++) {
            E_Vt v = vertices[i];
            // When fullVertices is true, the first vertex seeds both bounds. When it is false, the
            // bounds keep whatever the caller put in them and every vertex only widens them.
            if (i == 0 && fullVertices) {
                minVertex.setCoordinates(v);
                maxVertex.setCoordinates(v);
            } else {
                v.minMax(minVertex, maxVertex);
            }
        }
    }

    public void minMax(E_Vt minVertex, E_Vt maxVertex) {
        // The else-if skips the max test when a value is below the min, which is correct as long
        // as min does not exceed max on entry.
        if (x < minVertex.x) {
            minVertex.x = x;
        } else if (x > maxVertex.x) {
            maxVertex.x = x;
        }
        if (y < minVertex.y) {
            minVertex.y = y;
        } else if (y > maxVertex.y) {
            maxVertex.y = y;
        }
        if (z < minVertex.z) {
            minVertex.z = z;
        } else if (z > maxVertex.z) {
            maxVertex.z = z;
        }
    }

    public boolean isInside(E_Vt minVertex, E_Vt maxVertex) {
        // Only x and y are tested and z is ignored, so this is an inclusive 2D rectangle test.
        if (x < minVertex.x) {
            return false;
        }
        if (x > maxVertex.x) {
            return false;
        }
        if (y < minVertex.y) {
            return false;
        }
        if (y > maxVertex.y) {
            return false;
        }
        return true;
    }

    public boolean isCollinear(E_Vt v1, E_Vt v2, double threshold) {
        double a1, b1, c1, a2, b2, c2;
        // Checks the XY, XZ and YZ projections in turn. In each one, the 2D cross product of (this
        // - v1) and (v2 - v1) must round to zero at threshold. For (0,0,0), (1,1,1) and (2,2,2)
        // each projection gives (-1)(1) - (-1)(1) = 0.
        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    a1 = x;
                    b1 = v1.x;
                    c1 = v2.x;
                    a2 = y;
                    b2 = v1.y;
                    c2 = v2.y;
                    break;
                case 1:
                    a1 = x;
                    b1 = v1.x;
                    c1 = v2.x;
                    a2 = z;
                    b2 = v1.z;
                    c2 = v2.z;
                    break;
                default:
                    a1 = y;
                    b1 = v1.y;
                    c1 = v2.y;
                    a2 = z;
                    b2 = v1.z;
                    c2 = v2.z;
                    break;
            }
            if (E_Toolkit.roundOff((a1 - b1) * (c2 - b2) - (a2 - b2) * (c1 - b1), threshold) != 0.0) {
                return false;
            }
        }
        return true;
    }

    public double getCoplanarZ(E_Vt p, E_Vt n) {
        // Solves n·(v - p) = 0 for z on the plane through p with normal n. For p = (0,0,5) and n =
        // (0,0,1) the result is 5 for any x and y. A zero n.z divides by zero.
        return p.z - (n.x * (x - p.x) + n.y * (y - p.y)) / n.z;
    }

    public void transform(E_Mt m) {
        // Treats the point as the homogeneous row vector (x, y, z, 1) multiplied by m.
        E_Mt v = new E_Mt(x, y, z, 1.0);
        v.multiply(m);
        x = v.getElem(0, 0);
        y = v.getElem(0, 1);
        z = v.getElem(0, 2);
        // This local z shadows the field, which is why the last division writes this.z. Dividing
        // by w only when it differs from 1.0 is the perspective divide.
        double z = v.getElem(0, 3);
        if (z != 1.0) {
            x /= z;
            y /= z;
            this.z /= z;
        }
    }

    public void snap(double origin) {
        x = E_Toolkit.snap(x, origin);
        y = E_Toolkit.snap(y, origin);
        z = E_Toolkit.snap(z, origin);
    }

    public void round() {
        x = E_Toolkit.round(x);
        y = E_Toolkit.round(y);
        z = E_Toolkit.round(z);
    }

    public boolean normalize(double threshold) {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length == 1.0) {
            return true;
        }
        // A vector shorter than threshold is replaced with (0,0,1) and reported as false.
        if (length < threshold) {
            x = 0.0;
            y = 0.0;
            z = 1.0;
            return false;
        }
        // Components are divided in the order z, y, x. As soon as one becomes exactly 1.0, the
        // not-yet-divided ones are set to 0.0, so (0,0,3) yields (0,0,1).
        if ((z /= length) == 1.0) {
            y = 0.0;
            x = 0.0;
        } else if ((y /= length) == 1.0) {
            z = 0.0;
            x = 0.0;
        } else if ((x /= length) == 1.0) {
            z = 0.0;
            y = 0.0;
        }
        return true;
    }

    public void invert() {
        x = -x;
        y = -y;
        z = -z;
    }

    public void add(E_Vt v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    public void addPolar(double slope, double length) {
        x += length * E_Toolkit.cos(slope);
        y += length * E_Toolkit.sin(slope);
    }

    public void sub(E_Vt v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public void sub(double x, double y, double z) {
        this.x -= x;
        this.y -= y;
        this.z -= z;
    }

    public void mul(double value) {
        x *= value;
        y *= value;
        z *= value;
    }

    public double mulS(E_Vt v) {
        return (x * v.x + y * v.y + z * v.z);
    }

    public void mulV(E_Vt v) {
        // Copies are needed because x and y are overwritten before the later lines read them; the
        // result is the cross product this × v.
        double _x = x, _y = y, _z = z;
        x = _y * v.z - _z * v.y;
        y = _z * v.x - _x * v.z;
        z = _x * v.y - _y * v.x;
    }

    public void lay(boolean clockwise) {
        // Clockwise maps (x,y,z) to (-y,-z,x), so (1,2,3) becomes (-2,-3,1). The other branch maps
        // (x,y,z) to (z,-x,-y).
        if (clockwise) {
            double t = x;
            x = -y;
            y = -z;
            z = t;
        } else {
            double t = z;
            z = -y;
            y = -x;
            x = t;
        }
    }

    public double distance() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double distance(E_Vt v) {
        return distance(v.x, v.y, v.z);
    }

    public double distance(double x, double y, double z) {
        x = this.x - x;
        y = this.y - y;
        z = this.z - z;
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double scale(E_Vt origin, E_Vt unit) {
        // Returns this point's distance from origin divided by unit's distance from origin, where
        // a null origin means the coordinate origin. With origin (1,0,0), this (2,0,0) and unit
        // (4,0,0) the result is 1/3.
        double x1 = x, y1 = y, z1 = z;
        double x2 = unit.x, y2 = unit.y, z2 = unit.z;
        if (origin != null) {
            x1 -= origin.x;
            y1 -= origin.y;
            z1 -= origin.z;
            x2 -= origin.x;
            y2 -= origin.y;
            z2 -= origin.z;
        }
        return Math.sqrt(x1 * x1 + y1 * y1 + z1 * z1) / Math.sqrt(x2 * x2 + y2 * y2 + z2 * z2);
    }

    public double angle(E_Vt reference) {
        // Returns the angle of the XY direction from reference, or from the coordinate origin when
        // reference is null, in radians as given by atan2; z is ignored.
        double x1 = x, y1 = y;
        if (reference != null) {
            x1 -= reference.x;
            y1 -= reference.y;
        }
        return Math.atan2(y1, x1);
    }
}

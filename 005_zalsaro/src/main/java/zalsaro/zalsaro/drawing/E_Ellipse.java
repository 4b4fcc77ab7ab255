/*
 * Models an ellipse, or a circle when both radii are equal, as a planar entity with its centre at
 * origin and its major-axis angle in rotation. Code tied to type 128 casts to E_Arc, so an arc
 * subtype shares this logic and adds start and sweep angles. transform scales the radii and
 * recomputes the axis or arc start angle from a direction vector carried through the matrix.
 * createPolyline samples pointByAngle at even angle steps, using getAdjustedTransform to place
 * points. write and read store the radii, plus the arc angles for type 128.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;

public class E_Ellipse extends E_PlanarNtt implements E_Multiline, E_Storable
{
    private double radiusX;
    private double radiusY;

    /**
     * The type is 64 for a plain ellipse; the protected constructors let a subtype pass its own
     * type.
     */
    public E_Ellipse(E_Ellipse template)
    {
        this((short)64, template);
    }

    protected E_Ellipse(short type, E_Ellipse template)
    {
        super(type, template);
        radiusX = template.radiusX;
        radiusY = template.radiusY;
    }

    public E_Ellipse(E_Vt center, E_Vt normal, double radiusX, double radiusY, double rotation)
    {
        this((short)64, center.getX(), center.getY(), center.getZ(), normal, radiusX, radiusY, rotation);
    }

    public E_Ellipse(double cx, double cy, double cz, E_Vt normal, double radiusX, double radiusY, double rotation)
    {
        this((short)64, cx, cy, cz, normal, radiusX, radiusY, rotation);
    }

    protected E_Ellipse(short type, double cx, double cy, double cz, E_Vt normal, double radiusX, double radiusY, double rotation)
    {
        super(type, cx, cy, cz, normal, rotation, null);
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    public E_Vt getCenter()
    {
        return origin;
    }

    public double getRadiusX()
    {
        return radiusX;
    }

    public void setRadiusX(double radius)
    {
        radiusX = radius;
    }

    public double getRadiusY()
    {
        return radiusY;
    }

    public void setRadiusY(double radius)
    {
        radiusY = radius;
    }

    public void setRadius(double radius)
    {
        radiusX = radiusY = radius;
    }

    /**
     * Uses exact floating-point equality, so radii that differ by rounding count as an ellipse.
     */
    public boolean isCircle()
    {
        return radiusX == radiusY;
    }

    /**
     * The cast is reached only after super.equals has accepted obj.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(!super.equals(obj))
            return false;

        return radiusX == ((E_Ellipse)obj).radiusX && radiusY == ((E_Ellipse)obj).radiusY;
    }

    /**
     * The direction of the major axis, or of the arc start for circular arcs, is captured in plane
     * coordinates before the change. After scaling it is pushed through the combined matrix, and
     * its new angle becomes rotation or the start angle. radiusY keeps its ratio to radiusX: 10
     * and 5 scaled to 20 give 20 and 10. Plain circles only have their radii changed.
     */
    @Override
    public void transform(E_Mt mt)
    {
        E_Vt axisDir = null;
        E_Vt startDir = null;
        E_Mt szmt = null;

        double startAngle = 0d;
        boolean isCircle = radiusX == radiusY;

        double sizeX = radiusX;

        if(!isCircle)
        {
            szmt = getViewTransformation(true, new E_Mt());
            axisDir = rotatedVector(rotation, szmt, new E_Vt());
        }
        else if(type == 128)
        {
            startAngle = ((E_Arc)this).getAngleStart();
            szmt = getViewTransformation(true, new E_Mt());
            startDir = rotatedVector(startAngle, szmt, new E_Vt());
        }

        radiusX = transformWithScale(mt, Double.valueOf(sizeX));

        if(isCircle)
            radiusY = radiusX;
        else
            radiusY *= radiusX / sizeX;

        if(szmt != null)
        {
            mt = combineViewTransform(mt, szmt);

            if(axisDir != null)
            {
                axisDir.transform(mt);
                rotation = E_Toolkit.roundDiff(axisDir.angle(null), rotation);
            }
            else
            {
                startDir.transform(mt);
                ((E_Arc)this).setAngleStart(E_Toolkit.roundDiff(startDir.angle(null), startAngle));
            }
        }
    }

    @Override
    public E_Ntt duplicate(E_Ntt properties)
    {
        E_Ellipse duplicate = new E_Ellipse(this);

        if(properties != null)
            duplicate.setProperties(properties);

        return duplicate;
    }

    /**
     * A full turn is split into 8 steps, or 40 when adapt is set. Arcs with negative sweep swap
     * start and end and fill the array from the back, so vertex order follows the original
     * direction. Arcs become an open polyline and full ellipses a polygon.
     */
    @Override
    public E_Polyline createPolyline(boolean adapt, E_Mt mt)
    {
        boolean isArc = type == 128;
        double sweep = isArc ? ((E_Arc)this).getAngle() : 6.283185307179586;
        double start = isArc ? ((E_Arc)this).getAngleStart() : 0d;
        double end = start + sweep;
        boolean clockwise = start > end;
        if(clockwise)
        {
            double d = start;
            start = end;
            end = d;
        }

        double eSquared = getPointByAngleE();
        int mid = !adapt ? 8 : 40;
        double angle = 6.283185307179586 / mid;

        // For adaptive non-circles, the tolerance is a quarter of the chord from the major-axis
        // end over one step. The step is then refined to 2π/(i·mid) for i from 2 to 8, stopping
        // when the first sampled point lies within that tolerance of the axis end.
        if(adapt && radiusX != radiusY)
        {
            E_Vt p = new E_Vt();
            E_Vt m = new E_Vt();
            double start2;
            double radius;

            if(radiusX > radiusY)
            {
                start2 = 0d;
                radius = radiusX;
                m.setX(radius);
            }
            else
            {
                start2 = 1.5707963267948966;
                radius = radiusY;
                m.setY(radius);
            }

            p.addPolar(start2 + angle, radius);
            double epsilon = m.distance(p) / 4d;

            for(int i = 2; i < 9; i++)
            {
                angle = 6.283185307179586 / (i * mid);
                pointByAngle(start2 + angle, eSquared, null, p);

                if(m.distance(p) < epsilon)
                    break;
            }
        }

        // first and last are the grid indices strictly inside (start, end). For a full ellipse
        // with 8 steps, f 0 gives first 1 and f 8 gives last 7. That makes count 8: the start
        // point plus 7 interior points.
        double f = start / angle;
        int first = (int)Math.round(f);

        if(first <= f)
            first++;

        f = end / angle;
        int last = (int)Math.round(f);

        if(last >= f)
            last--;

        int count = first <= last ? last - first + 2 : 1;

        if(isArc)
            count++;

        // An arc with no interior grid point would have only its two end points. The end point is
        // then written once more, giving three vertices.
        boolean f2v = count == 2;

        if(f2v)
            count++;

        E_Vt[] vertices = new E_Vt[count];
        int vi = clockwise ? count - 1 : 0;
        mt = getAdjustedTransform(mt, true, new E_Mt());

        vertices[clockwise ? vi-- : vi++] = pointByAngle(start, eSquared, mt, new E_Vt());

        for(int i = first; i <= last; i++)
            vertices[clockwise ? vi-- : vi++] = pointByAngle(angle * i, eSquared, mt, new E_Vt());

        if(isArc)
            vertices[clockwise ? vi-- : vi++] = pointByAngle(end, eSquared, mt, new E_Vt());

        if(f2v)
        {
            vertices[vi] = pointByAngle(end, eSquared, mt, new E_Vt());
        }

        E_Polyline pl = isArc ? new E_Polyline() : new E_Polygon();
        pl.vertices = vertices;

        return pl;
    }

    /**
     * Returns the squared eccentricity: radii 10 and 6 give 1 − 36/100 = 0.64.
     */
    public double getPointByAngleE()
    {
        return 1d - (radiusY * radiusY) / (radiusX * radiusX);
    }

    public E_Mt getPointByAngleMt(E_Mt mt)
    {
        return getAdjustedTransform(null, true, mt);
    }

    /**
     * Starts from a copy of mt, or from the entity's view transformation. For rotated non-circles
     * it combines the rotation into mt2set: the negative angle when not aligning, and the positive
     * angle applied before the previous matrix when aligning.
     */
    E_Mt getAdjustedTransform(E_Mt mt, boolean align, E_Mt mt2set)
    {
        if(mt != null)
            mt2set.setElems(mt);
        else
            getViewTransformation(align, mt2set);

        if(rotation != 0d && radiusX != radiusY)
        {
            E_Mt resizeAndRotateMt = new E_Mt();

            if(!align)
            {
                resizeAndRotateMt.setToTransform(0, 1d, false, -rotation);
            }
            else
            {
                resizeAndRotateMt.setElems(mt2set);
                mt2set.setToTransform(0, 1d, false, rotation);
            }

            mt2set.multiply(resizeAndRotateMt);
        }
        return mt2set;
    }

    /**
     * Uses the polar form r(θ) = rx·√((1−e²)/(1−e²cos²θ)), measured from the centre. With rx 10
     * and e² 0.64, θ = 0 gives 10 and θ = π/2 gives 6. When the formula gives NaN, for example
     * with a zero radiusX, the radius falls back to radiusY at a quarter turn and to radiusX
     * elsewhere.
     */
    public E_Vt pointByAngle(double angle, double eSquared, E_Mt mt, E_Vt point)
    {
        double cosA = E_Toolkit.cos(angle);
        double rCurrent = radiusX * Math.sqrt((1d - eSquared) / (1d - eSquared * cosA * cosA));

        if(Double.isNaN(rCurrent))
            rCurrent = cosA == 0d ? radiusY : radiusX;

        point.setX(rCurrent * cosA);
        point.setY(rCurrent * E_Toolkit.sin(angle));
        point.setZ(0d);

        if(mt != null)
            point.transform(mt);

        return point;
    }

    /**
     * Works only for circles; an ellipse returns -1. pt is taken into plane coordinates, and (cx,
     * cy) is the centre relative to pt. A point inside the circle (h < 0) returns -1. The two
     * tangent points are placed relative to pt, then shifted back by adding pt.
     */
    public int tangentPts(E_Vt pt, E_Vt p1, E_Vt p2)
    {
        if(radiusX != radiusY)
            return -1;

        E_Mt mt = getViewTransformation(false, new E_Mt());
        E_Vt center = new E_Vt(pt);
        center.transform(mt);
        center.setZ(0d);

        double cx = -center.getX();
        double cy = -center.getY();
        double dxy = cx * cx + cy * cy;
        double h = dxy - (radiusX * radiusX);

        if(h < 0d)
            return -1;

        double b = -radiusX * cx;
        double a = cy * Math.sqrt(h);
        double angle1 = Math.acos((b + a) / dxy);
        double angle2 = Math.acos((b - a) / dxy);

        // acos covers only 0 to π, so the signs are fixed by which side of pt the centre lies on.
        if(Math.abs(cx) > radiusX)
        {
            if(cx < 0d)
                angle2 = -angle2;
            else
                angle1 = -angle1;
        }
        else
        {
            if(cy > 0d)
            {
                angle1 = -angle1;
                angle2 = -angle2;
            }
        }

        p1.setCoordinates(cx + radiusX * Math.cos(angle1), cy + radiusX * Math.sin(angle1), 0d);
        p2.setCoordinates(cx + radiusX * Math.cos(angle2), cy + radiusX * Math.sin(angle2), 0d);

        p1.add(center);
        p2.add(center);

        int result;

        // For arcs, bit 1 means p1 lies within the arc and bit 2 means p2 does. Full circles
        // always return 3.
        if(type == 128)
        {
            boolean in1 = ((E_Arc)this).isInside(p1.angle(null));
            boolean in2 = ((E_Arc)this).isInside(p2.angle(null));

            if(in1 && in2)
                result = 3;
            else if(in1)
                result = 1;
            else if(in2)
                result = 2;
            else
                result = 0;
        }
        else
            result = 3;

        getViewTransformation(true, mt);
        p1.transform(mt);
        p2.transform(mt);

        return result;
    }

    /**
     * Writes the radius pair under tag r after the base fields; arcs also write the start angle
     * under b and the sweep under c, mirroring read.
     */
    @Override
    public void write(Stream stream) throws IOException
    {
        super.write(stream);

        stream.writeRadius(Tag.r, radiusX, radiusY);

        if(type == 128)
        {
            stream.writeReal(Tag.b, ((E_Arc)this).getAngleStart());
            stream.writeReal(Tag.c, ((E_Arc)this).getAngle());
        }
    }

    @Override
    public void initRead(E_Storable parent)
    {
    }

    /**
     * Tags b and c are ignored unless the type is 128, and all other tags go to the base class.
     */
    @Override
    public void read(Stream stream, Tag tag) throws IOException
    {
        switch(tag)
        {
        case r:
            stream.readRadius(this);
            break;
        case b:
            if(type == 128)
                ((E_Arc)this).setAngleStart(stream.readReal(0d));
            break;
        case c:
            if(type == 128)
                ((E_Arc)this).setAngle(stream.readReal(0d));
            break;
        default:
            super.read(stream, tag);
            break;
        }
    }

    @Override
    public void addStoredChild(E_Storable child)
    {
    }

    @Override
    public void endRead()
    {
    }
}

/*
 * Turns the vertices of a closed smooth polygon (type 16) or a spline (type 32) into a plain
 * polyline by sampling Hermite curve segments. createControlPointsArray pads the vertices with
 * neighbour points, createPolyline slides a window of four points along them with tangents scaled
 * by tension, and getBasis supplies the weights from a static cache shared by all instances. The
 * tension travels through the stream under tag d.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;

public class E_SPolygon extends E_Polyline implements E_Multiline {

    public static final float DEFAULT_TENSION = 0.5f;
    private float tension;
    /**
     * Index 0 holds the weights for closed output and index 1 those for open output; each is
     * computed on first use.
     */
    private static double[][][] basisCache = {null, null};
    private static final int SEGMENTS_OPEN = 2;
    private static final int SEGMENTS_CLOSED = 12;

    public E_SPolygon(E_SPolygon obj) {
        this((short) 16, obj);
    }

    protected E_SPolygon(short type, E_SPolygon obj) {
        super(type, obj.vertices);
        tension = obj.tension;
    }

    public E_SPolygon(E_Vt[] vts) {
        super((short) 16, vts);
        initTension();
    }

    protected E_SPolygon(short type, E_Vt[] vts) {
        super(type, vts);
        initTension();
    }

    public E_SPolygon(Object[] vts) {
        super((short) 16, vts);
        initTension();
    }

    protected E_SPolygon(short type, Object[] vts) {
        super(type, vts);
        initTension();
    }

    private void initTension() {
        tension = DEFAULT_TENSION;
    }

    public float getTension() {
        return tension;
    }

    public void setTension(float tension) {
        this.tension = tension;
    }

    @Override
    public boolean equals(Object p) {
        return super.equals(p) ? tension == ((E_SPolygon) p).tension : false;
    }

    @Override
    public E_Ntt duplicate(E_Ntt properties) {
        E_SPolygon entity = new E_SPolygon(this);
        if (properties != null) {
            entity.setProperties(properties);
        }
        return entity;
    }

    @Override
    public E_Polyline createPolyline(boolean closed, E_Mt pntSystMt) {
        E_Vt[] points = createControlPointsArray();
        E_Vt p1 = new E_Vt();
        E_Vt control1 = new E_Vt();
        E_Vt control2 = new E_Vt();
        E_Vt control3 = new E_Vt();
        E_Vt startTangent = new E_Vt();
        E_Vt endTangent = new E_Vt();
        E_Vt tmp = new E_Vt();
        control1.setCoordinates(points[0]);
        control2.setCoordinates(points[1]);
        control3.setCoordinates(points[2]);
        // The closed flag alone picks the sampling density and the cached basis, whatever the
        // type.
        int segments = closed ? SEGMENTS_CLOSED : SEGMENTS_OPEN;
        double[][] basis = getBasis(closed, segments);
        int nverts = super.vertices.length;
        // Type 16 with n vertices gives n*segments points; type 32 gives (n-1)*segments plus one
        // final point, so 4 vertices with segments 2 give 7 points.
        if (type == 32) {
            nverts--;
        }
        int length = nverts * segments;
        if (type == 32) {
            length++;
        }
        E_Vt[] ret = new E_Vt[length];
        int i = 3;
        int ii = -1;

        // Each pass moves the window p1, control1, control2, control3 one point along and emits
        // control1 followed by segments - 1 points between control1 and control2; the tangents are
        // tension times (control2 - p1) and tension times (control3 - control1).
        do {
            p1.setCoordinates(control1);
            control1.setCoordinates(control2);
            control2.setCoordinates(control3);
            control3.setCoordinates(points[i]);
            startTangent.setCoordinates(control2);
            endTangent.setCoordinates(control3);
            startTangent.sub(p1);
            endTangent.sub(control1);
            startTangent.mul(tension);
            endTangent.mul(tension);
            ret[++ii] = new E_Vt(control1);
            int seg = 1;

            // With segments 2 the only weights are 0.5, 0.5, 0.125 and -0.125, so the inner point
            // is the average of control1 and control2 plus one eighth of (startTangent -
            // endTangent).
            do {
                int segi = seg - 1;
                E_Vt p = new E_Vt(control1);
                p.mul(basis[0][segi]);
                tmp.setCoordinates(control2);
                tmp.mul(basis[1][segi]);
                p.add(tmp);
                tmp.setCoordinates(startTangent);
                tmp.mul(basis[2][segi]);
                p.add(tmp);
                tmp.setCoordinates(endTangent);
                tmp.mul(basis[3][segi]);
                p.add(tmp);
                ++ii;
                ret[ii] = p;
            } while (++seg < segments);
        } while (++i < points.length);

        // After the last pass control2 holds the last vertex, so the open curve ends exactly on
        // it.
        if (type == 32) {
            ++ii;
            ret[ii] = new E_Vt(control2);
        }

        E_Polyline line = type == 16 ? new E_Polygon() : new E_Polyline();
        // The array is assigned directly, so the count checks in initVertices do not apply.
        line.vertices = ret;
        return line;
    }

    protected E_Vt[] createControlPointsArray() {
        int controlPointCount = type == 16 ? 3 : 2;
        // For type 16 the array is the last vertex, all vertices, then the first and second
        // vertices; any other type is cast to E_Spline and gets its start tangent point, the
        // vertices and its end tangent point. Entries are the vertex objects themselves, which
        // createPolyline only reads through setCoordinates and copies.
        E_Vt[] controlPoints = new E_Vt[super.vertices.length + controlPointCount];
        System.arraycopy(super.vertices, 0, controlPoints, 1, super.vertices.length);
        if (controlPointCount == 3) {
            controlPoints[0] = super.vertices[super.vertices.length - 1];
            controlPoints[controlPoints.length - 2] = super.vertices[0];
            controlPoints[controlPoints.length - 1] = super.vertices[1];
        } else {
            controlPoints[0] = ((E_Spline) this).getStartTangentPoint();
            controlPoints[controlPoints.length - 1] = ((E_Spline) this).getEndTangentPoint();
        }

        return controlPoints;
    }

    private double[][] getBasis(boolean closed, int segments) {
        int index = closed ? 0 : 1;
        if (basisCache[index] == null) {
            basisCache[index] = computeBasis(segments);
        }

        return basisCache[index];
    }

    // Hermite basis functions sampled at the inner points of a segment
    private static double[][] computeBasis(int segments) {
        // For inner point i, v = (i + 1) / segments; the rows weight the start point, the end
        // point, the start tangent and the end tangent, and segments 12 gives 11 columns.
        double[][] basis = new double[4][segments - 1];
        int i = 0;

        do {
            double v = (double) (i + 1) / (double) segments;
            double v2 = Math.pow(v, 2.0);
            double v3 = Math.pow(v, 3.0);
            basis[0][i] = (2.0 * v3) - (3.0 * v2) + 1.0;
            basis[1][i] = (-2.0 * v3) + (3.0 * v2);
            basis[2][i] = v3 - (2.0 * v2) + v;
            basis[3][i] = v3 - v2;
        } while (++i < basis[0].length);

        return basis;
    }

    @Override
    public void write(Stream stream) throws IOException {
        super.write(stream);
        // The exact default 0.5 is left out, matching the fallback that read passes to readReal.
        if (tension != DEFAULT_TENSION) {
            stream.writeReal(Tag.d, tension);
        }

    }

    @Override
    public void read(Stream stream, Tag key) throws IOException {
        switch (key) {
            case d:
                this.tension = (float) stream.readReal(0.5f);
                break;
            default:
                super.read(stream, key);
        }

    }
}

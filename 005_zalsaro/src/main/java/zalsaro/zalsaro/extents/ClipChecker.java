/*
 * Removes from a drawing the top-level entities that have a point whose Z falls outside a range,
 * and reports whether any point checked through a matrix had a non-zero Z of its own. The static
 * isClear builds a checker that holds the limits and the elevation flag, then runs checkEntities
 * over the whole drawing. checkEntities recurses into insert blocks, insert attributes and
 * expanded multiples, and every point goes through checkPoint. Nested checks get no removal
 * target, so one failing point inside an insert or multiple removes the whole top-level entity.
 */
package zalsaro.zalsaro.extents;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Multiple;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_TextMetrics;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Parameters;

// UTILITY TO CHECK FOR ENTITIES OUTSIDE ZMIN/ZMAX VALUES
public class ClipChecker {

    private E_Parameters parameters;
    private double zMin;
    private double zMax;
    /**
     * Starts false and is only ever set to true by checkPoint, so one qualifying point makes
     * isClear return true.
     */
    private boolean hasElevation;



    // Remove from drawing the entities having any point outside zMin..zMax.
    // Return true if a transformed point had a non zero elevation
    public static boolean isClear(double zMax, double zMin, E_Mt mt, E_Parameters parameters, E_Dwg drawing) {
        // Arguments arrive as zMax then zMin, the same order as the constructor; the top-level
        // call removes failing entities from the drawing it walks.
        ClipChecker vi = new ClipChecker(zMax, zMin, parameters);
        vi.checkEntities(drawing, mt, null, 0, drawing);
        return vi.hasElevation;
    }

    private ClipChecker(double zMax, double zMin, E_Parameters parameters) {
        this.zMin = zMin;
        this.zMax = zMax;
        this.parameters = parameters;
        hasElevation = false;
    }

    // Check the entities of dwg against zMin and zMax
    // status: 0 = top level, 1 = block contents, -1 = attributes of an insert
    // Return false when an entity is outside the limits and removeFrom is null
    // Otherwise the entities outside the limits are removed from removeFrom and true is returned
    private boolean checkEntities(E_Dwg dwg, E_Mt mt, Object[] indices, int status, E_Dwg removeFrom) {
        boolean allOK;
        E_TextMetrics tm = null;
        E_Vt p = null;
        E_Mt mxNew = null;
        E_Dwg includedDwg = null;
        String value;
        // Walks backwards so that removeFrom.remove(c) only shifts entries already visited.
        for (int c = dwg.size() - 1; c >= 0; c--) {
            E_Ntt ntt = dwg.get(c);
            // Frozen entities are skipped only in nested checks; at the top level they are checked
            // and may be removed.
            if (status != 0 && ntt.isFrozen())
                continue;
            // A branch must set allOK to true for the entity to pass; a branch that stops early
            // leaves it false.
            allOK = false;
            switch (ntt.type) {
                case 0: // insert
                    if (p == null)
                        p = new E_Vt();
                    // The block and then the attributes are checked only if the origin passes,
                    // under the insert's own transformation combined with mt, with no removal
                    // target so the first failure returns false.
                    if(allOK = checkPoint(((E_Insert) ntt).getOrigin(p), mt)) {
                        if (mxNew == null)
                            mxNew = new E_Mt();
                        ((E_Insert) ntt).getViewTransformation(true, mxNew);
                        if (mt != null)
                            mxNew.multiply(mt);
                        Object[] indices2 = XArrays.add(indices, ntt);
                        allOK = checkEntities(((E_Insert) ntt).getBlock(), mxNew, indices2, 1, null);
                        if (allOK)
                            allOK = checkEntities(((E_Insert) ntt).getAttributes(), mxNew, indices2, -1, null);
                    }
                    break;
                case 1: // line
                    if (allOK = checkPoint(((E_Line) ntt).getP1(), mt))
                        allOK = checkPoint(((E_Line) ntt).getP2(), mt);
                    break;
                case 256:
                case 2048:
                    // includedDwg is created once per call and cleared after each use; its
                    // entities are checked at status 0, so frozen ones among them are still
                    // checked.
                    if (includedDwg == null)
                        includedDwg = new E_Dwg();
                    ((E_Multiple) ntt).createNtts(E_Multiple.FILTER_UTILIZATION, parameters, null, includedDwg);
                    allOK = checkEntities(includedDwg, mt, null, 0, null);
                    includedDwg.clear();
                    break;
                case 512:  // text
                case 1024: // attribute
                    // Attributes inside a block and hidden attributes of an insert are skipped
                    if (ntt.type == 1024 && (status > 0 || (status < 0 && ((E_Attrib) ntt).isHidden())))
                        continue;
                    // A skipped attribute leaves through continue and is never removed; texts use
                    // their value, attributes of an insert their value, top-level attributes their
                    // tag.
                    value = (ntt.type == 512 ? ((E_Text) ntt).getValue() : (status < 0 ? ((E_Attrib) ntt).getValue() : ((E_Attrib) ntt).getTag()));
                    if (tm == null)
                        tm = new E_TextMetrics();
                    // createFont receives mt, so the corners in tm are checked with no further
                    // matrix and never set hasElevation.
                    E_TextFont.createFont(indices, parameters, (E_Text) ntt, value, mt, null, tm);
                    if (allOK = checkPoint(tm.left[0], null))
                        if (allOK = checkPoint(tm.right[0], null))
                            if (allOK = checkPoint(tm.left[2], null))
                                allOK = checkPoint(tm.right[2], null);
                    break;
                default:
                    switch (ntt.type) {
                        case 64:
                        case 128:
                            ntt = ((E_Ellipse) ntt).createPolyline(false, null);
                    }
                    E_Vt[] vts = ((E_Polyline) ntt).getVts();
                    // Stops at the first failing vertex with allOK false; allOK becomes true only
                    // after the last vertex passes.
                    for (int v = 0; ;) {
                        if (!(allOK = checkPoint(vts[v++], mt))) break;
                        if (v >= vts.length) {
                            allOK = true;
                            break;
                        }
                    }
                    break;
            }
            // Nested calls return false at once; the top-level call removes the entity and goes
            // on.
            if (! allOK) {
                if (removeFrom == null)
                    return false;
                removeFrom.remove(c);
            }
        }
        return true;
    }





    private boolean checkPoint(E_Vt p, E_Mt mt) {
        E_Vt w;
        if (mt == null) {
            w = p;
        } else {
            w = new E_Vt(p);
            w.transform(mt);
        }
        if (! w.isValid())
            return false;
        double z = w.getZ();
        // Both limits are inclusive: with zMin 0 and zMax 10, z 10 passes and z 10.5 fails.
        if (z > zMax || z < zMin)
            return false;
        // Reads the untransformed point's Z, and only when a matrix was given; invalid or
        // out-of-range points return earlier and never set the flag.
        if (! hasElevation && mt != null)
            hasElevation = p.getZ() != 0;
        return true;
    }

}

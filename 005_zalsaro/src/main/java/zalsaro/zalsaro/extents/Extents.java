package zalsaro.zalsaro.extents;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Multiline;
import zalsaro.zalsaro.drawing.E_Multiple;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_TextMetrics;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * Utility class for computing drawing extents (smallest bounding box
 * around all points).
 */
public class Extents {

    /** Skip frozen entities flag. */
    private boolean skipFrozen;

    /** Looking for first point in model flag. */
    private boolean first;

    /** Parameters for processing multiple entity into a list of simple entities. */
    private E_Parameters parameters;

    /** Smallest coordinates found so far. */
    private E_Vt min;

    /** Largest coordinates found so far. */
    private E_Vt max;

    /**
     * Compute drawing extents.
     * 
     * @param dwg The drawing.
     * 
     * @param mt Transformation to be applied to dwg. Use null for none (unity matrix).
     * 
     * @param skipFrozen Flag to skip reporting of frozen entities.
     * 
     * @param parameters Parameters for processing multiple entity into a list of simple entities.
     * 
     * @param min Smallest coordinates found so far.
     * 
     * @param max Largest coordinates found so far.
     */
    public static void compute(E_Dwg dwg, E_Mt mt,
            boolean skipFrozen, E_Parameters parameters,
            E_Vt min, E_Vt max) {

        /** Extents computation context. */
        Extents extents;

        extents = new Extents(skipFrozen, parameters, min, max);
        extents.processEntities(dwg, mt, null, 0);
    }

    /**
     * Create new extents context. Use compute  --> not used externally.
     * 
     * @param skipFrozen Flag to skip reporting of frozen entities.
     * 
     * @param parameters Parameters for processing multiple entity into a list of simple entities.
     * 
     * @param min Smallest coordinates found so far.
     * 
     * @param max Largest coordinates found so far.
     */
    private Extents(boolean skipFrozen, E_Parameters parameters, E_Vt min, E_Vt max) {
        this.skipFrozen = skipFrozen;
        this.parameters = parameters;
        this.min = min;
        this.max = max;
        // Reset for each compute call, so extents never carry over between calls.
        first = true;
    }

    /**
     * Process entities.
     * 
     * @param dwg The drawing.
     * 
     * @param mt Transformation to be applied to dwg. Use null for none (unity matrix).
     * 
     * @param owners Objects that own (by directly or indirectly containing) dwg entities. Use null 
     * if dwg is not owned by an object. This entity array itself is not owned.
     * 
     * @param depth 0 if used as regular entities, > 0 if used as block reference body and < 0 if
     * used as attributes of block reference.
     */
    private void processEntities(E_Dwg dwg, E_Mt mt, Object[] owners, int depth) {

        /** Temporary drawing holding simple entities created from a multiple entity. --> We use a reusable variable here. */
        E_Dwg fonts;

        /** Transformation matrix for recursive processing. --> We use a reusable variable here. */
        E_Mt insertMt;

        /** Used for temporarily storing text rectangle --> We use a reusable variable here. */
        E_TextMetrics metrics;

        /** Entities in the drawing. --> We use a reusable variable here. */
        E_Ntt ntt;

        /** Polyline vertices. --> We use a reusable variable for this. */
        E_Vt[] vts;

        /** Text to be rendered. */
        String value;

        /** Number of entities to process. */
        int cnt;

        /** Used to loop through all entities. */
        int ii;

        fonts = null;
        insertMt = null;
        metrics = null;

        cnt = dwg.size();
        for (ii = 0; ii < cnt; ii++) {
            ntt = dwg.get(ii);
            // The check applies at every depth, so frozen entities inside blocks and attribute
            // lists are skipped too.
            if (skipFrozen && ntt.isFrozen()) {
                continue;
            }
            switch (ntt.type) {
                case 0:
                    /* Insert. Process block and attributes. */
                    if (insertMt == null) {
                        insertMt = new E_Mt();
                    }
                    ((E_Insert) ntt).getViewTransformation(true, insertMt);
                    if (mt != null) {
                        // The insert's own view transformation comes first and the outer
                        // transformation is multiplied in after it, so nested blocks accumulate
                        // every enclosing transform.
                        insertMt.multiply(mt);
                    }
                    // Each insert gets its own owner chain ending with itself, so sibling inserts
                    // never see each other in the chain handed to text font creation.
                    Object[] childOwners = XArrays.add(owners, ntt);
                    processEntities(((E_Insert) ntt).getBlock(), insertMt, childOwners, 1);
                    processEntities(((E_Insert) ntt).getAttributes(), insertMt, childOwners, -1);
                    break;

                case 1:
                    /* Include line endpoints. */
                    includePoint(mt, ((E_Line) ntt).getP1());
                    includePoint(mt, ((E_Line) ntt).getP2());
                    break;

                case 256:
                case 2048:
                    /* Multiple entity. Process the simple entities it creates. */
                    if (fonts == null) {
                        fonts = new E_Dwg();
                    }
                    ((E_Multiple) ntt).createNtts(E_Multiple.BOUNDARY_UTILIZATION, parameters, null, fonts);
                    processEntities(fonts, mt, null, 0);
                    // Cleared so the next multiple entity does not also measure this one's
                    // generated entities again.
                    fonts.clear();
                    break;

                case 512:
                case 1024:
                    /* Attributes are skipped inside block bodies and when hidden in a block reference. */
                    if (ntt.type == 1024 && ((depth > 0) || ((depth < 0) && ((E_Attrib) ntt).isHidden()))) {
                        break;
                    }

                    /* Get text value. */
                    if (ntt.type == 512) {
                        value = ((E_Text) ntt).getValue();
                    } else if (depth < 0) {
                        value = ((E_Attrib) ntt).getValue();
                    } else {
                        value = ((E_Attrib) ntt).getTag();
                    }

                    if (metrics == null) {
                        metrics = new E_TextMetrics();
                    }
                    // mt goes into font creation, so the metric corners are already transformed.
                    // That is why they are included below with a null matrix.
                    E_TextFont.createFont(owners, parameters, (E_Text) ntt, value, mt, null, metrics);
                    includePoint(null, metrics.left[0]);
                    includePoint(null, metrics.left[2]);
                    includePoint(null, metrics.right[0]);
                    includePoint(null, metrics.right[2]);
                    break;

                default:
                    /* For entities not supported directly, use polyline rendering. */
                    if (ntt.type != 2 && ntt.type != 4) {
                        // Any type other than 1, 2, 4, 256, 512, 1024 or 2048 must be an
                        // E_Multiline, or this cast throws.
                        ntt = ((E_Multiline) ntt).createPolyline(true, null);
                    }

                    vts = ((E_Polyline) ntt).getVts();
                    for (E_Vt vt : vts) {
                        includePoint(mt, vt);
                    }
                    break;
            }
        }
    }

    /**
     * Include supplied point into extents.
     * 
     * @param mt Transformation (from world coordinates to plane coordinates). 
     * May be null for no transformation.
     * 
     * @param vt Point.
     */
    private void includePoint(E_Mt mt, E_Vt vt) {
        /** Used for coordinate transformations. */
        E_Vt tmp;

        if (mt != null) {
            // Transform a copy so the entity's own point is left unchanged.
            tmp = new E_Vt(vt);
            tmp.transform(mt);
            vt = tmp;
        }
        // Invalid points are ignored and do not end the first-point state. If no valid point is
        // found, min and max keep the values they came in with.
        if (!vt.isValid()) {
            return;
        }
        if (!first) {
            vt.minMax(min, max);
        } else {
            // The first valid point overwrites min and max as passed in rather than merging with
            // them.
            first = false;
            min.setCoordinates(vt);
            max.setCoordinates(vt);
        }
    }
}

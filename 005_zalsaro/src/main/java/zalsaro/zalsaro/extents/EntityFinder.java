/*
 * Finds snap points of a drawing's entities near a point on screen and returns them as marker
 * ellipses, nearest first. The finder is itself the drawing searched: find and findSecondary call
 * searchNear. searchNear selects entities in a square around the projected point, drops those
 * beyond the centre of projection, and has collectCandidates turn each snap point into a
 * Candidate, recursing into inserts and splitting polylines into lines. It then flattens the
 * marker centres, sorts them with compare, which reads the reference field set just before, and
 * copies the markers into hits or secondaryHits.
 */
package zalsaro.zalsaro.extents;

import java.util.Arrays;
import java.util.Comparator;

import zalsaro.common.util.XArray;
import zalsaro.common.util.XArrayCompressor;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Spline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

// FIND SNAP POINTS OF ENTITIES NEAR AN XY(Z) POINT
public class EntityFinder extends E_Dwg implements Comparator, XArrayCompressor {

    /**
     * Set only by find; findSecondary leaves it unchanged.
     */
    private boolean                 found;
    /**
     * Point that compare measures from; searchNear sets it just before sorting, so compare depends
     * on that order.
     */
    private E_Vt                    reference;      // Posic CRITERIO INICIAL DE ORDEN
    /**
     * Markers from the last find; emptied at the start of each search, so an early false return
     * leaves it empty.
     */
    private E_Dwg                   hits;
    private E_Dwg                   secondaryHits;




    public E_Dwg getHits() { return hits; }
    public boolean isFound() { return found; }




    public EntityFinder() {
        super();
        hits = new  E_Dwg();
        secondaryHits = new  E_Dwg();
        found = false;
    }

    /*
     * FIND ALL SNAP POINTS NEAR referencePoint. RETURN TRUE IF THE NEAREST ONE IS A MATCH
     */
    public boolean find(int fT, E_Display display, E_Vt referencePoint, E_Vt referenceY) {
        found = searchNear(fT, display, referencePoint, referenceY, hits);
        return found;
    }

    // SAME SEARCH AS find, KEEPING THE MARKERS APART AND NOT CHANGING isFound
    public boolean findSecondary(int fT, E_Display display, E_Vt referencePoint, E_Vt referenceY) {
        return searchNear(fT, display, referencePoint, referenceY, secondaryHits);
    }

    // Search entities near. Sort them by proximity
    // Return true if the nearest hit lies within the finder tolerance (always when fT is 2)
    // referencePoint: mouse position, moved to the nearest hit when it matches
    // referenceY     : A second point; tangent and perpendicular points are searched from it
    private boolean searchNear(int fT, E_Display display, E_Vt referencePoint, E_Vt referenceY, E_Dwg hits) {
        // Cleared first, so every early false return leaves the target list empty.
        hits.clear();
        E_Dwg inRange = new E_Dwg();
        double maxDistance;
        E_Vt p1, p2;
        E_Parameters parameters = display.getParameters();
        E_Mt m = display.getProjectionView(new E_Mt());
        //
        // DETERMINE X,Y PROXIMITY LIMIT = REPLACE POINT BY A SQUARE AROUND IT
        E_Vt reference = new E_Vt(referencePoint);
        reference.transform(m);
        double d = parameters.getFinderDelta();
        // The square has side 2d: with d 5 and the projected point at (100, 40), the corners are
        // (95, 35) and (105, 45).
        p1 = new E_Vt(-d, -d, 0); p2 = new E_Vt(+d, +d, 0);
        p1.add(reference); p2.add(reference);
        boolean boundingBoxIN = false;
        // select is this drawing's own method, so only the finder's entities are searched; a zero
        // count ends the search.
        if (0 == select(m, true, false, false, parameters, null, p1, p2, boundingBoxIN, inRange))
            return false;

        // DISCARD ENTITIES BEYOND THE Z OF THE CENTRE OF PROJECTION
        E_Mt view = display.getViewTransformation(false, new E_Mt());
        E_Viewport vp = display.getViewport();
        vp.getCop(view, display.isYZInverted(), reference);
        maxDistance = reference.getZ();
        // Keeps entities no farther in view Z than the centre of projection, with no lower limit.
        inRange.filter(maxDistance, Double.NEGATIVE_INFINITY, view, parameters);
        if (inRange.isEmpty())
            return false;

        // SIZE OF ONE PIXEL IN MODEL UNITS
        E_Mt screenToModel = display.getViewTransformation(true, new E_Mt());
        display.getNormal(reference);
        // Turns the screen tolerance into model units: d 5 at scale 2 gives 2.5, used both for the
        // marker and as the match distance.
        maxDistance = d / vp.getScale();

        E_Vt pixel = null;
        // One pixel along screen X in model units, built only for fT 1 with a second point or for
        // fT 3; passed as referenceX it enables the tangent and perpendicular searches, and null
        // disables them.
        if ((null != referenceY && fT == 1) || fT == 3) {
            pixel = new E_Vt(vp.getCenterX() + 1, vp.getCenterY(), 0);
            pixel.transform(screenToModel);
            // Subtracting the viewport origin turns the transformed point into a direction vector.
            pixel.sub(vp.getOrigin());
        }

        XArray picked = new XArray();
        collectCandidates(picked, fT, inRange, reference, maxDistance, referencePoint,
                                 referenceY, pixel, view, null);
        if (picked.isEmpty())
            return false;

        //
        // PROJECT THE MARKER CENTRES ONTO Z = 0
        //
        for (int c = 0; c < picked.size(); c++) {
            Candidate candidate = (Candidate) picked.get(c);
            E_Vt center = candidate.marker.getCenter();
            center.transform(m);
            center.setZ(0);
            center.transform(screenToModel);
        }

        ///////////////
        // SORT //
        // From nearest to farther
        this.reference = referencePoint;
        // compare reads the field set just above; compress is then given this finder, whose
        // onCompress does nothing.
        Arrays.sort(picked.getArray(), 0, picked.size(), this);
        picked.compress(this);

        ///////////////
        // PUSHING FOUND POINTS
        ///////////////
        for (int c = 0; c < picked.size(); c++) {
            Candidate hit = (Candidate) picked.get(c);
            hits.add(new E_Ntt[] {hit.marker});
        }

        // First is exact hit?
        Candidate result = (Candidate) picked.get(0);
        boolean exact;
        // For fT 2 the nearest hit is always a match; otherwise it must lie within maxDistance of
        // referencePoint.
        if (exact = (fT == 2))
            exact = true;
        else
            exact = referencePoint.distance(result.marker.getCenter()) <= maxDistance;// MAX  distance
        if (exact) {
            // A match turns its marker green and moves the caller's referencePoint onto the snap
            // point.
            result.marker.setNttColor(E_NttColor.GREEN);
            referencePoint.setCoordinates(result.getPoint());
        }
        return exact;
    }

    // Compare proximity of points to reference=mouse-position
    @Override
    public int compare(Object r1, Object r2) {
        Candidate m1 = (Candidate) r1;
        Candidate m2 = (Candidate) r2;
        double d1, d2;
        d1 = reference.distance(m1.marker.getCenter());
        d2 = reference.distance(m2.marker.getCenter());
        // Only the sign of the difference is returned, so distances 2.5 and 2.4 give 1 rather than
        // a truncated 0.
        d1 -= d2;
        if (d1 < 0)
            return -1;
        return d1 > 0 ? 1 : 0;
    }

    /**
     * Does nothing with the pair it receives.
     */
    public void onCompress(Object m1, Object m2) {
    }

    // fT: 1 = end, middle and vertex points (and tangent/perpendicular points from referenceY),
    //     2 = centres, insertion points and spline tangent points,
    //     3 = perpendicular points on lines from referencePoint
    // mxNew1: view transformation, mxNew2: transformation of the enclosing inserts (or null)
    private static void collectCandidates(XArray result, int fT, E_Dwg dwg,
            E_Vt reference, double tolerance,
            E_Vt referencePoint, E_Vt referenceY, E_Vt referenceX, E_Mt mxNew1, E_Mt mxNew2) {

        // mxInsert is shared by the inserts of this level; the recursion gets it as the enclosing
        // matrix but allocates its own, so it still holds this insert's matrix when the
        // translation is read.
        E_Mt mxInsert = null;
        E_Mt mxNew = new E_Mt();
        E_Mt mxLine = new E_Mt();
        E_Line line = null;
        E_Dwg subDwg = null;

        // line, and so every tangent and perpendicular search, exists only when referenceX was
        // given.
        if (referenceX != null)
            line = new E_Line(0,0,0,0,0,0);
        E_Vt p = new E_Vt();
        // p and pTg are scratch points reused for every entity; Candidate copies each point, so
        // earlier candidates keep their values.
        E_Vt pTg = new E_Vt(); // Tangent point
        for (int c = 0, n = dwg.size(); c < n; c++) {
            E_Ntt ntt = dwg.get(c);
            if (ntt.isFrozen())
                continue;
            switch (ntt.type) {
                case 0: // insert
                    if (mxInsert == null)
                        mxInsert = new E_Mt();
                    ((E_Insert) ntt).getViewTransformation(true, mxInsert);
                    if (mxNew2 != null) {
                        mxInsert.multiply(mxNew2);
                    }
                    collectCandidates(result, fT, ((E_Insert) ntt).getBlock(),
                            reference, tolerance, referencePoint, referenceY,
                            referenceX, mxNew1, mxInsert);
                    collectCandidates(result, fT, ((E_Insert) ntt).getAttributes(),
                            reference, tolerance, referencePoint, referenceY,
                            referenceX, mxNew1, mxInsert);

                    // The insertion point comes from the combined matrix and is already in world
                    // terms, so it is added with no matrix.
                    if (fT == 2)
                        addCandidate(result, mxInsert.getTranslation(p), reference, tolerance, null);
                    break;
                case 512:  // text
                case 1024: // attribute
                    if (fT == 2)
                        addCandidate(result, ((E_Text) ntt).getPosition(), reference, tolerance, mxNew2);
                    break;
                case 64:  // circle
                case 128: // arc
                    switch (fT) {
                        case 2:
                            addCandidate(result, ((E_Ellipse) ntt).getCenter(), reference, tolerance, mxNew2);
                            break;
                        case 1:
                            // e and mxNew are prepared once per ellipse and reused for every
                            // angle.
                            double e = ((E_Ellipse) ntt).getPointByAngleE();
                            ((E_Ellipse) ntt).getPointByAngleMt(mxNew);
                            // Circles yield their four quadrant points; arcs also yield their
                            // start and end points, at indices 4 and 5.
                            int max = ntt.type == 128 ? 6 : 4;
                            for (int c2 = 0; c2 < max; c2++) {
                                double fi;
                                switch(c2) {
                                    case 1: fi = Math.PI / 2; break;
                                    case 2: fi = Math.PI; break;
                                    case 3: fi = -Math.PI / 2; break;
                                    case 4: fi = ((E_Arc) ntt).getAngleStart(); break;
                                    case 5: fi = ((E_Arc) ntt).getAngleStart() + ((E_Arc) ntt).getAngle(); break;
                                    default: fi = 0; break;
                                }
                                // Quadrant points of an arc only count when they lie on it
                                if ((c2 >= 4 || ntt.type != 128)  || (((E_Arc) ntt).isInside(fi))) {
                                    ((E_Ellipse) ntt).pointByAngle(fi, e, mxNew, p);
                                    addCandidate(result, p, reference, tolerance, mxNew2);
                                }
                            }
                            if (line != null) {
                                // count tells which points tangentPts found: 1 only p, 2 only pTg,
                                // 3 both.
                                int count = ((E_Ellipse) ntt).tangentPts(referenceY, p, pTg);
                                if (count == 3 || count == 1)
                                    addCandidate(result, p, reference, tolerance, mxNew2);
                                if (count == 3 || count == 2)
                                    addCandidate(result, pTg, reference, tolerance, mxNew2);

                                // Builds a segment from referenceY through the centre to the same
                                // distance beyond: (0,0) and centre (5,0) give (0,0) to (10,0).
                                // Its crossings with the curve are added with the same count
                                // rules.
                                line.getP1().setCoordinates(referenceY);
                                line.getP2().setCoordinates(((E_Ellipse) ntt).getCenter());
                                p.setCoordinates(line.getP2());
                                p.sub(line.getP1());
                                line.getP2().add(p);
                                count = line.intersects((E_Ellipse) ntt, p, pTg);
                                if (count == 3 || count == 1)
                                    addCandidate(result, p, reference, tolerance, mxNew2);
                                if (count == 3 || count == 2)
                                    addCandidate(result, pTg, reference, tolerance, mxNew2);
                            }
                            break;
                    }
                    break;
                case 8:
                case 16:
                case 32:
                    switch (fT) {
                        case 1: {
                            E_Vt[] vts = ((E_Polyline) ntt).getVts();
                            // Type 8 offers only its two ends; types 16 and 32 offer every vertex.
                            if (ntt.type != 8) {
                                for (int c2 = 0; c2 < vts.length; c2++)
                                    addCandidate(result, vts[c2], reference, tolerance, mxNew2);
                            } else {
                                addCandidate(result, vts[0], reference, tolerance, mxNew2);
                                addCandidate(result, vts[vts.length - 1], reference, tolerance, mxNew2);
                            }
                            break;
                        }
                        case 2:
                            // fT 2 gives the two spline tangent points, or for type 8 the inner
                            // vertices, first and last excluded, so a two-vertex type 8 gives
                            // none.
                            if (ntt.type == 32) {
                                addCandidate(result, ((E_Spline) ntt).getStartTangentPoint(), reference, tolerance, mxNew2);
                                addCandidate(result, ((E_Spline) ntt).getEndTangentPoint(), reference, tolerance, mxNew2);
                            } else if (ntt.type == 8) {
                                E_Vt[] vts = ((E_Polyline) ntt).getVts();
                                for (int c2 = 1; c2 < vts.length - 1; c2++)
                                    addCandidate(result, vts[c2], reference, tolerance, mxNew2);
                            }
                            break;
                    }
                    break;
                case 2:
                case 4:
                    // Split into lines, closing the outline for type 4
                    switch (fT) {
                        case 1:
                        case 3:
                            if (subDwg == null)
                                subDwg = new E_Dwg();
                            E_Vt[] vts = ((E_Polyline) ntt).getVts();
                            int c2;
                            // The loop leaves c2 at the last index, so the closing line for type 4
                            // joins the last vertex to the first: three vertices give two lines,
                            // or three when closed.
                            for (c2 = 0; c2 < vts.length - 1; c2++)
                                subDwg.add(new E_Ntt[] {new E_Line(vts[c2], vts[c2 + 1])});
                            if (ntt.type == 4)
                                subDwg.add(new E_Ntt[] {new E_Line(vts[c2], vts[0])});
                            // The lines go through the same matrices and are handled as type 1;
                            // subDwg is cleared for the next polyline.
                            collectCandidates(result, fT, subDwg, reference, tolerance, referencePoint,
                                              referenceY,  referenceX, mxNew1, mxNew2);
                            subDwg.clear();
                            break;
                    }
                    break;
                case 1: // line
                    switch (fT) {
                        case 1:
                            addCandidate(result, ((E_Line) ntt).getP1(), reference, tolerance, mxNew2);
                            addCandidate(result, ((E_Line) ntt).getP2(), reference, tolerance, mxNew2);
                            // p can hold the midpoint because the endpoints were already copied
                            // into their candidates.
                            p.setToMidpoint(((E_Line) ntt).getP1(), ((E_Line) ntt).getP2());
                            addCandidate(result, p, reference, tolerance, mxNew2);
                            if (line != null) {
                                // For fT 1 the perpendicular starts at referenceY; for fT 3 it
                                // starts at referencePoint.
                                collectLineHit(result, ntt, reference, tolerance, referenceY, referenceX, mxNew1, mxNew2, line, p, pTg, mxNew, mxLine);
                            }
                            break;
                        case 3:
                            // line is non-null here because searchNear always builds the pixel
                            // vector for fT 3.
                            collectLineHit(result, ntt, reference, tolerance, referencePoint, referenceX, mxNew1, mxNew2, line, p, pTg, mxNew, mxLine);
                            break;
                    }
                    break;
            }
        }
    }

    // Add the point of the line hit by the perpendicular through referencePoint
    private static void collectLineHit(XArray result,
            E_Ntt ntt, E_Vt referenceMouse, double tolerance, E_Vt referencePoint, E_Vt referenceX,
            E_Mt mxNew1, E_Mt mxNew2, E_Line line, E_Vt p, E_Vt pTg, E_Mt mxNew, E_Mt mxLine) {
        // The endpoints go to view space to measure the line's on-screen angle; subtracting π/2
        // gives its perpendicular, from which mxNew and then mxLine are built.
        p.setCoordinates(((E_Line) ntt).getP1());
        pTg.setCoordinates(((E_Line) ntt).getP2());
        p.transform(mxNew1);
        pTg.transform(mxNew1);
        mxNew.setToTransform(0,1,false,pTg.angle(p) - Math.PI / 2);
        mxLine.setToAxisTransform(referenceMouse, mxNew, referencePoint);
        // The probe runs from referencePoint one pixel step along referenceX before mxLine is
        // applied; any crossing with the entity's line is written to p and added.
        line.getP1().setCoordinates(referencePoint);
        line.getP2().setCoordinates(referencePoint);
        line.getP2().add(referenceX);
        line.transform(mxLine);
        int n = ((E_Line) ntt).intersects(line, false, p, null);
        if (n > 0)
            addCandidate(result, p, referenceMouse, tolerance, mxNew2);
    }

    private static void addCandidate(XArray result, E_Vt p, E_Vt reference,
                                     double tolerance, E_Mt m) {
        // Copies before transforming, so entity points and the caller's scratch points are not
        // moved; without a matrix the Candidate constructor makes the copy.
        if (m != null) {
            p = new E_Vt(p);
            p.transform(m);
        }
        result.add(new Candidate(p, reference, tolerance));
    }

    /**
     * Encapsula coordenadas cercanas al cursor del mouse
     */
    private static class Candidate {
        /**
         * One linetype shared by every marker.
         */
        private static final E_Linetype markerLinetype
            = new E_Linetype("_", (byte) 1, (double) 2, false, '\0', (byte) 0);
        private E_Vt point;
        E_Ellipse marker;

        Candidate(E_Vt point, E_Vt reference, double tolerance) {
            // Stores a copy, so callers may reuse the point they passed; the marker is built from
            // that copy and the tolerance, and stays red unless searchNear marks it a match.
            this.point = new E_Vt(point);
            this.marker = new E_Ellipse(this.point, reference,
                                        tolerance, tolerance, 0);
            this.marker.setNttColor(E_NttColor.RED);
            this.marker.setLinetype(markerLinetype);
        }

        E_Vt getPoint() { return point; }
    }

}

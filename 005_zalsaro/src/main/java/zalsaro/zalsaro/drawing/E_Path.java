package zalsaro.zalsaro.drawing;

/**
 * Class used to create a path of connected geometric elements.
 *
 */
public class E_Path {

	/**
	 * Entities added so far, in path order. startX and startY hold a pending start point that the
	 * next segment consumes once.
	 */
	private E_Dwg dwg;
	private Double startX;
	private Double startY;

	/**
	 * Creates an empty path.
	 */
	public E_Path() {

		this(new E_Dwg());
	}

	// Creates a path stored in the given drawing.
	E_Path(E_Dwg dwg) {

		this.dwg = dwg;
		resetStart();
	}

	/**
	 * Clears the path, resetting any previous starting point.
	 *
	 */
	public void clear() {

		dwg.clear();
		resetStart();
	}

	// Resets any previous starting point.
	private void resetStart() {

		startY = startX = null;
	}

	/**
	 * Tells whether there is a valid path at disposal. An empty path or a
	 * path made of a single line is not valid.
	 *
	 */
	public boolean isValid() {

		int count = dwg.size();
		// A single entity of type 1 is a lone line.
		if (count == 0 ||
			(count == 1 && dwg.get(0).type == 1)) {
			return false;
		}
		return true;
	}

	/**
	 * Tells whether no segment has been added yet.
	 *
	 */
	public boolean isEmpty() {

		return dwg.isEmpty();
	}

	/**
	 * Gets the underlying path.
	 *
	 */
	public E_Dwg getDwg() {

		return dwg;
	}

	/**
	 * Defines the path starting point.
	 *
	 * @param x the x-coordinate.
	 * @param y the y-coordinate.
	 *
	 * @exception IllegalStateException raised if the path already contains
	 * segments.
	 */
	public void startFrom(double x, double y) {

		if (!dwg.isEmpty()) {
			// A start point may only be set before the first segment. Later segments chain from
			// the previous end.
			throw 	new IllegalStateException("Path already started.");
		}
		startX = x;
		startY = y;
	}

	/**
	 * Adds a new line segment joining two points, or polyline when more
	 * than two points are given.
	 *
	 * The first point is the end point of the path or the starting point
	 * set by startFrom().
	 *
	 * @param vts the points of the path segment.
	 *
	 * @param offset offset within <em>vts</em> for the first point to be
	 * added.
	 *
	 * @param count number of points to be read from <em>vts</em>.
	 *
	 * @exception IllegalStateException raised if no previous starting point
	 * is available.
	 */
	public void lineTo(double... vts) {
		addSegment(0, vts, null, null, 0, 0);
	}

	public void lineTo(E_Vt[] vts, int offset, int count) {
		addSegment(0, null, vts, null, offset, count);
	}

	public void lineTo(Object[] vts, int offset, int count) {
		addSegment(0, null, null, vts, offset, count);
	}

	/**
	 * Adds a new bezier segment, or a line when only one point is given.
	 *
	 * @param vts the points of the path segment.
	 *
	 * @param offset offset within <em>vts</em> for the first point to be
	 * added.
	 *
	 * @param count number of points to be read from <em>vts</em>.
	 *
	 * @exception IllegalStateException raised if no previous starting point
	 * is available.
	 */
	public void bezierTo(double... vts) {
		addSegment(1, vts, null, null, 0, 0);
	}

	public void bezierTo(E_Vt[] vts, int offset, int count) {
		addSegment(1, null, vts, null, offset, count);
	}

	public void bezierTo(Object[] vts, int offset, int count) {
		addSegment(1, null, null, vts, offset, count);
	}

	/**
	 * Adds a new spline segment, or a line when only one point is given.
	 *
	 * @param vts the points of the path segment.
	 *
	 * @param offset offset within <em>vts</em> for the first point to be
	 * added.
	 *
	 * @param count number of points to be read from <em>vts</em>.
	 *
	 * @exception IllegalStateException raised if no previous starting point
	 * is available.
	 */
	public void splineTo(double... vts) {
		addSegment(2, vts, null, null, 0, 0);
	}

	public void splineTo(E_Vt[] vts, int offset, int count) {
		addSegment(2, null, vts, null, offset, count);
	}

	public void splineTo(Object[] vts, int offset, int count) {
		addSegment(2, null, null, vts, offset, count);
	}

	/**
	 * Adds a new spline polygon segment, or a line when only one point is
	 * given.
	 *
	 * @param vts the points of the path segment.
	 *
	 * @param offset offset within <em>vts</em> for the first point to be
	 * added.
	 *
	 * @param count number of points to be read from <em>vts</em>.
	 *
	 * @exception IllegalStateException raised if no previous starting point
	 * is available.
	 */
	public void splinePolygonTo(double... vts) {
		addSegment(3, vts, null, null, 0, 0);
	}

	public void splinePolygonTo(E_Vt[] vts, int offset, int count) {
		addSegment(3, null, vts, null, offset, count);
	}

	public void splinePolygonTo(Object[] vts, int offset, int count) {
		addSegment(3, null, null, vts, offset, count);
	}

	// Implements all *To methods above. Type: 0 polyline, 1 bezier,
	// 2 spline, 3 spline polygon.
	private void addSegment(int type, double[] coords, E_Vt[] points, Object[] objects,
			int offset, int count) {

		E_Vt[] items = toVertices(coords, points, objects, offset, count);
		// resolveStart has already run by now. So a pending start point is consumed, or
		// IllegalStateException thrown, even when no points were given and the segment is dropped.
		if (items.length < 2) { // not anymore valid.
			return;
		}

		E_Ntt wk;
		// A single new point always yields a line, whatever type was requested.
		if (items.length == 2) {
			wk = new E_Line(items[0], items[1]);
		} else {
			switch (type) {
			case 1:
				wk = new E_Bezier(items);
				break;

			case 2:
				wk = new E_Spline(items);
				break;

			case 3:
				wk = new E_SPolygon(items);
				break;

			default:
				wk = new E_Polyline(items);
				break;
			}
		}

		// Make zero z coordinates.
		switch (wk.type) {
		case 1: // line
			((E_Line) wk).getP1().setZ(0.0);
			((E_Line) wk).getP2().setZ(0.0);
			break;

		default:
			for (E_Vt p : ((E_Polyline) wk).getVts()) {
				p.setZ(0.0);
			}
			break;
		}

		dwg.add(wk);
	}

	// Gets the vertices including the path start points.
	private E_Vt[] toVertices(double[] coords, E_Vt[] points, Object[] objects, int offset,
			int count) {

		E_Vt[] items;
		if (coords != null) {
			// Coordinates come as x, y pairs. Example: lineTo(10, 0, 10, 5) gives 1 + 4 / 2 = 3
			// vertices: the start, (10, 0) and (10, 5). An odd count reads past the array end.
			items = new E_Vt[1+ coords.length /2];
			items[0] = resolveStart(new E_Vt());
			for (int i = 1, j = 0; j < coords.length; j += 2) {
				items[i++] = new E_Vt(coords[j], coords[j+1], 0.0);
			}
		} else if (points != null) {
			items = new E_Vt[1+ count];
			items[0] = resolveStart(new E_Vt());
			// Vertex 0 is always the resolved start; the given points follow it.
			System.arraycopy(points, offset, items, 1, count);
		} else {
			items = new E_Vt[1+ count];
			items[0] = resolveStart(new E_Vt());
			System.arraycopy(objects, offset, items, 1, count);
		}
		return items;
	}

	// Sets the given point to the start of the next segment.
	private E_Vt resolveStart(E_Vt result) {

		// A pending startFrom point wins over the end of the existing path and is cleared after
		// this single use.
		if (startX != null) {
			result.setX(startX.doubleValue());
			result.setY(startY.doubleValue());
			resetStart();
		} else if (dwg.isEmpty()) {
			throw new IllegalStateException("Path not started.");
		} else {
			// Without startFrom, the next segment continues from the last entity's end point.
			result.setCoordinates(getEndpoint(true,
					dwg.get(dwg.size()-1)));
		}
		return result;
	}

	/**
	 * Adds a new arc to the path.
	 *
	 * If the arc does not join the rest of the path, a line is inserted
	 * before it joining the previous end point to the arc start.
	 */
	public void arcTo(double x, double y, double rx, double ry,
			double as, double ex, double ix) {
		E_Ntt arc = new E_Arc(x, y, 0.0, null, rx, ry, as, ex, ix);
		// The arc is added first so that bridgeGap sees it as the last entity and can insert the
		// line before it.
		dwg.add(arc);
		bridgeGap();
	}

	// Checks whether there's a gap between the path end and the start of
	// the last segment, for which a bridging line must be created.
	private void bridgeGap() {

		E_Vt p1, p2;
		int last = dwg.size();
		// Compares against the previous entity's end, or else the pending start point. With
		// neither, nothing is bridged.
		if (last > 1) {
			p1 = getEndpoint(true, dwg.get(last-2));
		} else if (startX != null) {
			p2 = new E_Vt(startX.doubleValue(), startY.doubleValue(), 0.0);
			resetStart();
			p1 = p2;
		} else {
			return;
		}
		p2 = getEndpoint(false , dwg.get(last-1));
		// Gaps that round to zero count as joined.
		if (E_Toolkit.roundOff(p1.distance(p2)) > 0.0) {
			// Inserted at last - 1, just before the arc, so path order is kept.
			dwg.add(last-1, new E_Line(p1, p2));
		}
	}

	/**
	 * Copies this path into <em>dwg</em>, closing any gap between its end
	 * and its start with a line.
	 */
	public void explode(E_Dwg dwg) {

		int last;
		E_Vt p1, p2;

		// Empty paths and lone lines are not copied.
		if (!isValid()) {
			return;
		}
		dwg.add(this.dwg);

		// Avoid gap if any.
		last = this.dwg.size()-1;
		// The closing line runs from the end of the last entity back to the start of the first.
		p1 = getEndpoint(true, this.dwg.get(last));
		p2 = getEndpoint(false, this.dwg.get(0));
		if (E_Toolkit.roundOff(p1.distance(p2)) > 0.0) {
			dwg.add(new E_Line(p1, p2));
		}
	}

	/**
	 * Duplicates <em>source</em> into <em>dest</em> with the properties of
	 * <em>template</em> and transformed by <em>mt</em>, closing any gap
	 * between end and start with a line.
	 */
	static void copyBoundary(E_Hatch template, E_Mt mt, E_Dwg source, E_Dwg dest) {

		E_Ntt ntt, gap;
		E_Vt p1, p2;

		// The do-while reads index 0 before any check, so source must hold at least one entity.
		int i = 0, last = source.size();
		do {
			ntt = source.get(i).duplicate(template);
			ntt.transform(mt);
			dest.add(ntt);
		} while (++i < last);

		p1 = getEndpoint(true, source.get(last-1));
		p2 = getEndpoint(false, source.get(0));
		if (E_Toolkit.roundOff(p1.distance(p2)) > 0.0) {
			// The closing line is computed from the untransformed source points, then gets the
			// template's properties and the same transform as the copied entities.
			gap = new E_Line(p1, p2);
			gap.setProperties(template);
			gap.transform(mt);
			dest.add(gap);
		}
	}

	// Gets either the first or the last vertex for the given entity.
	private static E_Vt getEndpoint(boolean end, E_Ntt ntt) {
		double angle;
		switch (ntt.type) {
		case 1: // line
			return end ? ((E_Line) ntt).getP2() : ((E_Line) ntt).getP1();

		case 16:
			return ((E_Polyline) ntt).getVts()[0];

		case 128: // arc
			angle = ((E_Arc) ntt).getAngleStart();
			// For an arc, the end point lies at the start angle plus the sweep angle.
			if (end) {
				angle += ((E_Arc) ntt).getAngle();
			}
			return ((E_Arc) ntt).pointByAngle(
					angle,
					((E_Arc) ntt).getPointByAngleE(),
					((E_Arc) ntt).getPointByAngleMt(new E_Mt()),
					new E_Vt());

		default:
			E_Vt[] vts = ((E_Polyline) ntt).getVts();
			return vts[end ? vts.length-1: 0];
		}
	}

	/**
	 * Gets the vertices for the given segment, exploding when the segment
	 * is not already poly-like.
	 */
	static E_Vt[] getVertices(E_Ntt ntt, boolean closed) {

		switch (ntt.type) {
		case 1: // line
			return new E_Vt[] { ((E_Line) ntt).getP1(), ((E_Line) ntt).getP2() };

		case 2:
			return ((E_Polyline) ntt).getVts();

		default:
			return ((E_Multiline) ntt).createPolyline(closed, null).getVts();
		}
	}
}

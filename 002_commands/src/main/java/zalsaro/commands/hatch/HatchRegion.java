/*
 * Wraps one selected entity for hatch detection: vertices are its defining points, and outline
 * holds the points used for intersection tests. intersectWith records each crossing as a HatchEdge
 * in overlaps, each pair only on the side that tested first. collectHatches walks this graph
 * depth-first and builds an E_Hatch when the path returns to a link already on it or when two
 * consecutive crossings reach the same region. done stops repeat walks.
 */
package zalsaro.commands.hatch;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Multiline;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_PlanarNtt;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Parameters;

class HatchRegion implements Comparable
{
	// Attributes

	private int index;
	private E_Ntt entity;
	private boolean closed;
	private E_Vt[] vertices, outline;
	private Object[] overlaps;
	private boolean done;

	// Methods

	HatchRegion(int index, E_Ntt entity, E_Parameters parameters)
	{
		this.index = index;
		this.entity = entity;
		switch (entity.type)
		{
		// Types 1 (line) and 2/4 (polylines, 4 closed) use their points as both arrays; types 8,
		// 16 and 32 use createPolyline's points as outline.
		case 1:
			closed = false;
			vertices = outline = new E_Vt[]		
			{
				((E_Line)entity).getP1(),
				((E_Line)entity).getP2()
			};
			break;
		case 2:
		case 4:
			closed = (entity.type == 4);
			vertices = outline = ((E_Polyline)entity).getVts();
			break;
		case 8:
		case 16:
		case 32:
			vertices = ((E_Polyline)entity).getVts();
			E_Polyline poly = ((E_Multiline)entity).createPolyline(true, null);
			closed = (poly.type == 4);
			outline = poly.getVts();
			break;
		default:
			// Other types become a closed rectangle from their bounds in their own plane,
			// transformed back with getViewTransformation(true, ...).
			E_Mt viewTrans = ((E_PlanarNtt)entity).getViewTransformation(
				false, new E_Mt());
			E_Vt minBounds = new E_Vt(), maxBounds = new E_Vt();
			E_Dwg dwg1 = new E_Dwg();
			dwg1.add(new E_Ntt[]{entity});
			dwg1.findBounds(viewTrans, false, parameters, minBounds, maxBounds);
			E_Polygon poly2 = new E_Polygon(new E_Vt[]
			{
				minBounds, new E_Vt(maxBounds.getX(), minBounds.getY(), 0.0), maxBounds,
				new E_Vt(minBounds.getX(), maxBounds.getY(), 0.0)
			});
			poly2.transform(((E_PlanarNtt)entity).getViewTransformation(true, viewTrans));
			closed = true;
			vertices = outline = poly2.getVts();
		}
		overlaps = new Object[0];
		done = false;
	}

	E_Ntt getEntity()
	{
		return entity;
	}

	E_Vt[] getVertices()
	{
		return vertices;
	}

	Object[] getOverlaps()
	{
		return overlaps;
	}

	boolean isDone()
	{
		return done;
	}

	/**
	 * Compares with an Integer index so that regions.binarySearch(index) works.
	 */
	public int compareTo(Object obj)
	{
		return index - ((Integer)obj).intValue();
	}

	boolean intersectWith(HatchRegion reg2)
	{
		// Refusing pairs already linked from either side ends findRegion's recursion.
		if (reg2.hasOverlapWith(this))
			return false;
		boolean affect = (this == reg2);
		if (!affect && hasOverlapWith(reg2))
		{
			return false;
		}
		// Outline points per vertex: an open curve of 4 vertices flattened to 31 points gives 30/3
		// = 10; a line gives 1.
		int thisStep = (closed ? outline.length / vertices.length
			: (outline.length - 1) / (vertices.length - 1));
		int reg2Step = (reg2.closed ? reg2.outline.length / reg2.vertices.length
			: (reg2.outline.length - 1) / (reg2.vertices.length - 1));
		// A closed region tested against itself gets one edge to itself at its first vertex and no
		// self-crossing tests.
		if (affect && closed)
		{
			overlaps = XArrays.add(overlaps, new HatchEdge(this,
				outline.length, thisStep, 1, reg2Step, vertices[0]));
			return false; // reg2 == this, closed contour
		}
		boolean match = false;
		E_Line l1 = new E_Line(0, 0, 0, 0, 0, 0), l2 = new E_Line(0, 0, 0, 0, 0, 0);
		E_Vt ex1 = new E_Vt(), ex2 = new E_Vt();
		// Self tests start k2 2*thisStep segments later, so neighbouring segments that share a
		// point do not count.
		int lim = (affect ? outline.length - 2*thisStep : outline.length);
		for (int k1 = (closed ? 0 : 1); k1 < lim; ++k1)
		{
			l1.getP1().setCoordinates(
				outline[(k1 > 0) ? k1 - 1 : outline.length - 1]);
			l1.getP2().setCoordinates(outline[k1]);
			for (int k2 = (affect ? k1 + 2*thisStep : (reg2.closed ? 0 : 1));
				k2 < reg2.outline.length; ++k2)
			{
				l2.getP1().setCoordinates(
					reg2.outline[(k2 > 0) ? k2 - 1 : reg2.outline.length - 1]);
				l2.getP2().setCoordinates(reg2.outline[k2]);
				int ixt = l1.intersects(l2, true, ex1, ex2);
				if (ixt >= 0)
				{
					double t1 = E_Toolkit.roundOff(l1.intersects_getT(), HatchBuilder.EPSILON);
					double t2 = E_Toolkit.roundOff(l2.intersects_getT(), HatchBuilder.EPSILON);
					if (t1 < 0 || t1 > 1 || t2 < 0 || t2 > 1)
						continue; // intersection outside the segments
					E_Vt vthis = (t1 == 0 ? l1.getP1() : (t1 == 1 ? l1.getP2() : ex1));
					E_Vt vreg2 = (t2 == 0 ? l2.getP1() : (t2 == 1 ? l2.getP2() : ex2));
					if (E_Toolkit.roundOff(vthis.distance(vreg2), HatchBuilder.EPSILON) > 0.0)
						continue; // intersection points do not coincide
					overlaps = XArrays.add(
						overlaps, new HatchEdge(reg2, k1, thisStep, k2, reg2Step, vthis));
					if (!match) match = true;
				}
			}
		}
		// Self tests return false so that findRegion does not recurse into the same region.
		return (!affect && match);
	}

	private boolean hasOverlapWith(HatchRegion region)
	{
		for (Object obj : overlaps)
			if (((HatchEdge)obj).getRegion() == region)
				return true;
		return false;
	}

	/**
	 * Reaching a link already in resultPath closes a cycle, which is built into a hatch from that
	 * link on. Example: a closed polyline of n points has its self edge met again at index 0,
	 * giving a hatch of vertices 0 to n-1.
	 */
	void collectHatches(HatchEdge prevLink, Object[] resultPath, E_Dwg hatches)
	{
		if (done) return; // Already visited
		if (overlaps.length == 0)
		{
			done = true;
			return; // Not tesselled (unintersected)
		}
		if (prevLink != null)
		{
			int existIndex = (resultPath == null ? -1 : prevLink.indexIn(resultPath));
			if (existIndex >= 0)
			{
				E_Hatch hatch = null;
				hatch = HatchEdge.buildHatch(resultPath, existIndex);
				if (hatch != null)
					hatches.add(new E_Ntt[]{hatch});
				return;
			}
			resultPath = XArrays.add(resultPath, prevLink);
		}
		HatchEdge prevEdge = null;
		for (int k = 0; ; )
		{
			HatchEdge edge = (HatchEdge)overlaps[k];
			HatchRegion region = edge.getRegion();
			// Two consecutive crossings with one region bound a piece; the second is reversed onto
			// this region to close a two-edge outline.
			if (prevEdge == null || prevEdge.getRegion() != region)
				region.collectHatches(edge, resultPath, hatches);
			else
			{
				E_Hatch hatch = HatchEdge.buildHatch(new HatchEdge[]{prevEdge,
					new HatchEdge(this, edge)}, 0);
				if (hatch != null)
					hatches.add(new E_Ntt[]{hatch});
			}
			prevEdge = edge;
			if (++k >= overlaps.length)
				break;
			// A nested call may have finished this region already.
			if (done)
				return;
		}
		done = true;
	}
}

/*
 * Records one crossing between two regions: the target region, the crossing point and vertex
 * positions on both outlines. buildHatch chains a cycle of edges into one outline by walking each
 * reached region's vertices from its entry crossing to its exit crossing. It then converts that
 * outline into a planar E_Hatch path, drawing each stretch as its region's curve kind.
 */
package zalsaro.commands.hatch;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Path;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Vt;

class HatchEdge
{
	// Attributes

	private HatchRegion region;
	/**
	 * fromCount is a vertex position on the owning region and toCount one on the target region;
	 * both are segment indices divided by outline points per vertex, rounded up.
	 */
	private int fromCount, toCount;
	private E_Vt vertex;

	// Constructors

	HatchEdge(HatchRegion region, int count1, int step1, int count2, int step2, E_Vt vertex)
	{
		this.region = region;
		// Example: segment 25 with 10 outline points per vertex gives 2 plus 1, so fromCount is 3.
		fromCount = count1 / step1;
		if (count1 % step1 > 0) ++fromCount;
		toCount = count2 / step2;
		if (count2 % step2 > 0) ++toCount;
		this.vertex = new E_Vt(vertex);
	}

	/**
	 * The same crossing seen from the target side: positions swapped, point shared.
	 */
	HatchEdge(HatchRegion region, HatchEdge orig)
	{
		this.region = region;
		this.fromCount = orig.toCount;
		this.toCount = orig.fromCount;
		this.vertex = orig.vertex;
	}

	// Queries

	HatchRegion getRegion()
	{
		return region;
	}

	int indexIn(Object[] regions)
	{
		for (int j = regions.length - 1; j >= 0; --j)
			if (this == regions[j])
				return j;
		return -1;
	}

	// High-level methods

	static E_Hatch buildHatch(Object[] edges, int fromIndex)
	{
		Object[] vertices = null, counts = null;
		for (int j = fromIndex; j < edges.length; ++j)
		{
			HatchEdge edge1 = (HatchEdge)edges[j];
			HatchEdge edge2 = (HatchEdge)edges[(j < edges.length - 1) ? j + 1 : fromIndex];
			E_Vt[] region1Vertices = edge1.region.getVertices();
			int k = edge1.toCount, k2 = edge2.fromCount;
			int itemCount = 0;
			if (j <= fromIndex)
			{
				vertices = XArrays.add(vertices, edge1.vertex);
				itemCount = 1;
			}
			// An ascending walk adds vertices k to k2-1; a descending walk adds k-1 down to k2 (k
			// 5 and k2 2 add 4, 3, 2); equal positions add none.
			if (k < k2)
			{
				do
				{
					vertices = XArrays.add(vertices, region1Vertices[k]);
					++itemCount;
				}
				while (++k < k2);
			}
			else
			{
				while (--k >= k2)
				{
					vertices = XArrays.add(vertices, region1Vertices[k]);
					++itemCount;
				}
			}
			// The last edge wraps to edges[fromIndex], whose point opened the list, so that point
			// is added again only when this stretch added vertices and the cycle has more than one
			// edge.
			if (j + 1 < edges.length || itemCount > 0 && j > fromIndex)
			{
				vertices = XArrays.add(vertices, edge2.vertex);
				++itemCount;
			}
			counts = XArrays.add(counts, itemCount);
		}
		E_Polyline outlinePoly = new E_Polyline(vertices);
		E_Vt origin2d = new E_Vt(), normal2d = new E_Vt();
		if (outlinePoly.viewTransform(origin2d, normal2d, HatchBuilder.VIEW_TOLERANCE) == null)
			return null;
		E_Vt[] outlineVertices = outlinePoly.getVts();
		E_Path hatchPath = new E_Path();
		int j = fromIndex, fromIndex1 = 0;
		for (int k = 0; k < counts.length; ++k)
		{
			int count = (Integer)counts[k];
			if (fromIndex1 == 0)
			{
				hatchPath.startFrom(outlineVertices[0].getX(), outlineVertices[0].getY());
				fromIndex1++;
				--count;
			}
			if (count > 0)
				switch (((HatchEdge)edges[j]).region.getEntity().type)
				{
				case 8:
					hatchPath.bezierTo(outlineVertices, fromIndex1, count);
					break;
				case 16:
					hatchPath.splinePolygonTo(outlineVertices, fromIndex1, count);
					break;
				case 32:
					hatchPath.splineTo(outlineVertices, fromIndex1, count);
					break;
				default:
					hatchPath.lineTo(outlineVertices, fromIndex1, count);
					break;
				}
			++j;
			if (j >= edges.length)
				break;
			fromIndex1 += count;
		}
		return new E_Hatch(origin2d, normal2d, 0.0, 0.0, hatchPath);
	}
}

/*
 * Finds the hatch around a seed point. The constructor selects entities near the seed, and
 * createHatch then calls sweepRing for squares that grow by step. In each ring, findRegion turns
 * each new entity, and everything that intersects it, into HatchRegion objects. The first
 * candidate hatch whose outline contains the seed becomes the result, and later coplanar
 * candidates inside it become extra boundaries.
 */
package zalsaro.commands.hatch;

import zalsaro.common.util.XArray;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

public class HatchBuilder
{
	// Attributes

	private E_Parameters parameters;
	/**
	 * step is how much the search square grows per ring; extent is the initial half-size, and it
	 * is set to 0 when nothing was selected.
	 */
	private double extent, step;
	private E_Mt viewTransform;
	private E_Dwg selection, ringSelection;
	/**
	 * probe starts as a zero-length line at the view origin, which is the seed, and is used for
	 * containment tests.
	 */
	private E_Dwg hatches, probe;
	private XArray regions;
	private E_Hatch hatch;
	private E_Mt hatchTransform;
	private E_Vt[] hatchVertices;
	private E_Vt hatchNormal, tempOrigin, tempNormal;

	static public final double EPSILON = 0.0001, VIEW_TOLERANCE = 0.001;

	// Public method

	public static E_Hatch createHatch(E_Display display, E_Vt seedPoint)
	{
		HatchBuilder builder = new HatchBuilder(display, seedPoint);
		if (builder.extent == 0.0)
			return null;

		// Example: extent 300 and step 4 give 75 rings; the do-while still sweeps ring 1 if this
		// division truncates to 0.
		int ringLimit = (int)(builder.extent / builder.step);
		int k = 1;
		do
			builder.sweepRing(k);
		while (++k <= ringLimit);
		display.repaint();
		return builder.hatch;
	}

	// Internal methods

	private HatchBuilder(E_Display display, E_Vt seedPoint)
	{
		parameters = display.getParameters();
		E_Viewport viewport = display.getViewport();
		step = 2 * parameters.getFinderDelta() / viewport.getScale();
		E_Vt normal = display.getNormal(new E_Vt());
		// The seed maps to the view origin, so every selection square is centred on it.
		viewTransform = E_Toolkit.getViewTransformation(false,
			new E_Mt(), seedPoint, normal, null, 1.0, 0.0, 0.0, false);

		selection = new E_Dwg();
		extent = 0.75 * viewport.getSize();
		display.getDwg().select(viewTransform, true, false, false, parameters, null,
			new E_Vt(-extent, -extent, 0.0), new E_Vt(extent, extent, 0.0), false, selection);
		selection.filter(extent, -extent, viewTransform, parameters);
		if (selection.isEmpty())
		{
			extent = 0.0;
			return;
		}
		ringSelection = new E_Dwg();

		regions = new XArray(); // <= HatchRegion

		hatches = new E_Dwg();
		probe = new E_Dwg();
		probe.add(new E_Ntt[]{new E_Line(0, 0, 0, 0, 0, 0)});
		hatch = null;
		hatchTransform = null;
		tempNormal = null;
		tempOrigin = null;
	}

	private void sweepRing(int level)
	{
		// Inner rings are selected again, but findRegion returns null for regions already
		// processed.
		double extent = step * level;
		selection.select(viewTransform, true, false, false, parameters, null,
			new E_Vt(-extent, -extent, 0.0), new E_Vt(extent, extent, 0.0), 
			false, ringSelection);
		int length = ringSelection.size();
		if (length == 0)
			return;
		for (int k = 0; k < length; ++k)
		{
			E_Ntt orig = ringSelection.get(k);
			HatchRegion region = findRegion(selection.indexOf(orig), orig, null);
			if (region == null)
				continue;
			region.collectHatches(null, null, hatches);
			int hatchCount = hatches.size();
			if (hatchCount == 0)
				continue;
			int hk_base = -1;
			if (hatch == null)
			{
				for (hk_base = 0; hk_base < hatchCount; ++hk_base)
				{
					E_Hatch temp = (E_Hatch)hatches.get(hk_base);
					E_Polyline tempPoly = temp.createPolyline(true, null);
					tempPoly.transform(viewTransform);
					hatchVertices = tempPoly.getVts();
					if (probe.select(null, false, false, false, 
						parameters, hatchVertices, true, new E_Dwg()) > 0)
					{
							hatch = temp; // vnejsi kontura nalezena na indexu hk_base
							break;
					}
				}
				// No candidate contained the seed: the candidates stay in hatches and join the
				// next region's list.
				if (hk_base < hatchCount)
				{
					hatchTransform = hatch.getViewTransformation(false, new E_Mt());
					hatchVertices = hatch.createPolyline(true, new E_Mt()).getVts();
					hatchNormal = hatch.getNormal(new E_Vt());
					tempOrigin = new E_Vt();
					tempNormal = new E_Vt();
				}
				else
					continue;
			}
			// An island needs the hatch's normal, an origin in its plane, and selection by its
			// outline; when hk_base is -1 (hatch came from an earlier region), every candidate is
			// tested.
			for (int m = 0; m < hatchCount; ++m)
			{
				if (m == hk_base)
					continue;
				E_Hatch k2 = (E_Hatch)hatches.get(m);
				k2.getNormal(tempNormal);
				if (E_Toolkit.roundOff(hatchNormal.distance(tempNormal), EPSILON) > 0.0)
					continue; // different plane orientation
				k2.getOrigin(tempOrigin);
				tempOrigin.transform(hatchTransform);
				if (Math.abs(tempOrigin.getZ()) > EPSILON)
					continue; // not in the hatch plane
				probe.clear();
				probe.add(new E_Ntt[]{k2});
				if (probe.select(hatchTransform, false, false, false, 
					parameters, hatchVertices, true, new E_Dwg()) == 0)
						continue;
				hatch.addBoundary(-tempOrigin.getX(), -tempOrigin.getY(), k2.createPath());
			}
			hatches.clear();
		}
		ringSelection.clear();
	}

	/**
	 * Finds or creates the region at its sorted position, then tries every selected entity against
	 * it recursively, flooding over all entities connected by intersections. Recursion stops
	 * because intersectWith refuses pairs already linked; a top-level call returns null for a
	 * region already linked or done.
	 */
	private HatchRegion findRegion(int index, E_Ntt obj, HatchRegion caller)
	{
		HatchRegion region;
		int loc = regions.binarySearch(index);
		if (loc < 0)
			regions.add(-loc-1, region = new HatchRegion(index, obj, parameters));
		else
		{
			region = (HatchRegion)regions.get(loc);
			if (caller == null && (region.getOverlaps().length > 0 || region.isDone()))
				return null;
		}
		if (caller != null && !caller.intersectWith(region))
			return null;
		obj.setSelected(true);
		for (int k = 0, l = selection.size(); k < l; ++k)
			findRegion(k, selection.get(k), region);
		return region;
	}
}

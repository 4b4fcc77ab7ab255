/*
 * Reorders the entities of a drawing by depth: sortDrawing wraps each top-level entity in a
 * SortItem, sorts them with this object as the Comparator, then clears the drawing and adds them
 * back in sorted order. Inserts and multiple entities are compared by expanding them into child
 * items, combining transforms and growing a call stack of inserts as they descend, until two plain
 * EntityItems meet. Those are reduced to transformed vertex outlines and bounding boxes, compared
 * by z at edge crossings or against a plane, and otherwise by distance from the view vector. At
 * the top level, frozen entities sort after all others, and compare depends on the transform that
 * sortDrawing stores first.
 */
package zalsaro.zalsaro.extents;

import java.util.Arrays;
import java.util.Comparator;

import zalsaro.common.util.XArray;
import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Bezier;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Multiple;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_SPolygon;
import zalsaro.zalsaro.drawing.E_Spline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_TextMetrics;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * Used as the Comparator for Arrays.sort; compare casts both arguments to SortItem, so only items
 * built by createItem can be passed.
 */
public class DepthSorter implements Comparator
{
	/**
	 * Point from which compareByExtent measures the distance to each bounding box's mid points.
	 */
	private E_Vt viewVector;
	/**
	 * Passed to the text font metrics and to createNtts when multiple entities are expanded.
	 */
	private E_Parameters parameters;
	/**
	 * Top-level transform stored by sortDrawing; compare reads it, so compare gives meaningful
	 * results only after sortDrawing has set it.
	 */
	private E_Mt transform;

	/**
	 * An entity's tolerance is its bounding-box diagonal divided by this, so a diagonal of 50
	 * gives 0.5.
	 */
	private static final int SIZE_DIVISOR = 100;
	/**
	 * Step used to round intersection parameters in compareSegment before they are tested against
	 * 0 and 1.
	 */
	private static final double TOLERANCE = .001;
	/**
	 * Floor for the tolerance: a diagonal of 5 gives 0.05, which is raised to 0.1.
	 */
	private static final double MIN_SIZE  = .1;

	public DepthSorter(E_Vt viewVector,E_Parameters parameters)
	{
		this.viewVector = viewVector;
		this.parameters = parameters;
	}

	public void sortDrawing(E_Mt transform,E_Dwg drawing)
	{
		this.transform = transform;

		// Mode 0 keeps every top-level entity, frozen ones included; compare then moves the frozen
		// ones to the end.
		XArray list = this.collect(drawing,0);

		Object [] sorted = list.getArray();
		Arrays.sort(sorted,this);

		// Cleared only after sorting, because collect read the entities from this drawing.
		drawing.clear();

		for(int i = 0;i < sorted.length;i++)
		{
			E_Ntt entity = ((SortItem)sorted[i]).entity;
			drawing.add(new E_Ntt[] {entity});
		}
	}

	/**
	 * Wraps the entities of a drawing in sort items. attribMode 0 takes all of them; 1, used for
	 * block content, drops frozen entities and every type 1024 entity; -1, used for attribute
	 * lists, drops frozen entities and hidden type 1024 entities.
	 */
	private XArray collect(E_Dwg drawing,int attribMode)
	{
		int length = drawing.size();
		XArray items = new XArray(length,false);

		for(int i = 0;i < length;i++)
		{
			E_Ntt entity = drawing.get(i);

			// Below the top level frozen entities are skipped and attributes are only taken from an attribute list when not hidden.

			if (attribMode == 0 || (!entity.isFrozen() && (entity.type != 1024 || (attribMode < 0 && !((E_Attrib)entity).isHidden()))))
				items.append(this.createItem(entity));
		}

		return items;
	}

	/**
	 * Type 0 becomes an InsertItem, type 2048 and a type 256 with boundaries become a
	 * MultipleItem, and a type 256 with no boundaries falls back to an EntityItem like every other
	 * type.
	 */
	private SortItem createItem(E_Ntt entity)
	{
		SortItem item;

		switch(entity.type)
		{
			case 0:
				item = new InsertItem((E_Insert)entity);
				break;
			case 256:
			{
				if (((E_Hatch)entity).getBoundariesCount() == 0)
					item = new EntityItem(entity);
				else
					item = new MultipleItem((E_Multiple)entity);
				break;
			}
			case 2048:
				item = new MultipleItem((E_Multiple)entity);
				break;
			default:
				item = new EntityItem(entity);
		}

		return item;
	}

	/**
	 * Frozen entities are ordered after all others and tie among themselves. Otherwise inserts are
	 * expanded first, then multiples, and the expanded side is always passed first; when that side
	 * is item2, multiplier -1 flips every result back into the caller's order.
	 */
	@Override
	public int compare(Object item1,Object item2)
	{
		if (((SortItem)item1).entity.isFrozen())
			return ((SortItem)item2).entity.isFrozen() ? 0 : 1;
		else if (((SortItem)item2).entity.isFrozen())
			return -1;
		else if (((SortItem)item1).kind == SortItem.KIND_INSERT)
			return this.compareInsert((InsertItem)item1,(SortItem)item2,1,this.transform,this.transform,null,null,false);
		else if (((SortItem)item2).kind == SortItem.KIND_INSERT)
			return this.compareInsert((InsertItem)item2,(SortItem)item1,-1,this.transform,this.transform,null,null,false);
		else if (((SortItem)item1).kind == SortItem.KIND_MULTIPLE)
			return this.compareMultiple((MultipleItem)item1,(SortItem)item2,1,this.transform,this.transform,null,null,false);
		else if (((SortItem)item2).kind == SortItem.KIND_MULTIPLE)
			return this.compareMultiple((MultipleItem)item2,(SortItem)item1,-1,this.transform,this.transform,null,null,false);
		else
			return this.compareEntities((EntityItem)item1,(EntityItem)item2,1,this.transform,this.transform,null,null,false,false);
	}

	/**
	 * Combines the insert's view transformation with the outer transform1 and appends the insert
	 * to callstack1, then compares each child with item2. linetypeAttrib1 is true for the children
	 * compared directly, so a type 1024 child is measured by its value rather than its tag.
	 */
	private int compareInsert(InsertItem item1,SortItem item2,int multiplier,E_Mt transform1,E_Mt transform2,Object [] callstack1,Object [] callstack2,boolean linetypeAttrib2)
	{
		E_Mt transform = ((E_Insert)item1.entity).getViewTransformation(true,new E_Mt());
		transform.multiply(transform1);

		Object [] callstack = XArrays.add(callstack1,(E_Insert)item1.entity);
		XArray list1 = item1.getChildren();

		return this.compareChildren(list1,item2,multiplier,transform,transform2,callstack,callstack2,true,linetypeAttrib2);
	}

	/**
	 * Expands the multiple entity into its generated children; no transform or call stack entry is
	 * added, and linetypeAttrib1 is false for them.
	 */
	private int compareMultiple(MultipleItem item1,SortItem item2,int multiplier,E_Mt transform1,E_Mt transform2,Object [] callstack1,Object [] callstack2,boolean linetypeAttrib2)
	{
		XArray list1 = item1.getChildren(this.parameters);

		return this.compareChildren(list1,item2,multiplier,transform1,transform2,callstack1,callstack2,false,linetypeAttrib2);
	}

	/**
	 * Compares each child of list1 with item2 and returns the first nonzero result, or 0 when no
	 * child decides. Inserts and multiples on either side are expanded recursively before
	 * compareEntities is reached; when item2 is the one expanded, the sides, transforms, stacks
	 * and flags swap and the multiplier is negated.
	 */
	private int compareChildren(XArray list1,SortItem item2,int multiplier,E_Mt transform1,E_Mt transform2,Object [] callstack1,Object [] callstack2,boolean linetypeAttrib1,boolean linetypeAttrib2)
	{
		int length = list1.size();

		for(int i = 0;i < length;i++)
		{
			SortItem subitem1 = (SortItem)list1.get(i);
			int code;

			if (transform1 == null)
			{
				if (item2.kind == SortItem.KIND_MULTIPLE)
					this.compareMultiple((MultipleItem)item2,subitem1,-multiplier,transform2,null,callstack2,null,false);
				else
					this.compareEntities((EntityItem)subitem1,(EntityItem)item2,multiplier,null,transform2,null,callstack2,false,linetypeAttrib2);
			}
			else if (subitem1.kind == SortItem.KIND_INSERT)
			{
				code = this.compareInsert((InsertItem)subitem1,item2,multiplier,transform1,transform2,callstack1,callstack2,linetypeAttrib2);

				if (code != 0)
					return code;
			}
			else if (item2.kind == SortItem.KIND_INSERT)
			{
				code = this.compareInsert((InsertItem)item2,subitem1,-multiplier,transform2,transform1,callstack2,callstack1,linetypeAttrib1);

				if (code != 0)
					return code;
			}
			else if (subitem1.kind == SortItem.KIND_MULTIPLE)
			{
				code = this.compareMultiple((MultipleItem)subitem1,item2,multiplier,transform1,transform2,callstack1,callstack2,linetypeAttrib2);

				if (code != 0)
					return code;
			}
			else if (item2.kind == SortItem.KIND_MULTIPLE)
			{
				code = this.compareMultiple((MultipleItem)item2,subitem1,-multiplier,transform2,transform1,callstack2,callstack1,linetypeAttrib1);

				if (code != 0)
					return code;
			}
			else
			{
				code = this.compareEntities((EntityItem)subitem1,(EntityItem)item2,multiplier,transform1,transform2,callstack1,callstack2,linetypeAttrib1,linetypeAttrib2);

				if (code != 0)
					return code;
			}
		}

		return 0;
	}

	/**
	 * Both items are prepared with their own transform, call stack and flag; size, the larger of
	 * their two tolerances, is used for every depth test below.
	 */
	private int compareEntities(EntityItem item1,EntityItem item2,int multiplier,E_Mt transform1,E_Mt transform2,Object [] callstack1,Object [] callstack2,boolean linetypeAttrib1,boolean linetypeAttrib2)
	{
		item1.prepare(transform1,callstack1,linetypeAttrib1);
		item2.prepare(transform2,callstack2,linetypeAttrib2);

		double size = (item1.size > item2.size) ? item1.size : item2.size;

		// Boxes that are apart on any axis cannot overlap, so only the extent test is used; boxes
		// with x ranges 0..1 and 2..3, for example, skip the edge tests.
		if (item1.minCorner.compareX(item2.maxCorner) > 0 || item1.minCorner.compareY(item2.maxCorner) > 0 || item1.minCorner.compareZ(item2.maxCorner) > 0
				|| item1.maxCorner.compareX(item2.minCorner) < 0 || item1.maxCorner.compareY(item2.minCorner) < 0 || item1.maxCorner.compareZ(item2.minCorner) < 0)
			return this.compareByExtent(item1,item2,size,multiplier);

		// item1 tests first; only if it finds nothing does item2 test with secondPass set and the
		// multiplier negated, so both answers describe the same order.
		int code = item1.compareOverlap(false,item2,multiplier,size);

		if (code != 0)
			return code;

		code = item2.compareOverlap(true,item1,-multiplier,size);

		if (code != 0)
			return code;

		// No overlap point separated the two, so the decision falls back to the box distances.
		return this.compareByExtent(item1,item2,size,multiplier);
	}

	/**
	 * Keeps whichever of the upper-mid and lower-mid distance differences is larger in magnitude.
	 * Example: dis1 10, dis2 15, dis3 12, dis4 13 give -5 and -1, so -5 is kept; with size 0.5 the
	 * result is multiplier, which with multiplier 1 puts item1 after item2, so the nearer item is
	 * added later.
	 */
	private int compareByExtent(EntityItem item1,EntityItem item2,double size,int multiplier)
	{
		double dis1 = item1.distanceToUpperMid(this.viewVector);
		double dis2 = item2.distanceToUpperMid(this.viewVector);
		double dis3 = item1.distanceToLowerMid(this.viewVector);
		double dis4 = item2.distanceToLowerMid(this.viewVector);

		double dist = dis1-dis2;
		double dist2 = dis3-dis4;

		if (Math.abs(dist) < Math.abs(dist2))
			dist = dist2;

		if (Math.abs(dist) < size)
			return 0;
		else
			return (dist < 0) ? multiplier : -multiplier;
	}

	/**
	 * Transformed geometry of one plain entity, built once by prepare and reused by every later
	 * comparison of this item.
	 */
	private class EntityItem extends SortItem
	{
		E_Vt [] vts;
		/**
		 * Set together with normal when the entity has a plane; a non-null center selects the
		 * plane branch of compareOverlap.
		 */
		E_Vt center;
		E_Vt normal;
		/**
		 * Bounding box of vts, set by prepare.
		 */
		E_Vt minCorner;
		E_Vt maxCorner;
		boolean closed;
		/**
		 * Depth tolerance derived from the box diagonal.
		 */
		double size;
		/**
		 * Cached results of distanceToUpperMid and distanceToLowerMid; null until first requested.
		 */
		Double upperMidDistance;
		Double lowerMidDistance;
		/**
		 * Scratch copies of the other entity's current edge, one per own edge, allocated only for
		 * entities with a plane; compareSegment fills them and reads back their intersection
		 * parameters.
		 */
		E_Line [] segmentCopies;
		/**
		 * Built lazily by getEdges from vts.
		 */
		E_Line [] edges;

		EntityItem(E_Ntt entity)
		{
			super(SortItem.KIND_ENTITY,entity);

			this.center = null;
			this.vts = null;
			this.lowerMidDistance = null;
			this.upperMidDistance = null;
			this.edges = null;
		}

		/**
		 * Returns at once if vts are already set, so the geometry from the first transform, call
		 * stack and flag stays with this item from then on. Each case builds a new entity object
		 * from the original, transforms it and reads off its vertices; where a polyline is
		 * produced, closed follows a polyline type of 4.
		 */
		void prepare(E_Mt transform,Object [] callstack,boolean linetypeAttrib)
		{
			if (this.vts != null)
				return;
			else
				switch(this.entity.type)
				{
					case 1:
					{
						E_Line line = new E_Line((E_Line)this.entity);
						line.transform(transform);

						this.vts = new E_Vt[] {line.getP1(),line.getP2()};
						this.closed = false;

						break;
					}

					case 64:
					case 128:
					{
						E_Ellipse ellipse = this.entity.type == 64 ? new E_Ellipse((E_Ellipse)this.entity) : new E_Arc((E_Arc)this.entity);
						ellipse.transform(transform);

						this.center = ellipse.getCenter();
						this.normal = ellipse.getNormal(new E_Vt());

						E_Polyline line = ellipse.createPolyline(false,null);

						this.vts = line.getVts();
						this.closed = line.type == 4 ? true : false;

						break;
					}

					case 512:
					case 1024:
					{
						E_Text text = this.entity.type == 512 ? new E_Text((E_Text)this.entity) : new E_Attrib((E_Attrib)this.entity);
						text.transform(transform);

						this.center = text.getPosition();
						this.normal = text.getNormal(new E_Vt());

						String value;

						// Plain text uses its value; a type 1024 is measured by its value when
						// linetypeAttrib is set and by its tag otherwise.
						if (text.type == 512)
							value = text.getValue();
						else if (linetypeAttrib)
							value = ((E_Attrib)text).getValue();
						else
							value = ((E_Attrib)text).getTag();

						E_TextMetrics metrics = new E_TextMetrics();
						E_TextFont.createFont(callstack,DepthSorter.this.parameters,text,value,null,null,metrics);

						// The four corners of the text box from the font metrics, taken as a
						// closed outline.
						this.vts = new E_Vt[] {metrics.left[0],metrics.right[0],metrics.right[2],metrics.left[2]};
						this.closed = true;

						break;
					}

					// Only hatches without boundaries reach here, since createItem turns the
					// others into MultipleItems.
					case 256:
					{
						E_Hatch hatch = new E_Hatch((E_Hatch)this.entity);
						hatch.transform(transform);

						this.center = hatch.getPosition();
						this.normal = hatch.getNormal(new E_Vt());

						E_Polyline line = hatch.createPolyline(false,null);

						this.vts = line.getVts();
						this.closed = true;

						break;
					}

					default:
					{
						E_Polyline line;

						switch(this.entity.type)
						{
							case 8:
							{
								E_Bezier bezier = new E_Bezier((E_Bezier)this.entity);
								bezier.transform(transform);
								line = bezier.createPolyline(false,null);
								break;
							}
							case 16:
							case 32:
							{
								E_SPolygon polygon = ((this.entity.type == 16) ? new E_SPolygon((E_SPolygon)this.entity) : new E_Spline((E_Spline)this.entity));
								polygon.transform(transform);
								line = polygon.createPolyline(false,null);
								break;
							}
							default:
							{
								// Any type not listed above is handled as a polyline when it is
								// type 2 and as a polygon otherwise.
								line = (this.entity.type == 2) ? new E_Polyline((E_Polyline)this.entity) : new E_Polygon((E_Polygon)this.entity);
								line.transform(transform);
								break;
							}
						}

						this.vts = line.getVts();
						this.closed = line.type == 4 ? true : false;
					}
				}

			// When a normal is found the real coplanar z value is used for vertex-to-vertex comparisons.

			if (this.center != null)
			{
				// A plane whose normal has zero z stands edge-on to the z axis, so no single z can
				// be read from it at a given x and y; outlines with more than 1000 vertices also
				// drop the plane, keeping them out of the branch that pairs own edges for every
				// edge of the other entity.
				double z = this.normal.getZ();

				if (z == 0 || this.vts.length > 1000)
					this.center = null;
			}

			// Determine the size of the entity and the extent.

			this.minCorner = new E_Vt();
			this.maxCorner = new E_Vt();

			E_Vt.minMax(this.vts,true,this.minCorner,this.maxCorner);

			this.size = this.maxCorner.distance(this.minCorner);
			this.size /= SIZE_DIVISOR;

			if (this.size < MIN_SIZE)
				this.size = MIN_SIZE;
		}

		/**
		 * Distance from vt to the point at the x,y middle of the box and at the z of minCorner;
		 * computed once, then cached.
		 */
		double distanceToUpperMid(E_Vt vt)
		{
			if (this.upperMidDistance == null)
			{
				E_Vt vt2 = new E_Vt(this.minCorner);
				vt2.setX((vt2.getX()+this.maxCorner.getX())/2);
				vt2.setY((vt2.getY()+this.maxCorner.getY())/2);

				this.upperMidDistance = vt.distance(vt2);
			}

			return this.upperMidDistance.doubleValue();
		}

		/**
		 * Same as distanceToUpperMid, but at the z of maxCorner.
		 */
		double distanceToLowerMid(E_Vt vt)
		{
			if (this.lowerMidDistance == null)
			{
				E_Vt vt2 = new E_Vt(this.maxCorner);
				vt2.setX((vt2.getX()+this.minCorner.getX())/2);
				vt2.setY((vt2.getY()+this.minCorner.getY())/2);

				this.lowerMidDistance = vt.distance(vt2);
			}

			return this.lowerMidDistance.doubleValue();
		}

		// The entity (itself) is compared to the other entity (item2):
		// Without a plane (center) the edges of both entities are intersected
		// and the depth is tested at each intersection; in the second pass
		// nothing is compared and 0 is returned. With a plane the edges of
		// the other entity are tested against the own edges and the depth of
		// their end points is compared with the plane.

		int compareOverlap(boolean secondPass,EntityItem item2,int multiplier,double size)
		{
			if (secondPass && this.center == null)
				return 0;
			else if (this.center == null)
			{
				E_Vt vt2 = new E_Vt();
				E_Vt vt3 = new E_Vt();

				// Every pair of edges is tried; the first crossing whose two z values differ by
				// more than size decides, with a lower own z giving -multiplier.
				for(E_Line edge1 : this.getEdges())
				{
					for(E_Line edge2 : item2.getEdges())
					{
						if (edge1.intersects(edge2,false,vt2,vt3) == 2)
						{
							double diff = vt2.getZ()-vt3.getZ();

							if (Math.abs(diff) > size)
								return (diff < 0) ? -multiplier : multiplier;
						}
					}
				}
			}
			else
			{
				// getEdges must run here before compareSegment, since it allocates segmentCopies;
				// the steps below read edges directly.
				int lastJ = this.getEdges().length - 1;

				for (E_Line edge2 : item2.getEdges())
				{
					// maxJ marks the highest own edge already run through compareSegment for this
					// edge2, so each segment is intersected once per edge2 even though the k loop
					// revisits it.
					int maxJ = -1;

					for (int j = 0;j < lastJ;j++)
					{
						int diff;
						double t1;
						double t2;

						if (j > maxJ)
						{
							maxJ = j;
							diff = this.compareSegment(j,secondPass,edge2,multiplier,size);

							if (diff != 0)
								return diff;
						}

						if (this.isOutsideSegment(this.edges[j]))
							continue;

						// t1 is the parameter along edge2 where it meets own edge j, read against
						// 0 at P1 and 1 at P2 below.
						t1 = this.segmentCopies[j].intersects_getT();

						for (int k = j+1;k < this.edges.length;k++)
						{
							if (k > maxJ)
							{
								maxJ = k;
								diff = this.compareSegment(k,secondPass,edge2,multiplier,size);

								if (diff != 0)
									return diff;
							}

							if (this.isOutsideSegment(this.edges[k]))
								continue;

							t2 = this.segmentCopies[k].intersects_getT();

							// Crossings on both sides of 0 put edge2's P1 between two own edges,
							// so P1 is checked against the plane; t1 -0.5 and t2 0.3, for example,
							// test P1.
							if ((t1 < 0 && t2 > 0) || (t2 < 0 && t1 > 0))
							{
								diff = this.compareVertex(edge2.getP1(),multiplier,size);

								if (diff != 0)
									return diff;
							}

							// Crossings on both sides of 1 put P2 between them in the same way; t1
							// 0.4 and t2 1.8 test P2.
							if ((t1 < 1 && t2 > 1) || (t2 < 1 && t1 > 1))
							{
								diff = this.compareVertex(edge2.getP2(),multiplier,size);

								if (diff != 0)
									return diff;
							}
						}
					}

					// When edge j was skipped as outside, the k loop never reached the last edge,
					// and with a single edge the j loop does not run at all; the last segment is
					// still intersected here.
					if (lastJ > maxJ)
					{
						int diff = this.compareSegment(lastJ,secondPass,edge2,multiplier,size);

						if (diff != 0)
							return diff;
					}
				}
			}

			return 0;
		}

		/**
		 * Loads edge2 into this segment's scratch line, intersects own edge j with it and, on the
		 * first pass, returns a depth result when the crossing's z values differ by more than
		 * size. It then stores both lines' intersection parameters back, rounded with TOLERANCE,
		 * for the caller to read next.
		 */
		int compareSegment(int j,boolean secondPass,E_Line edge2,int multiplier,double size)
		{
			if (this.segmentCopies[j] == null)
				this.segmentCopies[j] = new E_Line(edge2);
			else
			{
				this.segmentCopies[j].getP1().setCoordinates(edge2.getP1());
				this.segmentCopies[j].getP2().setCoordinates(edge2.getP2());
			}

			// When a plane is found only an intersection is searched for.

			E_Vt vt1;
			E_Vt vt2;

			// The second pass passes no points, so the z test below is skipped and only the
			// parameters are updated.
			if (secondPass)
			{
				vt1 = null;
				vt2 = null;
			}
			else
			{
				vt1 = new E_Vt();
				vt2 = new E_Vt();
			}

			if (this.edges[j].intersects(this.segmentCopies[j],false,vt1,vt2) == 2 && !secondPass)
			{
				double diff = vt1.getZ()-vt2.getZ();

				if (Math.abs(diff) > size)
					return (diff < 0) ? -multiplier : multiplier;
			}

			double d1 = this.segmentCopies[j].intersects_getT();
			double d2 = E_Toolkit.roundOff(d1,TOLERANCE);

			this.segmentCopies[j].intersects_setT(d2);

			d1 = this.edges[j].intersects_getT();
			d2 = E_Toolkit.roundOff(d1,TOLERANCE);

			this.edges[j].intersects_setT(d2);

			return 0;
		}

		/**
		 * True when the last intersection left no parameter, or one outside 0..1, meaning the
		 * crossing misses this own edge.
		 */
		boolean isOutsideSegment(E_Line edge1)
		{
			double t2 = edge1.intersects_getT();

			if (Double.isNaN(t2))
				return true;
			else if (t2 < 0 || t2 > 1)
				return true;
			else
				return false;
		}

		/**
		 * Compares vt's z with the value getCoplanarZ returns for this entity's center and normal:
		 * a vertex more than size above gives -multiplier, one more than size below gives
		 * multiplier. Example: plane 3.0, vertex 3.4 and size 0.1 give diff -0.4 and -multiplier.
		 */
		int compareVertex(E_Vt vt,int multiplier,double size)
		{
			double plane = vt.getCoplanarZ(this.center,this.normal);
			double diff = plane-vt.getZ();

			if (Math.abs(diff) < size)
				return 0;
			else
				return (diff < 0) ? -multiplier : multiplier;
		}

		/**
		 * Open outlines get one edge fewer than vertices; closed ones wrap the last edge back to
		 * vertex 0. Four vertices give edges 0-1, 1-2 and 2-3 when open, and add 3-0 when closed.
		 */
		E_Line [] getEdges()
		{
			// Create all the edges.

			if (this.edges == null)
			{
				int count = this.vts.length;
				int i = 0;

				if (!this.closed)
					count--;

				if (this.center != null)
					this.segmentCopies = new E_Line [count];

				this.edges = new E_Line[count];

				do
				{
					this.edges[i] = new E_Line(this.vts[i],this.vts[(i+1 == this.vts.length) ? 0 : i+1]);
				}
				while(++i < count);
			}

			return this.edges;
		}
	}

	/**
	 * Insert wrapper whose children are gathered once, from the block in mode 1 and from the
	 * attribute list in mode -1.
	 */
	private class InsertItem extends SortItem
	{
		XArray children = null;

		InsertItem(E_Insert entity)
		{
			super(SortItem.KIND_INSERT,entity);
		}

		XArray getChildren()
		{
			if (this.children == null)
			{
				this.children = new XArray();
				this.children.add(DepthSorter.this.collect(((E_Insert)this.entity).getBlock(),1));
				this.children.add(DepthSorter.this.collect(((E_Insert)this.entity).getAttributes(),-1));
			}

			return this.children;
		}
	}

	private class MultipleItem extends SortItem
	{
		XArray children = null;

		MultipleItem(E_Multiple entity)
		{
			super(SortItem.KIND_MULTIPLE,(E_Ntt)entity);
		}

		/**
		 * Children come from the entities the multiple entity creates for sorting, collected in
		 * mode 0 and kept after the first call.
		 */
		XArray getChildren(E_Parameters parameters)
		{
			if (this.children == null)
			{
				this.children = DepthSorter.this.collect(((E_Multiple)this.entity).createNtts(E_Multiple.SORT_UTILIZATION,
						DepthSorter.this.parameters,null,new E_Dwg()),0);
			}

			return this.children;
		}
	}

	/**
	 * Common base: kind picks the branch in compare and compareChildren, and entity is what
	 * sortDrawing writes back.
	 */
	private static class SortItem
	{
		final byte kind;
		final E_Ntt entity;

		static final byte KIND_ENTITY = 0;
		static final byte KIND_INSERT = 1;
		static final byte KIND_MULTIPLE = 2;

		SortItem(int kind,E_Ntt entity)
		{
			this.kind = (byte)kind;
			this.entity = entity;
		}
	}
}

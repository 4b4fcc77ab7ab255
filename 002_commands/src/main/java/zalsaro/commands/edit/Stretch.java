/*
 * Implements grip-based stretching. start gathers either the selected entities, the entities of
 * one block insert, or that insert's attributes, and builds a StretchEntity for each. Each
 * StretchEntity places small blue markers at its editable points. The user then picks markers, a
 * base point and a second point, and the displacement between the points is applied only to the
 * geometry behind selected markers. This happens on duplicates for the live preview in
 * onDrawCursor and on the real entities at the end. In block and attribute modes, points go into
 * the insert's local coordinates before stretching, and preview copies go back to world
 * coordinates, so start must set the fields before the drag begins.
 */
package zalsaro.commands.edit;

import java.awt.Graphics;

import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Dim;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_PlanarNtt;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Spline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * Stretches selected objects.
 *
 * @see Transform
 */
public class Stretch extends E_Command implements E_Drag {

	/**
	 * Read only in start; it chooses the prompt texts, where the stretched entities come from, and
	 * whether transforms are set up.
	 */
	private int mode;

	/**
	 * Creates new stretch command in the specified mode.
	 *
	 * @param mode One of <CODE>MODE_...</CODE> constants.
	 */
	public Stretch(int mode) {
		super();
		this.mode = mode;
	}

	/**
	 * Starts this command. The entities selected in the drawing are used; if there are none, the user is
	 * asked to select them. Then the command asks the user for the stretch points and performs stretching.
	 *
	 * @param owner   The desk running this command.
	 * @param control The input controller used for getting user's answers.
	 * @param d       The display to stretch entities in.
	 */
	public void start(E_Desk owner, E_Control control, E_Display d) {
		// Only entity mode redraws just the stretched selection at the end; the other modes
		// repaint the whole display.
		boolean co = (mode == MODE_NTTS);
		E_Dwg dwg = new E_Dwg();
		// A zero count means nothing was preselected in the drawing, so the user is prompted;
		// cancelling the prompt ends the command.
		if (d.getDwg().select(true, dwg) == 0)
			if (!control.inputNtts(co, Messages.getMessage(co ? "STRETCH_SELECT_NTTS" : "STRETCH_SELECT_BLOCK"), dwg, null))
				return;

		Object[] ownerOnly = null;
		E_Dwg selection;
		switch (mode) {
			case MODE_NTTS:
				if (dwg.isEmpty())
					return;
				selection = dwg;
				localTransform = worldTransform = null;
				break;
			default:
				E_Dwg inserts = new E_Dwg();
				// Only the first insert found in the selection is used; when there is none, the
				// command reports this and stops.
				if (dwg.select(false, 0, inserts) == 0) {
					control.setText(Messages.getMessage("STRETCH_NO_BLOCK"));
					return;
				}
				E_Insert in = (E_Insert) inserts.get(0);
				if (mode == MODE_ATTRIBUTES)
					selection = in.getAttributes();
				else {
					selection = dwg;
					// The user's selection object is reused for the block's entities; the insert
					// was already taken out into in, so clearing loses nothing needed.
					selection.clear();
					in.getBlock().select(true, 1024, selection);
				}
				if (selection.isEmpty()) {
					control.setText(Messages.getMessage(mode == MODE_BLOCK ? "STRETCH_NO_NTTS" : "STRETCH_NO_ATTR"));
					return;
				}
				// Passed to StretchEntity, which hands it to the text font property lookup for
				// texts.
				ownerOnly = new Object[]{in};
				// localTransform maps world points into the insert's space for stretch;
				// worldTransform maps entities back to world for markers and preview copies.
				localTransform = in.getViewTransformation(false, new E_Mt());
				worldTransform = in.getViewTransformation(true, new E_Mt());
				break;
		}

		// The variable now collects the grip markers of all entities, which are shown for picking
		// instead of the drawing itself.
		dwg = new E_Dwg();
		E_Dwg selectedMarkers = new E_Dwg();

		entities = new StretchEntity[selection.size()];
		E_Vt cp = d.getNormal(new E_Vt());
		E_Parameters pars = d.getParameters();
		// The marker radius is 95% of the finder delta divided by the viewport scale; for example,
		// a delta of 10 at scale 2 gives 10 / 2 × 0.95 = 4.75, and the label font is 4 × 4.75 = 19
		// high.
		final double dist = (pars.getFinderDelta() / d.getViewport().getScale()) * 0.95;
		E_TextFont tf = new E_TextFont("_", "Serif", dist * 4, false, 0);
		for (int i = 0; i < entities.length; i++) {
			StretchEntity e = new StretchEntity(selection.get(i), worldTransform, cp, dist, tf, ownerOnly, pars);
			dwg.add(e.markers);
			entities[i] = e;
		}

		// Marker picking runs over the marker drawing, so selectedMarkers holds grips rather than
		// drawing entities; cancelling ends the command.
		if (!control.inputNtts(dwg, true, Messages.getMessage("STRETCH_SELECT_PTS"), selectedMarkers, null))
			return;
		if (selectedMarkers.isEmpty()) {
			control.setText(Messages.getMessage("STRETCH_NOPTS"));
			return;
		}

		String desc = null;
		// The first entity with a selected grip supplies the "x, y, z" text offered with the base
		// point prompt.
		for (int i = 0; (i < entities.length) && (desc == null); i++)
			desc = entities[i].describeSelectedGrip();

		basePoint = new E_Vt();
		if (!control.inputVt(Messages.getMessage("BASE_POINT"), desc, false, true, basePoint, null))
			return;

		// Sized for the rubber-band line plus at most one changed copy per entity.
		preview = new E_Dwg(1 + entities.length);
		E_Vt secondPoint = new E_Vt();
		if (!control.inputVt(Messages.getMessage("SECOND_POINT"), null, false, true, secondPoint, basePoint, this))
			return;

		// In entity mode the selection is drawn with the arguments true and 0 before it changes
		// and drawn normally afterwards, as Transform does before moving entities in place.
		if (co)
			d.draw(selection, true, 0);

		stretch(secondPoint, d, null);

		if (co)
			d.draw(selection);
		else
			d.repaint();
	}

	/**
	 * These fields are shared by start, stretch and onDrawCursor; all are set in start before the
	 * second-point drag can call onDrawCursor.
	 */
	private E_Mt localTransform;
	private E_Mt worldTransform;
	private StretchEntity[] entities;
	private E_Vt basePoint;
	private E_Dwg preview;

	/**
	 * Overrides the method from the <CODE>E_Drag</CODE> interface. Draws a preview of stretching.
	 *
	 * @param g  The graphic context of the drawing.
	 * @param wp The current cursor position.
	 * @param d  The display to draw the entities in.
	 */
	public void onDrawCursor(Graphics g, E_Vt wp, E_Display d) {
		// The preview holds the rubber-band line plus changed copies and is cleared after drawing,
		// so each cursor event starts from an empty drawing.
		preview.add(new E_Line(basePoint, wp));
		stretch(wp, d, preview);
		d.draw(g, preview);
		preview.clear();
	}

	/**
	 * With a null dwg the real entities are changed; otherwise changed duplicates are collected
	 * into dwg for drawing.
	 */
	private void stretch(E_Vt wp, E_Display d, E_Dwg dwg) {
		E_Vt n = d.getNormal(new E_Vt());
		E_Vt p;
		E_Vt bp;
		if (localTransform == null) {
			p = wp;
			bp = basePoint;
		} else {
			p = new E_Vt(wp);
			bp = new E_Vt(basePoint);
			// The normal is a direction, so it is turned into the point bp + n before the
			// transform and made relative to bp again afterwards. This keeps the insert's
			// translation from leaking into it.
			n.add(bp);
			p.transform(localTransform);
			bp.transform(localTransform);
			n.transform(localTransform);
			n.sub(bp);
		}

		// The displacement is the second point minus the base point, in the stretched entities'
		// own coordinates.
		E_Vt v = new E_Vt(p);
		v.sub(bp);

		if (dwg == null)
			for (StretchEntity e : entities)
				e.stretchEntity(false, v, p, bp, n);
		else
			for (StretchEntity e : entities) {
				E_Ntt ch = e.stretchEntity(true, v, p, bp, n);
				if (ch != null) {
					// Preview copies are in the insert's local space and must be brought to world
					// space to be drawn over the drawing.
					if (worldTransform != null)
						ch.transform(worldTransform);
					dwg.add(ch);
				}
			}
	}

	/**
	 * Keeps an entity together with its grip markers; marker order matches the geometry indices
	 * that stretchEntity reads, such as 0 and 1 for a line's end points.
	 */
	private static class StretchEntity {

		private E_Ntt e;
		private E_Dwg markers;
		/**
		 * The text height used for the rotation/scale handle of texts; it is set only for types
		 * 512 and 1024 and read back when stretching them.
		 */
		private Double rh;

		StretchEntity(E_Ntt e, E_Mt worldTransform, E_Vt cp, double dist, E_TextFont tf, Object[] oo, E_Parameters pars) {
			super();
			// The entity itself stays in its own coordinates; only a world-space duplicate is used
			// to place the markers.
			this.e = e;
			markers = new E_Dwg();

			if (worldTransform != null) {
				e = e.duplicate(null);
				e.transform(worldTransform);
			}

			switch (e.type) {
				case 0:
					drawMarker(((E_Insert) e).getOrigin(new E_Vt()), cp, dist, null, null);
					break;
				case 1:
					drawMarker(((E_Line) e).getP1(), cp, dist, null, null);
					drawMarker(((E_Line) e).getP2(), cp, dist, null, null);
					break;
				case 64:
				case 128: {
					drawMarker(((E_Ellipse) e).getCenter(), cp, dist, tf, "C");
					// Non-circular ellipses and arcs get only the center marker, so stretching
					// them can only move the center.
					if (!((E_Ellipse) e).isCircle())
						return;
					E_Mt mt = ((E_Ellipse) e).getViewTransformation(true, new E_Mt());
					if (e.type == 128) {
						E_Vt v = new E_Vt();
						// The arc's start and end points are built in the arc's plane from the
						// start angle, sweep and radius, then mapped to world by mt.
						v.addPolar(((E_Arc) e).getAngleStart(), ((E_Arc) e).getRadiusX());
						v.transform(mt);
						drawMarker(v, cp, dist, tf, "1");
						v.setCoordinates(0, 0, 0);
						v.addPolar(((E_Arc) e).getAngleStart() + ((E_Arc) e).getAngle(), ((E_Arc) e).getRadiusX());
						v.transform(mt);
						drawMarker(v, cp, dist, tf, "2");
					} else {
						E_Vt v = new E_Vt();
						// A full circle gets an "R" grip on the plane's x axis at the radius;
						// stretch changes the radius by the x component of the displacement.
						v.add(((E_Ellipse) e).getRadiusX(), 0, 0);
						v.transform(mt);
						drawMarker(v, cp, dist, tf, "R");
					}
				}
				break;
				case 256:
					drawMarker(((E_Hatch) e).getPosition(), cp, dist, null, null);
					break;
				case 512:
				case 1024: {
					drawMarker(((E_Text) e).getPosition(), cp, dist, null, null);
					// The second text grip lies one text height perpendicular to the rotation, at
					// +90°, or at −90° when alignment is 3.
					double d = Math.PI / 2;
					if (((E_Text) e).getAlignment() == 3)
						d = -d;
					E_Mt mt = ((E_Text) e).getViewTransformation(true, new E_Mt());
					E_TextFont tf0 = (E_TextFont) E_Ntt.getProperty(E_TextFont.class, oo, e);
					if (tf0 == null)
						tf0 = E_TextFont.DEFAULT;
					rh = tf0.getSize(pars);
					E_Vt v = new E_Vt();
					v.addPolar(((E_Text) e).getRotation() + d, rh);
					v.transform(mt);
					drawMarker(v, cp, dist, null, null);
				}
				break;
				case 2048:
					drawMarker(((E_Dim) e).getStartPoint(), cp, dist, null, null);
					break;
				default:
					E_Vt[] vv;
					if (e.type == 32)
						vv = ((E_Spline) e).createControlPointsArray();
					else
						vv = ((E_Polyline) e).getVts();
					// Each vertex or control point gets a marker labelled 1..n, so marker i refers
					// to array index i.
					for (int i = 0; i < vv.length; i++)
						drawMarker(vv[i], cp, dist, tf, Integer.toString(i + 1));
					break;
			}
		}

		void drawMarker(E_Vt v, E_Vt cp, double dist, E_TextFont tf, String nr) {
			E_Ntt m;
			// Unlabelled grips are plain circles. Labelled ones are an insert at v holding a
			// circle and a text, so describeSelectedGrip reads their origin instead of a center.
			if (nr == null)
				m = new E_Ellipse(v, cp, dist, dist, 0);
			else
				m = new E_Ellipse(0, 0, 0, null, dist, dist, 0);
			m.setNttColor(E_NttColor.BLUE);
			m.setLinetype(markerLinetype);
			if (nr != null) {
				E_Insert in = new E_Insert(null, v, cp, 1, 0);
				E_Dwg attributes = in.getAttributes();
				attributes.add(m);
				E_Text t = new E_Text(nr, dist, dist, 0, null, 0, 0, 0);
				t.setNttColor(E_NttColor.BLUE);
				t.setTextFont(tf);
				attributes.add(t);
				m = in;
			}
			markers.add(m);
		}

		String describeSelectedGrip() {
			// Only the first selected marker counts.
			for (int i = 0, s = markers.size(); i < s; i++) {
				E_Ntt m = markers.get(i);
				if (m.isSelected()) {
					E_Vt v = (m.type == 0) ? ((E_Insert) m).getOrigin(new E_Vt()) : ((E_Ellipse) m).getCenter();
					return (v.getX() + ", " + v.getY() + ", " + v.getZ());
				}
			}
			return null;
		}

		E_Ntt stretchEntity(boolean isPreview, E_Vt v, E_Vt p, E_Vt bp, E_Vt n) {
			int i, s;
			for (i = 0, s = markers.size(); i < s; i++)
				if (markers.get(i).isSelected())
					break;
			// When none of this entity's markers is selected, it is left untouched and nothing is
			// added to the preview.
			if (i == s)
				return null;

			E_Ntt e = isPreview ? this.e.duplicate() : this.e;
			switch (e.type) {
				case 0: {
					E_Vt origin = ((E_Insert) e).getOrigin(new E_Vt());
					origin.add(v);
					((E_Insert) e).setOrigin(origin);
				}
				break;
				case 1:
					if (markers.get(0).isSelected())
						((E_Line) e).getP1().add(v);
					if (markers.get(1).isSelected())
						((E_Line) e).getP2().add(v);
					break;
				case 64:
				case 128:
					if (markers.get(0).isSelected())
						((E_Ellipse) e).getCenter().add(v);
					else if (e.type == 128) {
						// Stretching an arc.
						v = intersectPlane((E_PlanarNtt) e, p, bp, n, new E_Vt());
						if (v == null)
							return null;
						// Moving both extremities keeps the sweep and moves the start point,
						// giving the new radius and start angle.
						if (markers.get(1).isSelected() && markers.get(2).isSelected()) {
							// Stretching both extremities of the arc.
							E_Vt pp = new E_Vt();
							pp.addPolar(((E_Arc) e).getAngleStart(), ((E_Arc) e).getRadiusX());
							pp.add(v);
							((E_Arc) e).setRadius(pp.distance());
							((E_Arc) e).setAngleStart(pp.angle(null));
						} else if (markers.get(1).isSelected()) {
							// The arc start point is being stretched.
							E_Vt pp = new E_Vt();
							pp.addPolar(((E_Arc) e).getAngleStart(), ((E_Arc) e).getRadiusX());
							pp.add(v);
							((E_Arc) e).setRadius(pp.distance());
							// The sweep shrinks by the amount the start angle grows, so the end
							// stays put; for example, start 0, sweep π/2 and a new start of π/6
							// give a sweep of π/3.
							double a = ((E_Arc) e).getAngle() - (pp.angle(null) - ((E_Arc) e).getAngleStart());
							((E_Arc) e).setAngle(E_Toolkit.zeroTo2pi(a));
							((E_Arc) e).setAngleStart(pp.angle(null));
						} else {
							// The arc end point is being stretched.
							double aStart = ((E_Arc) e).getAngleStart();
							E_Vt pp = new E_Vt();
							pp.addPolar(aStart + ((E_Arc) e).getAngle(), ((E_Arc) e).getRadiusX());
							pp.add(v);
							((E_Arc) e).setRadius(pp.distance());
							((E_Arc) e).setAngle(E_Toolkit.zeroTo2pi(pp.angle(null) - aStart));
						}
					} else {
						// Stretching a circle.
						v = intersectPlane((E_PlanarNtt) e, p, bp, n, new E_Vt());
						if (v == null)
							return null;
						// Only the x component of the in-plane displacement changes the radius;
						// for example, radius 5 dragged 2 along x becomes 7.
						double r = v.getX() + ((E_Ellipse) e).getRadiusX();
						((E_Ellipse) e).setRadius(r);
					}
					break;
				case 256:
					((E_Hatch) e).getPosition().add(v);
					break;
				case 512:
				case 1024:
					if (markers.get(0).isSelected())
						((E_Text) e).getPosition().add(v);
					else {
						v = intersectPlane((E_PlanarNtt) e, p, bp, n, new E_Vt());
						if (v == null)
							return null;
						double d = Math.PI / 2;
						if (((E_Text) e).getAlignment() == 3)
							d = -d;
						E_Vt v0 = new E_Vt();
						// The handle is rebuilt from the current rotation and rh and moved by the
						// displacement. For example, with rh 2, rotation 0 and a displacement of
						// (0, 2), v0 is (0, 4), so the rotation stays 0 and the scale becomes 4 /
						// 2 = 2.
						v0.addPolar(((E_Text) e).getRotation() + d, rh);
						v0.add(v);
						((E_Text) e).setRotation(v0.angle(null) - d);
						try {
							((E_Text) e).setScale(E_Toolkit.roundOff(v0.distance() / rh));
						} catch (IllegalArgumentException ex) {
							// An invalid scale leaves the text scale unchanged.
						}
					}
					break;
				case 2048:
					((E_Dim) e).getStartPoint().add(v);
					break;
				default:
					E_Vt[] vv;
					if (e.type == 32)
						vv = ((E_Spline) e).createControlPointsArray();
					else
						vv = ((E_Polyline) e).getVts();
					// s still holds the marker count from the search loop, and marker i moves
					// vertex or control point i.
					for (i = 0; i < s; i++)
						if (markers.get(i).isSelected())
							vv[i].add(v);
					break;
			}
			return e;
		}

		/**
		 * Projects p and bp along n onto the entity's plane, then expresses p's hit in that
		 * plane's coordinates relative to bp's hit. It returns null when p's projection fails.
		 */
		static E_Vt intersectPlane(E_PlanarNtt e, E_Vt p, E_Vt bp, E_Vt n, E_Vt v) {
			E_Vt ep = e.getOrigin(new E_Vt());
			E_Vt en = e.getNormal(new E_Vt());
			E_Line l = new E_Line(p, p);
			l.getP2().add(n);
			if (l.intersects(ep, en, v) < 0)
				return null;
			E_Vt v0 = new E_Vt();
			l.getP1().setCoordinates(bp);
			l.getP2().setCoordinates(bp);
			l.getP2().add(n);
			l.intersects(ep, en, v0);
			v.transform(E_Toolkit.getViewTransformation(false, new E_Mt(), v0, en, null, 1, 0, 0, false));
			return v;
		}

		/**
		 * All markers share this one line type.
		 */
		private static final E_Linetype markerLinetype = new E_Linetype("_", 1, 2, false, 0, 0);
	}

	/**
	 * Entity mode, the selected entities are used in stretching.
	 */
	public static final int MODE_NTTS = 0;
	/**
	 * Block mode, only ntts from a block are used in stretching.
	 */
	public static final int MODE_BLOCK = 1;
	/**
	 * Attribute mode, only attributes from a block are used in stretching.
	 */
	public static final int MODE_ATTRIBUTES = 2;
}

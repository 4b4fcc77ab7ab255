package zalsaro.commands.shapes;

import java.awt.Graphics;

import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;

/** Tool for drawing ellipses or elliptical arcs.
 */
public class EllipseTool extends E_Command implements E_Drag {

	/**
	 * One of CENTER_MODE or ARC_MODE. Any other value takes the ARC_MODE branch in start.
	 */
	private int mode;
	private E_Ellipse ellipse;
	/**
	 * When true, onDrawCursor sets the arc extent from the cursor instead of resizing the ellipse.
	 */
	private boolean arcPhase;
	private E_Vt firstPoint;

	/** Draw an ellipse defined by a center point and a radius.
	 */
	public static final int CENTER_MODE = 0;

	/** Draw an ellipse defined by a first point, a rotation angle and a second point.
	 */
	public static final int ARC_MODE = 1;

	/** Constructor defines the tool mode.
	 * @param mode draw mode
	 */
	public EllipseTool(int mode) {
		this.mode = mode;
	}

	/** Start drawing the ellipse or elliptical arc.
	 * @param desk current desktop window
	 * @param control command window for error messages, prompts and user input
	 * @param display display window for drawing graph elements
	 */
	@Override
	public void start(E_Desk desk, E_Control control, E_Display display) {
		E_Vt vt;
		if (mode == CENTER_MODE) {
			vt = display.getViewport().getNormal(new E_Vt());
			// Built as a full-turn E_Arc so that setArcBound can cast it later. If no arc bounds
			// are entered, it is turned into a plain E_Ellipse.
			ellipse = new E_Arc(0, 0, 0, vt, 0, 0, 0, 0, 2 * Math.PI);
			if (!control.inputVt(Messages.getMessage("ELLIPSE_CENTER"), null, false, true, ellipse.getCenter(), null)) {
				return;
			}
			arcPhase = false;
			// Passing this lets onDrawCursor preview the radius while the distance is entered.
			Double radius = control.inputDistance(Messages.getMessage("ELLIPSE_RADIUS"), null, ellipse.getCenter(), this);
			if (radius == null) {
				return;
			}
			ellipse.setRadius(radius);
		} else {
			firstPoint = new E_Vt();
			if (!control.inputVt(Messages.getMessage("FIRST_POINT"), null, false, true, firstPoint, null)) {
				return;
			}
			Double rotation = control.inputAngle(Messages.getMessage("ROTATION"), "0", firstPoint);
			if (rotation == null) {
				return;
			}
			vt = display.getViewport().getNormal(new E_Vt());
			// Only the rotation is known here. resizeAxes sets the radii and the center once the
			// second point is known.
			ellipse = new E_Arc(0, 0, 0, vt, 0, 0, rotation, 0, 2 * Math.PI);
			arcPhase = false;
			// vt is reused. It held the normal for the constructor, and now receives the second
			// point.
			if (!control.inputVt(Messages.getMessage("SECOND_POINT"), null, false, true, vt, firstPoint, this)) {
				return;
			}
			resizeAxes(vt);
		}
		// Set before the arc prompts, so the preview shows the arc extent instead of the size.
		arcPhase = true;
		if (!control.inputVt(Messages.getMessage("ELLIPSE_ARC1"), null, false, true, vt, ellipse.getCenter(), this)) {
			// Declining the first arc point keeps the whole ellipse, built as an E_Ellipse from
			// the arc.
			ellipse = new E_Ellipse(ellipse);
		} else {
			setArcBound(vt, display, true);
			if (!control.inputVt(Messages.getMessage("ELLIPSE_ARC2"), null, false, true, vt, ellipse.getCenter(), this)) {
				// Cancelling the second arc point adds nothing to the drawing.
				return;
			}
			setArcBound(vt, display, false);
		}
		E_Items items = desk.getItems();
		ellipse.setNttLayer(items.getSelectedNttLayer());
		ellipse.setNttColor(items.getSelectedNttColor());
		ellipse.setLinetype(items.getSelectedLinetype());
		display.getDwg().add(new E_Ntt[] { ellipse });
		display.draw(ellipse);
	}

	/** Draw the ellipse or elliptical arc as it is being defined.
	 * @param g display graphic context
	 * @param vt current cursor position
	 * @param display display window
	 */
	@Override
	public void onDrawCursor(Graphics g, E_Vt vt, E_Display display) {
		E_Line line;
		if (arcPhase) {
			setArcBound(vt, display, false);
			line = new E_Line(ellipse.getCenter(), vt);
		} else if (mode == CENTER_MODE) {
			ellipse.setRadius(vt.distance(ellipse.getCenter()));
			line = new E_Line(ellipse.getCenter(), vt);
		} else {
			resizeAxes(vt);
			line = new E_Line(firstPoint, vt);
		}
		display.draw(g, line);
		display.draw(g, ellipse);
	}

	// sizes the ellipse from the first point and vt: in the view frame at the
	// first point, rotated by the ellipse rotation, the radii are the x and y
	// offsets of vt, and the center lies at vt's y offset with x set to zero
	private void resizeAxes(E_Vt vt) {
		E_Vt norm = ellipse.getNormal(new E_Vt());
		// Works on a copy, because the caller's vt is the cursor or the input point.
		vt = new E_Vt(vt);
		E_Mt mt = E_Toolkit.getViewTransformation(false, new E_Mt(), firstPoint, norm, null, 1, 0, 0, false);
		vt.transform(mt);
		double rotation = ellipse.getRotation();
		if (rotation != 0) {
			mt.setToTransform(0, 1, false, -rotation);
			vt.transform(mt);
		}
		ellipse.setRadiusX(Math.abs(vt.getX()));
		ellipse.setRadiusY(Math.abs(vt.getY()));
		// With x cleared and y kept, the center is |y| from the first point along the rotated y
		// axis. The first point therefore lies on the ellipse at the end of that axis.
		vt.setX(0);
		if (rotation != 0) {
			mt.setToTransform(0, 1, false, rotation);
			vt.transform(mt);
		}
		E_Toolkit.getViewTransformation(true, mt, firstPoint, norm, null, 1, 0, 0, false);
		vt.transform(mt); // reverse transformation
		vt.round();
		ellipse.getCenter().setCoordinates(vt);
	}

	// sets the start angle (isStart) or else the angular extent of the arc
	// from the view angle of vt about the center, relative to the ellipse
	// rotation
	private void setArcBound(E_Vt vt, E_Display display, boolean isStart) {
		// Copies keep the cursor and the stored center unchanged.
		vt = new E_Vt(vt);
		E_Vt center = new E_Vt(ellipse.getCenter());
		E_Mt mt = display.getViewTransformation(false, new E_Mt());
		vt.transform(mt);
		center.transform(mt);
		// Subtracting the rotation gives the angle relative to the ellipse's own x axis.
		double theta = vt.angle(center) - ellipse.getRotation();
		if (isStart) {
			((E_Arc) ellipse).setAngleStart(theta);
		} else {
			// The extent is the end angle minus the start, wrapped into 0 to 2π. For example, a
			// start of 5.5 and an end of 0.5 give -5.0, which wraps to about 1.28.
			theta = E_Toolkit.zeroTo2pi(theta - ((E_Arc) ellipse).getAngleStart());
			((E_Arc) ellipse).setAngle(theta);
		}
	}
}

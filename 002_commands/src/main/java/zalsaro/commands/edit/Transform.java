package zalsaro.commands.edit;

import java.awt.Graphics;

import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;

/**
 * Transforms selected entities.
 *
 */
public class Transform extends E_Command implements E_Drag {

	private int mode;

	/**
	 * Creates new transformation command in the specified mode.
	 *
	 * @param mode One of <CODE>MODE_...</CODE> constants.
	 */
	public Transform(int mode) {
		super();
		this.mode = mode;
	}

	/**
	 * Starts this command. First the command asks the user for entities to be transformed and whether they
	 * should be duplicated. Then the command asks for a base point and asks for a second point (except when the
	 * transformation mode is <CODE>MODE_ROTATE</CODE> or <CODE>MODE_MIRROR</CODE>). Finally, in scale, rotate
	 * and mirror modes the command asks the user for the scale or the angle.
	 *
	 * @param owner   The desk running this command.
	 * @param control The input controller used for getting user's answers.
	 * @param d       The display to transform entities in.
	 */
	public void start(E_Desk owner, E_Control control, E_Display d) {
		entities = new E_Dwg();
		// No picked entities ends the command.
		if (control.inputNtts(entities) == 0)
			return;
		boolean duplicate = control.inputYesNo(Messages.getMessage("TRANSFORM_DUPLICATE_QUESTION"));
		basePoint = new E_Vt();
		if (!control.inputVt(Messages.getMessage("BASE_POINT"), null, false, true, basePoint, null))
			return;

		if ((mode != MODE_ROTATE) && (mode != MODE_MIRROR)) {
			// The field stays null until the second point is accepted, so the scale preview draws
			// nothing while that point is being picked.
			secondPoint = null;
			E_Vt secondPoint = new E_Vt();
			if (!control.inputVt(Messages.getMessage("SECOND_POINT"), null, false, true, secondPoint, basePoint, this))
				return;
			this.secondPoint = secondPoint;
		}

		E_Mt mt1, mt2;
		switch (mode) {
			case MODE_MOVE:
				// The second point is turned into the move displacement in place.
				secondPoint.sub(basePoint);
				mt1 = new E_Mt();
				mt1.setToTranslation(secondPoint);
				mt2 = null;
				break;
			case MODE_SCALE:
				Double scale = control.inputScale(Messages.getMessage("SCALE"), null, basePoint, secondPoint, this);
				if (scale == null)
					return;
				mt1 = new E_Mt();
				mt1.setToPointTransform(0, scale, false, 0.0, basePoint);
				mt2 = null;
				break;
			default:
				Double rotation = control.inputAngle(Messages.getMessage("ANGLE"), null, basePoint, this);
				if (rotation == null)
					return;
				boolean mirror = (mode == MODE_MIRROR);
				double rotation0 = rotation;
				// A reflection is built with twice the axis angle, so it is doubled here.
				if (mirror)
					rotation0 *= 2;
				E_Vt normal = d.getNormal(new E_Vt());
				// When looking straight down z, a transform about the base point is enough. Other
				// views build it in the view plane and map it onto an axis through the base point.
				if (normal.equals(0, 0, 1)) {
					mt1 = new E_Mt();
					mt1.setToPointTransform(0, 1.0, mirror, rotation0, basePoint);
					mt2 = null;
				} else {
					mt1 = new E_Mt();
					mt2 = new E_Mt();
					mt1.setToTransform(0, 1.0, mirror, rotation0);
					mt2.setToAxisTransform(normal, mt1, basePoint);
				}
		}

		// Without duplication the originals are drawn with the flag before changing; with it,
		// copies are added and transformed while the originals stay.
		if (!duplicate)
			d.draw(entities, true, 0);
		else {
			entities = entities.duplicate();
			d.getDwg().add(entities);
		}
		entities.transform((mt2 != null) ? mt2 : mt1);
		d.draw(entities);
	}

	private E_Dwg entities;
	private E_Vt basePoint;
	private E_Vt secondPoint;

	/**
	 * Overrides the method from the <CODE>E_Drag</CODE> interface. Draws a preview of entity transformation.
	 *
	 * @param g  The graphic context of the drawing.
	 * @param wp The current cursor position.
	 * @param d  The display to draw the entities in.
	 */
	public void onDrawCursor(Graphics g, E_Vt wp, E_Display d) {
		d.draw(g, new E_Line(basePoint, wp));
		E_Mt mt1;
		E_Mt mt2;
		switch (mode) {
			case MODE_MOVE:
				E_Vt v = new E_Vt(wp);
				v.sub(basePoint);
				mt1 = new E_Mt();
				mt1.setToTranslation(v);
				mt2 = null;
				break;
			case MODE_SCALE:
				if (secondPoint == null)
					return;
				double s = wp.scale(basePoint, secondPoint);
				// A cursor at the base point, or a second point equal to it, yields 0, infinity or
				// NaN, which cannot be previewed.
				if ((s == 0) || Double.isInfinite(s) || Double.isNaN(s))
					return;
				mt1 = new E_Mt();
				mt1.setToPointTransform(0, s, false, 0.0, basePoint);
				mt2 = null;
				break;
			default:
				v = new E_Vt(wp);
				E_Vt v0 = new E_Vt(basePoint);
				// The angle is measured in view coordinates, so the preview always uses the axis
				// transform.
				mt1 = d.getViewTransformation(false, new E_Mt());
				v.transform(mt1);
				v0.transform(mt1);
				double rotation = v.angle(v0);
				boolean mirror = (mode == MODE_MIRROR);
				if (mirror)
					rotation *= 2;
				mt1.setToTransform(0, 1.0, mirror, rotation);
				// v is reused to hold the view normal.
				d.getNormal(v);
				mt2 = new E_Mt();
				mt2.setToAxisTransform(v, mt1, basePoint);
		}
		d.draw(g, entities, (mt2 != null) ? mt2 : mt1);
	}

	/**
	 * Move mode.
	 */
	public static final int MODE_MOVE = 0;
	/**
	 * Scale mode.
	 */
	public static final int MODE_SCALE = 1;
	/**
	 * Rotate mode.
	 */
	public static final int MODE_ROTATE = 2;
	/**
	 * Mirror mode.
	 */
	public static final int MODE_MIRROR = 3;
}

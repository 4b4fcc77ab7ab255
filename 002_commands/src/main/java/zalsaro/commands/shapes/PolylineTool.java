package zalsaro.commands.shapes;

import java.awt.Graphics;

import zalsaro.common.util.XArrays;
import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Bezier;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_SPolygon;
import zalsaro.zalsaro.drawing.E_Spline;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;

/** Tool for drawing lines, polylines, polygons and curves, or for trimming lines.
 */
public class PolylineTool extends E_Command implements E_Drag {

	private int mode;
	/**
	 * The shape being built. It stays null until the first non-zero segment is accepted.
	 */
	private E_Ntt current;

	/** Draw a 2-point line.
	 */
	public static final int LINE_MODE = 0;

	/** Draw a polyline.
	 */
	public static final int POLYLINE_MODE = 1;

	/** Draw a polygon.
	 */
	public static final int POLYGON_MODE = 2;

	/** Draw a Bezier curve.
	 */
	public static final int BEZIER_MODE = 3;

	/** Draw an open spline curve.
	 */
	public static final int SPLINE_MODE = 4;

	/** Draw a spline polygon.
	 */
	public static final int SPOLYGON_MODE = 5;

	/** Trim lines.
	 */
	public static final int TRIM_MODE = 6;

	/** Constructor defines the tool mode.
	 * @param mode draw mode
	 */
	public PolylineTool(int mode) {
		this.mode = mode;
	}

	/** Start defining the line or series of line segments.
	 * @param desk current desktop window
	 * @param control command window for error messages, prompts and user input
	 * @param display display window for drawing graph elements
	 */
	@Override
	public void start(E_Desk desk, E_Control control, E_Display display) {
		switch (mode) {
			case TRIM_MODE:
				trimLines(control, display);
				break;
			default:
				drawPolyline(desk, control, display);
				break;
		}
	}

	private void drawPolyline(E_Desk desk, E_Control control, E_Display display) {
		E_Vt firstVt = new E_Vt();
		if (!control.inputVt(Messages.getMessage("FIRST_POINT"), null, false, true, firstVt, null)) {
			return;
		}
		E_Items items = desk.getItems();
		E_Line line = new E_Line(firstVt, firstVt);
		// Holds the accepted points plus one trailing slot that follows the cursor. In LINE_MODE
		// it is null and each segment is committed alone.
		Object[] vts = mode == LINE_MODE ? null : new Object[] { new E_Vt(firstVt), new E_Vt() };
		current = null;
		// The drag callback is passed only once current exists, and never in LINE_MODE. This is
		// because onDrawCursor casts current to E_Polyline.
		while (control.inputVt(Messages.getMessage("NEXT_POINT"), null, false, true, line.getP2(), line.getP1(), mode == LINE_MODE || current == null ? null : this)) {
			// Skips a point that rounds to the previous one, so no zero-length segment or
			// duplicate vertex is added.
			if (E_Toolkit.roundOff(line.getP1().distance(line.getP2())) == 0) {
				continue;
			}
			if (vts == null) {
				// Each segment becomes its own line and is added at once. The next segment chains
				// from its end.
				current = new E_Line(line);
				commitItem(display, items);
			} else {
				((E_Vt) vts[vts.length - 1]).setCoordinates(line.getP2());
				// The accepted point fills the trailing slot, and a new slot is appended for the
				// cursor. For example, [p0, cursor] becomes [p0, p1, cursor].
				vts = XArrays.add(vts, new E_Vt(line.getP2()));

				// a Bezier curve ends after its fourth point
				if (mode == BEZIER_MODE && vts.length > 4) {
					// Five entries means four accepted points plus the cursor slot. Dropping that
					// slot below leaves exactly four.
					break;
				}

				if (current != null) {
					((E_Polyline) current).setVts(vts);
				} else {
					switch (mode) {
						case POLYLINE_MODE:
							current = new E_Polyline(vts);
							break;
						case POLYGON_MODE:
							current = new E_Polygon(vts);
							break;
						case BEZIER_MODE:
							current = new E_Bezier(vts);
							break;
						case SPLINE_MODE:
							current = new E_Spline(vts);
							break;
						case SPOLYGON_MODE:
							current = new E_SPolygon(vts);
							break;
					}
				}
			}
			line.getP1().setCoordinates(line.getP2());
		}
		if (vts != null) {
			// The trailing slot is dropped after the loop. If no point was accepted, only one
			// vertex remains and nothing is added, so the null current is never cast.
			vts = XArrays.remove(vts, vts.length - 1); // drop the trailing cursor point
			// Only shapes with at least three points are added. A two-point polyline is discarded.
			if (vts.length > 2) {
				((E_Polyline) current).setVts(vts);
				commitItem(display, items);
			}
		}
	}

	private void commitItem(E_Display display, E_Items items) {
		current.setNttLayer(items.getSelectedNttLayer());
		current.setNttColor(items.getSelectedNttColor());
		current.setLinetype(items.getSelectedLinetype());
		display.getDwg().add(new E_Ntt[] { current });
		display.draw(current);
	}

	/** Draw the shape as it is being defined, with its control points for curves.
	 * @param g display graphic context
	 * @param vt current cursor position
	 * @param display display window
	 */
	@Override
	public void onDrawCursor(Graphics g, E_Vt vt, E_Display display) {
		E_Vt[] vts = ((E_Polyline) current).getVts();
		// The last vertex is the cursor slot, so the preview follows the cursor.
		vts[vts.length - 1].setCoordinates(vt);
		display.draw(g, current);
		switch (current.type) {
			case 8:
			case 32:
				display.draw(g, new E_Polyline((E_Polyline) current));
				break;
			case 16:
				display.draw(g, new E_Polygon(((E_Polyline) current).getVts()));
				break;
		}
	}

	/**
	 * Splits each selected line where it crosses the line through the two entered points. The
	 * original line ends at the crossing, and a duplicate starts there.
	 */
	private static void trimLines(E_Control control, E_Display display) {
		E_Vt p1 = new E_Vt();
		if (!control.inputVt(Messages.getMessage("TRIM_P1"), null, false, true, p1, null)) {
			return;
		}
		E_Line trimLine = new E_Line(p1, p1);
		if (!control.inputVt(Messages.getMessage("TRIM_P2"), null, false, true, trimLine.getP2(), trimLine.getP1())) {
			return;
		}
		int count = 0;
		E_Vt vt = new E_Vt();
		E_Dwg ntts = new E_Dwg();
		E_Dwg dwg = display.getDwg();
		dwg.select(false, 1, ntts);
		int size = ntts.size();
		for (int i = 0; i < size; i++) {
			E_Line line = (E_Line) ntts.get(i);
			if (line.isFrozen() || line.isLocked()) {
				continue;
			}
			// From here on, p1 is overwritten with the intersection. It is no longer the entered
			// point.
			if (line.intersects(trimLine, true, p1, vt) < 2) {
				continue;
			}
			// Both intersection results must coincide after rounding, or the line is left whole.
			if (E_Toolkit.roundOff(p1.distance(vt)) > 0) {
				continue;
			}
			display.draw(line, true, 0);
			E_Line ptTrimmed = (E_Line) line.duplicate();
			line.getP2().setCoordinates(p1);
			ptTrimmed.getP1().setCoordinates(p1);
			dwg.add(new E_Ntt[] { ptTrimmed });
			count++;
			display.draw(line);
			display.draw(ptTrimmed);
		}
		// Reports the number of lines that were split.
		control.setText(Messages.getMessage("TRIMMED_LINES", count));
	}
}

/*
 * Turns closed outlines into hatches on the drawing, using the currently selected layer, color,
 * linetype and fill type. With an empty selection, HatchBuilder looks for an outline around the
 * entered point, and the hatch passes through HatchEditCommand before it is added. With a
 * selection, each element of type 4 or 16 becomes a hatch from its vertices and each type 64
 * ellipse becomes a hatch from a full elliptical arc. Other types are skipped. One E_Path is
 * cleared and refilled for each element. The parentComponent field limits the polyline warning to
 * one dialog per run.
 */
package zalsaro.commands.shapes;

import java.awt.Component;

import javax.swing.JOptionPane;

import zalsaro.commands.edit.HatchEditCommand;
import zalsaro.commands.hatch.HatchBuilder;
import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_Path;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

/** Tool for creating hatches from the outlines of selected graph elements or from the area around a point.
 */
public class OutlineTool extends E_Command {

	/**
	 * Set only on the selection branch; buildPolylineHatch sets it to null after its first dialog,
	 * so later failing polylines are skipped silently.
	 */
	private Component parentComponent;

	/** Start outline definition.
	 * @param desk current desktop window
	 * @param control command window for error messages, prompts and user input
	 * @param display display window for drawing graph elements
	 */
	@Override
	public void start(E_Desk desk, E_Control control, E_Display display) {
		display.getDwg().setSelected(false);
		display.repaint();
		E_Dwg ntts = new E_Dwg();
		E_Vt enter = new E_Vt();
		if (!control.inputNtts(false, Messages.getMessage("OUTLINE_SELECT"), ntts, enter)) {
			return;
		}

		// if no graph elements are selected then build a hatch around the entered point
		if (ntts.isEmpty()) {
			// A null result means no outline was found; the message reports the entered point's
			// coordinates.
			E_Hatch hatch = HatchBuilder.createHatch(display, enter);
			if (hatch == null) {
				control.setText(Messages.getMessage("OUTLINE_NOT_FOUND", enter.getX(), enter.getY(), enter.getZ()));
				return;
			}
			E_Items items = desk.getItems();
			hatch.setNttLayer(items.getSelectedNttLayer());
			hatch.setNttColor(items.getSelectedNttColor());
			hatch.setLinetype(items.getSelectedLinetype());
			hatch.setFilltype(items.getSelectedFilltype());
			HatchEditCommand cmd = new HatchEditCommand();
			// Nothing is added if editing returns false or the rebuilt hatch is null; otherwise
			// the hatch returned by buildHatch is added, not the one built above.
			if (cmd.editHatch(control, getText(), hatch)) {
				hatch = cmd.buildHatch();
				if (hatch == null) {
					return;
				}
				display.getDwg().add(new E_Ntt[] { hatch });
				display.draw(hatch);
			}
		} else {
			parentComponent = control.getParentComponent();
			// Any element counted here stops the command after a dialog, before any hatch is
			// created.
			if (ntts.count(false, (short) 256) > 0) {
				JOptionPane.showMessageDialog(parentComponent, Messages.getMessage("OUTLINE_WARNING"));
				return;
			}
			int count = 0;
			E_Path path = new E_Path();
			E_Items items = desk.getItems();
			E_NttLayer layer = items.getSelectedNttLayer();
			E_NttColor color = items.getSelectedNttColor();
			E_Linetype type = items.getSelectedLinetype();
			E_Filltype patternType = items.getSelectedFilltype();
			int size = ntts.size();
			for (int i = 0; i < size; i++) {
				E_Ntt ntt = ntts.get(i);
				E_Hatch hatch = null;
				// Types other than 4, 16 and 64 leave hatch null, so they are neither added nor
				// counted in the report.
				switch (ntt.type) {
					case 4:
					case 16:
						hatch = buildPolylineHatch(ntt, path);
						break;
					case 64:
						E_Vt center = ((E_Ellipse) ntt).getCenter();
						path.clear();
						// The path is drawn about the origin and sweeps 0 to 2π for a closed
						// outline; the ellipse's center and normal place it in the hatch.
						path.arcTo(0, 0, ((E_Ellipse) ntt).getRadiusX(), ((E_Ellipse) ntt).getRadiusY(), ((E_Ellipse) ntt).getRotation(), 0, 2 * Math.PI);
						hatch = new E_Hatch(center, ((E_Ellipse) ntt).getNormal(new E_Vt()), 0, 0, path);
						break;
				}
				if (hatch != null) {
					count++;
					hatch.setNttLayer(layer);
					hatch.setNttColor(color);
					hatch.setLinetype(type);
					hatch.setFilltype(patternType);
					display.getDwg().add(new E_Ntt[] { hatch });
					display.draw(hatch);
				}
			}
			control.setText(Messages.getMessage("OUTLINE_REPORT", count));
		}
	}

	private E_Hatch buildPolylineHatch(E_Ntt ntt, E_Path path) {
		E_Polyline polyline = new E_Polyline((E_Polyline) ntt);
		E_Vt vt0 = new E_Vt();
		E_Vt vt1 = new E_Vt();
		// A null result skips this polyline; otherwise vt0 and vt1 are passed to E_Hatch in the
		// places that take center and normal for an ellipse.
		if (polyline.viewTransform(vt0, vt1, 0.0001) == null) {
			if (parentComponent != null) {
				JOptionPane.showMessageDialog(parentComponent, Messages.getMessage("OUTLINE_3DPOLY"));
				parentComponent = null; // only warn once
			}
			return null;
		}
		// The vertices come from the transformed copy; vertex 0 starts the path and the remaining
		// vts.length - 1 vertices follow from index 1.
		E_Vt[] vts = polyline.getVts();
		path.clear();
		path.startFrom(vts[0].getX(), vts[0].getY());
		switch (ntt.type) {
			// Type 16 gets a spline polygon through its vertices, while type 4 gets straight
			// segments.
			case 16:
				path.splinePolygonTo(vts, 1, vts.length - 1);
				break;
			default:
				path.lineTo(vts, 1, vts.length - 1);
				break;
		}
		return new E_Hatch(vt0, vt1, 0, 0, path);
	}
}

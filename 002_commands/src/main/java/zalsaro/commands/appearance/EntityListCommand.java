/*
 * Shows a read-only, modal text listing of the first selected drawing entity. start takes the
 * current selection of the display's drawing, or prompts for entities when nothing is selected. It
 * then builds the text by switching on the entity's numeric type code and casting to the matching
 * entity class. After the type-specific rows it appends the planar normal and rotation, plus the
 * name of each layer, color, linetype, filltype and font property that is set. The dialog's size
 * and last screen position live in static fields shared by every instance. The component listener
 * callbacks keep those fields current, so the next listing reopens where the user last left the
 * window.
 */
package zalsaro.commands.appearance;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import zalsaro.common.gui.Form;
import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Dim;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttProperty;
import zalsaro.zalsaro.drawing.E_PlanarNtt;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

public class EntityListCommand extends E_Command implements ComponentListener {

    /**
     * Stays null until the first move event of a listing dialog; while it is null, each new dialog
     * is centred over the parent component instead.
     */
    private static Point lastLocation = null;
    /**
     * The same Dimension object is overwritten in place by componentResized, so any later dialog
     * of this class opens at the size the user last gave it.
     */
    private static Dimension dialogSize
            = Form.createDimensionByScreen(9, 3, 6);


    public EntityListCommand() {
        super(false, false, true);
    }


    /**
     * Returns without opening any window when the user cancels the entity prompt or ends up with
     * an empty selection.
     */
    public void start(E_Desk desk, E_Control control, E_Display display) {
        E_Dwg dwg = new E_Dwg();

        // A result of 0 from select on the display's drawing means there was no preselection, so
        // the user is asked to pick entities into dwg instead.
        if (display.getDwg().select(true, dwg) == 0) {
            // A false result means the prompt was cancelled, and the command ends silently.
            if (!control.inputNtts(false, Messages.getMessage("SELECT_NTT"), dwg, null)) {
                return;
            }
        }

        // The prompt can still leave dwg empty, and dwg.get(0) below needs at least one entity.
        if (dwg.isEmpty()) {
            return;
        }

        // Only the first entity is listed; any further entities in the selection are ignored.
        E_Ntt ntt = dwg.get(0);
        StringBuilder builder = new StringBuilder();

        // The codes are 0 for inserts and single bits (1, 4, 8 … 2048) for the other kinds. Each
        // case casts ntt to the class that belongs to its code, so a code paired with a different
        // class raises ClassCastException at the cast.
        switch (ntt.type) {
            case 1:
                builder.append(Messages.getMessage("LIST_LINE"));
                // Every row has the form newline, localized label, tab, value. Points are written
                // as "x, y, z", so a line from (0,0,0) gives "\t0.0, 0.0, 0.0".
                builder.append("\n").append(Messages.getMessage("FIRST_POINT")).append("\t")
                        .append(((E_Line) ntt).getP1().getX()).append(", ")
                        .append(((E_Line) ntt).getP1().getY()).append(", ")
                        .append(((E_Line) ntt).getP1().getZ());
                builder.append("\n").append(Messages.getMessage("SECOND_POINT")).append("\t")
                        .append(((E_Line) ntt).getP2().getX()).append(", ")
                        .append(((E_Line) ntt).getP2().getY()).append(", ")
                        .append(((E_Line) ntt).getP2().getZ());
                break;
            // polyline based types
            case 4:
            case 16:
            case 8:
            case 32:
                // The four polyline-based codes share the vertex listing below, and this inner
                // switch only chooses the heading text.
                switch (ntt.type) {
                    case 4:
                        builder.append(Messages.getMessage("LIST_POLYGON"));
                        break;
                    case 16:
                        builder.append(Messages.getMessage("LIST_SPOLYGON"));
                        break;
                    case 8:
                        builder.append(Messages.getMessage("LIST_BEZIER"));
                        break;
                    case 32:
                        builder.append(Messages.getMessage("LIST_SPLINE"));
                        break;
                    default:
                        builder.append(Messages.getMessage("LIST_POLYLINE"));
                        break;
                }

                // Vertices are numbered from 1. Three vertices give the rows "1:", "2:" and "3:",
                // each followed by a tab and the x, y, z values.
                E_Vt[] vts = ((E_Polyline) ntt).getVts();
                builder.append("\n").append(Messages.getMessage("LIST_POINTS"));

                for (int i = 0; i < vts.length; i++) {
                    builder.append("\n").append(i + 1).append(":\t").append(vts[i].getX())
                            .append(", ").append(vts[i].getY()).append(", ").append(vts[i].getZ());
                }
                break;
            case 64:
                builder.append(Messages.getMessage("LIST_ELLIPSE"));
                builder.append("\n").append(Messages.getMessage("ELLIPSE_CENTER")).append("\t")
                        .append(((E_Ellipse) ntt).getCenter().getX()).append(", ")
                        .append(((E_Ellipse) ntt).getCenter().getY()).append(", ")
                        .append(((E_Ellipse) ntt).getCenter().getZ());
                // Both radii go on one row, X then Y, with no z component.
                builder.append("\n").append(Messages.getMessage("ELLIPSE_RADIUS")).append("\t")
                        .append(((E_Ellipse) ntt).getRadiusX()).append(", ")
                        .append(((E_Ellipse) ntt).getRadiusY());
                break;
            case 128:
                builder.append(Messages.getMessage("LIST_ARC"));
                builder.append("\n").append(Messages.getMessage("ELLIPSE_CENTER")).append("\t")
                        .append(((E_Arc) ntt).getCenter().getX()).append(", ")
                        .append(((E_Arc) ntt).getCenter().getY()).append(", ")
                        .append(((E_Arc) ntt).getCenter().getZ());
                builder.append("\n").append(Messages.getMessage("ELLIPSE_RADIUS")).append("\t")
                        .append(((E_Arc) ntt).getRadiusX()).append(", ")
                        .append(((E_Arc) ntt).getRadiusY());
                // Arc angles are held in radians and shown in degrees with a ° suffix; for
                // example, a start of π/2 is printed as "90.0°".
                builder.append("\n").append(Messages.getMessage("LIST_ARC_ANGLE_START")).append("\t")
                        .append(Math.toDegrees(((E_Arc) ntt).getAngleStart())).append("°");
                builder.append("\n").append(Messages.getMessage("ANGLE")).append("\t")
                        .append(Math.toDegrees(((E_Arc) ntt).getAngle())).append("°");
                break;
            case 0:
                // Inserts list the insertion origin, the scale and the name of the referenced
                // block.
                builder.append(Messages.getMessage("LIST_INSERT"));
                builder.append("\n").append(Messages.getMessage("INSERT_POINT")).append("\t")
                        .append(((E_Insert) ntt).getOriginX()).append(", ")
                        .append(((E_Insert) ntt).getOriginY()).append(", ")
                        .append(((E_Insert) ntt).getOriginZ());

                builder.append("\n").append(Messages.getMessage("SCALE")).append("\t")
                        .append(((E_Insert) ntt).getScale());

                builder.append("\n").append(Messages.getMessage("LIST_INSERT_BLOCK")).append("\t")
                        .append(((E_Insert) ntt).getBlock().getName());
                break;
            case 256:
                builder.append(Messages.getMessage("LIST_HATCH"));
                builder.append("\n").append(Messages.getMessage("POSITION")).append("\t")
                        .append(((E_Hatch) ntt).getPosition().getX()).append(", ")
                        .append(((E_Hatch) ntt).getPosition().getY()).append(", ")
                        .append(((E_Hatch) ntt).getPosition().getZ());
                builder.append("\n").append(Messages.getMessage("SCALE")).append("\t")
                        .append(((E_Hatch) ntt).getScale());
                break;
            case 512:
                builder.append(Messages.getMessage("LIST_TEXT"));
                builder.append("\n").append(Messages.getMessage("LIST_TEXT_VALUE")).append("\t")
                        .append(((E_Text) ntt).getValue());
                builder.append("\n").append(Messages.getMessage("POSITION")).append("\t")
                        .append(((E_Text) ntt).getPosition().getX()).append(", ")
                        .append(((E_Text) ntt).getPosition().getY()).append(", ")
                        .append(((E_Text) ntt).getPosition().getZ());
                // Anchor and alignment are combined into one text by describeAnchorAlignment.
                builder.append("\n").append(Messages.getMessage("LIST_TEXT_ALIGNMENT")).append("\t")
                        .append(EntityListCommand.describeAnchorAlignment(((E_Text) ntt)));
                builder.append("\n").append(Messages.getMessage("SCALE")).append("\t")
                        .append(((E_Text) ntt).getScale());
                break;
            case 1024:
                builder.append(Messages.getMessage("LIST_ATTR"));
                builder.append("\n").append(Messages.getMessage("TEXT_TAG")).append("\t")
                        .append(((E_Attrib) ntt).getTag());
                builder.append("\n").append(Messages.getMessage("TEXT_PROMPT")).append("\t")
                        .append(((E_Attrib) ntt).getPrompt());
                builder.append("\n").append(Messages.getMessage("LIST_TEXT_VALUE")).append("\t")
                        .append(((E_Attrib) ntt).getValue());
                builder.append("\n").append(Messages.getMessage("POSITION")).append("\t")
                        .append(((E_Attrib) ntt).getPosition().getX()).append(", ")
                        .append(((E_Attrib) ntt).getPosition().getY()).append(", ")
                        .append(((E_Attrib) ntt).getPosition().getZ());
                builder.append("\n").append(Messages.getMessage("LIST_TEXT_ALIGNMENT")).append("\t")
                        .append(EntityListCommand.describeAnchorAlignment(((E_Attrib) ntt)));
                // The hidden and preset flags are shown as the localized YES/NO text. Their rows
                // add ":\t" after the label, unlike the other rows, which use "\t" alone.
                builder.append("\n").append(Messages.getMessage("TEXT_ATTRTYPE_HIDDEN"))
                        .append(":\t")
                        .append(Messages.getMessage(((E_Attrib) ntt).isHidden() ? "YES" : "NO"));
                builder.append("\n").append(Messages.getMessage("TEXT_ATTRTYPE_PRESET"))
                        .append(":\t")
                        .append(Messages.getMessage(((E_Attrib) ntt).isPreset() ? "YES" : "NO"));
                builder.append("\n").append(Messages.getMessage("SCALE")).append("\t")
                        .append(((E_Attrib) ntt).getScale());
                break;
            case 2048:
                builder.append(Messages.getMessage("LIST_DIM"));
                builder.append("\n").append(Messages.getMessage("DIM_START_POINT")).append("\t")
                        .append(((E_Dim) ntt).getStartPoint().getX()).append(", ")
                        .append(((E_Dim) ntt).getStartPoint().getY()).append(", ")
                        .append(((E_Dim) ntt).getStartPoint().getZ());
                builder.append("\n").append(Messages.getMessage("LIST_DIM_DISTANCE")).append("\t")
                        .append(((E_Dim) ntt).getDistance());
                // Only the label is written here; the value comes from the switch below. A
                // dimension type outside 0–5 leaves this row with an empty value.
                builder.append("\n").append(Messages.getMessage("LIST_DIM_TYPE")).append("\t");

                switch (((E_Dim) ntt).getDimType()) {
                    case 0:
                        // toLowerCase() with no arguments uses the default locale, so the
                        // lower-casing of the localized names depends on the JVM's locale.
                        builder.append(Messages.getMessage("DIM_ALIGNED").toLowerCase());
                        break;
                    case 1:
                        builder.append(Messages.getMessage("DIM_HORIZONTAL").toLowerCase());
                        break;
                    case 2:
                        builder.append(Messages.getMessage("DIM_VERTICAL").toLowerCase());
                        break;
                    case 3:
                        builder.append(Messages.getMessage("DIM_RADIUS").toLowerCase());
                        break;
                    case 4:
                        builder.append(Messages.getMessage("DIM_DIAMETER").toLowerCase());
                        break;
                    case 5:
                        builder.append(Messages.getMessage("DIM_ANGULAR").toLowerCase());
                        break;
                    default:
                        break;
                }

                builder.append("\n").append(Messages.getMessage("LIST_DIM_RADIUS")).append("\t")
                        .append(((E_Dim) ntt).getRadius());
                builder.append("\n").append(Messages.getMessage("ANGLE")).append("\t")
                        .append(Math.toDegrees(((E_Dim) ntt).getAngle())).append("°");
                break;
            default:
                // Any type code not handled above is listed as a plain polyline, which requires
                // the entity to be an E_Polyline.
                builder.append(Messages.getMessage("LIST_POLYLINE"));
                E_Vt[] vtz = ((E_Polyline) ntt).getVts();
                builder.append("\n").append(Messages.getMessage("LIST_POINTS"));

                for (int i = 0; i < vtz.length; i++) {
                    builder.append("\n").append(i + 1).append(":\t").append(vtz[i].getX())
                            .append(", ").append(vtz[i].getY()).append(", ").append(vtz[i].getZ());
                }
        }

        // This is checked by class rather than by type code, so it applies to whichever of the
        // kinds above extend E_PlanarNtt. A fresh E_Vt is handed to getNormal, and the vector it
        // returns is printed.
        if (ntt instanceof E_PlanarNtt) {
            E_Vt normal = ((E_PlanarNtt) ntt).getNormal(new E_Vt());
            builder.append("\n").append(Messages.getMessage("LIST_NORMAL")).append("\t")
                    .append(normal.getX()).append(", ")
                    .append(normal.getY()).append(", ").append(normal.getZ());
            builder.append("\n").append(Messages.getMessage("ROTATION")).append("\t")
                    .append(Math.toDegrees(((E_PlanarNtt) ntt).getRotation())).append("°");
        }

        // Each of the following properties is optional, and a null property leaves out its row
        // entirely instead of printing an empty value.
        E_NttProperty nttLayer = ntt.getNttLayer();

        if (nttLayer != null) {
            builder.append("\n").append(Messages.getMessage("LIST_LAYER")).append("\t")
                    .append(nttLayer.getName());
        }

        E_NttProperty nttColor = ntt.getNttColor();

        if (nttColor != null) {
            builder.append("\n").append(Messages.getMessage("LIST_COLOR")).append("\t")
                    .append(nttColor.getName());
        }

        E_NttProperty linetype = ntt.getLinetype();

        if (linetype != null) {
            builder.append("\n").append(Messages.getMessage("LIST_LINETYPE")).append("\t")
                    .append(linetype.getName());
        }

        E_NttProperty filltype = ntt.getFilltype();

        if (filltype != null) {
            builder.append("\n").append(Messages.getMessage("LIST_FILLTYPE")).append("\t")
                    .append(filltype.getName());
        }

        E_NttProperty textFont = ntt.getTextFont();

        if (textFont != null) {
            builder.append("\n").append(Messages.getMessage("LIST_FONT")).append("\t")
                    .append(textFont.getName());
        }

        // window
        Component parentComponent = control.getParentComponent();
        JDialog dialog = Form.createJDialog(parentComponent, this.getText());
        // Because the dialog is modal, setVisible(true) below blocks until the window closes, so
        // dispose runs only after the user has finished reading.
        dialog.setModal(true);
        dialog.setSize(dialogSize);

        // A saved location from an earlier dialog takes priority over centring on the parent.
        if (lastLocation != null) {
            dialog.setLocation(lastLocation);
        } else {
            dialog.setLocationRelativeTo(parentComponent);
        }

        // The listener is registered before the dialog is shown, so every move and resize while it
        // is open is written to the static fields.
        dialog.addComponentListener(this);

        // The text area is not editable, but its text can still be selected and copied; the scroll
        // pane handles long vertex lists.
        JTextArea area = new JTextArea(builder.toString());
        area.setEditable(false);
        dialog.add(new JScrollPane(area));

        // Escape handling is attached through Form.setEscapeAction before the blocking setVisible
        // call.
        Form.setEscapeAction(dialog);
        dialog.setVisible(true);

        dialog.dispose();
    }


    /**
     * Returns "anchor, alignment" in lower case. Anchor 1 is middle, 2 is end and anything else is
     * start; alignment 1 is bottom, 2 middle, 3 top and anything else BL. Anchor 2 with alignment
     * 3 therefore gives the localized "end, top". It is called for both text and attribute
     * entities.
     */
    private static String describeAnchorAlignment(E_Text text) {
        String s;

        switch (text.getAnchor()) {
            case 1:
                s = Messages.getMessage("TEXT_ANCHOR_MIDDLE").toLowerCase();
                break;
            case 2:
                s = Messages.getMessage("TEXT_ANCHOR_END").toLowerCase();
                break;
            default:
                s = Messages.getMessage("TEXT_ANCHOR_START").toLowerCase();
        }

        String s1;

        switch (text.getAlignment()) {
            case 1:
                s1 = s + ", " + Messages.getMessage("TEXT_ALIGNMENT_BOTTOM").toLowerCase();
                break;
            case 2:
                s1 = s + ", " + Messages.getMessage("TEXT_ALIGNMENT_MIDDLE").toLowerCase();
                break;
            case 3:
                s1 = s + ", " + Messages.getMessage("TEXT_ALIGNMENT_TOP").toLowerCase();
                break;
            default:
                s1 = s + ", " + Messages.getMessage("TEXT_ALIGNMENT_BL").toLowerCase();
                break;
        }

        return s1;
    }


    /**
     * Writes into the shared Dimension so that the next dialog from any instance opens at this
     * size.
     */
    @Override
    public void componentResized(ComponentEvent event) {
        Component component = event.getComponent();
        EntityListCommand.dialogSize.width = component.getWidth();
        EntityListCommand.dialogSize.height = component.getHeight();
    }


    /**
     * The Point is created once and then filled in place by Component.getLocation(Point), so later
     * moves reuse the same object.
     */
    @Override
    public void componentMoved(ComponentEvent event) {
        if (EntityListCommand.lastLocation == null) {
            EntityListCommand.lastLocation = new Point();
        }

        event.getComponent().getLocation(EntityListCommand.lastLocation);
    }


    @Override
    public void componentShown(ComponentEvent event) { }


    @Override
    public void componentHidden(ComponentEvent event) { }
}

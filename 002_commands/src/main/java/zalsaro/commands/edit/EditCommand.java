/*
 * Implements the edit actions selected by the mode constant. Undo and redo step through the
 * display's history. Copy and cut hand the selected entities and an optional base point to the
 * Commands application as a shared context. Paste reads that context back and adds the objects to
 * the current display, and delete removes selected entities after a confirmation. For a cut the
 * source display is stored too, so the next paste removes the originals there and clears the
 * context; after a copy the context stays and can be pasted again. Paste implements E_Drag so the
 * objects follow the cursor while the insert point is picked.
 */
package zalsaro.commands.edit;

import java.awt.Graphics;

import zalsaro.commands.Commands;
import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;
import zalsaro.zalsaro.tools.E_History;

public class EditCommand extends E_Command implements E_Drag {

    /**
     * One of the constants below; any value other than UNDO, REDO, PASTE or DELETE takes the
     * copy/cut path.
     */
    private int mode;
    /**
     * Objects being pasted, shifted so the stored base point sits at the origin; onDrawCursor
     * draws them at the cursor.
     */
    private E_Dwg previewDwg;

    public final static int UNDO = 0;
    public final static int REDO = 1;
    public final static int CUT = 2;
    public final static int COPY = 3;
    public final static int PASTE = 4;
    public final static int DELETE = 5;

    public EditCommand(int mode) {
        super(false, mode == PASTE || mode == DELETE, mode == PASTE);
        this.mode = mode;
    }

    @Override
    public void start(E_Desk desk, E_Control control, E_Display display) {
        switch (mode) {
            case UNDO:
            case REDO:
                E_History h = display.getHistory();
                // Both calls report whether the drawing changed, so a repaint happens only then.
                boolean redrawRequired = mode == UNDO ? h.undo() : h.redo();

                int count = h.getCount();
                // Shows the remaining steps over the total: with 5 entries and index 2 the text
                // reads 3/5.
                control.setText(Messages.getMessage("UNDO_COUNT") + " "
                        + (count - h.getIndex()) + "/" + count);

                if (redrawRequired) {
                    display.repaint();
                }
                break;
            case PASTE:
                pasteClipboard(desk, control, display);
                break;
            case DELETE:
                deleteSelection(control, display);
                break;
            // CUT and COPY share one routine; the mode only decides whether the source display
            // goes into the context.
            default:
                copySelection(control, display);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="command COPY/CUT">
    private void copySelection(E_Control control, E_Display display) {
        E_Dwg dwg = new E_Dwg();
        // Fills dwg with the entities the user selects and returns how many; with none there is
        // nothing to copy.
        int selected_count = control.inputNtts(dwg);
        if (selected_count == 0) {
            return;
        }

        E_Vt base_point = new E_Vt();
        // On cancel the base point becomes null and paste inserts the objects at their original
        // coordinates.
        if (!control.inputVt(Messages.getMessage("COPY_INSERT_POINT",
                selected_count), "0,0", false, true, base_point, null)) {
            base_point = null;
        }
        ((Commands) getApplication()).setContext(
                mode == CUT ? display : null, dwg, base_point);
        control.setText(getText() + " - " + Messages.getMessage("DONE"));
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="command PASTE">
    private void pasteClipboard(E_Desk desk, E_Control control, E_Display display) {
        Commands app = (Commands) getApplication();
        E_Dwg dwg = app.getDwg();
        if (dwg == null) {
            return;
        }

        // base point stored with the copied objects
        E_Vt base_point = app.getVt();
        if (base_point == null) {
            // Without a base point a copy is duplicated so every paste adds fresh objects, while a
            // cut reuses the stored objects because the originals are removed below.
            previewDwg = app.getDisplay() == null ? dwg.duplicate() : dwg;
        } else {
            // Works on a copy so the stored point stays unchanged; inverting it gives the shift
            // that moves the base point to the origin, e.g. base (10,5) gives (-10,-5).
            base_point = new E_Vt(base_point);
            base_point.invert();

            E_Mt mt = new E_Mt();
            mt.setToTranslation(base_point);

            previewDwg = dwg.duplicate();
            previewDwg.transform(mt);

            // insert point prompt
            if (!control.inputVt(Messages.getMessage("INSERT_POINT"),
                    null, false, true, base_point, null, this)) {
                // On cancel nothing is added; otherwise base_point now holds the picked insert
                // point, which the second translation uses.
                return;
            }

            // apply offset
            mt.setToTranslation(base_point);
            previewDwg.transform(mt);
        }

        E_Display prevDisplay = app.getDisplay();
        // Only a cut has a source display: its originals are removed there and the context is
        // cleared, so cut objects paste once.
        if (prevDisplay != null) {
            // remove source objects
            prevDisplay.getDwg().remove(dwg);
            prevDisplay.repaint();

            // reset cut/paste context
            app.setContext(null, null, null);
        }

        display.getDwg().add(previewDwg);
        display.draw(previewDwg);
        desk.getItems().restore(previewDwg);

        control.setText(getText() + " - " + Messages.getMessage("DONE"));
    }

    @Override
    public void onDrawCursor(Graphics g, E_Vt p, E_Display display) {
        E_Mt mt = new E_Mt();
        mt.setToTranslation(p);

        display.draw(g, previewDwg, mt);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="command DELETE">
    private static void deleteSelection(E_Control control, E_Display display) {
        // The temporary drawing only yields the count; the removal below relies on each entity's
        // selected flag.
        if (control.inputNtts(new E_Dwg()) == 0) {
            return;
        }
        if (!control.inputYesNo(Messages.getMessage("DELETE_CONFIRM"))) {
            return;
        }

        // reverse loop
        int count = 0;
        E_Dwg dwg = display.getDwg();
        // Walking from the end keeps the indices of unvisited entities valid while entries are
        // removed.
        for (int i = dwg.size() - 1; i >= 0; --i) {
            E_Ntt ntt = dwg.get(i);
            if (ntt.isSelected()) {
                display.draw(ntt, true, 0);
                dwg.remove(i);
                count++;
            }
        }
        control.setText(Messages.getMessage("DELETE_COUNT", count));
    }
    //</editor-fold>

}

/*
 * Drives the running program through its menus, prompts and dialogs to check property listing and
 * changes, the drawing-items browser, hatch editing and the measuring tools. One program is
 * started for the whole class and each test begins on an emptied drawing, so the indexes passed to
 * dwg().get count only entities that test created. Waits go through waitFor with a supplier that
 * returns null until the screen shows the expected state. Reads and writes of Swing components go
 * through onEdt.
 */
package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static zalsaro.zalsaro.gui.EditJobsTest.*;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import zalsaro.common.gui.ComponentJPanel;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_TextFont;

/** Hatch editing, measuring, the property list and changes, the items browser. */
public class PropertyJobsTest {

    @BeforeClass
    public static void startProgram() {
        // Runs once for the class; the drawing file is passed by absolute path, so it resolves
        // against the working directory the tests start in.
        start(new File("property.ntt").getAbsolutePath());
    }

    @Before
    public void emptyDrawing() {
        // Without clearing, entities from an earlier test would shift the indexes the assertions
        // read, such as get(1) and get(2).
        onEdt(() -> { dwg().clear(); display().repaint(); return null; });
    }

    /**
     * Returns the dialog's whole text, but only once it contains waitFor; until then the supplier
     * gives null, so a result window that is still filling is not read too early.
     */
    static String text(JDialog dialog, String waitFor) {
        JTextArea area = (JTextArea) find(dialog, c -> c instanceof JTextArea);
        return waitFor("the text", () -> onEdt(() -> area.getText().contains(waitFor) ? area.getText() : null));
    }

    /** Answers a property command: the item's name, then Yes for the entities already selected. */
    static String change(String key, String name) {
        // The empty answer only means Yes when entities are already selected, so callers must have
        // a selection left by an earlier change.
        menu(m(key));
        answer(name);
        answer("");
        return status();
    }

    @Test(timeout = 90000)
    public void listAndChangeProperties() {
        // Two horizontal lines, at y 0 and y 5, from x 0 to 10; pick(5, 5) below hits the upper
        // one.
        line("0,0", "10,0");
        line("0,5", "10,5");
        menu(m("PROP_LIST"));
        pick(5, 5);
        JDialog list = dialog(m("PROP_LIST"));
        // The list shows the picked line's second point as 10,5 with z 0, tab-separated, which
        // shows it is the y 5 line and not the y 0 one.
        assertTrue(text(list, m("LIST_LINE")).contains(m("SECOND_POINT") + "\t10.0, 5.0, 0.0"));
        closeDialogs();
        // a name that is no item is asked again; Esc changes nothing
        menu(m("PROP_LAY"));
        answer("nope");
        assertTrue(prompt().startsWith(zalsaro.zalsaro.messages.Messages.getMessage("CONTROL_INPUT_OBJ_NOT_FOUND", "nope")));
        escape();
        // the first change selects the entities; the later ones take them as selected
        menu(m("PROP_CLR"));
        answer("red");
        // The drag from -1,-1 to 11,6 encloses both lines, so the colour reaches 2 entities.
        dragAt(toScreen(-1, -1, 0), toScreen(11, 6, 0));
        answer("");
        answer("");
        assertEquals(m("CHANGE_COUNT", 2), status());
        // Both lines are already red, so the same change counts 0 entities.
        assertEquals(m("CHANGE_COUNT", 0), change("PROP_CLR", "red"));
        menu(m("TOOLS_LAYER"));
        // A layer named walls is created first; PROP_LAY with a name that is no item would be
        // asked again, as checked above.
        answer("walls");
        assertEquals(m("CHANGE_COUNT", 2), change("PROP_LAY", "walls"));
        assertEquals(m("CHANGE_COUNT", 2), change("PROP_LNT", "dash"));
        assertEquals(m("CHANGE_COUNT", 2), change("PROP_FLT", "line"));
        assertEquals(m("CHANGE_COUNT", 2), change("PROP_FNT", "serif"));
        // Each of the five changes reached both lines, so checking the second line (index 1)
        // checks the last one selected by the drag.
        E_Ntt n = dwg().get(1);
        assertSame(E_NttColor.RED, n.getNttColor());
        assertEquals("walls", n.getNttLayer().getName());
        assertSame(E_Linetype.DASH, n.getLinetype());
        assertSame(E_Filltype.LINE, n.getFilltype());
        assertSame(E_TextFont.SERIF, n.getTextFont());
        unselect();
        // PROP_BLK gives another block to inserts only
        menu(m("TOOLS_BLOCK"));
        answer("P1");
        // Each block is made from the line at its own height, with the base point on that line's
        // left end.
        pick(5, 0);
        answer("");
        answer("0,0");
        unselect();
        menu(m("TOOLS_BLOCK"));
        answer("P2");
        pick(5, 5);
        answer("");
        answer("0,5");
        menu(m("TOOLS_INSERT"));
        answer("P1");
        inputDialog("1");
        // The P1 insert is placed at 50,0, so its line runs from x 50 to 60 and pick(55, 0) lands
        // on it.
        answer("50,0");
        answer("0");
        escape();
        unselect();
        menu(m("PROP_BLK"));
        answer("P2");
        pick(55, 0);
        pick(5, 5);
        // Of the two picked entities only the insert counts, so the status reports 1 change, and
        // the insert at index 2 now refers to the P2 block.
        answer("");
        answer("");
        assertEquals(m("CHANGE_COUNT", 1), status());
        E_Block p2 = panel().getDesk().getItems().getBlock("P2");
        assertSame(p2, ((E_Insert) dwg().get(2)).getBlock());
    }

    @Test(timeout = 120000)
    public void itemsBrowser() {
        line("0,0", "10,0");
        menu(m("TOOLS_LAYER"));
        answer("l1");
        menu(m("PROP_LAY"));
        answer("l1");
        pick(5, 0);
        answer("");
        answer("");
        unselect();
        menu(m("TOOLS_BLOCK"));
        answer("BB");
        pick(5, 0);
        answer("");
        answer("0,0");
        menu(m("TOOLS_INSERT"));
        answer("BB");
        inputDialog("1");
        answer("0,20");
        answer("0");
        escape();
        // The layer object is kept so later assertions see its name and state change in place,
        // without looking it up again.
        E_NttLayer layer = dwg().get(0).getNttLayer();
        // renaming, freezing and locking act at once; Cancel puts all back
        JTabbedPane tabs = browser();
        // The first table lists blocks and the second layers; the other three are empty in this
        // drawing.
        assertEquals("[BB] [l1] [] [] []", rows(tabs));
        rename(table(tabs, 1), "l2");
        // Columns 5 and 6 of the layer row are toggles whose effects add up in the state: both
        // give 3, column 6 alone gives 2.
        press(table(tabs, 1), 5, 1);
        press(table(tabs, 1), 6, 1);
        assertEquals("l2 3", layer.getName() + " " + layer.getState());
        click(dialog(m("PROP_DWGI")), m("CANCEL"));
        waitIdle();
        assertEquals("l1 0", layer.getName() + " " + layer.getState());
        // Restore puts back the changes made so far; OK keeps the later ones
        tabs = browser();
        rename(table(tabs, 1), "l2");
        press(table(tabs, 1), 5, 1);
        click(dialog(m("PROP_DWGI")), m("RESTORE"));
        // Restore leaves the dialog open, so the test waits for the layer to read l1 with state 0
        // before editing it again.
        waitFor("the restore", () -> layer.getName().equals("l1") && layer.getState() == 0 ? true : null);
        rename(table(tabs, 1), "l3");
        press(table(tabs, 1), 6, 1);
        click(dialog(m("PROP_DWGI")), m("OK"));
        waitIdle();
        // Only the changes after Restore remain: the rename to l3 and the column 6 toggle, giving
        // state 2.
        assertEquals("l3 2", layer.getName() + " " + layer.getState());
        // a double-click on a block's preview starts inserting it
        press(table(browser(), 0), 0, 2);
        inputDialog("1");
        answer("50,50");
        answer("0");
        escape();
        waitIdle();
        assertEquals("BB", ((E_Insert) dwg().get(2)).getBlock().getName());
    }

    static JTabbedPane browser() {
        menu(m("PROP_DWGI"));
        JDialog d = dialog(m("PROP_DWGI"));
        JButton ok = (JButton) find(d, c -> c instanceof JButton && m("OK").equals(((JButton) c).getText()));
        // The tables are taken as loaded once the OK button has an action listener; before that
        // the supplier gives null and the wait goes on.
        return waitFor("the loaded tables", () -> onEdt(() -> ok.getActionListeners().length > 0
            ? (JTabbedPane) find(d, c -> c instanceof JTabbedPane) : null));
    }

    static JTable table(JTabbedPane tabs, int i) {
        // Each tab holds a container with one table; find returns the first JTable inside tab i.
        return onEdt(() -> (JTable) find((Container) tabs.getComponentAt(i), c -> c instanceof JTable));
    }

    /** The names in each table, e.g. "[B1] [l1] [red] [] []". */
    static String rows(JTabbedPane tabs) {
        return onEdt(() -> {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                JTable t = table(tabs, i);
                s.append(i > 0 ? " [" : "[");
                for (int r = 0; r < t.getRowCount(); r++)
                    s.append(r > 0 ? "," : "").append(t.getValueAt(r, 1));
                s.append("]");
            }
            return s.toString();
        });
    }

    /** Edits the name in the first row and presses Enter. */
    static void rename(JTable t, String name) {
        onEdt(() -> {
            t.setRowSelectionInterval(0, 0);
            // The cell editor must be opened before getEditorComponent returns a text field; the
            // posted action event commits the edit like Enter.
            t.editCellAt(0, 1);
            JTextField field = (JTextField) t.getEditorComponent();
            field.setText(name);
            field.postActionEvent();
            return null;
        });
    }

    /** A mouse press (and release) on the first row's cell in the given column. */
    static void press(JTable t, int column, int clicks) {
        onEdt(() -> {
            Rectangle r = t.getCellRect(0, column, true);
            // The press carries the button-1 mask and the release none; both hit the cell's
            // centre, and clicks=2 makes the pair a double-click.
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                t.dispatchEvent(new MouseEvent(t, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED
                    ? InputEvent.BUTTON1_DOWN_MASK : 0, r.x + r.width / 2, r.y + r.height / 2, clicks, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    @Test(timeout = 90000)
    public void editHatch() {
        menu(m("DRAW_PLG"));
        // An outer square 0..40 and an inner square 12..24; the point 6,20 lies inside the outer
        // one and outside the inner.
        for (String p : new String[] { "0,0", "40,0", "40,40", "0,40" }) answer(p);
        escape();
        menu(m("DRAW_PLG"));
        for (String p : new String[] { "12,12", "24,12", "24,24", "12,24" }) answer(p);
        escape();
        menu(m("DRAW_HATCH"));
        pick(6, 20);
        click(dialog(m("DRAW_HATCH")), m("OK"));
        waitIdle();
        unselect();
        menu(m("PROP_FLT"));
        answer("line");
        pick(6, 20);
        answer("");
        answer("");
        waitIdle();
        unselect();
        // The two polylines take indexes 0 and 1, so the hatch is index 2.
        E_Hatch hatch = (E_Hatch) dwg().get(2);
        assertEquals(1, hatch.getBoundariesCount());
        // Cancel leaves the hatch as it was
        menu(m("MOD_HATCH"));
        pick(6, 20);
        valueButton(m("ROTATION"));
        inputDialog("30");
        click(dialog(m("MOD_HATCH")), m("CANCEL"));
        waitIdle();
        // After Cancel the very same hatch object is still at index 2.
        assertSame(hatch, dwg().get(2));
        // rotation, scale, an excluded boundary and a shift picked in the drawing
        menu(m("MOD_HATCH"));
        pick(6, 20);
        valueButton(m("ROTATION"));
        inputDialog("30");
        valueButton(m("SCALE"));
        inputDialog("2");
        JDialog d = dialog(m("MOD_HATCH"));
        JList<?> boundaries = (JList<?>) find(d, c -> c instanceof JList);
        // The boundary at list index 1 is selected and then removed, leaving the count checked
        // below at 0.
        onEdt(() -> { boundaries.setSelectedIndex(1); return null; });
        click(d, m("REMOVE"));
        valueButton(m("SHIFT"));
        answer("25,20");
        click(dialog(m("MOD_HATCH")), m("OK"));
        waitIdle();
        // The hatch is read again from index 2 before checking the new values.
        hatch = (E_Hatch) dwg().get(2);
        // Rotation is stored in radians, so it is converted back to degrees to compare with the 30
        // typed in.
        assertEquals(30, Math.toDegrees(hatch.getRotation()), 1e-9);
        assertEquals(2, hatch.getScale(), 1e-9);
        assertEquals(0, hatch.getBoundariesCount());
        assertEquals(25, hatch.getPosition().getX(), 1e-9);
    }

    /** Clicks the "..." button beside the hatch dialog's field with this label. */
    static void valueButton(String label) {
        JDialog d = dialog(m("MOD_HATCH"));
        ComponentJPanel p = waitFor(label, () -> onEdt(() -> (ComponentJPanel) find(d, c -> c instanceof ComponentJPanel
            && label.equals(((ComponentJPanel) c).getJLabel().getText()))));
        // invokeLater returns at once instead of waiting for the button's action, since that
        // action then waits for the input dialog or drawing answer the caller gives next.
        SwingUtilities.invokeLater(p.getJButton()::doClick);
    }

    @Test(timeout = 60000)
    public void measureDistancesAndAngles() {
        // From 0,0 to 3,4 is 5 and from 3,4 to 3,10 is 6, so the total is 11.
        JDialog d = measure("TOOLS_DISTANCE", "0,0", "3,4", "3,10");
        String s = text(d, m("RULE_TOTAL") + "\t11.0");
        assertTrue(s, s.contains(m("RULE_DISTANCE") + "\t5.0") && s.contains(m("RULE_DISTANCE") + "\t6.0"));
        click(d, m("CLOSE"));
        waitIdle();
        // The ray from 0,0 through -1,1 lies at 135 degrees from the ray through 1,0, which the
        // window shows as A+B.
        d = measure("TOOLS_GONIOMETER", "0,0", "1,0", "-1,1");
        text(d, "A+B:\t135.0°");
        click(d, m("CLOSE"));
        waitIdle();
        // closing the window after a Continue ends the measuring too
        JDialog again = measure("TOOLS_DISTANCE", "0,0", "3,4", "3,10");
        text(again, m("RULE_TOTAL") + "\t11.0");
        // WINDOW_CLOSING is dispatched like a click on the window's close box, instead of pressing
        // Close.
        onEdt(() -> { again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)); return null; });
        waitIdle();
    }

    /** Runs a measuring command on two points, presses Continue and gives a third: its result window. */
    private static JDialog measure(String key, String first, String second, String third) {
        menu(m(key));
        answer(first);
        answer(second);
        JDialog d = dialog(m(key));
        // Continue keeps the command asking for a point, so the third answer adds a segment to the
        // same result window.
        click(d, m("CONTINUE"));
        answer(third);
        return d;
    }
}

package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import java.io.File;
import java.util.Arrays;

import javax.swing.JMenuItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Ntt;

/** Undo/redo, cut/copy/paste/delete, move/scale/rotate/mirror, trim and stretch. */
public class EditJobsTest {

    @BeforeClass
    public static void startProgram() {
        start(new File("edit.ntt").getAbsolutePath());
    }

    @Before
    public void emptyDrawing() {
        onEdt(() -> { dwg().clear(); display().repaint(); return null; });
    }

    static String m(String key, Object... args) {
        return Messages.getMessage(key, args);
    }

    static void line(String from, String to) {
        menu(m("DRAW_LINE"));
        answer(from);
        answer(to);
        escape();
        waitIdle();
    }

    static void unselect() {
        onEdt(() -> { dwg().setSelected(false); return null; });
    }

    /** The drawing's entities, sorted: a line as "x1,y1 x2,y2", others by class. */
    static String drawing() {
        waitIdle();
        String[] s = new String[dwg().size()];
        for (int i = 0; i < s.length; i++) {
            E_Ntt n = dwg().get(i);
            s[i] = n instanceof E_Line ? Math.round(((E_Line) n).getP1().getX()) + "," + Math.round(((E_Line) n).getP1().getY())
                + " " + Math.round(((E_Line) n).getP2().getX()) + "," + Math.round(((E_Line) n).getP2().getY())
                : n.getClass().getSimpleName();
        }
        Arrays.sort(s);
        return String.join("|", s);
    }

    @Test(timeout = 90000)
    public void deleteUndoRedoCutCopyPaste() {
        JMenuItem paste = onEdt(() -> findItem(frame().getJMenuBar(), m("EDIT_PASTE")));
        line("0,0", "10,0");
        line("0,5", "10,5");
        // nothing selected: copy ends at once and paste stays off
        menu(m("EDIT_COPY"));
        answer("");
        waitIdle();
        assertFalse(paste.isEnabled());
        // Delete asks Yes/No: No keeps the picked line (still selected), Yes removes it
        menu(m("EDIT_DELETE"));
        pick(5, 0);
        answer("");
        escape();
        assertEquals("0,0 10,0|0,5 10,5", drawing());
        menu(m("EDIT_DELETE"));
        answer("");
        assertEquals(m("DELETE_COUNT", 1), status());
        assertEquals("0,5 10,5", drawing());
        menu(m("EDIT_UNDO"));
        assertTrue(status().startsWith(m("UNDO_COUNT")));
        assertEquals("0,0 10,0|0,5 10,5", drawing());
        menu(m("EDIT_REDO"));
        assertEquals("0,5 10,5", drawing());
        menu(m("EDIT_UNDO"));
        assertEquals("0,0 10,0|0,5 10,5", drawing());
        unselect();
        // copy (mode 3) keeps the originals; its base point goes to the paste point, again and again
        menu(m("EDIT_COPY"));
        pick(5, 0);
        answer("");
        answer("0,0");
        assertTrue(status().endsWith(m("DONE")));
        assertTrue(paste.isEnabled());
        unselect();
        menu(m("EDIT_PASTE"));
        answer("100,0");
        assertEquals("0,0 10,0|0,5 10,5|100,0 110,0", drawing());
        assertTrue(paste.isEnabled());
        // cut (mode 2) leaves the line until the paste, which removes it and turns paste off
        menu(m("EDIT_CUT"));
        pick(5, 5);
        answer("");
        answer("0,5");
        assertEquals("0,0 10,0|0,5 10,5|100,0 110,0", drawing());
        unselect();
        menu(m("EDIT_PASTE"));
        answer("200,0");
        assertEquals("0,0 10,0|100,0 110,0|200,0 210,0", drawing());
        assertFalse(paste.isEnabled());
    }

    @Test(timeout = 90000)
    public void moveScaleRotateMirrorWithAndWithoutCopy() {
        line("0,0", "10,0");
        // nothing selected: the move ends unchanged
        menu(m("EDIT_MOVE"));
        answer("");
        assertEquals("0,0 10,0", drawing());
        transform("EDIT_MOVE", 5, 0, false, "0,0", "5,5");
        assertEquals("5,5 15,5", drawing());
        transform("EDIT_SCALE", 10, 5, true, "5,5", "6,5", "2");
        assertEquals("5,5 15,5|5,5 25,5", drawing());
        transform("EDIT_ROTATE", 20, 5, false, "5,5", "90");
        assertEquals("5,5 15,5|5,5 5,25", drawing());
        transform("EDIT_MIRROR", 10, 5, true, "0,0", "0");
        assertEquals("5,-5 15,-5|5,5 15,5|5,5 5,25", drawing());
    }

    /** Picks the entity at (x,y), answers the duplicate question, then the points and value. */
    static void transform(String key, double x, double y, boolean duplicate, String... input) {
        menu(m(key));
        pick(x, y);
        answer("");
        if (duplicate) answer(""); else escape();
        for (String s : input) answer(s);
        waitIdle();
        unselect();
    }

    @Test(timeout = 90000)
    public void trimLinesAndStretchGrips() {
        line("0,0", "10,0");
        line("0,5", "10,5");
        line("20,0", "30,0");
        menu(m("MOD_TRIMLINES"));
        answer("5,-10");
        answer("5,10");
        assertEquals(m("TRIMMED_LINES", 2), status());
        assertEquals("0,0 5,0|0,5 5,5|20,0 30,0|5,0 10,0|5,5 10,5", drawing());
        // MOD_NTT: the end grip of a line, picked by a crossing window, follows base to second point
        stretch(25, 0, 30, 0, "30,10");
        assertEquals("0,0 5,0|0,5 5,5|20,0 30,10|5,0 10,0|5,5 10,5", drawing());
        // the radius grip of a circle
        menu(m("DRAW_CIRCLE"));
        answer("50,0");
        answer("10");
        escape();
        waitIdle();
        stretch(50, 10, 60, 0, "63,0");
        assertEquals(13, ((E_Ellipse) dwg().get(dwg().size() - 1)).getRadiusX(), 1e-9);
    }

    /** MOD_NTT on the entity at (x,y), moving its grip at (gx,gy) to the point given. */
    static void stretch(double x, double y, double gx, double gy, String to) {
        menu(m("MOD_NTT"));
        pick(x, y);
        answer("");
        dragAt(toScreen(gx + 1, gy + 1, 0), toScreen(gx - 1, gy - 1, 0));
        answer("");
        answer(gx + "," + gy);
        answer(to);
        waitIdle();
        unselect();
    }
}

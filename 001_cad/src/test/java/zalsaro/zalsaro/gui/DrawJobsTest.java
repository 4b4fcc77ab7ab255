/*
 * Checks the Draw menu's commands by typing points and values into the command bar, picking where
 * a command needs it, and reading the entities added. Tests share one program, prepared once by
 * begin, which makes the layer and chooses colour, linetype, filltype and font. Each test takes
 * the drawing size begin returns and finds its new entities by index from it. added checks their
 * class and the chosen layer, colour and linetype.
 */
package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import javax.swing.JDialog;
import javax.swing.JTextPane;

import org.junit.Test;

import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.*;

/**
 * The Draw menu's lines, curves, circles, ellipses, hatches and texts, typed or picked in
 * the command bar, each taking its layer, colour, linetype, filltype and font from the items panel.
 */
public class DrawJobsTest {
    /**
     * Null until the first begin; after that it marks the program as started and prepared.
     */
    private static E_Items items;

    /** Starts the program, makes the layer "walls" (Tools menu) and picks the items to draw with. */
    private static synchronized int begin() {
        // Because the method is synchronized and checks for null, the setup runs once, whichever
        // test comes first.
        if (items == null) {
            start();
            closeDialogs();
            waitIdle();
            menu(Messages.getMessage("TOOLS_LAYER"));
            // The layer typed as Walls is checked below under the name walls.
            answer("Walls");
            waitIdle();
            items = panel().getDesk().getItems();
            onEdt(() -> {
                items.setSelectedNttColor(E_NttColor.RED);
                items.setSelectedLinetype(E_Linetype.DASH);
                items.setSelectedFilltype(E_Filltype.LINE);
                items.setSelectedTextFont(E_TextFont.SERIF);
                return null;
            });
        }
        waitIdle();
        // The size before a test draws, so its first new entity sits at this index.
        return dwg().size();
    }

    /** The entity added at this index, of this class, on the items panel's layer, colour and linetype. */
    @SuppressWarnings("unchecked")
    private static <T extends E_Ntt> T added(int index, Class<?> type) {
        E_Ntt ntt = dwg().get(index);
        assertSame(type, ntt.getClass());
        assertEquals("walls", ntt.getNttLayer().getName());
        assertSame(E_NttColor.RED, ntt.getNttColor());
        // A text's linetype is not checked.
        if (!(ntt instanceof E_Text)) assertSame(E_Linetype.DASH, ntt.getLinetype());
        return (T) ntt;
    }

    private static void at(E_Vt v, double x, double y) {
        assertEquals(x, v.getX(), 1e-6);
        assertEquals(y, v.getY(), 1e-6);
    }

    @Test(timeout = 90000)
    public void linesAndCurvesFromTypedPoints() {
        int n = begin();
        menu(Messages.getMessage("DRAW_LINE"));
        answer("0,-30");
        answer("abc"); // not a point: the prompt stays
        assertEquals(Messages.getMessage("NEXT_POINT"), prompt());
        answer("10,-30");
        // Relative polar input: 5 units at 90 degrees from (10,-30) gives (10,-25).
        answer("@5<90");
        escape();
        waitIdle();
        assertEquals(n + 2, dwg().size());
        E_Line line = added(n, E_Line.class);
        at(line.getP1(), 0, -30);
        at(line.getP2(), 10, -30);
        line = added(n + 1, E_Line.class);
        at(line.getP1(), 10, -30);
        at(line.getP2(), 10, -25);

        String[] keys = { "DRAW_PLINE", "DRAW_PLG", "DRAW_BEZIER", "DRAW_S", "DRAW_SP" };
        Class<?>[] types = { E_Polyline.class, E_Polygon.class, E_Bezier.class, E_Spline.class, E_SPolygon.class };
        for (int k = 0; k < keys.length; k++) {
            // k from 0 to 4 places the curves at x 20, 35, 50, 65 and 80.
            int x = 20 + 15 * k;
            menu(Messages.getMessage(keys[k]));
            answer(x + ",-30");
            answer((x + 10) + ",-30");
            answer((x + 10) + ",-20");
            answer(x + ",-20"); // a Bezier curve ends at its fourth point
            // The Bezier command (k 2) ends on its own after four points; the others go on until
            // escape.
            if (k != 2) escape();
            waitIdle();
            // All five types are read through E_Polyline; their second vertex is not checked.
            E_Vt[] vts = ((E_Polyline) added(n + 2 + k, types[k])).getVts();
            assertEquals(keys[k], 4, vts.length);
            at(vts[0], x, -30);
            at(vts[2], x + 10, -20);
            at(vts[3], x, -20);
        }
        n = dwg().size();
        menu(Messages.getMessage("DRAW_PLINE")); // two points make no polyline: discarded
        answer("0,20");
        answer("10,20");
        escape();
        waitIdle();
        // The size is unchanged: no entity was added.
        assertEquals(n, dwg().size());
    }

    @Test(timeout = 90000)
    public void circlesAndEllipsesWholeAndArcs() {
        int n = begin();
        menu(Messages.getMessage("DRAW_CIRCLE"));
        answer("50,0");
        answer("5");
        escape(); // no arc start: the whole circle
        waitIdle();
        menu(Messages.getMessage("DRAW_CIRCLE"));
        answer("70,0");
        answer("5");
        // About the centre (70,0), the arc start (75,0) lies at angle 0 and the end (70,5) at
        // PI/2, giving start 0 and sweep PI/2.
        answer("75,0");
        answer("70,5");
        waitIdle();
        menu(Messages.getMessage("DRAW_ELLIPSE"));
        answer("90,0");
        answer("0");
        answer("100,5");
        escape();
        waitIdle();
        menu(Messages.getMessage("DRAW_ELLIPSE"));
        answer("90,0");
        answer("0");
        answer("100,5");
        // About the centre (90,5), the ends (110,5) and (90,15) lie at angles 0 and PI/2, so this
        // ellipse arc sweeps PI/2.
        answer("110,5");
        answer("90,15");
        waitIdle();
        assertEquals(n + 4, dwg().size());
        E_Ellipse circle = added(n, E_Ellipse.class);
        at(circle.getCenter(), 50, 0);
        assertEquals(5, circle.getRadiusX(), 1e-6);
        assertEquals(5, circle.getRadiusY(), 1e-6);
        E_Arc arc = added(n + 1, E_Arc.class);
        at(arc.getCenter(), 70, 0);
        assertEquals(0, arc.getAngleStart(), 1e-6);
        assertEquals(Math.PI / 2, arc.getAngle(), 1e-6);
        for (int k = 2; k < 4; k++) {
            E_Ellipse ellipse = added(n + k, k == 2 ? E_Ellipse.class : E_Arc.class);
            at(ellipse.getCenter(), 90, 5); // the first point ends the y axis
            assertEquals(10, ellipse.getRadiusX(), 1e-6);
            assertEquals(5, ellipse.getRadiusY(), 1e-6);
        }
        assertEquals(Math.PI / 2, ((E_Arc) dwg().get(n + 3)).getAngle(), 1e-6);
    }

    @Test(timeout = 90000)
    public void hatchesFromPolygonAndFromLoopOfLines() {
        int n = begin();
        menu(Messages.getMessage("DRAW_PLG"));
        for (String p : new String[] { "0,40", "20,40", "20,60", "0,60" }) answer(p);
        escape();
        waitIdle();
        menu(Messages.getMessage("DRAW_LINE"));
        // Four lines closing on their start make a loop around the square from (40,40) to (60,60).
        for (String p : new String[] { "40,40", "60,40", "60,60", "40,60", "40,40" }) answer(p);
        escape();
        waitIdle();
        menu(Messages.getMessage("DRAW_SP")); // a closed curve in view: a loop of its own
        for (String p : new String[] { "70,40", "80,40", "80,50", "70,50" }) answer(p);
        escape();
        waitIdle();
        menu(Messages.getMessage("DRAW_HATCH"));
        pick(20, 50); // the polygon's edge
        waitIdle();
        menu(Messages.getMessage("DRAW_HATCH"));
        pick(50, 50); // inside the lines
        // Hatching inside loose lines opens the hatch dialog, which is answered with OK.
        click(dialog(Messages.getMessage("DRAW_HATCH")), Messages.getMessage("OK"));
        waitIdle();
        // One polygon, four lines, one spline polygon and two hatches make eight new entities,
        // with the hatches at n+6 and n+7.
        assertEquals(n + 8, dwg().size());
        for (int k = 6; k < 8; k++) {
            E_Hatch hatch = added(n + k, E_Hatch.class);
            assertSame(E_Filltype.LINE, hatch.getFilltype());
            E_Vt min = new E_Vt(), max = new E_Vt();
            // Each hatch outline's bounds must match its loop: the polygon's (0,40) to (20,60),
            // then the lines' (40,40) to (60,60).
            E_Vt.minMax(hatch.createPolyline(true, null).getVts(), true, min, max);
            at(min, k == 6 ? 0 : 40, 40);
            at(max, k == 6 ? 20 : 60, 60);
        }
        menu(Messages.getMessage("DRAW_HATCH"));
        pick(-100, -80); // no closed loop around it
        waitIdle();
        String notFound = Messages.getMessage("OUTLINE_NOT_FOUND", "", "", "");
        // The message is built with empty arguments and compared only up to its first comma, so
        // the arguments the program puts in don't matter.
        assertTrue(panel().getInputText().startsWith(notFound.substring(0, notFound.indexOf(','))));
        // No hatch was added.
        assertEquals(n + 8, dwg().size());
    }

    @Test(timeout = 90000)
    public void textAndAttributeFromDialogPositionAndRotation() {
        int n = begin();
        menu(Messages.getMessage("DRAW_TEXT"));
        dialog(Messages.getMessage("DRAW_TEXT"));
        prompt();
        // The value goes into the text dialog's pane before the position and rotation are typed.
        type(commandField("textPane"), "Hello");
        answer("5,70");
        answer("30");
        waitIdle();
        menu(Messages.getMessage("DRAW_ATTR"));
        answer("NAME");
        answer("Name?");
        dialog(Messages.getMessage("DRAW_ATTR"));
        prompt();
        type((JTextPane) commandField("textPane"), "Bob");
        answer("5,80");
        answer("0");
        waitIdle();
        E_Text text = added(n, E_Text.class);
        assertEquals("Hello", text.getValue());
        at(text.getPosition(), 5, 70);
        // 30 degrees is stored as PI/6.
        assertEquals(Math.PI / 6, text.getRotation(), 1e-6);
        assertSame(E_TextFont.SERIF, text.getTextFont());
        E_Attrib attrib = added(n + 1, E_Attrib.class);
        assertEquals("NAME", attrib.getTag());
        assertEquals("Name?", attrib.getPrompt());
        assertEquals("Bob", attrib.getValue());
        at(attrib.getPosition(), 5, 80);
        assertEquals(n + 2, dwg().size());
        // Every dialog the commands opened is closed again.
        for (java.awt.Window w : java.awt.Window.getWindows())
            assertTrue(!(w instanceof JDialog) || !w.isShowing());
    }
}

/*
 * Drives the running program through one static drawing holding a single line from 0,0,0 to 50,0,0
 * and checks selection, finder size, grid and snap sizes, zooms, view commands, view toggles,
 * panning and snapped picks. Every test shares that drawing, display and viewport, so most tests
 * start from home() and put back the parameters, snap mode, toggles or entities they changed. The
 * after-method closes leftover dialogs and waits for idle, so a dialog left open by a failing test
 * does not block the next test.
 */
package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Parameters;

/** Selection, finder size, grid and snap sizes, zooms, view commands, the View menu. */
public class ViewJobsTest {
    /**
     * Added once before all tests; tests that draw or add entities remove the last one again, so
     * this line stays the only permanent entity.
     */
    private static E_Line line;

    @BeforeClass
    public static void startWithOneLine() {
        start();
        closeDialogs();
        line = new E_Line(0, 0, 0, 50, 0, 0);
        dwg().add(new E_Ntt[] { line });
    }

    @After
    public void idle() {
        closeDialogs();
        waitIdle();
    }

    /** The plan view of the origin, 200 units wide. */
    private static E_Viewport home() {
        // Resets the shared viewport in place: origin 0,0,0, normal +Z, size 200. The repaint and
        // wait make toScreen and pick use this view.
        E_Viewport vp = display().getViewport();
        vp.getOrigin().setCoordinates(0, 0, 0);
        vp.setNormal(0, 0, 1);
        vp.setSize(200);
        display().repaint();
        waitIdle();
        return vp;
    }

    private static String msg(String key, Object... args) { return Messages.getMessage(key, args); }

    @Test(timeout = 60000)
    public void pickAndWindowToggleSelectionAndFinderSizeIsChecked() {
        home();
        // The point 25,0 lies on the line's middle, so the pick finds it; the window from -20,-20
        // to 70,20 encloses the whole line and toggles it back off.
        pick(25, 0);
        waitIdle();
        assertTrue(line.isSelected());
        dragAt(toScreen(-20, -20, 0), toScreen(70, 20, 0));
        waitIdle();
        assertFalse(line.isSelected());

        menu(msg("FILE2_FINDERSIZE"));
        // A reply of 26 is expected to open a dialog titled with the MIN..MAX finder range, so 26
        // lies outside that range; after OK, "x" is given before 7, and only 7 is checked as
        // stored.
        answer("26");
        String range = msg("SELECT_FINDER_RANGE", E_Parameters.MIN_FINDER_DELTA, E_Parameters.MAX_FINDER_DELTA);
        click(dialog(range), "OK");
        answer("x");
        answer("7");
        waitIdle();
        assertEquals(7, display().getParameters().getFinderDelta());
    }

    @Test(timeout = 60000)
    public void gridAndSnapSizesSwitchThemOn() {
        menu(msg("VIEW2_GRIDSZ"));
        // Each size command takes a point and then the size; setting a size also switches grid or
        // snap on, which this test turns off again at its end.
        answer("0,0");
        answer("25");
        waitIdle();
        E_Parameters p = display().getParameters();
        assertEquals(25, p.getGridSize(), 1e-9);
        assertTrue(p.isGridEnabled());
        assertTrue(checked(msg("VIEW_GRID")));
        menu(msg("VIEW2_SNAPSZ"));
        answer("0,0");
        answer("2.5");
        waitIdle();
        assertEquals(2.5, p.getSnapSize(), 1e-9);
        assertTrue(p.isSnapEnabled());
        p.setGridEnabled(false);
        p.setSnapEnabled(false);
    }

    @Test(timeout = 60000)
    public void zoomsAndWheelChangeTheViewport() {
        E_Viewport vp = home();
        menu(msg("VIEW2_ZOOMP"));
        // The condition returns null until it holds. Zoom in divides the size by 1.2 (200 becomes
        // about 166.67), and zoom out multiplies it back to 200.
        waitFor("zoom in", () -> Math.abs(vp.getSize() - 200 / 1.2) < 1e-9 ? true : null);
        menu(msg("VIEW2_ZOOMM"));
        waitFor("zoom out", () -> Math.abs(vp.getSize() - 200) < 1e-9 ? true : null);
        menu(msg("VIEW2_ZOOME"));
        // Zoom extents fits the drawing, so the size moves off 200 and the origin lands near 25,
        // the middle of the line from x 0 to 50.
        waitFor("zoom extents", () -> Math.abs(vp.getSize() - 200) > 1e-9 ? true : null);
        waitIdle();
        assertEquals(25, vp.getOrigin().getX(), 1);
        menu(msg("VIEW2_ZOOMW"));
        // Corners 0,0 and 40,20 give a size of 40, the window's width, and an origin x of 20, its
        // middle.
        answer("0,0");
        answer("40,20");
        waitIdle();
        assertEquals(40, vp.getSize(), 1e-6);
        assertEquals(20, vp.getOrigin().getX(), 1e-6);
        line.setSelected(true);
        // F5 sent to the input field clears the selection set just before.
        key(KeyEvent.VK_F5);
        waitIdle();
        assertFalse(line.isSelected());
        click(frame().getContentPane(), msg("VIEW_MENU"));
        click(frame().getContentPane(), msg("VIEW2_ZOOMP"));
        waitFor("zoom in by the View2 tool bar", () -> Math.abs(vp.getSize() - 40 / 1.2) < 1e-9 ? true : null);
        click(frame().getContentPane(), msg("VIEW_MENU"));
        // Puts the size back to 40 before the wheel, so one notch at 20,20 is checked as 40 × 1.25
        // = 50.
        vp.setSize(40);
        wheel(20, 20, 1);
        escape();
        waitIdle();
        assertEquals(40 * 1.25, vp.getSize(), 1e-6);
    }

    /**
     * Fills a fresh vector, so callers get a copy they can compare.
     */
    private static E_Vt normal() { return display().getViewport().getNormal(new E_Vt()); }

    private static void assertVt(double x, double y, double z, E_Vt v) {
        // Passes on an exact match or a distance under 1e-6; the message shows the actual
        // components.
        assertTrue(v.getX() + "," + v.getY() + "," + v.getZ(), v.equals(x, y, z) || v.distance(new E_Vt(x, y, z)) < 1e-6);
    }

    @Test(timeout = 60000)
    public void centerPlaneRotateAndUpChangeTheView() {
        E_Viewport vp = home();
        menu(msg("VIEW2_CENTER"));
        // The center point becomes the origin; the second point 10,15,0 makes the test expect the
        // normal 0,-1,0.
        answer("10,10,0");
        answer("10,15,0");
        waitIdle();
        assertVt(10, 10, 0, vp.getOrigin());
        assertVt(0, -1, 0, normal());

        menu(msg("VIEW2_PLANE"));
        answer("0,0,0");
        answer("10,0,0");
        // Three points on the X axis are collinear, so the normal stays 0,-1,0; the next three
        // span X and Y and give +Z.
        answer("20,0,0");
        waitIdle();
        assertVt(0, -1, 0, normal());
        menu(msg("VIEW2_PLANE"));
        answer("0,0,0");
        answer("10,0,0");
        answer("0,10,0");
        waitIdle();
        assertVt(0, 0, 1, normal());

        menu(msg("VIEW2_ROTATEX"));
        // Answers a point offset by a twentieth of the view size above the origin; with size 200
        // that is 10 units. Any tilt off +Z passes, and the normal is reset to +Z afterwards.
        answer(vp.getOrigin().getX() + "," + (vp.getOrigin().getY() + vp.getSize() / 20) + ",0");
        waitIdle();
        assertFalse(normal().toString(), normal().equals(0.0, 0.0, 1.0));
        vp.setNormal(0, 0, 1);
        menu(msg("VIEW2_ROTATEY"));
        answer((vp.getOrigin().getX() + vp.getSize() / 20) + "," + vp.getOrigin().getY() + ",0");
        waitIdle();
        assertFalse(normal().toString(), normal().equals(0.0, 0.0, 1.0));
        vp.setNormal(0, 0, 1);

        menu(msg("VIEW2_UP"));
        answer("0,0");
        answer("10,0");
        waitIdle();
        // Up from 0,0 toward 10,0 is +X, so on screen the point 10,0,0 must lie above the origin
        // (smaller y) in the same column within one pixel.
        assertVt(1, 0, 0, vp.getUp(new E_Vt()));
        java.awt.Point o = toScreen(0, 0, 0), x = toScreen(10, 0, 0);
        assertTrue("+X points up on the screen: " + o + " " + x, x.y < o.y && Math.abs(x.x - o.x) <= 1);
        menu(msg("VIEW2_UP"));
        // An empty reply puts the up vector back to +Y.
        answer("");
        waitIdle();
        assertVt(0, 1, 0, vp.getUp(new E_Vt()));
    }

    @Test(timeout = 60000)
    public void viewpointDialogTakesAnEntitysNormalASidePerspectiveAndProjection() {
        E_Viewport vp = home();
        // All three points have y = 40, so the face's normal is ±Y; the "..." button and a pick on
        // it give 0,1,0.
        E_Polyline face = new E_Polyline(new E_Vt[] { new E_Vt(-40, 40, 0), new E_Vt(-30, 40, 0), new E_Vt(-30, 40, 10) });
        dwg().add(new E_Ntt[] { face });
        waitIdle();
        menu(msg("VIEW2_SETTING"));
        click(dialog(msg("VIEW2_SETTING")), "...");
        pick(-35, 40);
        javax.swing.JDialog d = dialog(msg("VIEW2_SETTING"));
        assertVt(0, 1, 0, normal());
        JList<?> sides = (JList<?>) find(d, c -> c instanceof JList);
        // Index 2 of the side list is expected to give 0,-1,0 while the dialog is still open.
        onEdt(() -> { sides.setSelectedIndex(2); return null; });
        assertVt(0, -1, 0, normal());
        onEdt(() -> { ((JTabbedPane) find(d, c -> c instanceof JTabbedPane)).setSelectedIndex(1); return null; });
        click(d, msg("PROJECTION_PERSPECTIVE"));
        JComboBox<?> projection = (JComboBox<?>) find(d, c -> c instanceof JComboBox);
        onEdt(() -> { projection.setSelectedIndex(1); return null; });
        click(d, msg("OK"));
        waitIdle();
        // After the perspective button, index 1 of the projection box and OK, perspective is off
        // with parallel direction 1,1,1.
        assertFalse(vp.isPerspectiveEnabled());
        assertVt(1, 1, 1, vp.getParallel());
        assertVt(0, -1, 0, normal());

        menu(msg("VIEW2_SETTING"));
        JList<?> sides2 = (JList<?>) find(dialog(msg("VIEW2_SETTING")), c -> c instanceof JList);
        // Index 5 gives 1,0,0 in the open dialog, and Cancel is expected to put back 0,-1,0.
        onEdt(() -> { sides2.setSelectedIndex(5); return null; });
        assertVt(1, 0, 0, normal());
        click(dialog(msg("VIEW2_SETTING")), msg("CANCEL"));
        waitIdle();
        assertVt(0, -1, 0, normal());
        // Removes the face added above and turns perspective back on for the other tests.
        dwg().remove(dwg().size() - 1);
        vp.setPerspectiveEnabled(true);
    }

    private static void key(int code) {
        java.awt.Component c = field(panel(), "inputField");
        onEdt(() -> {
            // A bare KEY_PRESSED with no character, sent straight to the command panel's input
            // field on the event thread.
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    private static boolean checked(String text) {
        // Reads the menu item's selected state on the event thread.
        return onEdt(() -> findItem(frame().getJMenuBar(), text).isSelected());
    }

    @Test(timeout = 60000)
    public void viewTogglesSetTheDisplayAndFollowTheSelectedTab() {
        E_Parameters p = display().getParameters();
        Desk desk = (Desk) panel().getDesk();
        // F7, F9 and F8 are expected to switch grid, snap and ortho on in that order.
        key(KeyEvent.VK_F7);
        waitFor("grid on", () -> p.isGridEnabled() ? true : null);
        key(KeyEvent.VK_F9);
        waitFor("snap on", () -> p.isSnapEnabled() ? true : null);
        key(KeyEvent.VK_F8);
        waitFor("ortho on", () -> display().isOrthoEnabled() ? true : null);
        menu(msg("VIEW_INVYZ"));
        waitFor("YZ inverted", () -> display().isYZInverted() ? true : null);
        menu(msg("VIEW_SNAP_OBJ"));
        waitFor("snap mode 1", () -> desk.getSnapMode() == 1 ? true : null);
        JComboBox<?> modes = (JComboBox<?>) find(frame().getContentPane(), c -> c instanceof JComboBox
            && msg("VIEW_SNAP_MODE").equals(((JComboBox<?>) c).getToolTipText()));
        // Choosing index 3 in the snap-mode box found by its tooltip sets mode 3 and checks the
        // nearest-point menu item.
        onEdt(() -> { modes.setSelectedIndex(3); return null; });
        assertEquals(3, desk.getSnapMode());
        assertTrue(checked(msg("VIEW_SNAP_NEAR")));
        // The menu text is a literal, not a message key; two calls turn antialiasing off and back
        // on.
        menu("Anti-Aliasing");
        waitFor("no antialiasing", () -> desk.isAntialiasingEnabled() ? null : true);
        menu("Anti-Aliasing");
        waitFor("antialiasing", () -> desk.isAntialiasingEnabled() ? true : null);

        CommandPanel first = panel();
        menu(msg("FILE_NEW"));
        waitFor("a second tab", () -> panel() != first ? true : null);
        waitIdle();
        // A new tab starts with grid and ortho off, and closing it makes the menu show the first
        // tab's states again.
        assertFalse(checked(msg("VIEW_GRID")));
        assertFalse(checked(msg("VIEW_SNAP_ORTHO")));
        menu(msg("FILE_CLOSE"));
        waitFor("the first tab", () -> panel() == first ? true : null);
        assertTrue(checked(msg("VIEW_GRID")));
        assertTrue(checked(msg("VIEW_SNAP")));
        assertTrue(checked(msg("VIEW_SNAP_ORTHO")));
        assertTrue(checked(msg("VIEW_INVYZ")));
        for (int k : new int[] { KeyEvent.VK_F7, KeyEvent.VK_F8, KeyEvent.VK_F9 }) key(k);
        menu(msg("VIEW_INVYZ"));
        waitFor("toggles off", () -> p.isGridEnabled() || p.isSnapEnabled() || display().isOrthoEnabled()
            || display().isYZInverted() ? null : true);
        // Turns every toggle off again and restores snap mode 1 for later tests.
        desk.setSnapMode(1);
    }

    @Test(timeout = 60000)
    public void panAndPan3DMoveTheViewOnADragOrAPickOnNothing() {
        Desk desk = (Desk) panel().getDesk();
        E_Viewport vp = home();
        menu(msg("VIEW_PAN"));
        waitFor("pan mode", () -> desk.getPanMode() == 1 ? true : null);
        java.awt.Point from = toScreen(0, 0, 0), to = toScreen(10, 0, 0);
        // Dragging from the origin's screen point to 10,0's moves the drawing 10 units right, so
        // the view origin goes to about -10.
        panDrag(from, to);
        assertEquals(-10, vp.getOrigin().getX(), 0.5);
        // A pick on empty space at -40,40 centers the view there.
        pick(-40, 40);
        waitIdle();
        assertEquals(-40, vp.getOrigin().getX(), 0.5);
        assertEquals(40, vp.getOrigin().getY(), 0.5);
        menu(msg("VIEW_PAN3D"));
        waitFor("pan 3D mode", () -> desk.getPanMode() == 2 ? true : null);
        // In 3D pan mode the same drag tilts the normal away from +Z; choosing the command again
        // leaves pan mode 0.
        panDrag(from, to);
        assertFalse(normal().toString(), normal().equals(0.0, 0.0, 1.0));
        menu(msg("VIEW_PAN3D"));
        waitFor("no pan", () -> desk.getPanMode() == 0 ? true : null);
    }

    private static void panDrag(java.awt.Point from, java.awt.Point to) {
        mouseAt(MouseEvent.MOUSE_MOVED, from, 0);
        mouseAt(MouseEvent.MOUSE_PRESSED, from, InputEvent.BUTTON1_DOWN_MASK);
        // Placed between the press and the drag, before the drag events are sent.
        prompt();
        mouseAt(MouseEvent.MOUSE_DRAGGED, to, InputEvent.BUTTON1_DOWN_MASK);
        mouseAt(MouseEvent.MOUSE_RELEASED, to, 0);
        escape();
        waitIdle();
    }

    @Test(timeout = 60000)
    public void snapModesAndOrthoConstrainAPickedPoint() {
        home();
        E_Parameters p = display().getParameters();
        Desk desk = (Desk) panel().getDesk();
        p.setSnapSize(5);
        p.setSnapEnabled(true);
        // snap mode, picked x, y, snapped x, y: grid (size 5), end point, nearest point
        double[][] cases = { { 0, 4.2, 0.6, 5, 0 }, { 1, 0.4, 0.3, 0, 0 }, { 3, 20.3, 0.4, 20.3, 0 } };
        for (double[] c : cases) {
            desk.setSnapMode((int) c[0]);
            menu(zalsaro.commands.messages.Messages.getMessage("DRAW_LINE"));
            prompt();
            pick(c[1], c[2]);
            // Each case draws a line from the picked point to 0,30, then checks its first point,
            // with x within 0.3 and y within 1e-9.
            answer("0,30");
            escape();
            waitIdle();
            E_Line drawn = (E_Line) dwg().get(dwg().size() - 1);
            assertEquals("mode " + c[0], c[3], drawn.getP1().getX(), 0.3);
            assertEquals("mode " + c[0], c[4], drawn.getP1().getY(), 1e-9);
            dwg().remove(dwg().size() - 1);
        }
        p.setSnapEnabled(false);
        desk.setSnapMode(1);
        menu(msg("VIEW_SNAP_ORTHO"));
        waitFor("ortho on", () -> display().isOrthoEnabled() ? true : null);
        menu(zalsaro.commands.messages.Messages.getMessage("DRAW_LINE"));
        answer("0,0");
        // With ortho on, a line from 0,0 toward 20,3 must end on y = 0.
        pick(20, 3);
        escape();
        waitIdle();
        E_Line drawn = (E_Line) dwg().get(dwg().size() - 1);
        assertEquals("ortho", 0, drawn.getP2().getY(), 1e-9);
        dwg().remove(dwg().size() - 1);
        menu(msg("VIEW_SNAP_ORTHO"));
        waitFor("ortho off", () -> display().isOrthoEnabled() ? null : true);
    }
}

/*
 * Drives the running program through ProgramDriver to check the items panel. The first test picks
 * a current layer, colour, linetype, filltype and font from combos found by their tooltips, then
 * checks that a new line, hatch and text carry them. The other tests cover Freeze, Purge, renaming
 * and the scale command. All tests share one program, and the layer and line set up once in the
 * class setup, so each test puts back the selection and current layer it changed.
 */
package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.messages.Messages;

/** The items panel's current layer, colour, linetype, filltype and font; Freeze; Defaults; Purge. */
public class ItemsJobsTest {
    /**
     * Static so the class setup can fill them once; every test then works on the same items, layer
     * and line.
     */
    private static E_Items items;
    private static E_NttLayer walls;
    private static E_Line wall;

    @BeforeClass
    public static void startWithALayer() {
        // start() launches the program only once per JVM, so later test classes reuse the same
        // window; closeDialogs then removes the About dialog shown at start.
        start();
        closeDialogs();
        items = panel().getDesk().getItems();
        walls = new E_NttLayer("walls");
        items.add(walls);
        // A wall from (-60,-60) to (-50,-60) lies clear of the shapes the other tests draw; the
        // freeze test picks its midpoint, (-55,-60).
        wall = new E_Line(-60, -60, 0, -50, -60, 0);
        // The layer is set before the line is added, so walls is in use and the purge test expects
        // it to survive.
        wall.setNttLayer(walls);
        dwg().add(new E_Ntt[] { wall });
    }

    @After
    public void idle() {
        closeDialogs();
        waitIdle();
    }

    private static String msg(String key, Object... args) { return Messages.getMessage(key, args); }
    /**
     * Drawing-command menu labels come from the commands bundle, not the GUI bundle used by msg.
     */
    private static String cmd(String key) { return zalsaro.commands.messages.Messages.getMessage(key); }

    /**
     * The five item combos have no labels, so the tooltip text is the only thing that tells them
     * apart.
     */
    private static JComboBox<?> combo(String tipKey) {
        return onEdt(() -> (JComboBox<?>) find(frame().getContentPane(), c -> c instanceof JComboBox
            && msg(tipKey).equals(((JComboBox<?>) c).getToolTipText())));
    }

    private static void choose(String tipKey, int index) {
        JComboBox<?> box = combo(tipKey);
        onEdt(() -> { box.setSelectedIndex(index); return null; });
    }

    /**
     * A toggle is matched by its text or its tooltip, so the same lookup serves Defaults and
     * Freeze.
     */
    private static boolean checked(String text) {
        return onEdt(() -> ((JCheckBox) find(frame().getContentPane(), c -> c instanceof JCheckBox
            && (text.equals(((JCheckBox) c).getText()) || text.equals(((JCheckBox) c).getToolTipText())))).isSelected());
    }

    @Test(timeout = 60000)
    public void currentItemsGoToTheNextDrawnEntities() {
        choose("ITEMS_LAYERS", items.indexOf(walls));
        choose("ITEMS_COLORS", 9);
        choose("ITEMS_LINETYPES", 2);
        choose("ITEMS_FILLTYPES", 3);
        choose("ITEMS_FONTS", 2);
        assertFalse(checked(msg("ITEMS_DEFAULTS")));

        menu(cmd("DRAW_LINE"));
        answer("0,0");
        answer("40,0");
        // Esc ends the line command after its two points; waitIdle must come before the last
        // entity is read.
        escape();
        waitIdle();
        E_Ntt line = dwg().get(dwg().size() - 1);
        assertSame(walls, line.getNttLayer());
        assertSame(items.getNttColor(9), line.getNttColor());
        assertSame(items.getLinetype(2), line.getLinetype());

        // A triangle whose lower edge runs from (0,20) to (30,20); the hatch pick at (15,20) is
        // the midpoint of that edge.
        dwg().add(new E_Ntt[] { new E_Polygon(new E_Vt[] { new E_Vt(0, 20, 0), new E_Vt(30, 20, 0), new E_Vt(30, 50, 0) }) });
        menu(cmd("DRAW_HATCH"));
        pick(15, 20);
        waitIdle();
        assertSame(items.getFilltype(3), dwg().get(dwg().size() - 1).getFilltype());

        menu(cmd("DRAW_TEXT"));
        answer("60,60");
        answer("0");
        waitIdle();
        assertSame(items.getTextFont(2), dwg().get(dwg().size() - 1).getTextFont());

        // The click is only queued on the event thread, so the reset is polled for. The lambda
        // gives null rather than false because waitFor keeps polling until it gets a non-null
        // value.
        click(frame().getContentPane(), msg("ITEMS_DEFAULTS"));
        waitFor("defaults", () -> items.getSelectedNttLayer() == E_NttLayer.DEFAULT && combo("ITEMS_COLORS").getSelectedIndex() == 0
            && combo("ITEMS_FONTS").getSelectedIndex() == 0 ? true : null);
        assertTrue(checked(msg("ITEMS_DEFAULTS")));
    }

    @Test(timeout = 60000)
    public void freezeIsRefusedOnTheDefaultLayerAndTogglesAnother() {
        choose("ITEMS_LAYERS", 0);
        click(frame().getContentPane(), msg("ITEMS_FREEZE"));
        click(dialog(msg("ITEMS_FREEZE_NOLAY")), "OK");
        assertFalse(checked(msg("ITEMS_FREEZE")));
        // The test reads bit 0 of the layer state as the frozen flag; refusing on the default
        // layer leaves it clear.
        assertEquals(0, E_NttLayer.DEFAULT.getState() & 1);

        choose("ITEMS_LAYERS", items.indexOf(walls));
        click(frame().getContentPane(), msg("ITEMS_FREEZE"));
        click(dialog(msg("ITEMS_FREEZE_MSG")), "OK");
        assertEquals(1, walls.getState() & 1);
        assertTrue(checked(msg("ITEMS_FREEZE")));
        pick(-55, -60);
        waitIdle();
        assertFalse("a frozen object is not picked", wall.isSelected());
        // Thawing shows no confirming dialog, so the test polls until the bit clears.
        click(frame().getContentPane(), msg("ITEMS_FREEZE"));
        waitFor("thawed", () -> (walls.getState() & 1) == 0 ? true : null);
        pick(-55, -60);
        waitIdle();
        assertTrue(wall.isSelected());
        // Clearing the selection and choosing layer 0 again leaves the shared program as the other
        // tests expect it.
        wall.setSelected(false);
        choose("ITEMS_LAYERS", 0);
    }

    @Test(timeout = 60000)
    public void purgeRemovesUnusedItemsAndCountsThem() {
        E_NttLayer unused = new E_NttLayer("unused");
        items.add(unused);
        click(frame().getContentPane(), msg("ITEMS_PURGE"));
        click(dialog(msg("ITEMS_PURGE_CONTINUE")), msg("NO"));
        assertTrue(items.indexOf(unused) > 0);
        // Counted before purging. With only "unused" added, 3 layers give 1; if the rename test
        // ran first, "gates" is also unused and 4 layers give 2.
        int unusedLayers = items.getNttLayerCount() - 2; // all but the default layer and walls
        menu(msg("ITEMS_PURGE"));
        click(dialog(msg("ITEMS_PURGE_CONTINUE")), msg("YES"));
        // The expected report is found by its exact text: the layer count in the second slot and
        // zero in the others.
        click(dialog(msg("ITEMS_PURGE_COUNT", 0, unusedLayers, 0, 0, 0, 0)), "OK");
        assertEquals(-1, items.indexOf(unused));
    }

    @Test(timeout = 60000)
    public void rulesRefuseAnExistingNameAndAScaleOfZero() {
        E_NttLayer doors = new E_NttLayer("doors");
        items.add(doors);
        try {
            // The rename is refused although the case differs, and the message names the existing
            // layer as stored, "walls".
            items.rename(doors, "Walls");
            fail("renamed to an existing name");
        } catch (IllegalArgumentException e) {
            assertEquals(msg("ITEMS_REN_EXIST", "walls"), e.getMessage());
        }
        items.rename(doors, "gates");
        assertEquals("gates", doors.getName());

        E_Line line = new E_Line(0, -10, 0, 10, -10, 0);
        // Clearing the selection first makes the new line the only entity the scale command acts
        // on.
        dwg().setSelected(false);
        dwg().add(new E_Ntt[] { line });
        line.setSelected(true);
        menu(cmd("EDIT_SCALE"));
        escape();
        answer("0,0");
        answer("10,0");
        // A factor of 0 is refused: the command shows CONTROL_INVALID_SCALE and waits again, so
        // the next answer is still the factor.
        answer("0");
        assertTrue(prompt(), prompt().startsWith(msg("CONTROL_INVALID_SCALE")));
        answer("2");
        waitIdle();
        // With base point (0,0) and factor 2, the end at x = 10 moves to x = 20.
        assertEquals(20, line.getP2().getX(), 1e-9);
    }
}

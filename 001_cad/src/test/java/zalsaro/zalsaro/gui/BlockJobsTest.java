/*
 * Checks blocks, inserts, attributes and groups by driving the running program through its menus
 * and prompts, then reading the drawing's entities. The first test defines a block from a window,
 * inserts it scaled and rotated, edits its attribute values, and stretches grips of both the
 * definition and the insert. It then is refused a block that would hold its own insert, and
 * redefines the block in place. The second test groups, explodes and moves a block through a file;
 * the third edits a text and an attribute definition. All tests share one program opened on
 * block.ntt, and each starts on an emptied drawing, using EditJobsTest's line, unselect, drawing
 * and m helpers.
 */
package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static zalsaro.zalsaro.gui.EditJobsTest.*;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Text;

/** Blocks, inserts and their attributes, groups, block files. */
public class BlockJobsTest {

    /**
     * Runs once for the class, so every test works in the same window and tab.
     */
    @BeforeClass
    public static void startProgram() {
        start(new File("block.ntt").getAbsolutePath());
    }

    @Before
    public void emptyDrawing() {
        // Clears the entities on the event thread so tests may run in any order; each draws the
        // lines it needs.
        onEdt(() -> { dwg().clear(); display().repaint(); return null; });
    }

    static E_Ntt last() {
        // Waits until the program is idle, so the entity the last command added is in the drawing
        // before the last index is read.
        waitIdle();
        return dwg().get(dwg().size() - 1);
    }

    static void drawAttribute(String tag, String value, String at) {
        // Answers, in order, the tag, the prompt (the tag with a question mark), the value typed
        // into the text editor, the insertion point and rotation 0.
        menu(m("DRAW_ATTR"));
        answer(tag);
        answer(tag + "?");
        typeText(value);
        answer(at);
        answer("0");
        waitIdle();
    }

    /** In the attribute table: edits the first value in the text editor, then OK or Cancel. */
    static void editAttribute(String value, boolean ok) {
        JDialog table = dialog(m("TEXT_ATTRIBUTES"));
        JTable t = (JTable) find(table, c -> c instanceof JTable);
        // Selecting row 0 makes EDIT work on the first attribute; the wait below holds until the
        // table shows the new value, so OK or Cancel acts on the edited table.
        onEdt(() -> { t.setRowSelectionInterval(0, 0); return null; });
        click(table, m("EDIT"));
        click(typeText(value), m("OK"));
        waitFor("the edited value", () -> onEdt(() -> value.equals(t.getValueAt(0, 1)) ? true : null));
        click(table, m(ok ? "OK" : "CANCEL"));
    }

    /** MOD_BLK or MOD_ATT on the insert at (x,y), moving the grip at (gx,gy) to the point given. */
    static void stretch(String key, double x, double y, double gx, double gy, String to) {
        menu(m(key));
        pick(x, y);
        // A crossing window two units wide around the grip, dragged from its upper right to its
        // lower left; for the grip (0,70) it runs from (1,71) to (-1,69).
        dragAt(toScreen(gx + 1, gy + 1, 0), toScreen(gx - 1, gy - 1, 0));
        // The empty answer ends the selection; then come the base point on the grip and the target
        // point.
        answer("");
        answer(gx + "," + gy);
        answer(to);
        waitIdle();
        unselect();
    }

    static String value(E_Insert insert) {
        // Reads the first attribute only, so the insert must carry at least one.
        return ((E_Attrib) insert.getAttributes().get(0)).getValue();
    }

    @Test(timeout = 120000)
    public void defineInsertEditStretchAndRedefine() {
        line("0,0", "10,0");
        drawAttribute("NAME", "val", "5,1");
        menu(m("TOOLS_BLOCK"));
        answer("B1");
        // The window from (-1,-1) to (40,8) holds both the line and the attribute, so the block
        // gets two entities.
        dragAt(toScreen(-1, -1, 0), toScreen(40, 8, 0));
        answer("");
        answer("0,0");
        assertEquals(m("BLOCK_CREATED", "B1"), status());
        E_Block b1 = panel().getDesk().getItems().getBlock("B1");
        assertEquals(2, b1.size());
        unselect();
        // a name that is no block is asked again
        menu(m("TOOLS_INSERT"));
        answer("ZZ");
        assertTrue(prompt().startsWith(zalsaro.zalsaro.messages.Messages.getMessage("CONTROL_INPUT_OBJ_NOT_FOUND", "ZZ")));
        // then the scale dialog, the attribute values, the point and the rotation
        answer("B1");
        // Scale 2, attribute value Ann, point (0,50), then rotation 90 degrees, which is kept as
        // PI/2; escape ends the insert command.
        inputDialog("2");
        editAttribute("Ann", true);
        answer("0,50");
        answer("90");
        escape();
        E_Insert insert = (E_Insert) last();
        assertSame(b1, insert.getBlock());
        assertEquals(2, insert.getScale(), 1e-9);
        assertEquals(Math.PI / 2, insert.getRotation(), 1e-9);
        assertEquals(50, insert.getOriginY(), 1e-9);
        assertEquals("Ann", value(insert));
        // MOD_EDIT on an insert edits its attribute values; Cancel puts them back
        menu(m("MOD_EDIT"));
        // Scaled by 2 and turned 90 degrees about (0,50), the block's line from (0,0) to (10,0)
        // runs from (0,50) to (0,70), so (0,60) picks the insert.
        pick(0, 60);
        editAttribute("Bob", true);
        waitIdle();
        assertEquals("Bob", value(insert));
        menu(m("MOD_EDIT"));
        pick(0, 60);
        editAttribute("Zed", false);
        waitIdle();
        assertEquals("Bob", value(insert));
        // MOD_BLK moves a grip of the block definition, MOD_ATT one of the insert's attributes
        menu(m("MOD_BLK"));
        // (5,0) is the plain line, not an insert, so the block stretch is refused.
        pick(5, 0);
        assertEquals(m("STRETCH_NO_BLOCK"), status());
        unselect();
        // The grip (0,70) is the line's end (10,0) in the block; moving it 20 up in the drawing is
        // 10 along x in the block at scale 2, so the definition's end becomes x 20.
        stretch("MOD_BLK", 0, 60, 0, 70, "0,90");
        assertEquals(20, ((E_Line) b1.get(0)).getP2().getX(), 1e-9);
        // The attribute at (5,1) in the block shows at (-2,60); moving it 20 up moves the insert's
        // own attribute 10 along x, from 5 to 15.
        stretch("MOD_ATT", 0, 60, -2, 60, "-2,80");
        assertEquals(15, ((E_Attrib) insert.getAttributes().get(0)).getPosition().getX(), 1e-9);
        // a block that would contain itself is refused
        menu(m("TOOLS_BLOCK"));
        answer("B1");
        answer("");
        // Putting the insert of B1 into B1 would make the block hold itself, so the BLOCK_CYCLIC
        // message is shown and B1 keeps its two entities.
        pick(0, 60);
        answer("");
        click(dialog(m("BLOCK_CYCLIC")), m("OK"));
        waitIdle();
        assertEquals(2, b1.size());
        unselect();
        // redefined from the line alone: the insert shows the new definition
        menu(m("TOOLS_BLOCK"));
        answer("B1");
        answer("");
        // Only the plain line goes into the new definition; the insert still refers to the same
        // block object, whose contents are replaced.
        pick(5, 0);
        answer("");
        answer("0,0");
        assertEquals(m("BLOCK_REDEFINED", "B1"), status());
        assertEquals(1, b1.size());
        assertSame(b1, insert.getBlock());
    }

    @Test(timeout = 120000)
    public void groupExplodeAndBlockFiles() {
        line("0,0", "10,0");
        line("0,5", "10,5");
        menu(m("TOOLS_GROUP"));
        dragAt(toScreen(-1, -1, 0), toScreen(11, 6, 0));
        answer("");
        answer("1,1");
        assertEquals(m("BLOCK_GROUPED"), status());
        // The two lines are replaced by one insert that holds them as its two attributes.
        assertEquals("E_Insert", drawing());
        assertEquals(2, ((E_Insert) last()).getAttributes().size());
        menu(m("TOOLS_EXPLODE"));
        pick(5, 0);
        answer("");
        answer("");
        assertEquals(m("EXPLODED_BLOCKS", 1), status());
        assertEquals("0,0 10,0|0,5 10,5", drawing());
        unselect();
        menu(m("TOOLS_EXPLODE"));
        // The picked line is no longer an insert, so nothing is exploded.
        pick(5, 0);
        answer("");
        assertEquals(m("EXPLODE_NO_BLOCKS"), status());
        unselect();
        // FILE_SAVEB writes a block to a file that opens as a drawing
        menu(m("TOOLS_BLOCK"));
        answer("B2");
        // B2 holds the line from (0,5) to (10,5) with base point (0,5), so in the block it runs
        // from (0,0) to (10,0), as the opened file shows below.
        pick(5, 5);
        answer("");
        answer("0,5");
        File file = new File("part.ntt").getAbsoluteFile();
        // Deleting first means the chooser writes a new file and no overwrite question comes up.
        file.delete();
        menu(m("FILE_SAVEB"));
        choose(file);
        answer("B2");
        assertEquals(m("DONE"), status());
        menu(zalsaro.zalsaro.messages.Messages.getMessage("FILE_OPEN"));
        choose(file);
        waitFor("the file's tab", () -> panel().getFile().equals(file) ? true : null);
        assertEquals("0,0 10,0", drawing());
        menu(zalsaro.zalsaro.messages.Messages.getMessage("FILE_CLOSE"));
        // Closing the file's tab returns to block.ntt before the block is loaded into it.
        waitFor("the first tab", () -> panel().getFile().getName().equals("block.ntt") ? true : null);
        // FILE_OPENB loads it as a block named after the file and inserts it
        menu(m("FILE_OPENB"));
        choose(file);
        inputDialog("1");
        answer("0,30");
        answer("0");
        escape();
        E_Insert part = (E_Insert) last();
        // The block name is compared ignoring case.
        assertTrue(part.getBlock().getName().equalsIgnoreCase("part"));
        assertEquals(1, part.getBlock().size());
        assertEquals(30, part.getOriginY(), 1e-9);
    }

    @Test(timeout = 90000)
    public void editTextAndAttributeDefinition() {
        line("0,0", "10,0");
        menu(m("DRAW_TEXT"));
        typeText("Hello");
        answer("20,0");
        answer("0");
        E_Text text = (E_Text) last();
        menu(m("MOD_EDIT"));
        // (20.5,0.5) lies next to the text placed at (20,0).
        pick(20.5, 0.5);
        click(typeText("World"), m("OK"));
        waitIdle();
        assertEquals("World", text.getValue());
        menu(m("MOD_EDIT"));
        pick(20.5, 0.5);
        click(typeText("Nope"), m("CANCEL"));
        waitIdle();
        assertEquals("World", text.getValue());
        // an attribute definition: new tag and prompt, then the value in the editor
        drawAttribute("NAME", "val", "30,0");
        E_Attrib attribute = (E_Attrib) last();
        menu(m("MOD_EDIT"));
        pick(30.5, 0.5);
        // For an attribute definition, MOD_EDIT first asks a new tag and prompt, then opens the
        // editor for the value.
        answer("TAG2");
        answer("Prompt2");
        click(typeText("v2"), m("OK"));
        waitIdle();
        assertEquals("TAG2 Prompt2 v2", attribute.getTag() + " " + attribute.getPrompt() + " " + attribute.getValue());
        menu(m("MOD_EDIT"));
        // A line is no text, so MOD_EDIT reports that none was found.
        pick(5, 0);
        assertEquals(m("TEXT_NOT_FOUND"), status());
    }
}

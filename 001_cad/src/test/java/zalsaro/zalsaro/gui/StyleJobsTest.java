/*
 * Checks colour, layer, linetype and font commands against the display parameters and the selected
 * items. Each test starts the program and closes its opening dialogs, then drives a command
 * through its dialog fields by name, OK, any message box and the prompt. The checks read the
 * parameters and items objects held by the display and desk, and the combo boxes of the items
 * panel.
 */
package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.Test;

import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * The display's colours from the File menu, and new or redefined layers, colours,
 * linetypes and fonts from the Tools menu, which the items panel then offers and selects.
 */
public class StyleJobsTest {
    private static void begin() {
        start();
        // The start leaves the About dialog open, and it would stand in front of the command
        // dialogs.
        closeDialogs();
        waitIdle();
    }

    /** Types the values in the command's dialog fields, then presses the dialog's OK. */
    private static void fill(JDialog dialog, String... namesAndValues) {
        // Arguments come in name and value pairs, k and k+1; an odd count runs past the end of the
        // array.
        for (int k = 0; k < namesAndValues.length; k += 2) type(commandField(namesAndValues[k]), namesAndValues[k + 1]);
        click(dialog, Messages.getMessage("OK"));
    }

    /** Presses OK on the message box that shows this message. */
    private static void dismiss(String key) {
        // The message box's button is found by the literal text OK, not by a message key.
        click(dialog(Messages.getMessage(key)), "OK");
    }

    private static Object combo(String name) {
        // The field is looked up by name on the desk's items actions, and only its selected item
        // is returned.
        return onEdt(() -> ((JComboBox<?>) field(((Desk) panel().getDesk()).getItemsActions(), name)).getSelectedItem());
    }

    @Test(timeout = 60000)
    public void foregroundAndBackgroundColours() {
        begin();
        E_Parameters parameters = display().getParameters();
        menu(Messages.getMessage("FILE_FG"));
        fill(dialog(Messages.getMessage("COLOR_TITLE_FG")), "redField", "255", "greenField", "128", "blueField", "0");
        waitIdle();
        // Red 255, green 128, blue 0 make 0xff8000; the mask drops the alpha bits.
        assertEquals(0xff8000, parameters.getForeground() & 0xffffff);
        menu(Messages.getMessage("FILE_BG"));
        JDialog dialog = dialog(Messages.getMessage("COLOR_TITLE_BG"));
        fill(dialog, "redField", "x");
        dismiss("COLOR_INVALID"); // the dialog stays open
        // Red is typed again because x was rejected; 0,0,64 gives 0x000040.
        fill(dialog, "redField", "0", "greenField", "0", "blueField", "64");
        waitIdle();
        assertEquals(0x000040, parameters.getBackground() & 0xffffff);
        menu(Messages.getMessage("FILE_BG_WHITE"));
        waitIdle();
        // The white and black presets set both colours, each the opposite of the other.
        assertEquals(0xffffff, parameters.getBackground());
        assertEquals(0x000000, parameters.getForeground());
        assertEquals(java.awt.Color.WHITE, display().getBgColor()); // the canvas follows
        menu(Messages.getMessage("FILE_BG_BLACK"));
        waitIdle();
        assertEquals(0x000000, parameters.getBackground());
        assertEquals(0xffffff, parameters.getForeground());
    }

    @Test(timeout = 90000)
    public void newAndRedefinedItemsJoinTheItemsPanel() {
        begin();
        E_Items items = panel().getDesk().getItems();
        menu(Messages.getMessage("TOOLS_LAYER"));
        answer("Walls");
        waitIdle();
        // Names are stored in lower case, so Walls becomes walls.
        assertEquals("walls", items.getSelectedNttLayer().getName());
        assertEquals("walls", combo("layerCombo"));
        menu(Messages.getMessage("TOOLS_LAYER"));
        answer("WALLS");
        waitIdle();
        // WALLS matches walls regardless of case and is refused, so the layer count stays at the
        // predefined ones plus one.
        assertEquals(Messages.getMessage("LAYER_EXIST", "walls"), panel().getInputText());
        assertEquals(E_Items.NUM_PREDEFINED_LAY + 1, items.getNttLayerCount());

        menu(Messages.getMessage("TOOLS_COLOR"));
        fill(dialog(Messages.getMessage("COLOR_TITLE")), "redField", "10", "greenField", "20", "blueField", "30");
        escape(); // No: not the selected colour, a new one
        answer("Ink");
        waitIdle();
        E_NttColor ink = items.getSelectedNttColor();
        assertEquals("ink", ink.getName());
        // 10, 20 and 30 are 0x0a, 0x14 and 0x1e.
        assertEquals(0x0a141e, ink.getRgb() & 0xffffff);
        assertSame(ink, ((zalsaro.zalsaro.swatch.ColorSwatch) combo("colorCombo")).getColor());
        menu(Messages.getMessage("TOOLS_COLOR"));
        // Only blue changes, to 200, which is 0xc8, so the redefined ink reads 0x0a14c8.
        fill(dialog(Messages.getMessage("COLOR_TITLE")), "blueField", "200");
        assertEquals(Messages.getMessage("COLOR_REDEFINE_QUESTION", "ink"), prompt());
        answer(""); // Yes
        waitIdle();
        // Redefining changes the existing colour object in place and keeps it selected.
        assertSame(ink, items.getSelectedNttColor());
        assertEquals(0x0a14c8, ink.getRgb() & 0xffffff);

        menu(Messages.getMessage("TOOLS_LINETYPE"));
        JDialog dialog = dialog(Messages.getMessage("LINETYPE_TITLE"));
        fill(dialog, "widthField", "wide");
        dismiss("LINETYPE_WIDTH_INVALID");
        fill(dialog, "widthField", "3");
        escape();
        answer("Thick");
        waitIdle();
        E_Linetype thick = items.getSelectedLinetype();
        assertEquals("thick", thick.getName());
        assertEquals(3, thick.getWidth(), 0);
        assertEquals("thick", combo("linetypeCombo"));
        menu(Messages.getMessage("TOOLS_LINETYPE")); // redefined in the other unit
        // 1 minus the unit flips between 0 and 1, so the other unit is chosen whatever the
        // linetype had.
        int unit = 1 - thick.getUnit();
        JComboBox<?> units = commandField("unitCombo");
        onEdt(() -> { units.setSelectedIndex(unit); return null; });
        click(dialog(Messages.getMessage("LINETYPE_TITLE")), Messages.getMessage("OK"));
        assertEquals(Messages.getMessage("LINETYPE_REDEFINE_QUESTION", "thick"), prompt());
        answer(""); // Yes
        waitIdle();
        assertEquals(unit, thick.getUnit());

        menu(Messages.getMessage("TOOLS_FONT"));
        dialog = dialog(Messages.getMessage("FONT_TITLE"));
        fill(dialog, "widthField", "big");
        dismiss("FONT_SIZE_INVALID");
        // Like the linetype, the font dialog's size field is named widthField; a text value is
        // refused first and 12 accepted.
        fill(dialog, "widthField", "12");
        escape();
        answer("Title");
        waitIdle();
        E_TextFont title = items.getSelectedTextFont();
        assertEquals("title", title.getName());
        assertEquals(12, title.getSize(), 0);
        assertEquals("title", combo("fontCombo"));
    }
}

/*
 * Checks the dimension commands by typing their points into the command bar and reading the stored
 * dimensions. It also checks the dimension style dialog by filling its fields and reading the
 * display's style. Each test starts the program itself and closes any dialog left from startup.
 */
package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.Test;

import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Dim;
import zalsaro.zalsaro.drawing.E_DimStyle;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_NttColor;

/** The Draw menu's dimensions from typed points, and the dimension style dialog. */
public class DimJobsTest {
    private static void begin() {
        start();
        closeDialogs();
        waitIdle();
    }

    /** Checks the dimension at this index: type, start point, rotation, distance, offset and angle. */
    private static void dim(int index, int type, double x, double y, double rotation, double distance, double offset, double angle) {
        // Every dimension must take the blue colour set in the items panel; the offset is read
        // through getRadius.
        E_Dim dim = (E_Dim) dwg().get(index);
        assertEquals(type, dim.getDimType());
        assertEquals(x, dim.getStartPoint().getX(), 1e-6);
        assertEquals(y, dim.getStartPoint().getY(), 1e-6);
        assertEquals(rotation, dim.getRotation(), 1e-6);
        assertEquals(distance, dim.getDistance(), 1e-6);
        assertEquals(offset, dim.getRadius(), 1e-6);
        assertEquals(angle, dim.getAngle(), 1e-4);
        assertSame(E_NttColor.BLUE, dim.getNttColor());
    }

    private static void draw(String key, String... input) {
        menu(Messages.getMessage(key));
        for (String text : input) answer(text);
        waitIdle();
    }

    @Test(timeout = 90000)
    public void dimensionsFromTypedPoints() {
        begin();
        // Blue is set on the event thread before drawing, so each new dimension takes it.
        onEdt(() -> { panel().getDesk().getItems().setSelectedNttColor(E_NttColor.BLUE); return null; });
        int n = dwg().size();
        draw("DIM_ALIGNED", "0,0", "30,0", "15,10", "90");
        draw("DIM_HORIZONTAL", "0,0", "30,40", "15,50", "90");
        draw("DIM_VERTICAL", "0,0", "30,40", "40,20", "0");
        draw("DIM_RADIUS", "0,-20", "10,-20");
        draw("DIM_DIAMETER", "0,-40", "-10,-40");
        draw("DIM_ANGULAR", "0,0", "10,0", "x", "90", "15,0"); // x is no angle: asked again
        // The points (0,0) and (30,40) make a 3-4-5 triangle, so the horizontal and vertical
        // dimensions both store distance 50 at this angle.
        double slope = Math.atan2(40, 30);
        dim(n, 0, 0, 0, 0, 30, 10, 0);
        dim(n + 1, 1, 0, 0, slope, 50, 50, 0);
        dim(n + 2, 2, 0, 0, slope, 50, 40, 0);
        dim(n + 3, 3, 0, -20, 0, 10, 0, 0);
        // The diameter's point lies left of its centre, so its rotation is PI.
        dim(n + 4, 4, 0, -40, Math.PI, 10, 0, 0);
        dim(n + 5, 5, 0, 0, 0, 10, 5, Math.PI / 2);
        // continues the horizontal dimension, picked on its dimension line, on the same line
        menu(Messages.getMessage("DIM_CONTINUOUS"));
        // (15,50) lies on the horizontal dimension's line.
        pick(15, 50);
        answer("60,20");
        escape();
        waitIdle();
        assertEquals(n + 7, dwg().size());
        // The new dimension starts at the picked one's end (30,40) and runs to (60,20): rotation
        // atan2(-20,30), distance about 36.06, and one entity is added.
        dim(n + 6, 1, 30, 40, Math.atan2(-20, 30), Math.hypot(30, 20), 10, 0);
    }

    @Test(timeout = 60000)
    public void styleDialogPreviewsAndSetsTheStyle() {
        begin();
        menu(Messages.getMessage("DIM_STYLE"));
        JDialog dialog = dialog(Messages.getMessage("DIM_TITLE"));
        // The preview's drawing is read from the dialog's field; its second entity is a dimension.
        E_Dwg preview = field(commandField("preview"), "drawing");
        assertEquals(E_Dim.DIM_TYPE, preview.get(1).type); // the shipped preview drawing
        type(commandField("textSizeField"), "tall");
        click(dialog, Messages.getMessage("OK"));
        // A text size that is no number is refused with a message, and the dialog stays open for a
        // second try.
        click(dialog(Messages.getMessage("DIM_TEXT_SIZE_INVALID")), "OK");
        type(commandField("textSizeField"), "7.5");
        JComboBox<?> arrows = commandField("arrowTypeCombo");
        onEdt(() -> { arrows.setSelectedIndex(2); return null; });
        click(dialog, Messages.getMessage("OK"));
        waitIdle();
        E_DimStyle style = display().getParameters().getDimStyle();
        // 7.5 becomes the font size and combo index 2 the arrow type.
        assertEquals(7.5, style.getFont().getSize(), 0);
        assertEquals(2, style.getArrowType());
    }
}

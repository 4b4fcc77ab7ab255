/*
 * Drives the running program's print commands and checks what they produce. Painting is checked by
 * drawing onto a white image and counting the pixels that are not white: first for the printable
 * page, then for the preview before and after a thicker pen. The tests also check that the paper's
 * origin, size, scale, unit and print colour rows land on the display's paper. Each JDK print
 * dialog is closed unprinted by a helper. That helper handles both a machine with print services
 * and one without, so the tests need no printer.
 */
package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.messages.Messages;

/** Print view, print preview, paper position and size, print colours, print to image. */
public class PrintJobsTest {
    /** The JDK's message where the machine has no print service. */
    static final String NO_SERVICE = "No print service found.";

    /**
     * A red line from (-50,0) to (50,0) is centred on the origin, so it falls inside the view the
     * print view test sets up.
     */
    @BeforeClass
    public static void startWithARedLine() {
        start();
        closeDialogs();
        E_Line line = new E_Line(-50, 0, 0, 50, 0, 0);
        line.setNttColor(E_NttColor.RED);
        dwg().add(new E_Ntt[] { line });
    }

    @After
    public void idle() {
        closeDialogs();
        waitIdle();
    }

    private static String msg(String key, Object... args) { return Messages.getMessage(key, args); }

    /** Closes the JDK's print dialog unprinted, or its message where there is no print service. */
    private static void dismissPrinter() {
        // Either the JDK's service dialog, recognised by its class name, or the JDK's message
        // shown when no print service exists ends the wait. The button clicked is then chosen by
        // which of the two came up.
        JDialog d = waitFor("the printer dialog", () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && (w.getClass().getName().equals("sun.print.ServiceDialog") || find(w, c -> c instanceof JOptionPane
                    && NO_SERVICE.equals(((JOptionPane) c).getMessage())) != null)) return (JDialog) w;
            return null;
        }));
        click(d, d.getClass().getName().equals("sun.print.ServiceDialog") ? "Cancel" : "OK");
    }

    /** Pixels that are not white once the painter has drawn on a white page. */
    private static int inked(int width, int height, Consumer<Graphics> painter) {
        // TYPE_INT_RGB has no alpha channel, so the white fill gives exactly Color.WHITE's RGB at
        // each untouched pixel.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        // Black is left as the current colour so strokes the painter draws without a colour of its
        // own still count.
        g.setColor(Color.BLACK);
        // The painter runs on the event thread because it paints live Swing components or the
        // program's printable.
        onEdt(() -> { painter.accept(g); return null; });
        int inked = 0;
        // Every pixel is compared: a 600 by 800 page means 480,000 reads.
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                if (image.getRGB(x, y) != Color.WHITE.getRGB()) inked++;
        return inked;
    }

    @Test(timeout = 60000)
    public void printViewDrawsTheViewOnThePageAndPrintImageShowsItsMessage() {
        // Centring the view at the origin with size 200 places the line from -50 to 50 inside the
        // printed view.
        display().getViewport().getOrigin().setCoordinates(0, 0, 0);
        display().getViewport().setSize(200);
        menu(msg("FILE2_PRINT_VIEW"));
        // The print view command is itself the Printable, and it stays the current command while
        // the printer dialog is open.
        waitFor("the printer dialog", () -> control().getCurrentCommand() instanceof Printable ? true : null);
        Printable page = (Printable) control().getCurrentCommand();
        PageFormat pf = new PageFormat();
        assertTrue("the line is on the page", inked(600, 800, g -> {
            try {
                // Page 0 exists and page 1 does not, so the view prints on one page;
                // PrinterException is turned into a test failure inside the lambda.
                assertEquals(Printable.PAGE_EXISTS, page.print(g, pf, 0));
                assertEquals(Printable.NO_SUCH_PAGE, page.print(g, pf, 1));
            } catch (java.awt.print.PrinterException e) { throw new AssertionError(e); }
        }) > 50);
        // The printer dialog must be closed and the program idle before the next menu command can
        // start.
        dismissPrinter();
        waitIdle();
        menu(msg("FILE2_PRINT_IMAGE"));
        click(dialog(msg("PRINT_IMAGE")), "OK");
    }

    @Test(timeout = 60000)
    public void paperPositionMovesThePaper() {
        menu(msg("FILE2_PAPER_POSITION"));
        // The answered point becomes the paper's origin, checked coordinate by coordinate below.
        answer("30,40");
        waitIdle();
        E_Paper paper = display().getPaper();
        assertEquals(30, paper.getOrigin().getX(), 1e-9);
        assertEquals(40, paper.getOrigin().getY(), 1e-9);
    }

    @Test(timeout = 60000)
    public void paperSizeSetsSizeScaleAndUnitAndRefusesBadValues() {
        menu(msg("FILE2_PAPER_SIZE"));
        JDialog d = dialog(msg("FILE2_PAPER_SIZE"));
        // width, height, scale (read only), drawing units per paper unit, size in drawing units
        JTextField width = field(d, 0), height = field(d, 1);
        onEdt(() -> { width.setText("0"); height.setText("210"); return null; });
        // A width of 0 is refused with VALUE_NOT_VALID, and the size dialog stays open for the
        // next try.
        click(d, msg("OK"));
        click(dialog(msg("VALUE_NOT_VALID")), "OK");
        onEdt(() -> { width.setText("297"); ((JComboBox<?>) find(d, c -> c instanceof JComboBox)).setSelectedItem(E_Paper.Unit.mm); return null; });
        // The "..." button opens the untitled scale dialog; -1 is refused there and the dialog
        // stays for the second value.
        click(d, "...");
        scaleDialog("-1");
        click(dialog(msg("VALUE_NOT_VALID")), "OK");
        scaleDialog("0.02 (1:50)");
        // The read-only field shows 50.0, that is 1 / 0.02 drawing units per paper unit, once the
        // chosen scale is taken.
        waitFor("the scale", () -> onEdt(() -> "50.0".equals(field(d, 3).getText()) ? true : null));
        click(d, msg("OK"));
        waitIdle();
        E_Paper paper = display().getPaper();
        assertEquals(297, paper.getWidth(), 1e-9);
        assertEquals(210, paper.getHeight(), 1e-9);
        assertEquals(0.02, paper.getPrintScale(), 1e-12);
        assertEquals(E_Paper.Unit.mm, paper.getUnit());
        // The view size follows the paper width in drawing units: 297 / 0.02 = 14850.
        assertEquals(297 / 0.02, display().getViewport().getSize(), 1e-6);
    }

    private static JTextField field(JDialog d, int index) {
        java.util.List<JTextField> fields = new java.util.ArrayList<>();
        // The predicate always gives false, because add returns true, so find walks the whole
        // tree. The list ends up holding every text field in component order.
        onEdt(() -> find(d, c -> c instanceof JTextField && !fields.add((JTextField) c)));
        return fields.get(index);
    }

    /** Types a scale into the print scale dialog (the untitled one) and presses OK. */
    private static void scaleDialog(String scale) {
        JDialog d = waitFor("the scale dialog", () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && "".equals(((JDialog) w).getTitle())) return (JDialog) w;
            return null;
        }));
        onEdt(() -> { ((JComboBox<?>) find(d, c -> c instanceof JComboBox)).setSelectedItem(scale); return null; });
        click(d, msg("OK"));
    }

    @Test(timeout = 60000)
    public void previewShowsThePagePensMovesThePaperAndPrints() {
        // Clearing the print colour rows makes the preview start with no pens of its own.
        display().getPaper().clearPcs();
        menu(msg("FILE2_PRINT_PREVIEW"));
        JDialog d = dialog(msg("FILE2_PRINT_PREVIEW"));
        // The preview component is matched by the end of its class name.
        JComponent preview = onEdt(() -> (JComponent) find(d, c -> c.getClass().getName().endsWith("PreviewPanel")));
        // The image has the preview's own size, so its paint call covers the whole image.
        int w = preview.getWidth(), h = preview.getHeight();
        assertTrue("the drawing is in the preview", inked(w, h, preview::paint) > 20);
        click(d, msg("PRINT_BW"));
        // After PRINT_BW the count is kept as the baseline for the pen-width check.
        int thin = inked(w, h, preview::paint);
        click(d, msg("FILE2_PRINT_COLORS"));
        JDialog table = dialog(msg("FILE2_PRINT_COLORS"));
        editColor(table, "20", 9);
        click(table, msg("OK"));
        // The preview repaints once the table is closed, so the count is polled. It must pass the
        // baseline by more than 20, e.g. 321 after a baseline of 300.
        waitFor("a thicker red pen", () -> inked(w, h, preview::paint) > thin + 20 ? true : null);

        click(d, msg("PRINT_POSITION"));
        // Answering the position leaves the preview, which shows again once the command ends;
        // hence the wait before the next click.
        answer("5,6");
        waitFor("the preview again", () -> onEdt(() -> d.isShowing() ? true : null));
        assertEquals(6, display().getPaper().getOrigin().getY(), 1e-9);
        click(d, msg("PRINT_SIZE"));
        // Cancelling the width dialog changes nothing but still leaves the preview, which shows
        // again.
        click(dialog(msg("PRINT_SIZE_WIDTH")), msg("CANCEL"));
        waitFor("the preview again", () -> onEdt(() -> d.isShowing() ? true : null));
        click(d, msg("PRINT"));
        dismissPrinter();
    }

    @Test(timeout = 60000)
    public void printColorsAddUpdateAndRemoveRowsAndRefuseABadWidth() {
        E_Paper paper = display().getPaper();
        paper.clearPcs();
        menu(msg("FILE2_PRINT_COLORS"));
        JDialog table = dialog(msg("FILE2_PRINT_COLORS"));
        JTable rows = (JTable) find(table, c -> c instanceof JTable);
        // Width 0 is refused; the width dialog stays open, and the test enters 0.5 in it to add
        // the first row.
        editColor(table, "0", 9);
        click(dialog(msg("VALUE_NOT_VALID")), "OK");
        JDialog d = dialog(msg("PRINT_COLOR_LW"));
        onEdt(() -> { ((JTextField) find(d, c -> c instanceof JTextField)).setText("0.5"); return null; });
        click(d, msg("OK"));
        waitFor("one row", () -> onEdt(() -> rows.getRowCount() == 1 ? true : null));
        // With no row selected, the update button adds a row, so this gives the second row.
        editColor(table, "0.3", 25);
        waitFor("two rows", () -> onEdt(() -> rows.getRowCount() == 2 ? true : null));
        // With row 0 selected, the same button edits that row. Index -1 keeps the row's own colour
        // and changes only its width, to 0.7.
        onEdt(() -> { rows.setRowSelectionInterval(0, 0); return null; });
        editColor(table, "0.7", -1);
        onEdt(() -> { rows.setRowSelectionInterval(1, 1); return null; });
        click(table, msg("PRINT_COLOR_REMOVE"));
        // The rows reach the paper only on OK. The edited row stays, with width 0.7 and the blue
        // colour the test expects.
        click(table, msg("OK"));
        waitIdle();
        assertEquals(1, paper.pcsSize());
        assertEquals(0.7, paper.getPc(0).getWidth(), 1e-9);
        assertEquals(E_NttColor.BLUE.getRgb(), paper.getPc(0).getRgb());
    }

    /** From the colour table: Add/Edit, a width, a colour of the items (or the row's own), OK. */
    private static void editColor(JDialog table, String width, int colorIndex) {
        // Waits until no window shows the width label, so dialog() below finds the newly opened
        // width dialog, not one still closing. The lambda gives null while one shows and true once
        // none does.
        waitFor("the colour dialog closed", () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, c -> c instanceof JLabel && msg("PRINT_COLOR_LW").equals(((JLabel) c).getText())) != null)
                    return null;
            return true;
        }));
        click(table, msg("PRINT_COLOR_UPDATE"));
        JDialog d = dialog(msg("PRINT_COLOR_LW"));
        onEdt(() -> {
            ((JTextField) find(d, c -> c instanceof JTextField)).setText(width);
            // A negative index leaves the colour combo alone, so an edited row keeps its colour.
            if (colorIndex >= 0) ((JComboBox<?>) find(d, c -> c instanceof JComboBox)).setSelectedIndex(colorIndex);
            return null;
        });
        click(d, msg("OK"));
    }
}

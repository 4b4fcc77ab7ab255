/*
 * Checks the File menu jobs by driving menus and file choosers on a program started on a one-line
 * ntt file. It checks each format by saving a drawing, opening it again and comparing entities as
 * strings built by describe; a format keeps an entity when its string comes back equal. It covers
 * New from the working directory's prototype, Open, Save, Save As, Save All, the save question on
 * Close and window closing, the About dialog, a dwg resource, and files with bad records. After
 * each test, closeOtherTabs leaves only the start tab.
 */
package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import zalsaro.zalsaro.drawing.*;
import zalsaro.zalsaro.format.Version;
import zalsaro.zalsaro.messages.Messages;

/**
 * The File menu jobs and the five formats, through FileMenu, DocumentTabs and
 * E_FileManager with the formats that Main registers through zalsaro.formats.Formats.
 */
public class FileJobsTest {
    /**
     * Set once before the class; the first tab stays on it for every test.
     */
    private static File startFile;

    @BeforeClass
    public static void startOnAFile() throws Exception {
        // One line from (0,0) to (10,5), written as ISO-8859-1 by write.
        startFile = write("start.ntt", "<?xml version=\"1.0\"?><ntt version=\"R_2010_11_25\"><entities><L a=\"0,0\" b=\"10,5\"/>"
            + "</entities></ntt>");
        start(startFile.getPath());
        waitIdle();
    }

    /** Closes every tab but the first, answering No where the program asks to save. */
    @After
    public void closeOtherTabs() {
        closeDialogs();
        // Works from the last tab backwards until only the start file's tab is left.
        while (onEdt(() -> tabsPane().getTabCount()) > 1) {
            onEdt(() -> { tabsPane().setSelectedIndex(tabsPane().getTabCount() - 1); return null; });
            waitIdle(); // a tab still loading or saving would only answer "please wait"
            // Read before the close, so No is clicked only where the program will ask to save.
            boolean saved = panel().isSaved();
            menu(msg("FILE_CLOSE"));
            if (!saved) click(dialog(msg("FILE_SAVE_QUESTION")), UIManager.getString("OptionPane.noButtonText"));
            // An empty task on the event thread lets the close finish before the tab count is read
            // again.
            onEdt(() -> null);
        }
    }

    @Test(timeout = 60000)
    public void newOpensThePrototypeOfTheWorkingDirectoryElseAnEmptyDrawing() {
        // file deletes any prototype left behind, so the first New starts empty.
        File prototype = file(E_FileManager.PROTOTYPE);
        try {
            newTab();
            assertEquals(E_FileManager.PROTOTYPE, panel().getFile().getName());
            assertEquals(0, dwg().size());
            dwg().add(new E_Line(1, 2, 0, 3, 4, 0));
            // Saving a line as the prototype makes the next New start with that line.
            fileItem("FILE_SAVE_AS", prototype);
            newTab();
            assertEquals(List.of("E_Line - - 1,2,0 3,4,0"), describe(dwg()));
        } finally {
            // Deleted in finally, so later tests' New gets an empty drawing even when an assertion
            // failed.
            prototype.delete();
        }
    }

    @Test(timeout = 60000)
    public void openReadsArgumentsAndChosenFilesAndReselectsAnOpenFile() {
        onEdt(() -> { tabsPane().setSelectedIndex(0); return null; });
        assertEquals(startFile, panel().getFile());
        assertEquals(List.of("E_Line - - 0,0,0 10,5,0"), describe(dwg()));
        newTab();
        fileItem("FILE_OPEN", startFile);
        // Opening the file already open in the first tab selects that tab instead of adding one,
        // so the count stays at two.
        assertEquals(2, (int) onEdt(() -> tabsPane().getTabCount()));
        assertEquals(startFile, panel().getFile());
    }

    @Test(timeout = 60000)
    public void saveAsksANameForThePrototypeAndOtherFormatsAndSaveAllSavesEveryTab() throws Exception {
        newTab();
        drawLine();
        // A new unsaved tab is titled with a star and the prototype's name.
        assertTrue(frame().getTitle().startsWith("*" + E_FileManager.PROTOTYPE));
        File ntt = file("saved.ntt"), dxf = file("saved.dxf"), other = file("other.ntt");
        menu(msg("FILE_SAVE"));
        choose(new File(ntt.getParent(), "saved")); // the chosen filter's extension is added
        settle();
        assertEquals(ntt, panel().getFile());
        assertTrue(frame().getTitle().startsWith("saved.ntt ("));
        assertTrue(Files.readString(ntt.toPath()).startsWith("<?xml"));
        // After Save As in dxf the tab stands on the dxf file, so the next Save asks for a name
        // again.
        fileItem("FILE_SAVE_AS", dxf);
        assertTrue(Files.readString(dxf.toPath()).contains("ENTITIES"));
        drawLine();
        menu(msg("FILE_SAVE"));
        choose(ntt);
        // saved.ntt exists, so the overwrite question comes up and is answered Yes.
        click(dialog(Messages.getMessage("FILE_EXISTS", ntt.getPath())), UIManager.getString("OptionPane.yesButtonText"));
        settle();
        assertEquals(ntt, panel().getFile());
        drawLine();
        newTab();
        drawLine();
        // Save All saves saved.ntt without a chooser and asks a name only for the prototype tab,
        // answered with other.ntt.
        menu(msg("FILE_SAVE_ALL"));
        choose(other);
        settle();
        waitFor("every tab saved", () -> onEdt(() -> {
            for (int i = 0; i < tabsPane().getTabCount(); i++)
                if (tabsPane().getTitleAt(i).startsWith("*")) return null;
            return true;
        }));
        // saved.ntt now holds three lines, so splitting on "<L " gives four pieces.
        assertEquals(4, Files.readString(ntt.toPath()).split("<L ").length);
        assertTrue(other.exists());
    }

    @Test(timeout = 60000)
    public void closeAndWindowCloseAskToSaveAnUnsavedTab() {
        newTab();
        drawLine();
        // The close event is posted later on the event thread, so the test thread is free to
        // answer the dialog it raises.
        SwingUtilities.invokeLater(() -> frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING)));
        click(dialog(msg("FILE_SAVE_QUESTION")), UIManager.getString("OptionPane.cancelButtonText"));
        menu(msg("FILE_CLOSE"));
        click(dialog(msg("FILE_SAVE_QUESTION")), UIManager.getString("OptionPane.cancelButtonText"));
        // Cancel on window closing keeps the frame, and Cancel on Close keeps both tabs.
        assertTrue(frame().isShowing());
        assertEquals(2, (int) onEdt(() -> tabsPane().getTabCount()));
        menu(msg("FILE_CLOSE"));
        // No closes the tab without saving.
        click(dialog(msg("FILE_SAVE_QUESTION")), UIManager.getString("OptionPane.noButtonText"));
        assertEquals(1, (int) onEdt(() -> tabsPane().getTabCount()));
    }

    @Test(timeout = 60000)
    public void aboutShowsLicenceUserGuideAndVersion() throws Exception {
        menu(msg("INFO_MENU"));
        JDialog about = dialog("ZalsaRo");
        JTabbedPane tabs = (JTabbedPane) find(about, c -> c instanceof JTabbedPane);
        assertEquals(msg("ABOUT_LICENSE"), tabs.getTitleAt(0));
        assertTrue(tabText(tabs, 0).contains("WITHOUT ANY WARRANTY"));
        assertEquals(msg("ABOUT_USER_GUIDE"), tabs.getTitleAt(1));
        // The user guide resource named by the message must match the second tab's text exactly.
        String guide = new String(AboutDialog.class.getResourceAsStream(msg("ABOUT_USER_GUIDE_FILE")).readAllBytes(),
            StandardCharsets.UTF_8);
        assertTrue(guide.startsWith("ZalsaRo user guide"));
        assertEquals(guide, tabText(tabs, 1));
        // Some text field must show the current version.
        assertTrue(find(about, c -> c instanceof JTextField
            && Version.getCurrent().toString().equals(((JTextField) c).getText())) != null);
        click(about, msg("CLOSE"));
        waitFor("About closed", () -> about.isShowing() ? null : true);
    }

    @Test(timeout = 60000)
    public void nttKeepsEveryEntity() {
        E_Ntt[] drawing = drawing("ntt");
        // A hatch on a square outline from (0,100) to (10,110) is added to the twelve entities of
        // drawing.
        E_Path outline = new E_Path();
        outline.startFrom(0, 100);
        outline.lineTo(10, 100, 10, 110, 0, 110, 0, 100);
        E_Hatch hatch = new E_Hatch(outline);
        hatch.setNttColor(E_NttColor.GREEN);
        E_Ntt[] all = Arrays.copyOf(drawing, drawing.length + 1);
        all[drawing.length] = hatch;
        assertEquals(describe(all), roundTrip("ntt", all));
    }

    @Test(timeout = 60000)
    public void dxfKeepsLinesCirclesArcsPolylinesTextInsertsDimensionsLayersColours() {
        // The dxf check leaves out the Bezier d[3] and the 6 by 3 ellipse d[7], and adds the group
        // at the end.
        E_Ntt[] d = drawing("dxf");
        // a group holding a dimension comes back as its dimension, moved to where the group stands
        E_Insert group = new E_Insert(null, 0, 100, 0, new E_Vt(0, 0, 1), 1, 0);
        group.getAttributes().add(new E_Dim(0, 0, 0, 0, 10, new E_Vt(0, 0, 1), 0, 0, 0));
        // the spline polygon keeps its four control points
        E_Ntt[] dxf = { d[0], d[1], d[2], d[4], d[5], d[6], d[8], d[9], d[10], d[11], group };
        // The first ten kept entities must come back unchanged; the group comes back as a
        // dimension at (0,100) with distance 10, no layer and by-layer colour.
        List<String> kept = new ArrayList<>(describe(Arrays.copyOf(dxf, 10)));
        kept.add("E_Dim - by-layer 0,100,0 d10");
        assertEquals(kept, roundTrip("dxf", dxf));
    }

    @Test(timeout = 60000)
    public void svgKeepsLinesPolylinesPolygonsPathsCirclesEllipsesTextAndLayerStyles() throws Exception {
        E_Ntt[] d = drawing("svg");
        // Svg is checked without the spline polygon, the spline, the insert and the dimension.
        E_Ntt[] svg = { d[0], d[1], d[2], d[3], d[6], d[7], d[8], d[9] };
        assertEquals(describe(svg), roundTrip("svg", svg));
        // The layer's red colour comes back too.
        assertEquals(E_NttColor.RED, dwg().get(0).getNttLayer().getNttColor());
        newTab();
        dwg().add(d[11], new E_Dim(0, 100, 0, 0, 20, new E_Vt(0, 0, 1), 0, 0, 0));
        File dims = file("dims.svg");
        fileItem("FILE_SAVE_AS", dims);
        // d[11] is drawing's dimension; with a second dimension the file holds two text elements,
        // so the split gives three pieces.
        assertEquals("one text a dimension", 3, Files.readString(dims.toPath()).split("<text").length);
        // a dot-free style block, a three-digit colour and an arc whose radii are too small for its ends
        fileItem("FILE_OPEN", write("short.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"><style type=\"text/css\">"
            + "g { stroke: blue; } .thin { stroke: #f00; }</style><line class=\"thin\" x1=\"0\" y1=\"0\" x2=\"10\" y2=\"0\"/>"
            + "<path fill=\"none\" d=\"M 0,0 A 1,1 0 0 1 10,0\"/></svg>"));
        // The line takes the layer thin with the red of #f00. The arc's radius 1 can't span its
        // 10-unit chord, so it comes back as the half circle of radius 5 centred on (5,0),
        // starting at PI and sweeping -PI.
        assertEquals(List.of("E_Line thin/red by-layer 0,0,0 10,0,0", "E_Arc - - 5,0,0 r5,5 a3.14+-3.14"), describe(dwg()));
    }

    @Test(timeout = 60000)
    public void objKeepsLinesAndFaces() {
        E_Ntt[] d = drawing("obj");
        // The three-point polyline comes back as two lines and the polygon as a polygon; layers
        // and colours come back empty.
        assertEquals(List.of("E_Line - - 0,0,0 10,0,0", "E_Line - - 0,0,0 5,5,0", "E_Line - - 5,5,0 10,0,0",
            "E_Polygon - - 20,0,0 25,5,0 30,0,0"), roundTrip("obj", d[0], d[1], d[2]));
    }

    @Test(timeout = 60000)
    public void dwg2000ReadsLinesCirclesArcsEllipsesTextLayersAndLinetypes() throws Exception {
        fileItem("FILE_OPEN", new File(getClass().getResource("ac1015.dwg").toURI()));
        assertEquals(List.of("E_Line walls/red by-layer 10,20,0 30,20,0",
            "E_Ellipse walls/red lime 50,20,0 r5,5",
            "E_Arc walls/red by-layer 70,20,0 r4,4 a0+1.57",
            "E_Ellipse walls/red red 90,20,0 r6,3",
            "E_Text notes/blue by-layer 10,40,0 'Hello DWG'"), describe(dwg()));
        E_Linetype dashed = dwg().get(0).getLinetype();
        // The dwg's linetype is read with its name and dash pattern, and the line's layer holds
        // the same linetype.
        assertEquals("dashed", dashed.getName());
        assertEquals("0.5,0.25", dashed.getDashPattern());
        assertEquals(dashed, dwg().get(0).getNttLayer().getLinetype());
        // the text's height 5 is twice the font size
        assertEquals(2, ((E_Text) dwg().get(4)).getScale(), 1e-9);
    }

    @Test(timeout = 90000)
    public void openReportsAMissingFileAnOtherDwgVersionAndBadRecords() throws Exception {
        File missing = file("missing.ntt");
        menu(msg("FILE_OPEN"));
        choose(missing);
        // A missing file only shows the message and adds no tab.
        closeAnswered(Messages.getMessage("FILE_NOT_FOUND", missing.getPath()));
        assertEquals(1, (int) onEdt(() -> tabsPane().getTabCount()));
        openBad(write("r14.dwg", "AC1014\0\0\0\0\0\0"), "Invalid or unsupported version: AC1014");
        openBad(write("bad.dxf", "0\nSECTION\n2\nENTITIES\n0\nSHAPE\n0\nLINE\n10\n1\n20\n2\n11\n3\n21\n4\n"
            + "0\nENDSEC\n0\nEOF\n"), "Line 6 - Can't read entity: SHAPE");
        openBad(write("bad.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"><line x1=\"1\" y1=\"-2\" x2=\"3\" y2=\"-4\"/>"
            + "<path d=\"M 0,0 X 5,5\"/></svg>"), "Invalid attribute 'path.d':\nM 0,0 X 5,5");
        // l 1 3 names a third vertex where the file has two; l 1 2 is kept.
        openBad(write("bad.obj", "v 1 2 0\nv 3 4 0\nl 1 3\nl 1 2\n"), "Invalid element:\nl 1 3");
    }

    // ------------------------------------------------------------------ helpers

    /** Opens a file with a bad record: the reader's message, then the rest of the drawing in a new tab. */
    private static void openBad(File file, String message) {
        menu(msg("FILE_OPEN"));
        choose(file);
        closeAnswered(message);
        settle();
        assertEquals(file, panel().getFile());
        // The dwg with an unsupported version gives no entity; every other bad file keeps exactly
        // one.
        assertEquals(file.getName().endsWith(".dwg") ? 0 : 1, dwg().size());
    }

    private static void closeAnswered(String message) {
        JDialog d = dialog(message);
        // The message dialog is disposed rather than answered, so its buttons don't matter.
        onEdt(() -> { d.dispose(); return null; });
    }

    /** The tab's drawing: one entity of each type, on a red layer named after the format. */
    private static E_Ntt[] drawing(String format) {
        // All entities share this red layer named after the format, so a round trip also checks
        // layers.
        E_NttLayer layer = new E_NttLayer(format);
        layer.setNttColor(E_NttColor.RED);
        E_Vt z = new E_Vt(0, 0, 1);
        E_Block block = new E_Block("B" + format);
        block.add(new E_Line(0, 0, 0, 1, 1, 0));
        // The insert at (50,50) uses a one-line block named B plus the format and carries one
        // magenta attribute.
        E_Insert insert = new E_Insert(block, 50, 50, 0, z, 1, 0);
        E_Attrib attrib = new E_Attrib("TAG", "prompt", "value", 1, -1, 0, z, 0, 0, 0);
        attrib.setNttColor(E_NttColor.MAGENTA);
        insert.getAttributes().add(attrib);
        E_Ntt[] ntts = { new E_Line(0, 0, 0, 10, 0, 0), new E_Polyline(vts(0, 0, 5, 5, 10, 0)),
            new E_Polygon(vts(20, 0, 25, 5, 30, 0)), new E_Bezier(vts(0, 20, 5, 25, 10, 25, 15, 20)),
            new E_SPolygon(vts(20, 20, 25, 25, 30, 20, 25, 15)), new E_Spline(vts(40, 20, 45, 25, 50, 20, 55, 15)),
            new E_Ellipse(0, 40, 0, z, 5, 5, 0), new E_Ellipse(20, 40, 0, z, 6, 3, 0),
            new E_Arc(40, 40, 0, z, 5, 5, 0, 0, Math.PI / 2), new E_Text("hello", 0, 60, 0, z, 0, 0, 0), insert,
            new E_Dim(0, 80, 0, 0, 10, z, 0, 0, 0) };
        E_NttColor[] colors = { E_NttColor.BLUE, E_NttColor.YELLOW, E_NttColor.CYAN, E_NttColor.MAGENTA };
        for (int i = 0; i < ntts.length; i++) {
            ntts[i].setNttLayer(layer);
            // Colours cycle blue, yellow, cyan, magenta by index, so the twelve entities get each
            // colour three times.
            ntts[i].setNttColor(colors[i % colors.length]);
        }
        return ntts;
    }

    private static E_Vt[] vts(double... xy) {
        // Pairs the values into points with z 0; halving the length drops a trailing odd value.
        E_Vt[] vts = new E_Vt[xy.length / 2];
        for (int i = 0; i < vts.length; i++) vts[i] = new E_Vt(xy[2 * i], xy[2 * i + 1], 0);
        return vts;
    }

    /** Save As the drawing in a new tab, close it, Open the file again: the new tab's entities. */
    private static List<String> roundTrip(String format, E_Ntt... ntts) {
        newTab();
        // Added in a new tab, so the first tab's drawing is left alone.
        dwg().add(ntts);
        File file = file("round." + format);
        fileItem("FILE_SAVE_AS", file);
        menu(msg("FILE_CLOSE"));
        fileItem("FILE_OPEN", file);
        assertEquals(file, panel().getFile());
        // The reopened entities must be new objects, so the comparison reads the file and not the
        // originals.
        assertNotSame(ntts[0], dwg().get(0));
        return describe(dwg());
    }

    private static List<String> describe(E_Dwg dwg) {
        E_Ntt[] ntts = new E_Ntt[dwg.size()];
        for (int i = 0; i < ntts.length; i++) ntts[i] = dwg.get(i);
        return describe(ntts);
    }

    private static List<String> describe(E_Ntt... ntts) {
        List<String> list = new ArrayList<>();
        for (E_Ntt n : ntts) list.add(describe(n));
        return list;
    }

    /** Type, layer/colour, colour, points, radii, angles, text, block and attributes. */
    private static String describe(E_Ntt n) {
        StringBuilder s = new StringBuilder(n.getClass().getSimpleName());
        E_NttLayer layer = n.getNttLayer();
        s.append(' ').append(layer == null ? "-" : layer.getName() + "/" + layer.getNttColor().getName());
        s.append(' ').append(n.getNttColor() == null ? "-" : n.getNttColor().getName());
        // A line gives its two ends and a polyline its vertices; anything else is taken as
        // E_PlanarNtt and gives its origin.
        E_Vt[] points = n instanceof E_Line ? new E_Vt[] { ((E_Line) n).getP1(), ((E_Line) n).getP2() }
            : n instanceof E_Polyline ? ((E_Polyline) n).getVts()
            : new E_Vt[] { ((E_PlanarNtt) n).getOrigin(new E_Vt()) };
        for (E_Vt p : points) s.append(' ').append(round(p.getX())).append(',').append(round(p.getY())).append(',')
            .append(round(p.getZ()));
        if (n instanceof E_Ellipse)
            s.append(" r").append(round(((E_Ellipse) n).getRadiusX())).append(',').append(round(((E_Ellipse) n).getRadiusY()));
        if (n instanceof E_Arc)
            s.append(" a").append(round(((E_Arc) n).getAngleStart())).append('+').append(round(((E_Arc) n).getAngle()));
        if (n instanceof E_Dim) s.append(" d").append(round(((E_Dim) n).getDistance()));
        if (n instanceof E_Text) s.append(" '").append(((E_Text) n).getValue()).append("'");
        if (n instanceof E_Insert) {
            // An insert adds its block's name and each attribute described in brackets.
            s.append(' ').append(((E_Insert) n).getBlock().getName());
            for (String a : describe(((E_Insert) n).getAttributes())) s.append(" [").append(a).append(']');
        }
        return s.toString();
    }

    private static String round(double v) {
        // Rounds to two decimals and drops a trailing .0: PI gives 3.14, 10.0 gives 10.
        String s = Double.toString(Math.round(v * 100) / 100.0 + 0.0);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static String msg(String key) { return Messages.getMessage(key); }

    /**
     * Reads the tab pane from the tabs component's field named Tabs.
     */
    private static JTabbedPane tabsPane() { return field(tabs(), "Tabs"); }

    private static String tabText(JTabbedPane tabs, int i) {
        // Each About tab is a scroll pane around a text area.
        return ((JTextArea) ((JScrollPane) tabs.getComponentAt(i)).getViewport().getView()).getText();
    }

    private static File file(String name) {
        // Made absolute and deleted, so no file from an earlier run is found.
        File file = new File(name).getAbsoluteFile();
        file.delete();
        return file;
    }

    private static File write(String name, String text) throws Exception {
        File file = file(name);
        // ISO-8859-1 maps each character to one byte, so the NUL characters of the dwg header are
        // written as zero bytes.
        Files.writeString(file.toPath(), text, StandardCharsets.ISO_8859_1);
        return file;
    }

    private static void newTab() {
        menu(msg("FILE_NEW"));
        settle();
    }

    /** Clicks a File menu item and answers its file chooser with the file. */
    private static void fileItem(String key, File file) {
        menu(msg(key));
        choose(file);
        settle();
    }

    /** Draws a line with the Commands plug-in's Line command, which marks the tab unsaved. */
    private static void drawLine() {
        // The line command's name comes from the Commands plug-in's messages, not from the main
        // program's messages imported above.
        menu(zalsaro.commands.messages.Messages.getMessage("DRAW_LINE"));
        answer("0,0");
        answer("10,0");
        escape();
        waitIdle();
    }

    /** Waits until no file chooser shows, the menu action has returned and the tab is idle. */
    private static void settle() {
        // True only once no showing window holds a file chooser.
        waitFor("the file chooser to close", () -> onEdt(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w.isShowing() && find(w, c -> c instanceof JFileChooser) != null) return null;
            return true;
        }));
        // An empty task then runs after the menu action on the event thread, and the tab is waited
        // on until idle.
        onEdt(() -> null);
        waitIdle();
    }
}

package zalsaro.zalsaro.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import zalsaro.cad.Cad;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Display;

/**
 * Test helper: starts the real program through {@link Cad#main} (Main's own wiring of Desk,
 * DocumentTabs and the plug-ins) once per JVM, and drives it as a user does: menu items, the
 * command bar, canvas clicks, dialogs and file choosers. The main window is never closed, since
 * that ends the JVM.
 */
public class ProgramDriver {
    public static final long TIMEOUT = 20000;
    private static JFrame frame;
    /** Wait counts already answered, per command thread, so each answer meets a new wait. */
    private static final Map<Long, Long> answered = new HashMap<>();

    /** Starts the program on the given files (none: the prototype and the About dialog). */
    public static synchronized JFrame start(String... args) {
        if (frame == null) {
            Cad.main(args);
            frame = (JFrame) waitFor("main window", () -> {
                for (Frame f : Frame.getFrames())
                    if (f instanceof JFrame && f.isShowing() && ((JFrame) f).getJMenuBar() != null) return f;
                return null;
            });
            waitIdle();
        }
        return frame;
    }

    /**
     * Starts the program through another of its starts (the viewer, the applet, Web Start), once
     * per JVM; the frame is then the first showing window that holds a drawing tab.
     */
    public static synchronized JFrame start(Runnable launch) {
        if (frame == null) {
            launch.run();
            frame = (JFrame) waitFor("a window with a drawing", () -> onEdt(() -> {
                for (Frame f : Frame.getFrames())
                    if (f instanceof JFrame && f.isShowing() && find(f, c -> c instanceof CommandPanel) != null) return f;
                return null;
            }));
            waitIdle();
        }
        return frame;
    }

    public static JFrame frame() { return frame; }

    /** The command panel of the selected tab. */
    public static CommandPanel panel() {
        return waitFor("a drawing tab", () -> onEdt(() -> (CommandPanel) find(frame.getContentPane(),
            c -> c instanceof CommandPanel && c.isShowing())));
    }

    public static DocumentTabs tabs() { return ((Desk) panel().getDesk()).getItemsActions().getController(); }
    public static E_Display display() { return panel().getCanvas().getDisplay(); }
    public static E_Dwg dwg() { return display().getDwg(); }
    public static E_Control control() { return panel().getControl(); }

    /** Waits until no tab loads or saves and no command runs. */
    public static void waitIdle() {
        waitFor("the program to be idle", () -> {
            CommandPanel p = panel();
            E_Control c = p.getControl();
            return !p.isLoading() && !p.isConfirming() && c.getCurrentCommand() == null
                && waitingThread(c) == null ? Boolean.TRUE : null;
        });
        onEdt(() -> null);
    }

    // ------------------------------------------------------------------ menus and buttons

    /** Clicks the menu item with this text (the first one, searching every menu), as a user does. */
    public static void menu(String text) {
        JMenuItem item = onEdt(() -> findItem(frame.getJMenuBar(), text));
        if (item == null) throw new AssertionError("no menu item " + text);
        settle();
        SwingUtilities.invokeLater(item::doClick);
    }

    /**
     * Waits until the running command ends or waits for input: one still finishing would take the
     * Esc that a new command sends it too late (leaving it to cancel the new one), or miss a click.
     */
    private static void settle() {
        E_Control c = control();
        E_Command running = c.getCurrentCommand();
        Thread t = running == null ? null : running.getThread();
        if (t != null) waitFor("the running command to end or wait", () -> {
            ThreadInfo w = waitingThread(c);
            return !t.isAlive() || w != null && w.getThreadId() == t.getId() ? Boolean.TRUE : null;
        });
    }

    public static JMenuItem findItem(MenuElement menu, String text) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenuItem && !(e instanceof JMenu) && text.equals(((JMenuItem) e).getText()))
                return (JMenuItem) e;
            JMenuItem found = findItem(e, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for a showing button with this text or tooltip in the container, and clicks it. */
    public static void click(Container in, String text) {
        AbstractButton b = waitFor("a button " + text, () -> onEdt(() -> (AbstractButton) find(in, c -> c instanceof AbstractButton
            && c.isShowing() && (text.equals(((AbstractButton) c).getText()) || text.equals(((JComponent) c).getToolTipText())))));
        SwingUtilities.invokeLater(b::doClick);
    }

    // ------------------------------------------------------------------ the command bar

    /** Waits until a command waits for input, then types the text and presses OK. */
    public static void answer(String text) {
        E_Control c = control();
        ThreadInfo t = awaitInput(c);
        JTextField input = field(panel(), "inputField");
        onEdt(() -> { input.setText(text); return null; });
        answered.put(t.getThreadId(), t.getWaitedCount());
        c.enterPressed();
    }

    /** Waits until a command waits for input, then presses Esc. */
    public static void escape() {
        E_Control c = control();
        ThreadInfo t = awaitInput(c);
        answered.put(t.getThreadId(), t.getWaitedCount());
        c.escPressed();
    }

    /** The prompt shown while a command waits for input. */
    public static String prompt() {
        awaitInput(control());
        JLabel label = field(panel(), "promptLabel");
        return onEdt(label::getText);
    }

    private static ThreadInfo awaitInput(E_Control c) {
        return waitFor("a command waiting for input", () -> {
            ThreadInfo t = waitingThread(c);
            return t != null && t.getWaitedCount() > answered.getOrDefault(t.getThreadId(), -1L) ? t : null;
        });
    }

    /** The thread waiting on the control's monitor for input, or null. */
    private static ThreadInfo waitingThread(E_Control c) {
        int id = System.identityHashCode(c);
        for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            LockInfo lock = t.getLockInfo();
            if (t.getThreadState() == Thread.State.WAITING && lock != null && lock.getIdentityHashCode() == id
                && lock.getClassName().equals(E_Control.class.getName()))
                return t;
        }
        return null;
    }

    // ------------------------------------------------------------------ the canvas

    /** The canvas point of a world point in the current view. */
    public static java.awt.Point toScreen(double x, double y, double z) {
        E_Display d = display();
        E_Vt v = new E_Vt(x, y, z);
        v.transform(d.getViewTransformation(false, new E_Mt()));
        int h = panel().getCanvas().getHeight();
        return new java.awt.Point((int) Math.round(v.getX()), (int) Math.round(h - v.getY()));
    }

    /** A left click at a canvas point: press, then release once the command has taken the press. */
    public static void clickAt(java.awt.Point p) { dragAt(p, p); }

    /** A left-button drag from one canvas point to another: a window selection. */
    public static void dragAt(java.awt.Point from, java.awt.Point to) {
        settle();
        E_Control c = control();
        ThreadInfo before = waitingThread(c);
        if (before != null) answered.put(before.getThreadId(), before.getWaitedCount());
        mouse(MouseEvent.MOUSE_MOVED, from, 0);
        mouse(MouseEvent.MOUSE_PRESSED, from, InputEvent.BUTTON1_DOWN_MASK);
        ThreadInfo t = awaitInput(c);
        answered.put(t.getThreadId(), t.getWaitedCount());
        mouse(MouseEvent.MOUSE_RELEASED, to, 0);
    }

    /** A left click on a world point. */
    public static void pick(double x, double y) { clickAt(toScreen(x, y, 0)); }

    /** Moves the mouse over a world point, so the cursor stands there. */
    public static void moveTo(double x, double y) { mouse(MouseEvent.MOUSE_MOVED, toScreen(x, y, 0), 0); }

    /** Turns the mouse wheel by this many steps over a world point. */
    public static void wheel(double x, double y, int steps) {
        java.awt.Point p = toScreen(x, y, 0);
        DeskCanvas canvas = panel().getCanvas();
        onEdt(() -> {
            canvas.dispatchEvent(new java.awt.event.MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL,
                System.currentTimeMillis(), 0, p.x, p.y, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, steps));
            return null;
        });
    }

    /** Sends one mouse event (move, press, drag or release) to the canvas at a canvas point. */
    public static void mouseAt(int id, java.awt.Point p, int mods) { mouse(id, p, mods); }

    private static void mouse(int id, java.awt.Point p, int mods) {
        DeskCanvas canvas = panel().getCanvas();
        onEdt(() -> {
            canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false,
                id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
            return null;
        });
    }

    // ------------------------------------------------------------------ dialogs

    /** Waits for a showing dialog whose title or content holds this text. */
    public static JDialog dialog(String text) {
        return waitFor("a dialog with " + text, () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && (text.equals(((JDialog) w).getTitle())
                    || find(w, c -> c instanceof JLabel && text.equals(((JLabel) c).getText())) != null
                    || find(w, c -> c instanceof JOptionPane && text.equals(String.valueOf(((JOptionPane) c).getMessage()))) != null))
                    return (JDialog) w;
            return null;
        }));
    }

    /** Waits for a file chooser, picks the file and approves it. */
    public static void choose(java.io.File file) {
        JFileChooser chooser = waitFor("a file chooser", () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing()) {
                    Component c = find(w, x -> x instanceof JFileChooser);
                    if (c != null) return (JFileChooser) c;
                }
            return null;
        }));
        SwingUtilities.invokeLater(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
    }

    /** Closes every dialog that is still showing, so the next test starts clean. */
    public static void closeDialogs() {
        onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) w.dispose();
            return null;
        });
    }

    // ------------------------------------------------------------------ plumbing

    public static Component find(Container in, java.util.function.Predicate<Component> test) {
        for (Component c : in.getComponents()) {
            if (test.test(c)) return c;
            if (c instanceof Container) {
                Component found = find((Container) c, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object of, String name) {
        try {
            for (Class<?> k = of.getClass(); k != null; k = k.getSuperclass())
                for (Field f : k.getDeclaredFields())
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return (T) f.get(of);
                    }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no field " + name);
    }

    public static <T> T onEdt(Callable<T> call) {
        if (SwingUtilities.isEventDispatchThread()) {
            try { return call.call(); } catch (Exception e) { throw new AssertionError(e); }
        }
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try { result.set(call.call()); } catch (Exception e) { throw new RuntimeException(e); }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    /** Polls until the call gives non-null, or fails after {@link #TIMEOUT}. */
    public static <T> T waitFor(String what, Callable<T> call) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            try {
                T t = call.call();
                if (t != null) return t;
            } catch (Exception | AssertionError e) {
                if (System.currentTimeMillis() > end) throw new AssertionError("waiting for " + what, e);
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // ------------------------------------------------------------------ command reports and input dialogs

    /** The text a command left in the command bar (its report), once the program is idle. */
    public static String status() {
        waitIdle();
        JTextField input = field(panel(), "inputField");
        return onEdt(input::getText);
    }

    /** Waits for an input dialog with a value list (scale, angle), chooses this value and presses OK. */
    public static void inputDialog(String value) {
        JDialog d = waitFor("an input dialog", () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && "".equals(((JDialog) w).getTitle())
                    && find(w, c -> c instanceof JComboBox) != null)
                    return (JDialog) w;
            return null;
        }));
        onEdt(() -> { ((JComboBox<?>) find(d, c -> c instanceof JComboBox)).setSelectedItem(value); return null; });
        click(d, zalsaro.zalsaro.messages.Messages.getMessage("OK"));
    }

    /** Waits for the styled-text editor, types this text into it and gives back its window. */
    public static Window typeText(String text) {
        JTextPane pane = waitFor("a text editor", () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, c -> c instanceof JTextPane) != null)
                    return (JTextPane) find(w, c -> c instanceof JTextPane);
            return null;
        }));
        type(pane, text);
        return SwingUtilities.getWindowAncestor(pane);
    }

    /** The named field of the running command (a dialog's widget), once the command has set it. */
    public static <T> T commandField(String name) {
        return waitFor("the command's " + name, () -> field(control().getCurrentCommand(), name));
    }

    /** Types the text into a text field or pane of a dialog, replacing what it holds. */
    public static void type(javax.swing.text.JTextComponent into, String text) {
        onEdt(() -> { into.setText(text); return null; });
    }
}

package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import java.awt.Window;

import javax.swing.JFileChooser;

import org.junit.Test;

import zalsaro.cad.CadApplet;
import zalsaro.zalsaro.messages.Messages;

/** The applet start opens the main window; an applet from no known site runs read-only. */
public class AppletStartTest {
    @Test(timeout = 60000)
    public void appletOpensMainWindowReadOnly() {
        assertNotNull(start(() -> new CadApplet().start()).getJMenuBar());
        // Save on the new drawing asks for a name, unless saving is refused
        menu(Messages.getMessage("FILE_SAVE"));
        onEdt(() -> null);
        assertNull(onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, c -> c instanceof JFileChooser) != null) return w;
            return null;
        }));
        closeDialogs();
    }
}

package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import javax.swing.JFrame;

import org.junit.Test;

import zalsaro.zalsaro.messages.Messages;

/** The bare start opens the main window, every plug-in's menu items, a drawing tab and About. */
public class StartTest {
    @Test(timeout = 60000)
    public void bareStartShowsWindowMenusTabAndAbout() {
        JFrame frame = start();
        assertTrue(frame.isShowing());
        // FileMenu, ViewMenuController, MenuApplication and the Commands plug-in
        for (String item : new String[] { Messages.getMessage("FILE_OPEN"), Messages.getMessage("VIEW_GRID"),
                Messages.getMessage("FILE2_PRINT_PREVIEW"), zalsaro.commands.messages.Messages.getMessage("DRAW_LINE") })
            assertNotNull(item, onEdt(() -> findItem(frame.getJMenuBar(), item)));
        assertEquals(E_FileManager.PROTOTYPE, panel().getFile().getName());
        assertTrue(frame.getTitle().contains(E_FileManager.PROTOTYPE));
        assertNotNull(dialog(Messages.getMessage("ABOUT_VERSION")));
        closeDialogs();
    }
}

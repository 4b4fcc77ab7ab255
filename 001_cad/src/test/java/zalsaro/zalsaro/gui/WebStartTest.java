/*
 * Checks that the Web Start entry ignores zalsaro.properties. It writes a file that would drop the
 * Commands plug-in, expects the Draw Line menu item anyway, and checks that the file bytes are
 * unchanged.
 */
package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import zalsaro.cad.CadWebStart;

/** The Web Start start opens the main window and neither reads nor writes zalsaro.properties. */
public class WebStartTest {
    @Test(timeout = 60000)
    public void webStartIgnoresPropertiesFile() throws Exception {
        Path props = Paths.get("zalsaro.properties");
        // Null marks a file that was absent, so the finally block deletes it rather than writing
        // it back.
        byte[] before = Files.exists(props) ? Files.readAllBytes(props) : null;
        // read, this file would drop the Commands plug-in
        Files.write(props, "applications=\n".getBytes());
        try {
            start(() -> CadWebStart.main(new String[0]));
            assertNotNull(onEdt(() -> findItem(frame().getJMenuBar(),
                zalsaro.commands.messages.Messages.getMessage("DRAW_LINE"))));
            assertEquals("applications=\n", new String(Files.readAllBytes(props)));
        } finally {
            if (before == null) Files.delete(props); else Files.write(props, before);
        }
        closeDialogs();
    }
}

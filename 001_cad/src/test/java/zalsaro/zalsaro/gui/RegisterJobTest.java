package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertNotNull;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

import zalsaro.zalsaro.messages.Messages;

/** About → Register with the registration server out of reach says so. */
public class RegisterJobTest {
    static {
        // an empty hosts file: the server's name resolves nowhere, whatever this machine runs
        try {
            File hosts = File.createTempFile("hosts", "");
            hosts.deleteOnExit();
            System.setProperty("jdk.net.hosts.file", hosts.getPath());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test(timeout = 60000)
    public void registerWithoutServerShowsConnectMessage() {
        start();
        click(dialog(Messages.getMessage("ABOUT_VERSION")), Messages.getMessage("REGISTER"));
        assertNotNull(dialog(Messages.getMessage("REGISTER_CONNECT")));
        closeDialogs();
    }
}

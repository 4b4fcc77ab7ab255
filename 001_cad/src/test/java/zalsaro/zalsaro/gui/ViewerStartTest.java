package zalsaro.zalsaro.gui;

import static org.junit.Assert.assertEquals;
import static zalsaro.zalsaro.gui.ProgramDriver.*;

import org.junit.Test;

import zalsaro.zalsaro.commands.MenuApplication;

/** The viewer shows its class resource sample.ntt, and its buttons act on the drawing. */
public class ViewerStartTest {
    @Test(timeout = 60000)
    public void viewerShowsSampleAndZoomsIn() {
        start(() -> E_Viewer.main(new String[0]));
        assertEquals(3, dwg().size()); // the sample's polygon, circle and line
        double size = display().getViewport().getSize();
        click(frame(), MenuApplication.ActionId.VIEW2_ZOOMP.toString());
        waitFor("the zoom", () -> display().getViewport().getSize() < size ? true : null);
        waitIdle();
    }
}

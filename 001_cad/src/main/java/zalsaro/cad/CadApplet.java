package zalsaro.cad;

import javax.swing.JApplet;

import zalsaro.zalsaro.gui.Main;

public class CadApplet extends JApplet {
    @Override
    public void start()
    {
        // Opens the main window in a frame of its own; the applet's code base decides read-only.
        Main.open(this, false);
    }
}

// Example: does a browser's part for the applet start zalsaro.cad.CadApplet, and no more: puts the
// applet in a frame and calls init() and start(). Without a browser the applet has no code base,
// so it runs as an applet from a foreign site does: read-only.
//     java -cp 001_cad/target/zalsaro.jar examples/AppletFrame.java

import javax.swing.JFrame;

import zalsaro.cad.CadApplet;

public class AppletFrame {
    public static void main(String[] args) {
        CadApplet applet = new CadApplet();
        JFrame frame = new JFrame("CadApplet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        frame.setSize(320, 200);
        frame.setVisible(true);
        applet.init();
        applet.start();
    }
}

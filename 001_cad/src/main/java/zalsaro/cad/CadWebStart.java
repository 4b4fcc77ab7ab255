package zalsaro.cad;

import zalsaro.zalsaro.gui.Main;

public class CadWebStart {
    public static void main(String[] args)
    {
        // The Web Start start: Main reads and writes no local zalsaro.properties.
        Main.main_ws(args);
    }
}

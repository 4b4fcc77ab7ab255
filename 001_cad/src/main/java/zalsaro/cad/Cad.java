/*
 * Program entry point that passes its command-line arguments unchanged to the GUI's main method.
 */
package zalsaro.cad;

import zalsaro.zalsaro.gui.Main;

public class Cad {
    public static void main(String[] args)
    {
        Main.main(args);
    }
}

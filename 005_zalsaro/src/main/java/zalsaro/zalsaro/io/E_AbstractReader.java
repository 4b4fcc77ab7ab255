/*
 * Declares the loading operations each reader format must supply. Each source, whether a file, a
 * resource name or a resource found through a class, can be read into a bare drawing or into a
 * display.
 */
package zalsaro.zalsaro.io;

import java.io.File;

import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.format.BaseReader;
import zalsaro.zalsaro.tools.E_Display;

public abstract class E_AbstractReader extends BaseReader {
    public abstract void open(File file, E_Dwg dwg);
    public abstract void open(String resource, E_Dwg dwg);
    public abstract void open(Class cls, String resource, E_Dwg dwg);

    public abstract void open(File file, E_Display display);
    public abstract void open(String resource, E_Display display);
    public abstract void open(Class cls, String resource,
                              E_Display display);
}

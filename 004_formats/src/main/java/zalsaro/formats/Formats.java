/*
 * Registers the SVG, DXF, DWG and Wavefront formats with the desk's file manager when the
 * application loads; it has no id class and handles no actions.
 */
package zalsaro.formats;

import zalsaro.zalsaro.gui.E_FileManager;
import zalsaro.zalsaro.tools.E_Application;
import zalsaro.zalsaro.tools.E_Command;

/**
 * Import/export file formats
 */
public class Formats extends E_Application
{
/* ************************************************************************** */

    public void onLoad()
    {
        E_FileManager manager = getDesk().getFileManager();

        // Each call ties a file extension and a description to a writer class and a reader class.
        manager.addFormat( "svg", "Scalable Vector Graphics (SVG)", SVGWriter.class, SVGReader.class );
        manager.addFormat( "dxf", "AutoCAD (DXF)", DxfWriter.class, DxfReader.class );
        manager.addFormat( "dwg", "AutoCAD 2000", DwgWriter.class, DwgReader.class );
        manager.addFormat( "obj", "Wavefront", ObjWriter.class, ObjReader.class );
    }

    public Class getIdClass()
    {
        return null;
    }

    public E_Command onAction( String actionId )
    {
        return null;
    }

} // main

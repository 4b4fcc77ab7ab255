/*
 * Saves a drawing as an NTT file. save(File) opens the output, hands the paper, viewport,
 * parameters and drawing to the inherited save, then writes the footer and closes the file. The
 * overridden init, beginSection, endSection and store all use the stream that init creates, so
 * init must run before any of them and before writeFooter.
 */
package zalsaro.zalsaro.format;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.io.E_AbstractWriter;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.tools.E_Parameters;

//============================================================================
// NTT file writer.  Writes an NTT file.
//============================================================================
public class NttWriter extends E_AbstractWriter
{
  /**
   * Output stream.
   */
  private DataOutputStream dos;
  
  /**
   * NTT file stream.
   */
  private Stream s;
  
  /**
   * Returns false if the file cannot be opened or any write fails; the output is closed in both
   * cases once it has been opened, and a failed write can leave a partial file.
   */
  @Override
  public boolean save(E_Paper paper, E_Viewport viewport, E_Parameters parameters, E_Dwg dwg, File file)
  {
    boolean ok = true;
    
    try {
      // Open the output stream.
      dos = new DataOutputStream(new FileOutputStream(file));
    }
    catch (IOException ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(parentComponent, ex.getMessage());
      return false;
    }
    
    try
    {
      // Save the drawing database.
      save(paper, viewport, parameters, dwg);
      
      // The footer follows all content, so it is written only when the whole drawing was saved
      // without an IOException.
      s.writeFooter();
    }
    catch (IOException ex) {
      ok = false;
      ex.printStackTrace();
      JOptionPane.showMessageDialog(parentComponent, ex.getMessage());
    } 
    finally
    {
      try {
        // Close the output stream.
        dos.close();
      }
      catch (IOException ex) {
        ex.printStackTrace();
        JOptionPane.showMessageDialog(parentComponent, ex.getMessage());
      }
    }
    
    return ok;
  }
  
  /**
   * Wraps the output opened in save(File), so it works only while that call is in progress.
   */
  @Override
  protected void init(Object[][] version) throws IOException
  {
    // Create the NTT stream.
    s = new Stream(dos, version);
    
    // Write the header for the NTT stream.
    s.writeHeader();
  }
  
  /**
   * Compares exact classes, so subclasses and all entity classes fall into the entities group.
   */
  @Override
  protected void beginSection(Class cls) throws IOException
  {
    Element group;
    
    if (cls == E_Block.class) group = Element.blocks;
    else if (cls == E_NttLayer.class) group = Element.layers;
    else if (cls == E_NttColor.class) group = Element.colors;
    else if (cls == E_Linetype.class) group = Element.linetypes;
    else if (cls == E_Filltype.class) group = Element.filltypes;
    else if (cls == E_TextFont.class) group = Element.fonts;
    else group = Element.entities;
    
    s.startElement(group);
  }
  
  @Override
  protected void endSection() throws IOException
  {
    s.endElement();
  }
  
  /**
   * Delegates to Element.writeStorable, which wraps the storable's attributes in its element.
   */
  @Override
  protected void store(E_Storable storable) throws IOException
  {
    Element.writeStorable(s, storable);
  }
}

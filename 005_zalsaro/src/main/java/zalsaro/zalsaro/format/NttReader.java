/*
 * Loads an NTT file into a drawing, either one given directly or a display's drawing. The source
 * can be a file, a URI string or a class resource. After a valid header, each top-level storable
 * is read in turn until an EOFException: entities are added to the drawing, while blocks and
 * properties are merged by name into the inherited items store and registered with the stream.
 * Errors are reported in message dialogs rather than thrown.
 */
package zalsaro.zalsaro.format;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;

import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_NttProperty;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.io.E_AbstractReader;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.tools.E_Display;

//============================================================================
// NTT file reader.  All the graphics items described in the NTT file format 
// are loaded and stored to a database.
//============================================================================
public class NttReader extends E_AbstractReader
{
  @Override
  public void open(File file, E_Dwg dwg) {
    openStream(file, null, null, dwg);
  }
	
  /**
   * The string is parsed as a URI, not as a plain file path.
   */
  @Override
  public void open(String filename, E_Dwg dwg) {
    openStream(null, null, filename, dwg);
  }
  
  @Override
  public void open(Class cls, String name, E_Dwg dwg) {
    openStream(null, cls, name, dwg);
  }

  @Override
  public void open(File file, E_Display destination) {
    openStream(file, null, null, destination);
  }
  
  @Override
  public void open(String filename, E_Display destination) {
    openStream(null, null, filename, destination);
  }
  
  @Override
  public void open(Class cls, String name, E_Display destination) {
    openStream(null, cls, name, destination);
  }
  
  /**
   * Only one source is used, checked in this order: the File, then the class resource, then the
   * name as a URI. Any failure to open shows the message and returns before the drawing is
   * touched.
   */
  private void openStream(File file, Class cls, String name, Object destination)
  {
    DataInputStream dis;
    	
    try {
      if (file != null)
        dis = new DataInputStream(new FileInputStream(file));
      else if (cls != null)
        dis = new DataInputStream(cls.getResourceAsStream(name));
      else
        dis = new DataInputStream(new FileInputStream(new File(new URI(name))));
    }
    catch (Exception ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(parentComponent, ex.getMessage());
      return;
    }
    
    Stream s = new Stream(dis, new Object[][] { null, null, null, null, null, null }, this);
    
    // A bad header closes the input and returns before the display's drawing is cleared, so the
    // current drawing survives.
    if (!s.readHeader())
    {
      JOptionPane.showMessageDialog(parentComponent, "Invalid or unsupported image file format!");
      try {
        dis.close();
      }
      catch (IOException ex) {
        ex.printStackTrace();
      }
      return;
    }
    
    // Clean up the current drawing.
    E_Dwg dwg;
    E_Display d = null;
    
    // A display's drawing is cleared and the display is passed on, so Paper, Viewport and
    // Parameters are read into its objects. A bare E_Dwg is not cleared, so entities are appended,
    // and those settings objects are read into new instances that the loop below ignores.
    if (destination instanceof E_Display)
    {
      d = (E_Display) destination;
      dwg = d.getDwg();
      dwg.clear();
    }
    else
      dwg = (E_Dwg) destination;
    
    E_Storable storable;
    
    try
    {
    	// Only an EOFException ends the loop normally; any other IOException leaves it through the
    	// outer catch, keeping the entities already added.
    	while (true)
      {
        try {
          // Read the storable.
          storable = Element.readStorable(s, d, null);
        }
        catch (EOFException ex) {
          break;
        }

        // Entities are added one at a time as one-element arrays.
        if (storable instanceof E_Ntt)
        {
          // Public entity (line, polyline, polygon, Bezier, spline, S-polygon, dimension, ellipse, arc, hatch, text, block insertion)
          dwg.add(new E_Ntt[] { (E_Ntt) storable });
        }
        else if (storable instanceof E_Block)
        {
          // Read block and all its entitites.
          readBlock(s, (E_Block) storable);
        }
        else if (storable instanceof E_NttProperty)
        {
          // Item property (layer, color, linetype, filltype, font)
          readProperty(s, (E_NttProperty) storable);
        }
      }
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(parentComponent, ex.getMessage());
    }
    finally
    {
      try {
        dis.close();
      }
      catch (IOException ex) {
        ex.printStackTrace();
        JOptionPane.showMessageDialog(parentComponent, ex.getMessage());
      }
    }
  }
  
  /**
   * When a block of the same name is already in items, the existing one is kept, the name is
   * reported and the block just read is discarded; the kept block is the one registered with the
   * stream.
   */
  private void readBlock(Stream s, E_Block block)
  {
    E_Block b = items.getBlock(block.getName());
		
    if (b != null)
    	showExistingItemName(b);
		else
    {
      b = block;
      items.add(b);
    }
    
    s.addBlock(b);
  }
  
  /**
   * Looks the name up in the store that matches the property's class; anything that is not one of
   * the first four classes is looked up and registered as a font.
   */
  private void readProperty(Stream s, E_NttProperty source)
  {
    String name = source.getName();
    E_NttProperty defined;
    
    if (source instanceof E_NttLayer)
      defined = items.getNttLayer(name);
    else if (source instanceof E_NttColor)
      defined = items.getNttColor(name);
    else if (source instanceof E_Linetype)
      defined = items.getLinetype(name);
    else if (source instanceof E_Filltype)
      defined = items.getFilltype(name);
    else
      defined = items.getTextFont(name);
    
    // A new name adds the read item. An existing name keeps the stored item, and the duplicate is
    // reported only when that item's getId() is null.
    if (defined == null)
    {
      defined = source;
      items.add(defined);
    }
    else if (defined.getId() == null)
       // An item with the same name already exists.
  	  showExistingItemName(defined);
    
    // Register the item in the NTT stream.
    if (defined instanceof E_NttLayer)
      s.addLayer((E_NttLayer) defined);
    else if (defined instanceof E_NttColor)
      s.addColor((E_NttColor) defined);
    else if (defined instanceof E_Linetype)
      s.addLinetype((E_Linetype) defined);
    else if (defined instanceof E_Filltype)
      s.addFilltype((E_Filltype) defined);
    else
      s.addFont((E_TextFont) defined);
  }
}

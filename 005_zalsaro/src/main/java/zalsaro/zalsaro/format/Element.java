/*
 * Names every element of the NTT format and converts between storables and elements. The lowercase
 * names are section groups written around lists of items, and the other names stand for single
 * storables. writeStorable picks an element from the storable's class or entity type code and lets
 * the storable write its own attributes between the element's start and end. readStorable reverses
 * this: it reads an element name, builds a placeholder storable, fills it from the attributes
 * through Tag, recurses for nested children and then finishes the read.
 */
package zalsaro.zalsaro.format;

import java.io.IOException;

import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Bezier;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dim;
import zalsaro.zalsaro.drawing.E_DimStyle;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_Path;
import zalsaro.zalsaro.drawing.E_PatternLine;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_PrintColor;
import zalsaro.zalsaro.drawing.E_SPolygon;
import zalsaro.zalsaro.drawing.E_Spline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

//=====================================================================================================
// This enumeration includes the graphics elements to be stored in the NTT format.
//=====================================================================================================
public enum Element
{
  /**
   * Constants up to PrintColor and the other capitalised names map to one storable class each in
   * readStorable.
   */
  Paper, PrintColor, Viewport, Parameters, DimStyle,
  /**
   * The lowercase group names have no case in readStorable, so reading one falls to the default
   * branch and returns null.
   */
  blocks, Block,
  layers, Layer,
  colors, Color,
  linetypes, Linetype, filltypes, Filltype, PatternLine,
  fonts, Font,
  entities,
  /**
   * BZ, BSP and BS are read as the same classes as B, SP and S, but writeStorable never selects
   * them.
   */
  L, PL, P, B, BZ, SP, BSP, S, BS, E, A, H, T, AT, D, I;
  
  /**
   * The three slots hold one shared E_Vt, and this same array is passed to the constructor of
   * every polyline-family placeholder.
   */
  private static final E_Vt[] placeholderVts = new E_Vt[3];
  /**
   * A single path given one all-zero arcTo in the static block is shared by every hatch
   * placeholder.
   */
  private static final E_Path emptyPath = new E_Path();
  
  static
  {
    // All placeholder vertices share one instance.
    placeholderVts[0] = placeholderVts[1] = placeholderVts[2] = new E_Vt();
    emptyPath.arcTo(0, 0, 0, 0, 0, 0, 0);
  }
  
  /**
   * Writes a storable to the specified NTT stream.  The storable must contain
   * an NTT element in the accompanying enumeration.
   * 
   * @param s NTT stream
   * @param storable Storable to be written
   * @throws IOException
   */
  public static void writeStorable(Stream s, E_Storable storable) throws IOException
  {
    // Stays null when no branch matches, for example an entity type code missing from the switch,
    // and that null is then passed to startElement.
    Element element = null;
    
    if (storable instanceof E_Ntt)
    {
      // Type codes are single bits, except 0, which maps to I.
      switch (((E_Ntt) storable).type)
      {
        case 1: element = L; break;
        case 2: element = PL; break;
        case 4: element = P; break;
        case 8: element = B; break;
        case 32: element = S; break;
        case 64: element = E; break;
        case 128: element = A; break;
        case 256: element = H; break;
        case 512: element = T; break;
        case 0: element = I; break;
        case 2048: element = D; break;
        case 1024: element = AT; break;
        case 16: element = SP; break;
      }
    }
    else if (storable instanceof E_Block) element = Block;
    else if (storable instanceof E_NttLayer) element = Layer;
    else if (storable instanceof E_NttColor) element = Color;
    else if (storable instanceof E_Linetype) element = Linetype;
    else if (storable instanceof E_Filltype) element = Filltype;
    else if (storable instanceof E_PatternLine) element = PatternLine;
    else if (storable instanceof E_TextFont) element = Font;
    else if (storable instanceof E_Paper) element = Paper;
    else if (storable instanceof E_PrintColor) element = PrintColor;
    else if (storable instanceof E_Viewport) element = Viewport;
    else if (storable instanceof E_Parameters) element = Parameters;
    else if (storable instanceof E_DimStyle) element = DimStyle;

    // The order matters: the element is opened before the storable writes its attributes and
    // closed only after it finishes.
    s.startElement(element);
    storable.write(s);
    s.endElement();
  }

  static E_Storable readStorable(Stream s, E_Display display, E_Storable parent) throws IOException
  {
    // First, read the element name.
    Element element = readElement(s);
    // A null element means the stream ran out of tag names, and it also ends the caller's child
    // loop.
    if (element == null) return null;
    
    E_Storable result = null;
    
    switch (element)
    {
      // With a display, Paper, Viewport, Parameters and DimStyle are read into the display's
      // existing objects; without one they are read into fresh objects.
      case Paper:
        result = display != null ? display.getPaper() : new E_Paper(); // paper
        break;
      case PrintColor:
        result = new E_PrintColor(0, 0); // print colour
        break;
      case Viewport:
        result = display != null ? display.getViewport() : new E_Viewport(); // viewport
        break;
      case Parameters:
        result = display != null ? display.getParameters() : new E_Parameters(); // drawing parameters
        break;
      case DimStyle:
        result = display != null ? display.getParameters().getDimStyle() : new E_DimStyle(); // dimension style
        break;
      case Block:
        result = new E_Block("_"); // block
        break;
      case Layer:
        result = new E_NttLayer("_"); // layer
        break;
      case Color:
        result = new E_NttColor("_", 0); // color
        break;
      case Linetype:
        result = new E_Linetype("_", 0, 0.0, false, 0, 0); // linetype
        break;
      case Filltype:
        result = new E_Filltype("_", 0, 0, 1.0f); // filltype
        break;
      case PatternLine:
        result = new E_PatternLine(0, 0, 0, 0, 0); // pattern line
        break;
      case Font:
        result = new E_TextFont("_", null, 0.0, false, 0); // text font
        break;
      case L:
        result = new E_Line(0, 0, 0, 0, 0, 0); // line
        break;
      case PL:
        result = new E_Polyline(placeholderVts); // polyline
        break;
      case P:
        result = new E_Polygon(placeholderVts); // polygon
        break;
      case B:
      case BZ:
        result = new E_Bezier(placeholderVts); // Bezier
        break;
      case S:
      case BS:
        result = new E_Spline(placeholderVts); // spline
        break;
      case SP:
      case BSP:
        result = new E_SPolygon(placeholderVts); // spline polygon
        break;
      case E:
        result = new E_Ellipse(0, 0, 0, null, 0, 0, 0); // ellipse
        break;
      case A:
        result = new E_Arc(0, 0, 0, null, 0, 0, 0, 0, 0); // arc
        break;
      case H:
        result = new E_Hatch(emptyPath); // hatch
        break;
      case T:
        result = new E_Text("", 0, 0, 0, null, 0, 0, 0); // text
        break;
      case AT:
        result = new E_Attrib("", "", "", 0, 0, 0, null, 0, 0, 0); // attribute
        break;
      case D:
        result = new E_Dim(0.0, 0.0, 0.0, 0.0, 0.0, null, 0, 0.0, 0.0); // dimension
        break;
      case I:
        result = new E_Insert(null, 0, 0, 0, null, 1, 0.0); // block insertion
        break;
      // Group names end up here, so a nested group ends the enclosing element's child list.
      default:
        // No storable for this element.
        return null;
    }
    
    // Prepare for reading with the parent storable.
    result.initRead(parent);
    
    String attr;
 
    // Read attributes.
    while (true)
    {
      attr = s.readAttrName();
      
      // "/" ends an element that has no children, and an empty name means children follow; only
      // the empty case reaches the child loop below.
      if (attr.compareTo("/") == 0 || attr.isEmpty()) break;
      
      Tag tag = null;
      
      // An unknown attribute name or a failing read only shows an error, and the loop moves on to
      // the next attribute, so one bad attribute does not abort the element.
      try {
        tag = Tag.valueOf(attr);
      }
      catch (Exception ex) {
        s.showError("Invalid attribute: " + element + "." + attr);
      }
      
      if (tag != null) {
        try {
          result.read(s, tag);
        }
        catch (Exception ex) {
          ex.printStackTrace();
          s.showError("Error reading attribute: " + element + "." + tag + "\n\n" + ex.getMessage());
        }
      }
    }
    
    if (attr.isEmpty())
    {
      // Read children.
      while (true) {
        // Each child is read recursively with this storable as its parent, and nesting is limited
        // only by the call stack.
        E_Storable child = readStorable(s, display, result);
        if (child == null) break;
        result.addStoredChild(child);
      }
    }

    // endRead runs after all attributes and children have been consumed.
    result.endRead();
    
    // Only entities that already have a layer get the legacy defaults.
    if (result instanceof E_Ntt && ((E_Ntt) result).getNttLayer() != null)
      applyLegacyDefaults(s, (E_Ntt) result);

    return result;
  }
  
  /**
   * Skips unknown names, showing an error for each, until a valid name appears or the stream
   * returns null.
   */
  private static Element readElement(Stream s) throws IOException
  {
    while (true)
    {
      String name = s.readTagName();
      if (name == null) return null;

      try {
        return Element.valueOf(name);
      }
      catch (Exception ex) {
        // Show an error message.
        s.showError("Invalid element: " + name);
      }
    }
  }
  
  /**
   * For streams whose version is at or before the cutoff constant, missing colour, linetype,
   * filltype and font are set to BYLAYER; later or unknown versions are left alone.
   */
  private static void applyLegacyDefaults(Stream s, E_Ntt ntt)
  {
    Version v = s.getVersion();
    
    if (v != null && v.compareTo(Version.R_2010_01_26) <= 0)
    {
      if (ntt.getNttColor() == null) ntt.setNttColor(E_NttColor.BYLAYER);
      if (ntt.getLinetype() == null) ntt.setLinetype(E_Linetype.BYLAYER);
      if (ntt.getFilltype() == null) ntt.setFilltype(E_Filltype.BYLAYER);
      if (ntt.getTextFont() == null) ntt.setTextFont(E_TextFont.BYLAYER);
    }
  }
}

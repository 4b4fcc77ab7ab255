/*
 * Base class for writers: it holds an optional progress dialog and static helpers that turn
 * vertices, numbers and a drawing's entities into compact text. Every progress call does nothing
 * unless setProgressEnabled(true) has created a dialog, and showProgress uses the parent component
 * set beforehand. pathToStr walks the drawing's entities in order and emits tokenised segments,
 * drawing on realToStr for every number it writes.
 */
package zalsaro.zalsaro.format;

import java.awt.Component;

import zalsaro.common.gui.ProgressDialog;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Vt;

public abstract class BaseWriter
{
  /**
   * Parent component for modal dialogs.
   */
  protected Component parentComponent;
  
  /**
   * Handles the progress window for the write operation.
   */
  private ProgressDialog progressDialog;
  
  /**
   * Segment tokens written by pathToStr; SPLINE_TOKEN and SPLINE_POLYGON_TOKEN differ only by the
   * trailing P.
   */
  static final String MOVE_TOKEN = "M", LINE_TOKEN = "L", BEZIER_TOKEN = "B", SPLINE_TOKEN = "S", SPLINE_POLYGON_TOKEN = "SP", ARC_TOKEN = "A";
  /**
   * Segments are joined with ';' and a token is separated from its numbers by a space, e.g. "M 0
   * 0;L 1 0".
   */
  static final char SEGMENT_SEPARATOR = ';', FIELD_SEPARATOR = ' ';
  
  public void setParentComponent(Component parentComponent)
  {
    this.parentComponent = parentComponent;
  }
    
  /**
   * Each call with true creates a new dialog; false drops it, after which every progress method
   * below does nothing.
   */
  public void setProgressEnabled(boolean enable)
  {
    progressDialog = enable ? new ProgressDialog() : null;
  }
  
  public void showProgress(int maximum, String message, String title)
  {
    if (progressDialog != null) {
      progressDialog.show(parentComponent, maximum, message, title);
    }
  }
  
  public void setProgressValue(int value)
  {
    if (progressDialog != null) progressDialog.setValue(value);
  }
  
  public void setProgressCount(int count)
  {
    if (progressDialog != null) progressDialog.setCount(count);
  }

  public void setProgressText(String text)
  {
    if (progressDialog != null) progressDialog.setText(text);
  }
  
  /**
   * With progress disabled this always reports false, so a loop that polls it for cancellation
   * never stops early.
   */
  public boolean isProgressClosed()
  {
    return progressDialog != null ? progressDialog.isClosed() : false;
  }
  
  public void closeProgress()
  {
    if (progressDialog != null) progressDialog.close();
  }

  /**
   * Joins the vertex strings with single spaces, so an empty array gives an empty string.
   */
  protected static String vtsToStr(E_Vt[] value, int mirror)
  {
    StringBuilder buffer = new StringBuilder();
    
    for (int i = 0; i < value.length; i++)
    {
      if (i > 0) buffer.append(" ");
      buffer.append(vtToStr(value[i], mirror));
    }
    
    return buffer.toString();
  }
  
  /**
   * mirror -1 negates Y and writes two coordinates; mirror 0 adds Z only when it is non-zero; any
   * other value writes X and the unchanged Y. For example, (1.5, 2, 3) gives "1.5,-2" with -1 and
   * "1.5,2,3" with 0.
   */
  protected static String vtToStr(E_Vt vt, int mirror)
  {
    double y = vt.getY();
    if (mirror == -1) y = -y;
    
    StringBuilder result = new StringBuilder(realToStr(vt.getX()));
    result.append(",");
    result.append(realToStr(y));
    
    if (mirror == 0) {
      double z = vt.getZ();
      if (z != 0) {
        result.append(",");
        result.append(realToStr(z));
      }
    }
    
    return result.toString();
  }
  
  protected static String realsToStr(double[] value)
  {
    StringBuilder buffer = new StringBuilder();
    
    for (int i = 0; i < value.length; i++)
    {
      if (i > 0) buffer.append(" ");
      buffer.append(realToStr(value[i]));
    }
    
    return buffer.toString();
  }
  
  /**
   * Shortens Double.toString output: 3.0 gives "3", 0.25 gives ".25" and -0.5 gives "-.5".
   * Exponent forms such as "1.0E-5" match none of the rules and are kept as they are.
   */
  protected static String realToStr(double value)
  {
    // Both 0.0 and -0.0 compare equal to 0, so both are written as "0".
    if (value == 0) return "0";
    
    String result = Double.toString(value);

    if (result.endsWith(".0"))
      // Convert number from ".0" to an integer.
      result = result.substring(0, result.length() - 2);
    else {
      if (result.startsWith("0."))
        // Convert from "0.xxx" to ".xxx"
        result = result.substring(1);
      else if (result.startsWith("-0."))
        // Convert from "-0.xxx" to "-.xxx"
        result = "-" + result.substring(2);
    }
    
     return result;
  }
  
  protected static String booleanToStr(boolean value)
  {
    return value ? "true" : "false";
  }
  
  /**
   * Type 1 entities are handled as lines and type 128 as arcs; every other type is cast to
   * E_Polyline. Only the first entity starts with a MOVE token, so the later segments are taken to
   * continue from where the previous one ended. Two lines (0,0)-(1,0) and (1,0)-(0,0) give "M 0
   * 0;L 1 0" when the last end point equals the move point.
   */
  protected static String pathToStr(E_Dwg dwg)
  {
    StringBuilder buffer = new StringBuilder();
    E_Vt lastMove = null;
    E_Ntt ntt;
    int dwgSz = dwg.size();
    
    for (int j = 0; j < dwgSz; j++)
    {
      ntt = dwg.get(j);
      
      // Non-line entities after the first get their separator here; lines add their own at the
      // else branch, after the closing-line check.
      if (j > 0 && ntt.type != 1)
        buffer.append(SEGMENT_SEPARATOR);
      
      switch (ntt.type)
      {
        case 1:
          E_Line line = (E_Line) ntt;
          E_Vt p2 = line.getP2();
          
          // A first line writes its P1 as the move point; later lines write only P2, so their P1
          // is ignored.
          if (j == 0)
          {
            // Start the path with a MOVE TO
            lastMove = line.getP1();
            buffer.append(MOVE_TOKEN);
            buffer.append(FIELD_SEPARATOR);
            buffer.append(realToStr(lastMove.getX()));
            buffer.append(FIELD_SEPARATOR);
            buffer.append(realToStr(lastMove.getY()));
            buffer.append(SEGMENT_SEPARATOR);
          }
          else
          {
            // Skip a closing line that ends at the starting point.
            if (j == dwgSz - 1 && lastMove != null && lastMove.equals(p2)) break;
            // Writing the separator only after the skip check means a dropped closing line leaves
            // no trailing ';'.
            buffer.append(SEGMENT_SEPARATOR);
          }
        
          // Append the next point.
          buffer.append(LINE_TOKEN);
          buffer.append(FIELD_SEPARATOR);
          buffer.append(realToStr(p2.getX()));
          buffer.append(FIELD_SEPARATOR);
          buffer.append(realToStr(p2.getY()));
          break;
          
        // Arc fields are written in this order: centre X and Y, radius X and Y, rotation, start
        // angle and angle. An arc as the first entity gets no MOVE token.
        case 128:
          E_Arc arc = (E_Arc) ntt;
          buffer.append(ARC_TOKEN);
          buffer.append(FIELD_SEPARATOR);
          
          E_Vt center = arc.getCenter();
          buffer.append(realToStr(center.getX()));
          buffer.append(FIELD_SEPARATOR);
          buffer.append(realToStr(center.getY()));
          buffer.append(FIELD_SEPARATOR);
          
          buffer.append(realToStr(arc.getRadiusX()));
          buffer.append(FIELD_SEPARATOR);
          buffer.append(realToStr(arc.getRadiusY()));
          buffer.append(FIELD_SEPARATOR);
          buffer.append(realToStr(arc.getRotation()));
          buffer.append(FIELD_SEPARATOR);
          buffer.append(realToStr(arc.getAngleStart()));
          buffer.append(FIELD_SEPARATOR);
          buffer.append(realToStr(arc.getAngle()));
          break;
          
        default:
          // Handle polyline, bezier, spline and polygon entities.
          E_Vt[] pts = ((E_Polyline) ntt).getVts();
          E_Vt pt;
          
          if (j == 0)
          {
            // The path starts with a MOVE TO
            lastMove = pts[0];
            buffer.append(MOVE_TOKEN);
            buffer.append(FIELD_SEPARATOR);
            buffer.append(realToStr(lastMove.getX()));
            buffer.append(FIELD_SEPARATOR);
            buffer.append(realToStr(lastMove.getY()));
            buffer.append(SEGMENT_SEPARATOR);
          }

          // Type 8 maps to B, 32 to S and 16 to SP; every other type, including polylines and
          // polygons, maps to L.
          switch (ntt.type)
          {
            case 8:
              buffer.append(BEZIER_TOKEN);
              break;
            case 32:
              buffer.append(SPLINE_TOKEN);
              break;
            case 16:
              buffer.append(SPLINE_POLYGON_TOKEN);
              break;
            default:
              // Handle polyline and polygon entities.
              buffer.append(LINE_TOKEN);
          }

          // Starts at index 1 because the first vertex is either the move point or the previous
          // segment's end. The do-while reads pts[1] unconditionally, so these entities need at
          // least two vertices.
          int i = 1;
          do
          {
            pt = pts[i];
            buffer.append(FIELD_SEPARATOR);
            buffer.append(realToStr(pt.getX()));
            buffer.append(FIELD_SEPARATOR);
            buffer.append(realToStr(pt.getY()));
            i++;
          }
          while (i < pts.length);
      }
    }
    
    return buffer.toString();
  }
}

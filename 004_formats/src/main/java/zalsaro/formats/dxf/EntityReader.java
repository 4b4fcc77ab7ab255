/*
 * Turns a stream of DXF entity tokens into drawing entities, working on the entity state it
 * inherits (current, entityType, vertices, normal, alignPoint, extraPoints and others). Each call
 * to processEntity first finishes the entity built so far and adds it through addEntity, then
 * creates a blank entity for the new token and resets the shared state. Points and angles read
 * relative to an entity's normal are moved into drawing coordinates by DxfStream basis helpers.
 * While an INSERT with following attributes is open, it waits in pendingInsert and addEntity
 * routes finished entities into its attribute list until SEQEND restores it as current.
 */
package zalsaro.formats.dxf;

import zalsaro.common.util.XArrays;
import zalsaro.formats.DxfReader;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dim;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_Path;
import zalsaro.zalsaro.drawing.E_PatternLine;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Spline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * Processes DXF entities and converts them into <code>E_Ntt</code> objects
 * added to the current <code>E_Dwg</code>.
 */
public class EntityReader extends DxfEntityReader {
  /**
   * Null when the constructor got no display; text scaling then falls back to the font's own size
   * or the read height.
   */
  private E_Parameters parameters;
  /**
   * When non-null, addEntity sends finished entities to this INSERT's attributes instead of the
   * drawing.
   */
  private E_Ntt pendingInsert;
  /**
   * Starting each attribute entity resets normal to (0,0,1), so the held INSERT's normal is kept
   * here and restored at SEQEND.
   */
  private E_Vt savedNormal;
  /**
   * Every HATCH created by processEntity is built on this one path object, primed once in the
   * constructor.
   */
  private final E_Path pathBuffer;

  /**
   * Constructs a new <code>EntityReader</code> using text parameters taken
   * from the given display.
   *
   * @param current the display providing text parameters, may be null
   */
  public EntityReader(E_Display current) {
    parameters = current == null ? null : current.getParameters();
    savedNormal = new E_Vt();
    pathBuffer = new E_Path();
    pathBuffer.arcTo(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
  }

  // Finishes the entity read so far and starts a new one of the given type.
  public void processEntity(DxfReader reader, E_Items items, String pendingHex,
      DxfToken newToken, E_Dwg dwg) {
    // Null when nothing is pending, as on the first call or after an unknown or skipped token;
    // then only the new entity is started.
    if (entityType != null) {
      switch (entityType) {
        case POINT:
          ((E_Line)current).getP2().setCoordinates(((E_Line)current).getP1());
          addEntity(current, dwg);
          break;
        case LINE:
          addEntity(current, dwg);
          break;
        case SOLID:
        case LWPOLYLINE:
        case POLYLINE:
          // Passing false lets flushVertices move every built polyline's vertices out of the
          // normal basis.
          flushVertices(false, dwg);
          break;
        case SPLINE:
          // A closed SPLINE (type 16) with more than three points leaves out its last point. A
          // POLYLINE keeps every vertex: DxfWriter writes each control point once.
          if (current.type == 16 && vertices != null && vertices.length > 3)
            vertices = XArrays.remove(vertices, vertices.length - 1);
          // Passing true leaves the vertices of built entities that are neither lines nor arcs
          // untransformed.
          flushVertices(true, dwg);
          break;
        case ELLIPSE: {
          // The length of the axis vector read into alignPoint is the X radius; a zero length
          // leaves the ellipse unadded.
          double radius = alignPoint.distance();
          if (radius == 0.0)
            break;
          ((E_Ellipse)current).setRadiusX(radius);
          // The Y radius field still holds the ratio read from the file, so the real Y radius is X
          // radius times ratio, e.g. length 4 and ratio 0.5 give radii 4 and 2.
          double ratio = ((E_Ellipse)current).getRadiusY();
          ((E_Ellipse)current).setRadiusY(radius * ratio);
          ((E_Ellipse)current).setNormal(normal);
          E_Vt b1 = new E_Vt();
          E_Vt b2 = new E_Vt();
          // calcAngle fills b1 and b2 with basis vectors for the normal; the angle of alignPoint
          // solved in that basis, plus the basis angle, gives the rotation.
          double angle = DxfStream.calcAngle(normal, b1, b2);
          radius = DxfStream.solveCoordinates(b1, b2, normal, alignPoint)
              .angle(null);
          ((E_Ellipse)current).setRotation(angle + radius);
          // Passing the ratio makes adjustArcAngle convert the start and end parameters through
          // polarAngle, with no extra angle offset.
          if (current.type == 128)
            adjustArcAngle(0, Double.valueOf(ratio));
          addEntity(current, dwg);
          break;
        }
        case MTEXT: {
          ((E_Text)current).setValue(DxfStream.unescapeText(textValue));
          textValue = "";
          ((E_Text)current).setNormal(normal);
          E_Vt b1 = new E_Vt();
          E_Vt b2 = new E_Vt();
          double angle = DxfStream.calcAngle(normal, b1, b2);
          double radius = DxfStream.solveCoordinates(b1, b2, normal, alignPoint)
              .angle(null);
          ((E_Text)current).setRotation(angle + radius);
          // A text without a font takes the drawing's "STANDARD" font.
          if (current.getTextFont() == null)
            current.setTextFont(items.getTextFont("STANDARD"));
          addEntity(current, dwg);
          break;
        }
        case DIMENSION:
          processDimension(dwg);
          break;
        case INSERT:
          // A non-null parentType means attributes follow, so the INSERT is held rather than
          // added; SEQEND brings it back and the next call finishes it here with parentType null.
          if (parentType != null) {
            pendingInsert = current;
            savedNormal.setCoordinates(normal);
            break;
          }
          // fall through
        default:
          // current.type picks the finishing step: 0 insert, 64 and 128 ellipse and arc, 256
          // hatch, 512 and 1024 text; any other type is added as read.
          switch (current.type) {
            case 0: {
              ((E_Insert)current).setNormal(normal);
              E_Vt b1 = new E_Vt();
              E_Vt b2 = new E_Vt();
              double angle = DxfStream.calcAngle(normal, b1, b2);
              E_Vt origin = ((E_Insert)current).getOrigin(new E_Vt());
              // After the origin leaves the normal basis and the rotation takes the basis angle,
              // attributes already collected are moved by the insert's view transformation so they
              // follow its placement.
              DxfStream.changeBasis(b1, b2, normal, origin);
              ((E_Insert)current).setOrigin(origin);
              ((E_Insert)current).setRotation(((E_Insert)current).getRotation()
                  + angle);
              ((E_Insert)current).getAttributes().transform(
                  ((E_Insert)current).getViewTransformation(false, new E_Mt()));
              break;
            }
            case 64:
            case 128: {
              ((E_Ellipse)current).setNormal(normal);
              E_Vt b1 = new E_Vt();
              E_Vt b2 = new E_Vt();
              double angle = DxfStream.calcAngle(normal, b1, b2);
              DxfStream.changeBasis(b1, b2, normal,
                  ((E_Ellipse)current).getCenter());
              // Only type 128 shifts its start angle by the basis angle; the null ratio skips
              // polarAngle.
              if (current.type == 128)
                adjustArcAngle(angle, null);
              break;
            }
            case 256: {
              ((E_Hatch)current).setNormal(normal);
              E_Vt b1 = new E_Vt();
              E_Vt b2 = new E_Vt();
              DxfStream.calcAngle(normal, b1, b2);
              DxfStream.changeBasis(b1, b2, normal,
                  ((E_Hatch)current).getPosition());
              // A hatch with no fill type read keeps its own.
              if (fillType == null)
                break;
              // A fill type already registered under the same name is reused; otherwise the read
              // pattern lines are copied into it and it is registered.
              E_Filltype found = items.getFilltype(fillType.getName());
              if (found != null) {
                fillType = found;
              } else {
                if (patternLines != null) {
                  fillType.setPatternLines(
                      (E_PatternLine[])XArrays.copyOf(patternLines,
                          E_PatternLine.class));
                  double angle = ((E_Hatch)current).getRotation();
                  double scale = ((E_Hatch)current).getScale();
                  // Pattern lines read in the hatch's rotated and scaled space are mapped back by
                  // the inverse, e.g. rotation 0.5 and scale 2 give transform(-0.5, 0.5).
                  if (angle != 0 || scale != 1) {
                    angle = -angle;
                    scale = 1.0 / scale;
                    for (E_PatternLine pl : fillType.getPatternLines())
                      pl.transform(angle, scale);
                  }
                }
                items.add(fillType);
              }
              current.setFilltype(fillType);
              break;
            }
            case 512:
            case 1024: {
              ((E_Text)current).setNormal(normal);
              E_Vt b1 = new E_Vt();
              E_Vt b2 = new E_Vt();
              double angle = DxfStream.calcAngle(normal, b1, b2);
              DxfStream.changeBasis(b1, b2, normal,
                  ((E_Text)current).getPosition());
              ((E_Text)current).setRotation(((E_Text)current).getRotation()
                  + angle);
              E_TextFont textFont = current.getTextFont();
              if (textFont == null) {
                textFont = items.getTextFont("STANDARD");
                current.setTextFont(textFont);
              }
              // The scale field holds the read text height; it is divided by the font size into a
              // relative scale, e.g. height 5 over size 2.5 gives 2, and a rejected value keeps
              // the height.
              double radius = ((E_Text)current).getScale();
              double height = radius;
              if (radius != 1) {
                if (parameters == null)
                  angle = textFont != null ? textFont.getSize() : height;
                else
                  angle = textFont != null ? textFont.getSize(parameters) :
                          parameters.getFontSize();
                if (angle > 0)
                  try {
                    ((E_Text)current).setScale(height / angle);
                  } catch (IllegalArgumentException ex) {
                  }
              }
              break;
            }
            default:
              break;
          }
          addEntity(current, dwg);
          break;
      }
    }
    // Entities whose token gets no case below clear entityType, so their groups attach to nothing
    // and the next call finishes nothing.
    entityType = newToken;
    switch (newToken) {
      case POINT:
      case LINE:
        current = new E_Line(0, 0, 0, 0, 0, 0);
        break;
      case SOLID:
        current = new E_Polygon(points);
        break;
      case LWPOLYLINE:
      case POLYLINE:
        current = new E_Polyline(points);
        break;
      case SPLINE:
        current = new E_Spline(points);
        break;
      case ELLIPSE:
      case CIRCLE:
        current = new E_Ellipse(0, 0, 0, null, 0, 0, 0);
        break;
      case MTEXT:
      case TEXT:
        current = new E_Text("", 0, 0, 0, null, 0, 0, 0);
        break;
      case DIMENSION:
        current = new E_Dim(0, 0, 0, 0, 0, null, 0, 0, 0);
        break;
      case INSERT:
        current = new E_Insert(null, 0, 0, 0, null, 1.0, 0);
        break;
      case ARC:
        current = new E_Arc(0, 0, 0, null, 0, 0, 0, 0, 0);
        break;
      case HATCH:
        current = new E_Hatch(pathBuffer);
        break;
      case ATTDEF:
      case ATTRIB:
        current = new E_Attrib("", "", "", 0, 0, 0, null, 0, 0, 0);
        break;
      // Returning before the reset keeps the INSERT's collected state, and restoring parentType's
      // token lets the next call finish it.
      case SEQEND:
        entityType = parentType;
        parentType = null;
        current = pendingInsert;
        pendingInsert = null;
        normal.setCoordinates(savedNormal);
        return;
      // After reporting the entity, control falls through to clear entityType.
      case UNKNOWN:
        reader.showError("Can't read entity: " + pendingHex);
      default:
        entityType = null;
        return;
    }
    // Each new entity starts with layer-derived color and linetype and a fresh set of accumulated
    // groups, so values never carry over from the last entity.
    current.setNttColor(E_NttColor.BYLAYER);
    current.setLinetype(E_Linetype.BYLAYER);
    normal.setCoordinates(0, 0, 1);
    patternLines = null;
    paths = null;
    pathFlags = null;
    bulges = null;
    vertices = null;
    clearGroups();
    elevation = 0;
    alignPoint.setCoordinates(0, 0, 0);
    textValue = "";
    for (E_Vt vt : extraPoints)
      vt.setCoordinates(0, 0, 0);
    fillType = null;
  }

  /**
   * Adds elevation to each vertex Z, then asks buildEntity for entities by index until it returns
   * null, moving line and arc points out of the normal basis before adding each one.
   */
  private void flushVertices(boolean factor, E_Dwg dwg) {
    if (vertices != null && elevation != 0)
      for (Object vt : vertices)
        ((E_Vt)vt).setZ(((E_Vt)vt).getZ() + elevation);
    // For type 4 with one bulge per vertex, the first vertex is repeated, e.g. 4 vertices and 4
    // bulges become 5 vertices so the last bulge gets a closing segment.
    if (bulges != null && current.type == 4)
      if (vertices.length == bulges.length)
        vertices = XArrays.add(vertices, vertices[0]);
    E_Vt b1 = new E_Vt();
    E_Vt b2 = new E_Vt();
    double angle = DxfStream.calcAngle(normal, b1, b2);
    for (int i = 0;; i++) {
      E_Ntt entity = (E_Ntt)DxfStream.buildEntity(i, vertices, bulges, current,
          null);
      if (entity == null)
        break;
      switch (entity.type) {
        case 1:
          DxfStream.changeBasis(b1, b2, normal, ((E_Line)entity).getP1());
          DxfStream.changeBasis(b1, b2, normal, ((E_Line)entity).getP2());
          break;
        case 128:
          ((E_Arc)entity).setNormal(normal);
          DxfStream.changeBasis(b1, b2, normal, ((E_Arc)entity).getCenter());
          ((E_Arc)entity).setAngleStart(((E_Arc)entity).getAngleStart() + angle);
          break;
        default:
          if (factor)
            break;
          for (E_Vt vt : ((E_Polyline)entity).getVts())
            DxfStream.changeBasis(b1, b2, normal, vt);
          break;
      }
      addEntity(entity, dwg);
    }
  }

  /**
   * Adds angle to the start angle and stores the sweep as end minus the unshifted start, wrapped
   * into [0, 2π); with radius given both are first passed through polarAngle. E.g. start 5.5, end
   * 0.5 gives sweep 0.5 − 5.5 + 2π ≈ 1.28.
   */
  private void adjustArcAngle(double angle, Double radius) {
    double startAngle = ((E_Arc)current).getAngleStart();
    if (radius != null)
      startAngle = DxfStream.polarAngle(startAngle, radius.doubleValue());
    ((E_Arc)current).setAngleStart(startAngle + angle);
    angle = ((E_Arc)current).getAngle();
    if (radius != null)
      angle = DxfStream.polarAngle(angle, radius.doubleValue());
    angle -= startAngle;
    if (angle < 0)
      angle += 2 * Math.PI;
    ((E_Arc)current).setAngle(angle);
  }

  /**
   * Chooses reference points from extraPoints by dimension type to set the start point and
   * distance, moves them into the dimension's frame, takes the rotation from point1, then derives
   * radius and angle per type before adding it.
   */
  private void processDimension(E_Dwg dwg) {
    ((E_Dim)current).setNormal(normal);
    E_Vt point2 = null;
    E_Vt point1;
    switch (((E_Dim)current).getDimType()) {
      case 3:
      case 4:
        // Points 10 apart give type 3 a start at point 0 and distance 10, and type 4 a start at
        // their midpoint and distance 5.
        if (((E_Dim)current).getDimType() == 3) {
          ((E_Dim)current).getStartPoint().setCoordinates(extraPoints[0]);
          ((E_Dim)current).setDistance(extraPoints[5].distance(extraPoints[0]));
        } else {
          ((E_Dim)current).getStartPoint().setToMidpoint(
              new E_Vt[] {extraPoints[0], extraPoints[5]});
          ((E_Dim)current).setDistance(extraPoints[5].distance(extraPoints[0])
              / 2);
        }
        point1 = extraPoints[5];
        break;
      case 5:
        ((E_Dim)current).getStartPoint().setCoordinates(extraPoints[5]);
        ((E_Dim)current).setDistance(extraPoints[3].distance(extraPoints[5]));
        point1 = extraPoints[3];
        point2 = extraPoints[4];
        break;
      default:
        ((E_Dim)current).getStartPoint().setCoordinates(extraPoints[3]);
        ((E_Dim)current).setDistance(extraPoints[4].distance(extraPoints[3]));
        point1 = extraPoints[4];
        point2 = extraPoints[0];
        break;
    }
    // Built after the normal and start point are set, this transformation places point1 and point2
    // in the dimension's own frame.
    E_Mt t = ((E_Dim)current).getViewTransformation(false, new E_Mt());
    point1.transform(t);
    if (point2 != null)
      point2.transform(t);
    double angle = point1.angle(null);
    ((E_Dim)current).setRotation(angle);
    switch (((E_Dim)current).getDimType()) {
      case 0:
        // Type 0 rotates point2, taken relative to point1, by minus the rotation; its Y is the
        // offset stored as radius.
        point2.sub(point1);
        t.setToTransform(0, 1.0, false, -angle);
        point2.transform(t);
        ((E_Dim)current).setRadius(E_Toolkit.roundOff(point2.getY()));
        break;
      case 1: {
        double dx = point2.getX() - point1.getX();
        double value = point2.getY() - point1.getY();
        // The larger of the two offsets decides: dx 5 and dy 2 switch to type 2 with point2's X as
        // radius.
        if (Math.abs(dx) < Math.abs(value))
          value = point2.getY();
        else {
          value = point2.getX();
          ((E_Dim)current).setDimType(2);
        }
        ((E_Dim)current).setRadius(E_Toolkit.roundOff(value));
        break;
      }
      case 5: {
        // The center's angle decides whether it lies between the two normalized angles; e.g.
        // angles 1 and 2 with center at 1.5 give sweep 1, while center at 3 sets rotation 2 and
        // sweep 2π − 1.
        double angle1 = E_Toolkit.zeroTo2pi(angle);
        angle = E_Toolkit.zeroTo2pi(point2.angle(null));
        E_Vt center = extraPoints[1];
        E_Vt b1 = new E_Vt();
        E_Vt b2 = new E_Vt();
        DxfStream.calcAngle(normal, b1, b2);
        DxfStream.changeBasis(b1, b2, normal, center);
        center.transform(t);
        ((E_Dim)current).setRadius(center.distance()
            - ((E_Dim)current).getDistance());
        double angle2 = E_Toolkit.zeroTo2pi(center.angle(null));
        boolean positive = angle1 < angle;
        boolean inside = positive ? angle2 >= angle1 && angle2 <= angle :
            angle2 <= angle || angle2 >= angle1;
        if (!inside)
          ((E_Dim)current).setRotation(angle);
        if (positive)
          angle = inside ? angle - angle1 : 2 * Math.PI - angle + angle1;
        else
          angle = inside ? 2 * Math.PI - angle1 + angle : angle1 - angle;
        ((E_Dim)current).setAngle(angle);
        break;
      }
      default:
        break;
    }
    addEntity(current, dwg);
  }

  /**
   * Without a pending insert the entity goes to the drawing; otherwise an attribute copies the
   * prompt of the block's first attribute with the same tag, ignoring case, and every entity joins
   * the insert's attributes.
   */
  private void addEntity(E_Ntt entity, E_Dwg dwg) {
    if (pendingInsert == null) {
      dwg.add(new E_Ntt[] {entity});
      return;
    }
    if (entity.type == 1024) {
      String tag = ((E_Attrib)entity).getTag();
      E_Block block = ((E_Insert)pendingInsert).getBlock();
      for (int i = 0, size = block.size(); i < size; i++) {
        E_Ntt other = block.get(i);
        if (other.type == 1024) {
          if (((E_Attrib)other).getTag().compareToIgnoreCase(tag) == 0) {
            ((E_Attrib)entity).setPrompt(((E_Attrib)other).getPrompt());
            break;
          }
        }
      }
    }
    ((E_Insert)pendingInsert).getAttributes().add(new E_Ntt[] {entity});
  }
}

package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.tools.E_Parameters;

/** Representation of one of six types of dimensions. */
public class E_Dim extends E_PlanarNtt implements E_Multiple, E_Storable
{
  /** Distance of the start point of the dimension from the origin of the dimension entity. */
  private double distance;
  /** Angle between the normal to the dimension size base line and the rotation direction of the 
      dimension entity. */
  private double angle;
  /** Distance of dimension size base line from the origin of the dimension entity. */
  private double radius;
  /** Dimension type. */
  private byte dimType;
  
  /** Linear dimension type. */
  public final static int ALIGNED_DIMTYPE = 0;
  /** Linear dimension type. */
  public final static int HORIZONTAL_DIMTYPE = 1;
  /** Linear dimension type. */
  public final static int VERTICAL_DIMTYPE = 2;
  /** Linear radius dimension type. */
  public final static int RADIUS_DIMTYPE = 3;
  /** Linear diameter dimension type. */
  public final static int DIAMETER_DIMTYPE = 4;
  /** Angular dimension type. */
  public final static int ANGULAR_DIMTYPE = 5;
  
  /** Creates a copy of a dimension entity. */
  public E_Dim(E_Dim dim) {
    // The copy takes the fields as they are and bypasses setAngle, so an angular angle is not
    // passed through E_Toolkit.zeroTo2pi again.
    super((short)2048, dim);
    this.distance = dim.distance;
    this.dimType = dim.dimType;
    this.angle = dim.angle;
    this.radius = dim.radius;
  }
  /** Creates a dimension entity. */
  public E_Dim(E_Vt origin, double rotation, double distance, E_Vt exit, int dimType,
               double angle, double radius) {
    this(origin.getX(), origin.getY(), origin.getZ(), rotation, distance, exit, dimType, angle,
         radius);
  }
  /** Creates a dimension entity. */
  public E_Dim(
      double ox, double oy, double oz, double rot, double dist, E_Vt exit, int dimType, double angle,
      double radius) {
    super((short)2048, ox, oy, oz, exit, rot, null);
    this.distance = dist;
    // dimType must be assigned before setAngle runs, because setAngle checks it. Values outside
    // the byte range wrap on the cast.
    this.dimType = (byte)dimType;
    // Radius and diameter dimensions keep angle and radius at 0.0 and ignore the passed values.
    // setAngle and setRadius then keep them there.
    if (this.dimType == RADIUS_DIMTYPE || this.dimType == DIAMETER_DIMTYPE) {
      this.radius = 0.0;
      this.angle = 0.0;
    }
    else {
      setAngle(angle);
      this.radius = radius;
    }
  }
  /** Returns the origin of the coordinate system local to the dimension entity. This start point
      may be transformed when the dimension is rendered. */
  public E_Vt getStartPoint() {
    return origin;
  }
  /** Returns the distance of the start point of the dimension from the origin of the dimension
      entity. */
  public double getDistance() {
    return distance;
  }
  /** Sets the distance of the start point of the dimension from the origin of the dimension
      entity. */
  public void setDistance(double value) {
    distance = value;
  }
  /** Returns the dimension type. */
  public byte getDimType() {
    return dimType;
  }
  /** Sets the dimension type. */
  public void setDimType(int value) {
    // Changing the type leaves angle and radius as they are. They are zeroed for radius and
    // diameter types only in the constructor.
    dimType = (byte)value;
  }
  /** Returns the angle between the normal to the dimension size base line and the rotation
      direction of the dimension entity. */
  public double getAngle() {
    return angle;
  }
  /** Sets the angle between the normal to the dimension size base line and the rotation direction
      of the dimension entity. */
  public void setAngle(double angle) {
    // Radius and diameter dimensions ignore this call. An angular dimension stores the angle after
    // E_Toolkit.zeroTo2pi, and other types store it unchanged.
    if (dimType != RADIUS_DIMTYPE && dimType != DIAMETER_DIMTYPE) {
      this.angle = dimType == ANGULAR_DIMTYPE ? E_Toolkit.zeroTo2pi(angle) : angle;
    }
  }
  /** Returns the distance of the dimension size base line from the origin of the dimension
      entity. */
  public double getRadius() {
    return radius;
  }
  /** Sets the distance of the dimension size base line from the origin of the dimension entity. */
  public void setRadius(double radius) {
    if (dimType != RADIUS_DIMTYPE && dimType != DIAMETER_DIMTYPE) {
      this.radius = radius;
    }
  }
  /** Determines whether this object is equal to another. */
  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    // Doubles are compared with ==, so a NaN field makes two dimensions unequal, and 0.0 equals
    // -0.0.
    return distance == ((E_Dim)obj).distance &&
           dimType == ((E_Dim)obj).dimType &&
           angle == ((E_Dim)obj).angle &&
           radius == ((E_Dim)obj).radius;
  }
  /** Transforms an item with a given topological transformation. */
  @Override
  public void transform(E_Mt mt) {
    // The direction vector is taken from the view transformation before the entity changes, then
    // moved with the combined transform to recover the new rotation.
    E_Mt temp = getViewTransformation(true, new E_Mt());
    E_Vt v = rotatedVector(rotation, temp, new E_Vt());
    double oldDistance = distance;
    distance = transformWithScale(mt, distance);
    // Radius is scaled by the same ratio as distance, so the base line offset keeps its
    // proportion. For example, distance 10 to 20 turns radius 5 into 10. A zero radius stays zero.
    if (radius != 0.0 && oldDistance != distance) {
      radius *= distance / oldDistance;
    }
    temp = combineViewTransform(mt, temp);
    v.transform(temp);
    rotation = E_Toolkit.roundDiff(v.angle(null), rotation);
  }
  /** Creates a duplicate of this entity with the properties of a given item. */
  @Override
  public E_Ntt duplicate(E_Ntt hostItem) {
    E_Dim result = new E_Dim(this);
    if (hostItem != null) {
      result.setProperties(hostItem);
    }
    return result;
  }
  /** Creates fully divided, and transformed entities of this dimension and adds them to the
      list. */
  @Override
  public E_Dwg createNtts(int level, E_Parameters dp, E_Mt tr, E_Dwg children) {
    E_DimStyle dimStyle = dp.getDimStyle();
    E_TextFont font = dimStyle.getFont();
    E_Vt p1 = new E_Vt();
    // p1 is the measured end point, at polar (rotation, distance) from the local origin.
    p1.addPolar(rotation, distance);
    double textSize = font.getSize();
    // The arrow overshoot is a quarter of the text size, for example 2.5 gives 0.625. A negative
    // radius reverses it.
    double arrowLen = textSize / 4.0;
    if (radius < 0.0) {
      arrowLen = -arrowLen;
    }
    E_Vt p2;
    E_Vt p3;
    double textAngle;
    double dimLen;
    switch (dimType) {
    case ALIGNED_DIMTYPE: {
      // The base line runs at a right angle to the rotation, turned further by angle. Both
      // extension lines have length radius and then grow by arrowLen.
      double baseAngle = rotation + Math.PI / 2.0 + angle;
      p2 = new E_Vt();
      p2.addPolar(baseAngle, radius);
      E_Line line1 = new E_Line(new E_Vt(), p2);
      p3 = new E_Vt(p1);
      p3.addPolar(baseAngle, radius);
      E_Line line2 = new E_Line(p1, p3);
      line1.getP2().addPolar(baseAngle, arrowLen);
      line2.getP2().addPolar(baseAngle, arrowLen);
      children.add(new E_Ntt[] {line1, line2});
      textAngle = rotation;
      dimLen = distance;
      break;
    }
    case HORIZONTAL_DIMTYPE:
    case VERTICAL_DIMTYPE:
      // Only the x (horizontal) or y (vertical) part of p1 is measured. For example, p1 = (3, 4)
      // gives dimLen 3 for horizontal and 4 for vertical.
      double a = dimType == HORIZONTAL_DIMTYPE ? angle + Math.PI / 2.0 : angle;
      p2 = new E_Vt();
      p2.addPolar(a, radius);
      E_Line line1 = new E_Line(new E_Vt(), p2);
      double x;
      if (dimType == HORIZONTAL_DIMTYPE) {
        x = E_Toolkit.round(p1.getX());
        p3 = new E_Vt(p2.getX() + x, p2.getY(), 0.0);
      }
      else {
        x = E_Toolkit.round(p1.getY());
        p3 = new E_Vt(p2.getX(), p2.getY() + x, 0.0);
      }
      E_Line line2 = new E_Line(p1, p3);
      line1.getP2().addPolar(a, arrowLen);
      double arrowAngle = p3.angle(p1);
      if (radius < 0.0) {
        arrowLen = -arrowLen;
      }
      line2.getP2().addPolar(arrowAngle, arrowLen);
      children.add(new E_Ntt[] {line1, line2});
      textAngle = p3.angle(p2);
      dimLen = Math.abs(x);
      break;
    case RADIUS_DIMTYPE:
    case DIAMETER_DIMTYPE:
      textAngle = rotation;
      dimLen = distance;
      p3 = new E_Vt(p1);
      // A radius runs from the origin to p1. A diameter starts at the point opposite p1, so
      // distance 5 gives p2 at -5 along rotation and a measured length of 10.
      if (dimType == RADIUS_DIMTYPE) {
        p2 = new E_Vt();
      }
      else {
        p2 = new E_Vt(p3);
        dimLen *= 2.0;
        p2.addPolar(rotation, -dimLen);
      }
      break;
    case ANGULAR_DIMTYPE:
    default:
      // The two extension lines lie along rotation and rotation + angle. p1 is then reused as the
      // mid-angle point at distance + radius, where inside text goes.
      textAngle = rotation + angle;
      dimLen = 0.0;
      p2 = new E_Vt(p1);
      p2.addPolar(rotation, radius);
      line1 = new E_Line(p1, p2);
      p1.setCoordinates(0.0, 0.0, 0.0);
      p1.addPolar(textAngle, distance);
      p3 = new E_Vt(p1);
      p3.addPolar(textAngle, radius);
      line2 = new E_Line(p1, p3);
      p1.setCoordinates(0.0, 0.0, 0.0);
      p1.addPolar(rotation + angle / 2.0, distance + radius);
      line1.getP2().addPolar(rotation, arrowLen);
      line2.getP2().addPolar(textAngle, arrowLen);
      children.add(new E_Ntt[] {line1, line2});
    }
    byte maxFractionDigits = dimType == ANGULAR_DIMTYPE ?
                             dimStyle.getAngleMaximumFractionDigits() :
                             dimStyle.getMaximumFractionDigits();
    String text;
    switch (dimType) {
    case RADIUS_DIMTYPE:
    case DIAMETER_DIMTYPE:
      String prefix = dimType == RADIUS_DIMTYPE ? "R" : "\u00f8";
      text = prefix + formatNumber(maxFractionDigits, dimLen);
      break;
    case ANGULAR_DIMTYPE:
      switch (dimStyle.getAngleUnit()) {
      default:
      case E_DimStyle.RADIAN_ANGLE_UNIT:
        text = formatNumber(maxFractionDigits, angle) + " rad";
        break;
      case E_DimStyle.DEGREE_ANGLE_UNIT:
        text = formatNumber(maxFractionDigits, Math.toDegrees(angle)) + "\u00b0";
        break;
      // Whole degrees come first, then the fraction as minutes. For example, 30.5 degrees gives
      // 30°30′.
      case E_DimStyle.ARC_MINUTE_ANGLE_UNIT:
        double degArc = 1.0 / 60.0;
        double d = Math.toDegrees(angle);
        double fd = Math.floor(d);
        String prefix1 = String.valueOf((int)fd) + "\u00b0";
        d = (d - fd) / degArc;
        text = prefix1 + formatNumber(maxFractionDigits, d) + "\u2032";
        break;
      // For example, 30.5125 degrees gives 30°, then 30.75 minutes gives 30′, then 45″.
      case E_DimStyle.ARC_SECOND_ANGLE_UNIT:
        degArc = 1.0 / 60.0;
        d = Math.toDegrees(angle);
        fd = Math.floor(d);
        prefix1 = String.valueOf((int)fd) + "\u00b0";
        d = (d - fd) / degArc;
        fd = Math.floor(d);
        prefix1 += String.valueOf((int)fd) + "\u2032";
        d = (d - fd) / degArc;
        text = prefix1 + formatNumber(maxFractionDigits, d) + "\u2033";
        break;
      }
      break;
    default:
      text = formatNumber(maxFractionDigits, dimLen);
    }
    E_Text t = new E_Text(text, 0.0, 0.0, 0.0, null, 0, 0, 0.0);
    t.setTextFont(font);
    E_TextMetrics tm = new E_TextMetrics();
    font.createFont(dp, t, null, null, null, tm);
    // The label width is taken from the right edge of the first metrics entry and decides whether
    // the text fits between the arrows.
    double textLen = tm.right[0].getX();
    // Levels 1 to 3 build a group: no arrow heads are drawn and the entity's layer, color and
    // linetype are not copied.
    boolean createGroup = level == FAST_SELECT_UTILIZATION ||
                          level == FILTER_UTILIZATION ||
                          level == SORT_UTILIZATION;
    layoutDimension(p1, p2, p3, textSize, arrowLen, textAngle, dimLen, textLen, t, createGroup,
                    dimStyle, children);
    if (tr == null) {
      tr = getViewTransformation(true, new E_Mt());
    }
    E_Vt[] vts = dimStyle.getVts();
    // Reference points go into the style's array only for this one dimension. The array is
    // detached first, so later dimensions do not overwrite it, and it needs at least six entries.
    if (vts == null) {
      children.transform(tr);
    }
    else {
      dimStyle.setVts(null);
      switch (dimType) {
      case RADIUS_DIMTYPE:
      case DIAMETER_DIMTYPE:
        vts[0] = p2;
        vts[1] = t.getOrigin(new E_Vt());
        vts[2] = null;
        vts[3] = null;
        vts[4] = null;
        vts[5] = p3;
        break;
      case ANGULAR_DIMTYPE:
        vts[0] = p1;
        vts[1] = new E_Vt(vts[0]);
        vts[2] = null;
        vts[3] = p2;
        vts[4] = p3;
        vts[5] = new E_Vt();
        break;
      default:
        vts[0] = p3;
        vts[1] = t.getOrigin(new E_Vt());
        vts[2] = null;
        vts[3] = new E_Vt();
        vts[4] = p1;
        vts[5] = null;
      }
      for (int i = 0; i < vts.length; i++) {
        if (vts[i] != null) {
          vts[i].transform(tr);
        }
      }
      children.transform(tr);
    }
    if (createGroup) {
      return children;
    }
    E_NttLayer layer = getNttLayer();
    E_NttColor color = getNttColor();
    E_Linetype linetype = getLinetype();
    // Properties are copied only when at least one is set. Otherwise the children keep their own.
    if (layer != null || color != null || linetype != null) {
      for (int i = 0, len = children.size(); i < len; i++) {
        E_Ntt o = children.get(i);
        o.setNttLayer(layer);
        o.setNttColor(color);
        o.setLinetype(linetype);
      }
    }
    return children;
  }
  /** Creates a string for a given number using a maximum fraction digits for the fractional part
      of the number. */
  private static String formatNumber(int maxFractionDigits, double value) {
    // A trailing ".0" is removed, so 12.0 gives "12" while 12.5 stays. A value that
    // Double.toString writes with an exponent keeps its form.
    String r = Double.toString(E_Toolkit.round(value, maxFractionDigits));
    if (r.endsWith(".0")) {
      r = r.substring(0, r.length() - (".0").length());
    }
    return r;
  }
  /** Lays-out a dimension. */
  private void layoutDimension(E_Vt p1, E_Vt p2, E_Vt p3, double textSize, double arrowLen,
                               double textAngle, double dimLen, double textLen, E_Text t,
                               boolean createGroup, E_DimStyle dimStyle, E_Dwg children) {
    if (dimType == ANGULAR_DIMTYPE) {
      // Below 45 degrees the chord between the arc ends is the available length. From 45 degrees
      // on, the negative text length keeps the text inside.
      if (angle < Math.PI / 4.0) {
        dimLen = p3.distance(p2);
      }
      else {
        textLen = -textSize;
      }
    }
    // The text goes outside when it doesn't fit with one text size of margin. For example, dimLen
    // 10, textSize 2.5 and textLen 8 give 8 > 7.5, so it goes outside.
    boolean placesOutside = textLen > dimLen - textSize;
    double rotation2 = textAngle;
    if (placesOutside) {
      if (dimType == ANGULAR_DIMTYPE) {
        rotation2 += Math.PI / 2.0;
      }
    }
    else if (dimType == RADIUS_DIMTYPE || dimType == DIAMETER_DIMTYPE) {
      // (no operation)
    }
    else {
      if (dimType != ANGULAR_DIMTYPE) {
        t.getPosition().setToMidpoint(p2, p3);
      }
      else {
        t.getPosition().setCoordinates(p1);
        rotation2 = p2.angle(p3);
      }
    }
    double textRotation = rotation2;
    // A label turned past a right angle is flipped by pi so it doesn't read upside down.
    if (Math.abs(textRotation) > Math.PI / 2.0) {
      textRotation += Math.PI;
      t.setAlignment(3);
      if (!placesOutside) {
        t.setAnchor(dimType == RADIUS_DIMTYPE ? 2 : 1);
      }
    }
    else {
      t.setAlignment(1);
      if (placesOutside) {
        t.setAnchor(2);
      }
      else if (dimType != RADIUS_DIMTYPE) {
        t.setAnchor(1);
      }
    }
    t.setRotation(textRotation);
    children.add(new E_Ntt[] {t});
    E_Mt tr1 = null;
    if (!createGroup) {
      byte arrowType = dimStyle.getArrowType();
      double arrowWidth1 = textSize / 2.0, arrowWidth2 = arrowLen / 2.0;
      // Circle arrows need no rotation, so tr1 stays null for them.
      if (arrowType != E_DimStyle.CIRCLE_ARROW_TYPE) {
        tr1 = new E_Mt();
      }
      if (dimType == ANGULAR_DIMTYPE) {
        if (tr1 != null) {
          tr1.setToTransform(0, 1.0, false, rotation + Math.PI / 2.0);
        }
        drawArrow(p2, arrowType, placesOutside ? -arrowWidth1 : arrowWidth1, arrowWidth2, tr1,
                  children);
        if (tr1 != null) {
          tr1.setToTransform(0, 1.0, false, textAngle + Math.PI / 2.0);
        }
        drawArrow(p3, arrowType, placesOutside ? arrowWidth1 : -arrowWidth1, arrowWidth2, tr1,
                  children);
      }
      else {
        if (tr1 != null) {
          tr1.setToTransform(0, 1.0, false, textAngle);
        }
        // A radius dimension has only one arrow, at p3.
        if (dimType != RADIUS_DIMTYPE) {
          drawArrow(p2, arrowType, placesOutside ? -arrowWidth1 : arrowWidth1, arrowWidth2, tr1,
                    children);
        }
        drawArrow(p3, arrowType, placesOutside ? arrowWidth1 : -arrowWidth1, arrowWidth2, tr1,
                  children);
      }
    }
    if (dimType == ANGULAR_DIMTYPE) {
      double radius2 = distance + radius;
      E_Arc arc = new E_Arc(
        0.0,
        0.0,
        0.0,
        null,
        radius2,
        radius2,
        0.0,
        rotation,
        angle);
      children.add(new E_Ntt[] {arc});
      if (placesOutside) {
        E_Line line1 = new E_Line(p2, p2);
        line1.getP1().addPolar(rotation - Math.PI / 2.0, textSize);
        children.add(new E_Ntt[] {line1});
        E_Line line2 = new E_Line(p3, p3);
        E_Vt temp = line2.getP1();
        temp.addPolar(rotation2, textLen + textSize);
        t.getPosition().setCoordinates(temp);
        children.add(new E_Ntt[] {line2});
      }
    }
    else {
      if (placesOutside) {
        if (dimType != RADIUS_DIMTYPE) {
          // Copies are moved so that the caller's p2 and p3, which later fill the reference
          // points, stay on the unextended line.
          p2 = new E_Vt(p2);
          p2.addPolar(textAngle, -textSize);
        }
        p3 = new E_Vt(p3);
        // The line runs past p3 by the text length plus one text size, and the text is placed at
        // that end.
        p3.addPolar(textAngle, textLen + textSize);
        t.getPosition().setCoordinates(p3);
      }
      E_Line line = new E_Line(p2, p3);
      children.add(new E_Ntt[] {line});
    }
  }
  /** Creates the entities of a single arrow. */
  private static void drawArrow(
      E_Vt v, byte arrowType, double dimHeight, double arrowWidth, E_Mt tr, E_Dwg children) {
    E_Line l1;
    switch (arrowType) {
    case E_DimStyle.LINE_ARROW_TYPE:
      // The line style is a slash of half-size arrowWidth through v. The transform is applied
      // before the move to v, so it rotates around v.
      l1 = new E_Line(arrowWidth, arrowWidth, 0.0, -arrowWidth, -arrowWidth, 0.0);
      l1.transform(tr);
      l1.getP1().add(v);
      l1.getP2().add(v);
      children.add(new E_Ntt[] {l1});
      break;
    case E_DimStyle.CIRCLE_ARROW_TYPE:
      children.add(new E_Ntt[] {new E_Ellipse(v, null, arrowWidth, arrowWidth, 0.0)});
      break;
    default:
      // Two strokes from v to (dimHeight, ±arrowWidth) form an open head. The sign of dimHeight
      // chooses the side it points from.
      l1 = new E_Line(0.0, 0.0, 0.0, dimHeight, arrowWidth, 0.0);
      l1.transform(tr);
      l1.getP1().add(v);
      l1.getP2().add(v);
      children.add(new E_Ntt[] {l1});
      l1 = new E_Line(0.0, 0.0, 0.0, dimHeight, -arrowWidth, 0.0);
      l1.transform(tr);
      l1.getP1().add(v);
      l1.getP2().add(v);
      children.add(new E_Ntt[] {l1});
    }
  }
  /** Writes an item to a file stream. */
  @Override
  public void write(Stream s) throws IOException {
    super.write(s);
    s.writeReal(Tag.r, distance);
    s.writeInt(Tag.t, dimType);
    // A zero angle or radius is not written, so a reader has to treat a missing tag as 0.0.
    if (angle != 0.0) {
      s.writeReal(Tag.b, angle);
    }
    if (radius != 0.0) {
      s.writeReal(Tag.s, radius);
    }
  }
  /** Called on recreating an object. */
  @Override
  public void initRead(E_Storable parent) {
  }
  /** Reads properties and fields of this item. */
  @Override
  public void read(Stream s, Tag tag) throws IOException {
    switch (tag) {
    case r:
      distance = s.readReal(0.0);
      break;
    case t:
      // The stored type is read without setAngle, so these values are kept exactly as written.
      dimType = (byte)s.readInt(0);
      break;
    case b:
      angle = s.readReal(0.0);
      break;
    case s:
      radius = s.readReal(0.0);
      break;
    default:
      super.read(s, tag);
    }
  }
  /** Adds a child object. */
  @Override
  public void addStoredChild(E_Storable child) {
  }
  /** Marks the end of reading properties and sub objects of this entity. */
  @Override
  public void endRead() {
  }
}

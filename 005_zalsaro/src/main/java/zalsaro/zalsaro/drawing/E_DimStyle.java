package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;

/** Representation of settings associated with dimensions. */
public class E_DimStyle implements Cloneable, E_Storable
{
  /** An optional array that receives the reference points of the next rendered dimension.
      If vts is null, no rendered graphic points are stored. */
  private E_Vt[] vts = null;
  /** Font used for the dimension label. */
  private E_TextFont font;
  /** Maximum digits placed to the right to the decimal separator for linear distances. */
  private byte maximumFractionDigits;
  /** Maximum digits placed to the right to the decimal separator for angular distances. */
  private byte angleMaximumFractionDigits;
  /** Style of the angle unit. */
  private byte angleUnit;
  /** Style of the dimension arrow head. */
  private byte arrowType;
  
  /** Style of angular data such as in degree. */
  public final static int DEGREE_ANGLE_UNIT = 0;
  /** Style of angular data such as in degree, minute. */
  public final static int ARC_MINUTE_ANGLE_UNIT = 1;
  /** Style of angular data such as in degree, arcminute, arcsecond. */
  public final static int ARC_SECOND_ANGLE_UNIT = 2;
  /** Style of angular data as the pure math radian style. */
  public final static int RADIAN_ANGLE_UNIT = 3;
  /** Normal arrow head style. */
  public final static int NORMAL_ARROW_TYPE = 0;
  /** Line arrow head style. */
  public final static int LINE_ARROW_TYPE = 1;
  /** Circle arrow head style. */
  public final static int CIRCLE_ARROW_TYPE = 2;

  /** Creates a dimension style structure containing the default settings. */
  public E_DimStyle() {
    // A fresh style has the same values as after reset.
    reset();
  }
  /** Resets the dimension style to default values. */
  public void reset() {
    // The default label uses the SERIF font at size 2.5, two linear fraction digits and whole
    // degrees for angles.
    font =
      new E_TextFont(
        E_TextFont.SERIF.getName(),
        E_TextFont.SERIF.getFamily(),
        2.5,
        false,
        0);
    maximumFractionDigits = 2;
    angleMaximumFractionDigits = 0;
    angleUnit = DEGREE_ANGLE_UNIT;
    arrowType = NORMAL_ARROW_TYPE;
  }
  /** Returns an optional array of reference points. */
  E_Vt[] getVts() {
    return vts;
  }
  /** Sets an optional array of reference points. */
  public void setVts(E_Vt[] vts) {
    this.vts = vts;
  }
  /** Returns the font used for the dimension label. */
  public E_TextFont getFont() {
    return font;
  }
  /** Returns the maximum digits placed to the right to the decimal separator for linear
      distances. */
  public byte getMaximumFractionDigits() {
    return maximumFractionDigits;
  }
  /** Sets the maximum digits placed to the right to the decimal separator for linear
      distances. */
  public void setMaximumFractionDigits(int value) {
    maximumFractionDigits = clampFractionDigits(value);
  }
  /** Returns the maximum digits placed to the right to the decimal separator for angular
      distances. */
  public byte getAngleMaximumFractionDigits() {
    return angleMaximumFractionDigits;
  }
  /** Sets the maximum digits placed to the right to the decimal separator for angular
      distances. */
  public void setAngleMaximumFractionDigits(int value) {
    angleMaximumFractionDigits = clampFractionDigits(value);
  }
  /** Limits a fraction digit count to the range -1 to 5. */
  private static byte clampFractionDigits(int value) {
    if (value < -1) {
      value = -1;
    }
    else if (value > 5) {
      value = 5;
    }
    return (byte)value;
  }
  /** Returns the style of the angle unit. */
  public byte getAngleUnit() {
    return angleUnit;
  }
  /** Sets the style of the angle unit. */
  public void setAngleUnit(int value) {
    // Out-of-range units are clamped between DEGREE_ANGLE_UNIT and RADIAN_ANGLE_UNIT.
    if (value < 0) {
      value = 0;
    }
    else if (value > RADIAN_ANGLE_UNIT) {
      value = RADIAN_ANGLE_UNIT;
    }
    angleUnit = (byte)value;
  }
  /** Returns the style of the dimension arrow head. */
  public byte getArrowType() {
    return arrowType;
  }
  /** Sets the style of the dimension arrow head. */
  public void setArrowType(int value) {
    // Out-of-range arrow types are clamped between NORMAL_ARROW_TYPE and CIRCLE_ARROW_TYPE.
    if (value < 0) {
      value = 0;
    }
    else if (value > CIRCLE_ARROW_TYPE) {
      value = CIRCLE_ARROW_TYPE;
    }
    arrowType = (byte)value;
  }
  /** Writes an item to a file stream. */
  @Override
  public void write(Stream s) throws IOException {
    // Only the font size is written, not its name or family, and the reference point array is
    // never written.
    s.writeReal(Tag.fontSize, font.getSize());
    s.writeInt(Tag.maximumFractionDigits, maximumFractionDigits);
    s.writeInt(Tag.angleMaximumFractionDigits, angleMaximumFractionDigits);
    s.writeInt(Tag.angleUnit, angleUnit);
    s.writeInt(Tag.arrowType, arrowType);
  }
  /** Called on recreating an object. */
  @Override
  public void initRead(E_Storable parent) {
  }
  /** Reads properties and fields of this item. */
  @Override
  public void read(Stream s, Tag tag) throws IOException {
    switch (tag) {
    case fontSize:
      // A missing size value falls back to 2.5, the same as reset.
      font.setSize(s.readReal(2.5));
      break;
    case maximumFractionDigits:
      maximumFractionDigits = (byte)s.readInt(0);
      break;
    case angleMaximumFractionDigits:
      angleMaximumFractionDigits = (byte)s.readInt(0);
      break;
    case angleUnit:
      angleUnit = (byte)s.readInt(0);
      break;
    case arrowType:
      arrowType = (byte)s.readInt(0);
      break;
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
  /** Creates a duplicate of this style set. */
  @Override
  public Object clone() {
    E_DimStyle result = null;
    try {
      // super.clone copies fields shallowly, so the vts array stays shared between the copies.
      result = (E_DimStyle)super.clone();
    }
    catch (CloneNotSupportedException ex) {
    }
    // The font is cloned so that changing its size on the copy leaves the original style
    // unchanged.
    result.font = (E_TextFont)font.clone();
    return result;
  }
}

package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Element;
import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.messages.Messages;

/**
 * A fill property made of a fill rule, an opacity and an optional list of pattern lines.
 * Predefined values are built here and are meant to stay unchanged; the public setters call
 * checkNotPredefined before changing anything.
 */
public class E_Filltype
extends E_NttProperty
implements E_Storable {

   // instance properties:

   private byte rule;
   private float opacity;
   /**
    * This is kept as Object[], but only an E_PatternLine[] is ever stored. getPatternLines and
    * write test for that array type, so any other array type would read as solid and never be
    * written.
    */
   private Object[] patternLines; // null -> solid, E_PatternLine[] -> line pattern

   // predefined values for rule:
   public static final int EVEN_ODD_RULE = 0;

   public static final int NON_ZERO_RULE = 1;

   // predefined values for opacity:
   public static final float TRANSPARENT_OPACITY = 0;

   public static final float OPAQUE_OPACITY = 1;

   // predefined values:
   public static final E_Filltype DEFAULT

         = new E_Filltype (
         "DEFAULT",
         Messages.getMessage ("ITEMS_DEFAULT"),
         1,
         EVEN_ODD_RULE,
         OPAQUE_OPACITY);

   public static final E_Filltype BYLAYER

         = new E_Filltype (
         "BYLAYER",
         Messages.getMessage ("ITEMS_BYLAYER"),
         1,
         EVEN_ODD_RULE,
         OPAQUE_OPACITY);

   public static final E_Filltype BYINSERT

         = new E_Filltype (
         "BYINSERT",
         Messages.getMessage ("ITEMS_BYINSERT"),
         1,
         EVEN_ODD_RULE,
         OPAQUE_OPACITY);

   public static final E_Filltype SOLID

         = new E_Filltype (
         "solid",
         Messages.getMessage ("ITEMS_FLT_SOLID"),
         1,
         EVEN_ODD_RULE,
         OPAQUE_OPACITY);

   public static final E_Filltype LINE

         = new E_Filltype (
         "line",
         Messages.getMessage ("ITEMS_FLT_LINE"),
         1,
         EVEN_ODD_RULE,
         OPAQUE_OPACITY);

   public static final E_Filltype DASH

         = new E_Filltype (
         "dash",
         Messages.getMessage ("ITEMS_FLT_DASH"),
         1,
         EVEN_ODD_RULE,
         OPAQUE_OPACITY);

   public static final E_Filltype DOT

         = new E_Filltype (
         "dot",
         Messages.getMessage ("ITEMS_FLT_DOT"),
         1,
         EVEN_ODD_RULE,
         OPAQUE_OPACITY);

   public static final E_Filltype NET

         = new E_Filltype (
         "net",
         Messages.getMessage ("ITEMS_FLT_NET"),
         1,
         EVEN_ODD_RULE,
         OPAQUE_OPACITY);

   public static final E_Filltype BRICK

         = new E_Filltype (
         "brick",
         Messages.getMessage ("ITEMS_FLT_BRICK"),
         0,
         EVEN_ODD_RULE,
         OPAQUE_OPACITY);

   // static initializer:
   static {
      // The pattern arrays are assigned directly instead of through setPatternLines, because that
      // setter calls checkNotPredefined. This runs after all the constants above have been built.
      LINE.patternLines = new E_PatternLine[]{
            new E_PatternLine (0, 0, 0, 0, 9)};
      DASH.patternLines = new E_PatternLine[]{
            new E_PatternLine(0, 0, 0, 9, 9, 24, -9)};
      DOT.patternLines = new E_PatternLine[]{
            new E_PatternLine(0, 0, 0, 9, 9, 6, -12)};
      NET.patternLines = new E_PatternLine[]{
            new E_PatternLine(0, 0, 0, 0, 9),
            new E_PatternLine(Math.PI / 2, 0, 0, 0, 9)};
      // The two vertical lines differ only by 6.35 in one coordinate and by the swapped signs of
      // their last two values. That makes their dashes alternate, at half the 12.7 spacing.
      BRICK.patternLines = new E_PatternLine[]{
            new E_PatternLine(0, 0, 0, 0, 6.35),
            new E_PatternLine(Math.PI / 2, 0, 0, 0, 12.7, 6.35, -6.35),
            new E_PatternLine(Math.PI / 2, 0, 6.35, 0, 12.7, -6.35, 6.35)};
   }

   // constructor:

   public E_Filltype (
         final String itemName,
         final int color,
         final int rule,
         final float opacity) {

      // User-created fill types get a null item key; only the predefined constants pass one.
      this (null, itemName, color, rule, opacity);
   }

   private E_Filltype (
         final String itemKey,
         final String itemName,
         final int color,
         final int rule,
         final float opacity) {

      super (itemKey, itemName, color);
      // The predefined check is skipped because the object is still being built, but the range
      // checks still apply. A rule other than 0 or 1, or an opacity outside [0, 1], throws.
      applyRule (rule, false);
      applyOpacity (opacity, false);
      // Every new fill type starts as a solid fill.
      this.patternLines = null;
   }

   // other methods:

   @Override
   public String toString() {

      final String name;
      // Only 0 and 1 can be stored, so the default branch means EVEN_ODD_RULE.
      switch (this.rule) {
         case NON_ZERO_RULE:
            name = "nonzero";
            break;
         default:
            name = "evenodd";
            break;
      }
      String opacityString = Float.toString(opacity);
      // Whole values lose their ".0", so the defaults print as "evenodd opacity(1)" and 0.5 prints
      // as "opacity(0.5)".
      if (opacityString.endsWith(".0")) {
         opacityString = opacityString.substring(0, opacityString.length() - 2);
      }
      return name + " opacity(" + opacityString + ")";
   }

   /**
    * Returns the unit attribute of this entity property.
    */
   public int getUnit() {

      return this.unit.byteValue();
   }

   /**
    * Sets the unit attribute of this entity property.
    * Note that it is not allowed to change the type of entity property, if
    * this property value object belongs to a predefined entity property.
    *
    * @param unit new unit attribute.
    * @throws IllegalArgumentException if <code>unit</code> is an
    *                                  illegal attribute value.
    * @throws IllegalStateException    if the unit attribute is for
    *                                  a predefined entity property.
    * @see #getUnit
    */
   public void setUnit(final int unit) {

      super.setUnit2(unit, true);
   }

   /**
    * Returns the rule attribute of this entity property,
    * specifying the filltype rule. The rule is used to determine, which
    * part of the plane is filled.
    *
    * @return possible values are:
    * <ul>
    * <li><code>EVEN_ODD_RULE<code> = 0</li>
    * <li><code>NON_ZERO_RULE<code> = 1</li>
    * </ul>
    */
   public int getRule() {

      return this.rule;
   }

   /**
    * Sets the rule attribute of this entity property.
    * For a description of allowed values, see method <code>getRule</code>.
    * Note that it is not allowed to change the rule for an entity property,
    * that belongs to a predefined entity property.
    *
    * @param rule new rule attribute.
    * @throws IllegalArgumentException if <code>rule</code> is an
    *                                  illegal attribute value.
    * @throws IllegalStateException    if the unit attribute is for
    *                                  a predefined entity property.
    * @see #getRule
    */
   public void setRule(final int rule) {

      applyRule(rule, true);
   }

   private void applyRule(final int rule, final boolean checkPredefined) {

      if (checkPredefined) {
         checkNotPredefined();
      }
      switch (rule) {
         case EVEN_ODD_RULE:
         case NON_ZERO_RULE:
            break;
         default:
            throw new IllegalArgumentException(
                  "illegal rule value: " + rule);
      }
      // The cast loses nothing, because only 0 or 1 get past the switch.
      this.rule = (byte) rule;
   }

   /**
    * Returns the opacity attribute of this entity property,
    * used in combination with colors of other polygons already drawn.
    *
    * @return a float value in the range [0, 1].
    * <ul>
    * <li>Transparent filltype color = <code>TRANSPARENT_OPACITY</code>
    * = 0</li>
    * <li>Opaque filltype color = <code>OPAQUE_OPACITY</code>
    * = 1</li>
    * </ul>
    */
   public float getOpacity() {

      return this.opacity;
   }

   /**
    * Sets the opacity attribute of this entity property.
    * For a description of allowed values, see method <code>getOpacity</code>.
    * Note that it is not allowed to change the opacity for an entity property,
    * that belongs to a predefined entity property.
    *
    * @param opacity new opacity attribute.
    * @throws IllegalArgumentException if <code>opacity</code> is an
    *                                  illegal attribute value.
    * @throws IllegalStateException    if the unit attribute is for
    *                                  a predefined entity property.
    * @see #getOpacity
    */
   public void setOpacity(final float opacity) {

      applyOpacity(opacity, true);
   }

   private void applyOpacity(final float opacity, final boolean checkPredefined) {

      if (checkPredefined) {
         checkNotPredefined();
      }
      // Both ends of the range are allowed: 0 is fully transparent and 1 is opaque.
      if (opacity < 0 || opacity > 1) {
         throw new IllegalArgumentException(
               "opacity value out of range: " + opacity);
      }
      this.opacity = opacity;
   }

   /**
    * Returns true if and only if the pattern of this entity property
    * is a solid fill.
    */
   public boolean isSolidFill() {

      return this.patternLines == null;
   }

   /**
    * Sets this entity property to solid fill.
    *
    * @throws IllegalStateException if attempt to set a predefined
    *                               entity property.
    */
   public void setSolidFill() {

      checkNotPredefined();
      this.patternLines = null;
   }

   /**
    * Returns the array with the pattern lines of this
    * entity property.
    *
    * @return null if this is a solid fill.
    */
   public E_PatternLine[] getPatternLines() {

      // The stored array itself is returned, so changing its elements changes this fill type.
      return this.patternLines instanceof E_PatternLine[]
            ? (E_PatternLine[]) this.patternLines
            : null;
   }

   /**
    * Sets the pattern lines of this entity property.
    *
    * @throws IllegalStateException if attempt to set a predefined
    *                               entity property.
    */
   public void setPatternLines(final E_PatternLine[] lines) {

      checkNotPredefined();
      // A null array throws NullPointerException here. An empty array is rejected because solid
      // fill is represented by null, not by an empty pattern.
      if (lines.length == 0) {
         throw new IllegalArgumentException("pattern is empty");
      }
      this.patternLines = lines;
   }

   // methods for interface E_Storable:

   public void write(final Stream stream) throws IOException {

      super.write(stream);
      // Default values are left out of the output: rule 0 and opacity 1. read uses the same values
      // as defaults, so leaving a tag out round-trips correctly.
      if (this.rule != 0)
         stream.writeInt(Tag.rule, this.rule);
      if (this.opacity != 1)
         stream.writeReal(Tag.opacity, this.opacity);
      // Each pattern line is written as a child element and comes back through addStoredChild, in
      // the same order.
      if (this.patternLines instanceof E_PatternLine[]) {
         for (E_PatternLine patternLine : (E_PatternLine[]) this.patternLines) {
            Element.writeStorable(stream, patternLine);
         }
      }
   }

   public void initRead(final E_Storable parent) {
   }

   public void read(final Stream stream, final Tag tag)
         throws IOException {

      switch (tag) {
         case rule:
            try {
               // A bad stored value is reported through the stream instead of being thrown, so
               // loading continues and the field keeps its earlier value.
               applyRule(stream.readInt(0), false);
            } catch (final IllegalArgumentException e) {
               stream.showError(e.getMessage());
            }
            break;
         case opacity:
            try {
               applyOpacity((float) stream.readReal(1), false);
            } catch (final IllegalArgumentException e) {
               stream.showError(e.getMessage());
            }
            break;
         default:
            super.read(stream, tag);
            break;
      }
   }

   public void addStoredChild(final E_Storable child) {

      if (child instanceof E_PatternLine) {
         // The first pattern child turns a solid fill into a one-line pattern. Each later child
         // copies the array into a new one that is one element longer.
         if (this.patternLines == null) {
            this.patternLines = new E_PatternLine[]{
                  (E_PatternLine) child};
         } else if (this.patternLines instanceof E_PatternLine[]) {
            final Object[] patternLines = this.patternLines;
            // The array is allocated as E_PatternLine[] so the instanceof checks in
            // getPatternLines and write still accept it.
            this.patternLines = new E_PatternLine[this.patternLines.length + 1];
            System.arraycopy(
                  patternLines, 0, this.patternLines, 0, patternLines.length);
            this.patternLines[patternLines.length] = (E_PatternLine) child;
         }
      }
   }

   public void endRead() {
   }

}

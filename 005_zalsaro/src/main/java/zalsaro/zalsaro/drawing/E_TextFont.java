/*
 * Describes a text font (family, size and bold/italic style) that can be written, read back and
 * turned into an AWT Font sized for a given view. The static createFont finds the font applied to
 * a text in an element list and falls back to DEFAULT. The instance createFont computes a clamped
 * pixel size, builds the Font and measures the text. It then overwrites both the caller's
 * transformation and the E_TextMetrics points so they map font space to the target space. Reading
 * relies on initRead running first, because write leaves out tags whose values are the defaults.
 */
package zalsaro.zalsaro.drawing;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.io.IOException;

import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.tools.E_Parameters;

public class E_TextFont extends E_NttProperty implements E_Storable {
  /**
   * May be null, as in the DEFAULT, BYLAYER and BYINSERT constants; a null family is neither
   * written nor shown by toString.
   */
  private String family;
  /**
   * Used only when usePredefinedSize is false; otherwise getSize(parameters) and createFont take
   * parameters.getFontSize() instead.
   */
  private double size;
  private boolean usePredefinedSize;
  /**
   * Holds only the BOLD_STYLE and ITALIC_STYLE bits, because setStyle drops any other bit of its
   * input.
   */
  private byte style;
  /**
   * Bounds applied to the rounded pixel size in createFont before the AWT Font is built.
   */
  private static final int MIN_PIXEL_SIZE = 8;
  private static final int MAX_PIXEL_SIZE = 4096;
  public static final int PLAIN_STYLE = 0;
  public static final int BOLD_STYLE = Font.BOLD;
  public static final int ITALIC_STYLE = Font.ITALIC;
  /**
   * These three constants have an id and a localized name but a null family; the five after them
   * use the AWT logical family names.
   */
  public static final E_TextFont DEFAULT = new E_TextFont("DEFAULT", Messages.getMessage("ITEMS_DEFAULT"), null, 0, true, PLAIN_STYLE);
  public static final E_TextFont BYLAYER = new E_TextFont("BYLAYER", Messages.getMessage("ITEMS_BYLAYER"), null, 0, true, PLAIN_STYLE);
  public static final E_TextFont BYINSERT = new E_TextFont("BYINSERT", Messages.getMessage("ITEMS_BYINSERT"), null, 0, true, PLAIN_STYLE);
  public static final E_TextFont DIALOG = new E_TextFont(Font.DIALOG, Font.DIALOG, Font.DIALOG, 0, true, PLAIN_STYLE);
  public static final E_TextFont DIALOG_INPUT = new E_TextFont(Font.DIALOG_INPUT, Font.DIALOG_INPUT, Font.DIALOG_INPUT, 0, true, PLAIN_STYLE);
  public static final E_TextFont SANS_SERIF = new E_TextFont(Font.SANS_SERIF, Font.SANS_SERIF, Font.SANS_SERIF, 0, true, PLAIN_STYLE);
  public static final E_TextFont SERIF = new E_TextFont(Font.SERIF, Font.SERIF, Font.SERIF, 0, true, PLAIN_STYLE);
  public static final E_TextFont MONOSPACED = new E_TextFont(Font.MONOSPACED, Font.MONOSPACED, Font.MONOSPACED, 0, true, PLAIN_STYLE);

  /**
   * Passes a null id to the private constructor; n goes to the superclass and n1 becomes the
   * family.
   */
  public E_TextFont(String n, String n1, double size, boolean usePredefinedSize, int style) {
    this(null, n, n1, size, usePredefinedSize, style);
  }

  private E_TextFont(String id, String n, String family, double size, boolean usePredefinedSize, int style) {
    super(id, n, null);
    this.family = family;
    this.size = size;
    this.usePredefinedSize = usePredefinedSize;
    // Passing false skips checkNotPredefined while the object is still being built, but the style
    // is still masked to the bold and italic bits.
    setStyle(style, false);
  }

  @Override
  public String toString() {
    String result;

    if (this.usePredefinedSize) {
      result = "";
    }
    else {
      String size = Double.toString(this.size);

      if (size.endsWith(".0")) {
        size = size.substring(0, size.length() - 2);
      }

      result = "size(" + size + ")";
    }

    if (this.family != null) {
      result = result + " " + this.family;
    }

    if ((this.style & E_TextFont.BOLD_STYLE) != 0) {
      result = result + " bold";
    }

    if ((this.style & E_TextFont.ITALIC_STYLE) != 0) {
      result = result + " italic";
    }

    return (result.length() == 0 ? "plain" : result.trim());
  }

  public String getFamily() {
    return this.family;
  }

  public void setFamily(String n) {
    checkNotPredefined();
    this.family = n;
  }

  /**
   * Resolves a predefined size through parameters, while getSize() always returns the stored
   * field, even when that field is not in use.
   */
  public double getSize(E_Parameters parameters) {
    return (this.usePredefinedSize ? parameters.getFontSize() : this.size);
  }

  public double getSize() {
    return this.size;
  }

  public void setSize(double n) {
    checkNotPredefined();
    this.size = n;
  }

  public boolean isUsePredefinedSize() {
    return this.usePredefinedSize;
  }

  public void setUsePredefinedSize(boolean n) {
    checkNotPredefined();
    this.usePredefinedSize = n;
  }

  public byte getStyle() {
    return this.style;
  }

  public void setStyle(int n) {
    setStyle(n, true);
  }

  /**
   * Rebuilds the style from n rather than adding to it; e.g. n = 3 gives bold plus italic (3), and
   * n = 4 gives plain (0).
   */
  public void setStyle(int n, boolean checkNotPredefined) {
    if (checkNotPredefined) {
      checkNotPredefined();
    }
    this.style = PLAIN_STYLE;
    if ((n & BOLD_STYLE) != 0) {
      this.style = (byte) BOLD_STYLE;
    }
    if ((n & ITALIC_STYLE) != 0) {
      this.style |= ITALIC_STYLE;
    }
  }

  public static Font createFont(Object[] elements, E_Parameters parameters, E_Text text, String prefix, E_Mt worldTransformation, E_Mt transformation, E_TextMetrics textMetrics) {
    // E_Ntt.getProperty picks the E_TextFont that applies to text from elements; null means none
    // was found, so DEFAULT is used.
    E_TextFont font = (E_TextFont) E_Ntt.getProperty(E_TextFont.class, elements, text);

    if (font == null) {
      font = E_TextFont.DEFAULT;
    }

    return font.createFont(parameters, text, prefix, worldTransformation, transformation, textMetrics);
  }

  public Font createFont(E_Parameters parameters, E_Text text, String prefix, E_Mt worldTransformation, E_Mt transformation, E_TextMetrics textMetrics) {
    // transformation is both input and output: on return it holds the mapping from the Font's
    // pixel space to the target space, and textMetrics holds the six measured points in that same
    // space.
    if (transformation == null) {
      transformation = new E_Mt();
    }

    text.getViewTransformation(true, transformation);

    int fontStyle = Font.PLAIN;

    if ((this.style & E_TextFont.BOLD_STYLE) != 0) {
      fontStyle = Font.BOLD;
    }

    if ((this.style & E_TextFont.ITALIC_STYLE) != 0) {
      fontStyle |= Font.ITALIC;
    }

    if (fontStyle == Font.PLAIN) {
      fontStyle = Font.PLAIN;
    }

    // A zero size becomes 1 and is not multiplied by the text scale; otherwise, e.g. size 10 with
    // text scale 2 gives 20.
    double fontSize = (this.usePredefinedSize ? parameters.getFontSize() : this.size);

    if (fontSize == 0) {
      fontSize = 1;
    }
    else {
      fontSize *= text.getScale();
    }

    double pixelSize;

    // Without a world transformation the pixel size is just the rounded font size. With one, it is
    // the length of a vertical vector of fontSize taken through transformation and
    // worldTransformation, measured from the text origin taken through worldTransformation.
    if (worldTransformation == null) {
      pixelSize = Math.rint(fontSize);
    }
    else {
      E_Vt vector1 = text.getOrigin(new E_Vt());
      E_Vt vector2 = new E_Vt(0, fontSize, 0);

      vector2.transform(transformation);
      vector1.transform(worldTransformation);
      vector2.transform(worldTransformation);
      pixelSize = Math.rint(vector2.distance(vector1));
    }

    // Example: fontSize 3.4 rounds to 3 and is raised to 8; 5000 is lowered to 4096.
    if (pixelSize < MIN_PIXEL_SIZE) {
      pixelSize = MIN_PIXEL_SIZE;
    }
    else if (pixelSize > MAX_PIXEL_SIZE) {
      pixelSize = MAX_PIXEL_SIZE;
    }

    // Because of rounding and clamping the Font can differ from fontSize; e.g. fontSize 2 gives
    // pixelSize 8 and scale 4, which the matrix below divides back out.
    Font font = new Font(this.family, fontStyle, (int) pixelSize);

    // ratio between the rendered pixel size and the requested size
    double scale = pixelSize / fontSize;

    // *** Obliczenie wymiarów tekstu *********************************************

    FontRenderContext frc = new FontRenderContext(null, false, false);

    // A given prefix is measured instead of the whole value, so the width, anchoring and metrics
    // follow only that prefix.
    if (prefix == null) {
      prefix = text.getValue();
    }

    // The FontRenderContext has no transform, no antialiasing and no fractional metrics, so the
    // width is in the Font's own pixel units.
    double textLength = font.getStringBounds(prefix, frc).getWidth();
    // Anchor 1 centres the text and 2 puts its right end at the anchor point; any other value
    // keeps the left end there. E.g. width 100 with anchor 1 gives 50.
    double offsetX = switch (text.getAnchor()) {
      case 1 -> textLength / 2;
      case 2 -> textLength;
      default -> 0;
    };

    // Index 1 of each side stays on the baseline; index 0 is moved below it by dy and index 2 up
    // to the ascent.
    textMetrics.left[0].setCoordinates(0, 0, 0);
    textMetrics.left[1].setCoordinates(0, 0, 0);
    textMetrics.left[2].setCoordinates(0, 0, 0);
    textMetrics.right[0].setCoordinates(textLength, 0, 0);
    textMetrics.right[1].setCoordinates(textLength, 0, 0);
    textMetrics.right[2].setCoordinates(textLength, 0, 0);

    LineMetrics tlm = font.getLineMetrics(prefix, frc);
    // Example with ascent 15, descent 4, leading 1 and height 20: dy is 5, so alignment 1 gives
    // -5, 2 gives 10 - 5 = 5 and 3 gives 15; other values keep the baseline (0).
    double dy = tlm.getLeading() + tlm.getDescent();
    double offsetY = switch (text.getAlignment()) {
      case 1 -> -dy;
      case 2 -> tlm.getHeight() / 2f - dy;
      case 3 -> tlm.getAscent();
      default -> 0;
    };

    textMetrics.left[0].setY(-dy);
    textMetrics.right[0].setY(-dy);
    textMetrics.left[2].setY(tlm.getAscent());
    textMetrics.right[2].setY(tlm.getAscent());

    // *** Macierz przekształcenia SCV -> DCV *************************************

    double s = 1D / scale;
    // Scales the font pixels back by 1/scale and shifts the anchor point to the origin, then is
    // combined with the text's own transformation.
    E_Mt scvToView = new E_Mt(s, 0, 0, 0, 0, s, 0, 0, 0, 0, s, 0, -offsetX / scale, -offsetY / scale, 0, 1);

    // This must come before the next line, which rebuilds transformation; after that, its old
    // contents survive only inside scvToView.
    scvToView.multiply(transformation);
    // Rebuilds transformation from text.rotation around the anchor offset, then appends scvToView.
    transformation.setToPointTransform(0, 1, false, text.rotation, new E_Vt(offsetX, offsetY, 0));
    transformation.multiply(scvToView);

    // *** Przekształcenie UCV -> WCV *********************************************

    if (worldTransformation != null) {
      // Added last, so every coordinate produced below lands in the world transformation's target
      // space.
      transformation.multiply(worldTransformation);
    }

    // *** Przekształcenie metryki tekstu *****************************************

    textMetrics.left[0].transform(transformation);
    // Each metric point goes through the same final transformation as the Font, so callers can use
    // them directly in the target space.
    textMetrics.left[1].transform(transformation);
    textMetrics.left[2].transform(transformation);
    textMetrics.right[0].transform(transformation);
    textMetrics.right[1].transform(transformation);
    textMetrics.right[2].transform(transformation);

    return font;
  }

  @Override
  public void write(Stream s) throws IOException {
    super.write(s);

    if (this.family != null) {
      s.write(Tag.family, this.family);
    }

    if (!this.usePredefinedSize) {
      s.writeReal(Tag.size, this.size);
    }

    if (this.style != 0) {
      s.writeHex(Tag.style, this.style);
    }
  }

  @Override
  public void initRead(E_Storable owner) {
    // Assumes the predefined size because an explicit size is stored only as a size tag, which
    // read handles by turning this flag off. family and style keep their current values.
    this.usePredefinedSize = true;
  }

  @Override
  public void addStoredChild(E_Storable node) {
  }

  @Override
  public void read(Stream s, Tag t) throws IOException {
    switch (t) {
      case family:
        this.family = s.readString();
        break;
      case size:
        this.size = s.readReal(0);
        this.usePredefinedSize = false;
        break;
      case style:
        // Masks the stored value to the bold and italic bits without running checkNotPredefined.
        setStyle(s.readHex(0), false);
        break;
      default:
        super.read(s, t);
        break;
    }
  }

  @Override
  public void endRead() {
  }

}

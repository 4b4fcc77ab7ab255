/*
 * Holds drawing-view settings: grid, snap, colours, pick tolerance, line width, font size and a
 * dimension style. The settings are stored through Tag-keyed Stream calls, and clones get their
 * own dimension style. Until attach supplies a listener and canvas, the setters only store values.
 * attach then applies every default through the setters, so each one reaches the listener and
 * canvas. read handles one tag per call and passes each value through the matching setter, so
 * loaded values get the same clamping and notices as user changes. Before attach or read, the
 * fields other than dimStyle stay zero or false.
 */
package zalsaro.zalsaro.tools;

import java.awt.Color;
import java.io.IOException;

import zalsaro.zalsaro.drawing.E_DimStyle;
import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.gui.DeskCanvas;
import zalsaro.zalsaro.gui.ViewMenuController;
import zalsaro.zalsaro.io.E_Storable;

public class E_Parameters implements Cloneable, E_Storable {

  /**
   * Null until attach; setGridSize and setGridEnabled test it to decide whether to notify.
   */
  private ViewMenuController listener;
  private DeskCanvas view;
  private E_DimStyle dimStyle;
  private double gridSize;
  private double snapSize;
  private boolean gridEnabled;
  private boolean snapEnabled;
  private int background;
  private int foreground;
  private byte finderDelta;
  private double linetypeWidth;
  private double fontSize;
  /**
   * Values applied by attach and passed as fallbacks to the Stream read calls in read.
   */
  private static double defaultGridSize = 10;
  private static double defaultSnapSize = 1;
  private static boolean defaultGridEnabled = false;
  private static boolean defaultSnapEnabled = false;
  private static int defaultBackground = 0x000000;
  private static int defaultForeground = 0xFFFFFF;
  private static byte defaultFinderDelta = 5;
  /**
   * Inclusive bounds that setFinderDelta enforces.
   */
  public static byte MIN_FINDER_DELTA = 1;
  public static byte MAX_FINDER_DELTA = 25;
  private static double defaultLinetypeWidth = 0.1;
  private static double defaultFontSize = 2.5;

  public E_Parameters() {
    listener = null;
    view = null;
    dimStyle = new E_DimStyle();
  }

  /**
   * listener and view are set before the setters run, so the setters' notifications reach them.
   */
  void attach(ViewMenuController listener, DeskCanvas view) {
    this.listener = listener;
    this.view = view;
    setGridSize(defaultGridSize);
    setSnapSize(defaultSnapSize);
    setGridEnabled(defaultGridEnabled);
    setSnapEnabled(defaultSnapEnabled);
    setBackground(defaultBackground);
    setForeground(defaultForeground);
    setFinderDelta(defaultFinderDelta);
    setLinetypeWidth(defaultLinetypeWidth);
    setFontSize(defaultFontSize);
  }

  public E_DimStyle getDimStyle() {
    return dimStyle;
  }

  public double getGridSize() {
    return gridSize;
  }

  public void setGridSize(double gridSize) {
    if (listener == null) {
      this.gridSize = Math.abs(gridSize);
      return;
    }
    // With the grid on, it is switched off and back on around the size change, so the listener
    // gets onViewParameters calls; with the grid off, no notice is sent.
    boolean gridEnabled = isGridEnabled();
    if (gridEnabled) {
      setGridEnabled(false);
    }
    this.gridSize = Math.abs(gridSize);
    if (gridEnabled) {
      setGridEnabled(true);
    }
  }

  public double getSnapSize() {
    return snapSize;
  }

  public void setSnapSize(double snapSize) {
    this.snapSize = Math.abs(snapSize);
  }

  public boolean isGridEnabled() {
    return gridEnabled;
  }

  public void setGridEnabled(boolean gridEnabled) {
    if (listener == null) {
      this.gridEnabled = gridEnabled;
    } else {
      // Notifies only on an actual change, so setting the same value twice triggers one call.
      if (isGridEnabled() != gridEnabled) {
        this.gridEnabled = gridEnabled;
        listener.onViewParameters(this, view);
      }
    }
  }

  public boolean isSnapEnabled() {
    return snapEnabled;
  }

  public void setSnapEnabled(boolean snapEnabled) {
    // Unlike setGridEnabled, it notifies on every call, even when the value does not change.
    this.snapEnabled = snapEnabled;
    if (listener != null) {
      listener.onSnapParameters(this);
    }
  }

  public int getBackground() {
    return background;
  }

  public void setBackground(int rgb) {
    // Masked to 24 bits, so 0xFF123456 is stored as 0x123456; the canvas gets the unmasked rgb,
    // which Color(int) treats as opaque and whose top byte it ignores.
    background = 0xFFFFFF & rgb;
    if (view != null) {
      view.setBackground(new Color(rgb));
    }
  }

  public int getForeground() {
    return foreground;
  }

  public void setForeground(int rgb) {
    foreground = 0xFFFFFF & rgb;
    if (view != null) {
      view.setForeground(new Color(rgb));
    }
  }

  public byte getFinderDelta() {
    return finderDelta;
  }

  public void setFinderDelta(byte finderDelta) {
    // Values outside 1 to 25 are ignored and the previous value is kept; before attach that is 0.
    if (finderDelta < MIN_FINDER_DELTA || finderDelta > MAX_FINDER_DELTA) {
      return;
    }
    this.finderDelta = finderDelta;
  }

  public double getLinetypeWidth() {
    return linetypeWidth;
  }

  public void setLinetypeWidth(double linetypeWidth) {
    this.linetypeWidth = Math.abs(linetypeWidth);
  }

  public double getFontSize() {
    return fontSize;
  }

  public void setFontSize(double fontSize) {
    // Unlike the other sizes, stored as given with no Math.abs.
    this.fontSize = fontSize;
  }

  @Override
  public void write(Stream s) throws IOException {
    // Writes each field under the same tag that read handles; dimStyle is not written here.
    s.writeReal(Tag.gridSize, gridSize);
    s.writeReal(Tag.snapSize, snapSize);
    s.writeBool(Tag.gridEnabled, gridEnabled);
    s.writeBool(Tag.snapEnabled, snapEnabled);
    s.writeHex(Tag.background, background);
    s.writeHex(Tag.foreground, foreground);
    s.writeInt(Tag.finderDelta, finderDelta);
    s.writeReal(Tag.linetypeWidth, linetypeWidth);
    s.writeReal(Tag.fontSize, fontSize);
  }

  @Override
  public void initRead(E_Storable root) {
  }

  @Override
  public void read(Stream s, Tag tag) throws IOException {
    switch (tag) {
      case gridSize:
        setGridSize(s.readReal(defaultGridSize));
        break;
      case snapSize:
        setSnapSize(s.readReal(defaultSnapSize));
        break;
      case gridEnabled:
        setGridEnabled(s.readBool(defaultGridEnabled));
        break;
      case snapEnabled:
        setSnapEnabled(s.readBool(defaultSnapEnabled));
        break;
      case background:
        setBackground(s.readHex(defaultBackground));
        break;
      case foreground:
        setForeground(s.readHex(defaultForeground));
        break;
      case finderDelta:
        // The int is cast to byte before the range check, so 300 wraps to 44 and is accepted,
        // while 26 is ignored.
        setFinderDelta((byte) s.readInt(defaultFinderDelta));
        break;
      case linetypeWidth:
        setLinetypeWidth(s.readReal(defaultLinetypeWidth));
        break;
      case fontSize:
        setFontSize(s.readReal(defaultFontSize));
    }
  }

  @Override
  public void addStoredChild(E_Storable item) {
  }

  @Override
  public void endRead() {
  }

  @Override
  public Object clone() {
    // The copy shares listener and view with the original; only dimStyle is replaced, by
    // E_DimStyle.clone.
    E_Parameters duplicate = null;
    try {
      duplicate = (E_Parameters) super.clone();
    } catch (CloneNotSupportedException cnse) {
    }
    duplicate.dimStyle = (E_DimStyle) dimStyle.clone();
    return duplicate;
  }
}

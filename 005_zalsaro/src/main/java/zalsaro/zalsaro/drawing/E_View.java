/*
 * Holds a view's origin, normal, up direction, perspective settings, parallel vector, scale and
 * screen centre, and passes them to E_Toolkit to build view and projection E_Mt values.
 * getProjectionView uses a perspective projection from getCop when perspective is enabled.
 * Otherwise it uses a parallel projection, or copies view when the parallel vector is zero. Both
 * constructors reset scale and centre; fitScaleAndCenter and setScaleAndCenter change them. write
 * and read handle only origin and normal.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;

public class E_View {
  private E_Vt origin;
  private E_Vt normal;
  private E_Vt up;
  private E_Vt parallel;
  private boolean perspectiveEnabled;
  /**
   * Multiplier for the distance of the centre of projection in getCop; it defaults to 6, and
   * setPerspective ignores values of 0 or less.
   */
  private byte perspective;
  private double scale;
  private double centerX, centerY;
  public static final int HIGH_SIDE = 0;
  public static final int LOW_SIDE = 1;
  public static final int FRONT_SIDE = 2;
  public static final int REAR_SIDE = 3;
  public static final int LEFT_SIDE = 4;
  public static final int RIGHT_SIDE = 5;

  /**
   * Builds new E_Vt values from the source's vectors but resets scale and centre instead of taking
   * them from view.
   */
  protected E_View(E_View view) {
    this.origin = new E_Vt(view.origin);
    this.normal = new E_Vt(view.normal);
    this.up = new E_Vt(view.up);
    this.perspectiveEnabled = view.perspectiveEnabled;
    this.perspective = view.perspective;
    this.parallel = new E_Vt(view.parallel);
    resetScaleAndCenter();
  }

  /**
   * Defaults: normal +z, up +y, perspective enabled with multiplier 6, zero parallel vector.
   */
  protected E_View(double x, double y, double z) {
    this.origin = new E_Vt(x, y, z);
    this.normal = new E_Vt(0, 0, 1);
    this.up = new E_Vt(0, 1, 0);
    this.perspectiveEnabled = true;
    this.perspective = 6;
    this.parallel = new E_Vt(0, 0, 0);
    resetScaleAndCenter();
  }

  private void resetScaleAndCenter() {
    this.scale = 1.0;
    this.centerY = this.centerX = 0;
  }

  public E_Vt getOrigin() {
    return this.origin;
  }

  public double getScale() {
    return this.scale;
  }

  public double getCenterX() {
    return this.centerX;
  }

  public double getCenterY() {
    return this.centerY;
  }

  public void setScaleAndCenter(E_View view) {
    this.scale = view.scale;
    this.centerX = view.centerX;
    this.centerY = view.centerY;
  }

  protected boolean fitScaleAndCenter(double displayWidth, double displayHeight, double actualWidth, double actualHeight) {
    // Any zero dimension returns false and leaves scale and centre unchanged.
    if (displayWidth == 0 || displayHeight == 0 || actualWidth == 0 || actualHeight == 0) {
      return false;
    }

    // Takes the tighter fit. E.g. display 800x600 (ratio 1.33) with actual 400x100 (ratio 4) gives
    // 800/400 = 2, and actual 100x400 gives 600/400 = 1.5.
    this.scale = (displayWidth / displayHeight < actualWidth / actualHeight ? displayWidth / actualWidth : displayHeight / actualHeight);
    this.centerX = displayWidth / 2;
    this.centerY = displayHeight / 2;

    return true;
  }

  public void setNormal(int side) {
    // HIGH_SIDE and any unknown value fall to the default +z normal.
    switch (side) {
      case LOW_SIDE -> setNormal(0, 0, -1);
      case FRONT_SIDE -> setNormal(0, -1, 0);
      case REAR_SIDE -> setNormal(0, 1, 0);
      case LEFT_SIDE -> setNormal(-1, 0, 0);
      case RIGHT_SIDE -> setNormal(1, 0, 0);
      default -> setNormal(0, 0, 1);
    }
  }

  public void setNormal(E_Vt n) {
    this.normal.setCoordinates(n);
    this.normal.normalize(0);
  }

  public void setNormal(double x, double y, double z) {
    this.normal.setCoordinates(x, y, z);
    this.normal.normalize(0);
  }

  public E_Vt getNormal(E_Vt n) {
    n.setCoordinates(this.normal);
    return n;
  }

  /**
   * Only x and y are kept. A zero result falls back to (0, 1, 0).
   */
  public void setUp(E_Vt n) {
    this.up.setCoordinates(n.getX(), n.getY(), 0);
    this.up.normalize(0);

    if (this.up.getX() == 0 && this.up.getY() == 0) {
      this.up.setCoordinates(0, 1, 0);
    }
  }

  public E_Vt getUp(E_Vt n) {
    n.setCoordinates(this.up);
    return n;
  }

  public void setPerspectiveEnabled(boolean n) {
    this.perspectiveEnabled = n;
  }

  public boolean isPerspectiveEnabled() {
    return this.perspectiveEnabled;
  }

  public void setPerspective(int n) {
    if (n > 0) this.perspective = (byte) n;
  }

  public byte getPerspective() {
    return this.perspective;
  }

  public E_Vt getParallel() {
    return this.parallel;
  }

  public E_Mt getViewTransformation(boolean invert, E_Mt result, boolean mirrored) {
    return E_Toolkit.getViewTransformation(invert, result, this.origin, this.normal, this.up, this.scale, this.centerX, this.centerY, mirrored);
  }

  public E_Mt getProjectionView(E_Mt view, E_Mt result, boolean normalToXzPlane) {
    // A perspective projection ignores the parallel vector; normalToXzPlane is only passed on to
    // getCop.
    if (this.perspectiveEnabled) {
      E_Vt cop = getCop(view, normalToXzPlane, new E_Vt());
      E_Toolkit.getProjectionView(false, cop, view, result);
    }
    else if (this.parallel.equals(0.0, 0, 0)) {
      result.setElems(view);
    }
    else {
      E_Toolkit.getProjectionView(true, this.parallel, view, result);
    }

    return result;
  }

  public E_Vt getCop(E_Mt view, boolean normalToXzPlane, E_Vt result) {
    double v;

    if (this instanceof E_Viewport) {
      v = ((E_Viewport) this).getSize();
    }
    else {
      ((E_Paper) this).getSize(result);
      v = result.getX();
      double smallest = result.getY();
      if (smallest < v) v = smallest;
    }

    // Example: size 200 with perspective 6 puts the centre 600 units from the origin along the
    // normal.
    v *= this.perspective;
    v /= 2;
    result.setCoordinates(this.normal);
    result.mul(v);

    if (normalToXzPlane) {
      // Swaps (x, y, z) to (x, -z, y) before the origin is added and the optional view is applied.
      result.setCoordinates(result.getX(), -result.getZ(), result.getY());
    }

    result.add(this.origin);

    if (view != null) {
      result.transform(view);
    }

    return result;
  }

  protected void write(Stream s) throws IOException {
    // Up, perspective, parallel, scale and centre are not written here; read restores only origin
    // and normal.
    s.write(Tag.origin, this.origin);
    s.write(Tag.normal, this.normal);
  }

  protected void read(Stream s, Tag t) throws IOException {
    switch (t) {
      case origin -> s.readVt(this.origin);
      // Accepts the tag n as well as normal; any other tag is ignored.
      case normal, n -> s.readVt(this.normal);
    }
  }
}

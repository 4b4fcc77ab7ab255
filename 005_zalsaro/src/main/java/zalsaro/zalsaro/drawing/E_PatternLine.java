package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * Class holding a line definition as used by a hatch or linetype pattern.
 *
 */
public class E_PatternLine implements Cloneable, E_Storable {

	/**
	 * Angle in degrees. Dashes hold positive lengths for drawn dashes and negative ones for
	 * blanks.
	 */
	private double angle;
	private double baseX, baseY;
	private double offsetX, offsetY;
	private double[] dashes;

	// Constructor used for selection lines.
	private E_PatternLine() {
	}

	/**
	 * Creates an instance with the given attributes.
	 *
	 * @param angle
	 *            the angle in degrees.
	 *
	 * @param px
	 *            the x-coordinate of the line base point.
	 *
	 * @param py
	 *            the y-coordinate of the line base point.
	 *
	 * @param ox
	 *            the x-coordinate of the line tangent offset.
	 *
	 * @param oy
	 *            the y-coordinate of the line tangent offset.
	 *
	 * @param dashes
	 *            the sequence of dash lengths in drawing units. A positive
	 *            value describes a dash; a negative value indicates a blank
	 *            (space).
	 *
	 */
	public E_PatternLine(double angle, double px, double py,
			double ox, double oy, double... dashes) {
		this.angle = angle;
		this.baseX = px;
		this.baseY = py;
		this.offsetX = ox;
		this.offsetY = oy;
		updateDashes(false, dashes);
	}

	/**
	 * Creates a uni-dimensional instance to treat overlapping lines when
	 * hit-testing.
	 *
	 * @param p
	 *            the parameters.
	 *
	 * @param scale
	 *            the scale.
	 *
	 * @return the line.
	 *
	 */
	public static E_PatternLine createSelectionPL(E_Parameters p, double scale) {
		// Example: a finder delta of 3 at scale 2 gives lines 3 apart.
		double delta = p.getFinderDelta() * 2 / scale;
		E_PatternLine pl = new E_PatternLine();

		// Base coordinate for segments.
		pl.angle = 0.0;
		pl.baseX = 0.0;
		pl.baseY = 0.0;

		// Base coordinate for iterations.
		pl.offsetX = 0.0;
		pl.offsetY = delta;

		// A zero-length drawn dash, since dash >= 0 counts as lit, followed by a blank of delta.
		pl.dashes = new double[] { 0.0, -delta };
		return pl;
	}

	/**
	 * Gets the angle.
	 *
	 * @return the degrees.
	 *
	 */
	public double getAngle() {
		return angle;
	}

	/**
	 * Sets the angle.
	 *
	 * @param angle
	 *            the degrees.
	 *
	 */
	public void setAngle(double angle) {
		this.angle = angle;
	}

	/**
	 * Gets the x-coordinate of the base point.
	 *
	 * @return the coordinate.
	 *
	 */
	public double getBaseX() {
		return baseX;
	}

	/**
	 * Sets the x-coordinate of the base point.
	 *
	 * @param x
	 *            the coordinate.
	 *
	 */
	public void setBaseX(double x) {
		this.baseX = x;
	}

	/**
	 * Gets the y-coordinate of the base point.
	 *
	 * @return the coordinate.
	 *
	 */
	public double getBaseY() {
		return baseY;
	}

	/**
	 * Sets the y-coordinate of the base point.
	 *
	 * @param y
	 *            the coordinate.
	 *
	 */
	public void setBaseY(double y) {
		this.baseY = y;
	}

	/**
	 * Gets the x-coordinate of the tangent offset.
	 *
	 * @return the coordinate.
	 *
	 */
	public double getOffsetX() {
		return offsetX;
	}

	/**
	 * Sets the x-coordinate of the tangent offset.
	 *
	 * @param x
	 *            the coordinate.
	 *
	 */
	public void setOffsetX(double x) {
		this.offsetX = x;
	}

	/**
	 * Gets the y-coordinate of the tangent offset.
	 *
	 * @return the coordinate.
	 *
	 */
	public double getOffsetY() {
		return offsetY;
	}

	/**
	 * Sets the y-coordinate of the tangent offset.
	 *
	 * @param y
	 *            the coordinate.
	 *
	 */
	public void setOffsetY(double y) {
		this.offsetY = y;
	}

	/**
	 * Gets the number of dash lengths.
	 *
	 * @return the number of values.
	 *
	 */
	public int getDashCount() {
		return dashes.length;
	}

	/**
	 * Gets the dash length at the given index.
	 *
	 * @param index
	 *            the index.
	 *
	 * @return the dash length.
	 *
	 */
	public double getDash(int index) {
		return dashes[index];
	}

	/**
	 * Appends the given dash lengths.
	 *
	 * @param lengths
	 *            the dash lengths.
	 *
	 */
	public void appendDash(double... lengths) {
		updateDashes(true, lengths);
	}

	/**
	 * Replaces all dash lengths with the given ones.
	 *
	 * @param lengths
	 *            the dash lengths.
	 *
	 */
	public void setDash(double... lengths) {
		updateDashes(false, lengths);
	}

	// Allocates a new array for dashes.
	private void updateDashes(boolean add, double... lengths) {

		// Appended lengths go after the existing ones: {5, -2} plus {1} gives {5, -2, 1}. A new
		// array is always made, so later changes to the caller's array do not reach this line.
		// With add false, dashes may still be null.
		int base = add ? dashes.length : 0;
		double[] result = new double[base + lengths.length];
		System.arraycopy(lengths, 0, result, base, lengths.length);
		if (add) {
			System.arraycopy(dashes, 0, result, 0, dashes.length);
		}
		dashes = result;
	}

	/**
	 * Scales all the geometrical definitions.
	 *
	 * @param rdelta
	 *            the rotation.
	 *
	 * @param scale
	 *            the scale factor.
	 *
	 */
	public void transform(double rdelta, double scale) {

		// Transform base point, offset and dashes.
		E_Mt mt = new E_Mt();
		// Built from the angle before rdelta is added on the next line.
		mt.setToTransform(0, scale, false, -this.angle);
		this.angle += rdelta;

		E_Vt p = new E_Vt();
		p.setCoordinates(baseX, baseY, 0);
		p.transform(mt);
		baseX = E_Toolkit.round(p.getX());
		baseY = E_Toolkit.round(p.getY());

		p.setCoordinates(offsetX, offsetY, 0);
		p.transform(mt);
		offsetX = E_Toolkit.round(p.getX());
		offsetY = E_Toolkit.round(p.getY());

		dashes = dashes.clone();
		for (int i = 0; i < dashes.length; i++) {
			// Scaled in a new array, so a clone sharing the old one does not see the change.
			dashes[i] *= scale;
		}
	}

	/**
	 * Fills the rectangle of the given hatch with these line definitions.
	 *
	 * @param template
	 *            the hatch giving the rectangle.
	 *
	 * @param rotation
	 *            the rotation added to the angle.
	 *
	 * @param scale
	 *            the scale.
	 *
	 * @param mt
	 *            the transformation applied to each line. May be
	 *            <code>null</code>.
	 *
	 * @param dwg
	 *            the list where results are stored.
	 *
	 * @return the given <code>dwg</code>.
	 *
	 */
	public E_Dwg fillRect(E_Hatch template, double rotation, double scale,
			E_Mt mt, E_Dwg dwg) {

		// Input data.
		double left = template.getLeftBottomX();
		double bottom = template.getLeftBottomY();
		double right = template.getRightTopX();
		double top = template.getRightTopY();

		// Nearly horizontal iteration when |dx/dy| > 1000.
		boolean horz = Math.abs(offsetX / offsetY) > 1000;
		// horz is set when |offsetX / offsetY| > 1000. An offsetY of 0 makes the ratio infinite,
		// so the iteration counts as horizontal.
		double len = 0.0;
		double[] dd = this.dashes;
		for (double d : dd) {
			len += Math.abs(d);
		}
		// Without dashes or with a too short pattern, use a single dash of
		// 9 dy's or, when horizontal, 1/2 of the rectangle diagonal.
		if (dd.length == 0 || Math.abs(offsetY / len) > 1000) {
			// A len of 0 also makes the ratio above infinite. Example: offsetY 5, not horizontal,
			// gives one dash of 45. Horizontal in a 30 x 40 rectangle gives 50 / 2 = 25.
			if (!horz) {
				len = 9 * Math.abs(offsetY);
			} else {
				double kx = right - left;
				double ky = top - bottom;
				len = Math.sqrt(kx*kx + ky*ky) / 2;
				if (Math.abs(offsetX / len) > 1000) {
					// Gives up when the line step exceeds 1000 times the dash length.
					return dwg; // nothing!
				}
			}
			dd = new double[] { len };
		}

		double rot = angle + rotation;
		double cx = E_Toolkit.cos(rot);
		double cy = E_Toolkit.sin(rot);
		// The quadrant is determined by the trigonometric signs.
		int quadrant = cx < 0 ?
			(cy > 0 ? 4 : 3) :
			(cy < 0 ? 2 : 1);

		int iniline, endline;
		if (horz) {
			// Horizontal mode draws line 0 only.
			endline = 0;
			iniline = 0;
		} else {
			// Rectangle corners spanning the lines across the direction.
			double x1, y1, x2, y2;
			// Example: rot 30 gives cx > 0 and cy > 0, quadrant 1, and quadrant 3 is the reverse
			// direction. For quadrants 1 and 3, bottom-right and top-left are the extreme corners
			// across the lines; for 2 and 4, bottom-left and top-right.
			if ((quadrant % 2) == 1) {
				x1 = right;
				y1 = bottom;
				x2 = left;
				y2 = top;
			} else {
				x1 = left;
				y1 = bottom;
				x2 = right;
				y2 = top;
			}

			// Move the corners by the rotated and scaled base point.
			if (baseX != 0.0 || baseY != 0.0) {
				double kx = baseX * scale;
				double ky = baseY * scale;
				double t1 = kx*cx - ky*cy;
				double t2 = kx*cy + ky*cx;
				x1 -= t1;
				y1 -= t2;
				x2 -= t1;
				y2 -= t2;
			}

			// Distances of the corners across the line direction.
			double t1, t2;
			// Both branches compute y*cx - x*cy, the signed distance across the lines. Each branch
			// keeps its tan or cot at most 1 in magnitude.
			if (Math.abs(cx) > Math.abs(cy)) {
				double tan = cy / cx;
				t1 = (y1 - x1*tan) * cx;
				t2 = (y2 - x2*tan) * cx;
			} else {
				double cot = cx / cy;
				t1 = -(x1 - y1*cot) * cy;
				t2 = -(x2 - y2*cot) * cy;
			}
			double step = offsetY * scale;
			double kx = t1 / step;
			double ky = t2 / step;

			if (kx > ky) {
				double swap = kx;
				kx = ky;
				ky = swap;
			}
			// Line numbers are rounded inward between the two corners. Example: kx -2.3 and ky 4.7
			// draw lines -2 through 4.
			iniline = (int) Math.ceil(kx);
			endline = (int) Math.floor(ky);
		}

		// Precompute rotation and scale.
		double dx = cx * scale;
		double dy = cy * scale;

		for (int i = iniline; i <= endline; i++) {

			// Move initial point according to current line number.
			double lx = baseX + i*offsetX;
			// lx is the position along the line and ly the offset across it. A point at pos is
			// pos*(dx, dy) + ly*(-dy, dx).
			double ly = baseY + i*offsetY;
			double sx = ly*dy;
			double sy = ly*dx;

			// Pass 0 walks forward, pass 1 walks backward.
			int pass = 0;
			// Pass 0 walks copies n = 0, 1, ... forward. Pass 1 walks n = 0, -1, ... with dashes
			// reversed, so it covers the copy just before lx without redrawing pass 0's first one.
			while (pass < 2) {
				// The exit test uses the side the current walk heads toward; backward uses the
				// opposite quadrant.
				int q = pass == 0 ? quadrant :
					quadrant > 2 ? quadrant - 2 : quadrant + 2;
				int n = 0;
				while (true) {
					double pos = lx + len*n;
					double x = pos*dx - sx;
					double y = pos*dy + sy;
					boolean out;
					switch (q) {
					case 1:
						out = x > right || y > top;
						break;
					case 2:
						out = x > right || y < bottom;
						break;
					case 3:
						out = x < left || y < bottom;
						break;
					default:
						out = x < left || y > top;
						break;
					}
					// Only the start of each pattern copy is tested. The walk stops at the first
					// copy that starts beyond the exit edges.
					if (out) {
						pass++;
						break;
					}
					int k = 0;
					do {
						double dash = pass == 0 ? dd[k] : dd[dd.length - k - 1];
						boolean lit;
						if (dash >= 0.0) {
							lit = true;
						} else {
							lit = false;	// blank
							dash = -dash;
						}
						double xs = 0.0;
						double ys = 0.0;
						// A trailing blank does not move pos, since the next copy restarts from lx
						// + len*n.
						if (lit || k < dd.length - 1) {
							if (lit) {
								xs = x;
								ys = y;
							}
							pos += pass == 0 ? dash : -dash;
							x = pos*dx - sx;
							y = pos*dy + sy;
						}
						if (lit) {
							boolean inside;
							switch (q) {
							case 1:
								inside = x > left && y > bottom;
								break;
							case 2:
								inside = x > left && y < top;
								break;
							case 3:
								inside = x < right && y < top;
								break;
							default:
								inside = x < right && y > bottom;
								break;
							}
							// A dash is kept whole, without clipping, when its end lies past the
							// entry edges.
							if (inside) {
								E_Line line = new E_Line(xs, ys, 0, x, y, 0);
								if (mt != null) {
									line.transform(mt);
								}
								dwg.add(line);
							}
						}
						k++;
					} while (k < dd.length);
					n = pass == 0 ? n + 1 : n - 1;
				}
			}
		}
		return dwg;
	}

	@Override
	public void write(Stream out) throws IOException {

		if (angle != 0) {
			out.writeReal(Tag.angle, angle);
		}
		E_Vt v = new E_Vt(baseX, baseY, 0);
		// Angle and base are written only when nonzero. read leaves a field unchanged when its tag
		// is absent.
		if (!v.equals(0, 0, 0)) {
			out.write(Tag.base, v);
		}
		v.setCoordinates(offsetX, offsetY, 0);
		out.write(Tag.offset, v);
		if (dashes.length > 0) {
			out.writeReals(Tag.dash, dashes);
		}
	}

	@Override
	public void initRead(E_Storable clone) {
	}

	@Override
	public void read(Stream in, Tag tag) throws IOException {

		E_Vt v;
		switch (tag) {
		case angle:
			angle = in.readReal(0);
			break;

		case base:
			v = in.readVt(new E_Vt());
			baseX = v.getX();
			baseY = v.getY();
			break;

		case offset:
			v = in.readVt(new E_Vt());
			offsetX = v.getX();
			offsetY = v.getY();
			break;

		case dash:
			updateDashes(false, in.readReals(0, 0.0));
			break;

		// Unknown tags are skipped rather than failing the read.
		default: // ignore.
			break;
		}
	}

	@Override
	public void addStoredChild(E_Storable child) {
	}

	@Override
	public void endRead() {
	}

	@Override
	public Object clone() {
		try {
			// Shallow copy: the dashes array stays shared until setDash, appendDash or transform
			// replaces it on either object.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}

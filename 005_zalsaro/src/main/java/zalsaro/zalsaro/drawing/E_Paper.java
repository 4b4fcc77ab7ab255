package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.common.util.XArray;
import zalsaro.zalsaro.format.Element;
import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.messages.Messages;

/**
 * Class holding common properties for layouts.
 *
 */
public class E_Paper extends E_View implements E_Storable {

	/**
	 * Units available for {@link E_Paper}.
	 *
	 */
	public static enum Unit {

		pt,
		mm,
		cm,
		m,
		km,
		naut_mi,
		mi,
		yd,
		ft,
		span,
		hand,
		in;

		/**
		 * Points per inch. The conversions below divide and multiply by it, so pt, whose factor is
		 * also 72, converts values unchanged.
		 */
		public static final byte DPI = 72;

		// Returns the unit name translated.
		@Override
		public String toString() {
			// Translated text for display only. Storage uses name(), which parseUnit maps back
			// through valueOf.
			return Messages.getMessage("PAPER_" + name());
		}

		// Converts the given value from pts to the current unit.
		public double convertFromPts(double pts) {
			// Example: 72 pts in mm gives 72 * 25.4 / 72 = 25.4.
			return pts * getPointsFactor() / DPI;
		}

		// Converts the given value from current unit to pts.
		public double convertToPts(double val) {
			// Inverse of convertFromPts. Example: 2.54 cm gives 2.54 * 72 / 2.54 = 72 pts.
			return val * DPI / getPointsFactor();
		}

		// Gets the number of units per inch.
		private double getPointsFactor() {
			switch (this) {
			case mm:
				return 25.4;
			case cm:
				return 2.54;
			case m:
				return 0.0254;
			case km:
				return 2.5399999999999997e-05;
			case naut_mi:
				return 1.3706117807920273e-05;
			case mi:
				return 1.5782828282828283e-05;
			case yd:
				return 0.027777777777777776;
			case ft:
				return 0.08333333333333333;
			case span:
				return 0.1111111111111111;
			case hand:
				return 0.25;
			case in:
				return 1.0;
			// Any constant without its own case also gets 72 and so behaves as pt.
			default: // pt
				return 72.0;
			}
		}
	}

	private double width;
	private double height;
	private double printScale;
	private E_Paper.Unit unit;
	private XArray printColors;

	// Shares the print colors with the other paper unless deep is set.
	@SuppressWarnings("unchecked")
	public E_Paper(E_Paper other, boolean deep) {
		super(other);
		width = other.width;
		height = other.height;
		printScale = other.printScale;
		unit = other.unit;
		// The shallow copy shares one list, so clearPcs, removePc or updatePc on either paper
		// changes both.
		if (!deep) {
			printColors = other.printColors;
		} else {
			int n = other.printColors.size();
			printColors = new XArray(n, true);
			for (int i = 0; i < n; i++) {
				// The deep copy builds new colors from rgb and width only.
				E_PrintColor pc = (E_PrintColor) other.printColors.get(i);
				printColors.add(new E_PrintColor(pc.getRgb(), pc
						.getWidth()));
			}
		}
	}

	/**
	 * Creates an instance with the given cut point and size. The unit is
	 * set to {@link Unit#pt Unit.pt} and the print scale to 1.
	 *
	 * @param cutPoint
	 *            the cutPoint in model space coordinates.
	 *
	 * @param width
	 *            the width.
	 *
	 * @param height
	 *            the height.
	 *
	 */
	public E_Paper(E_Vt cutPoint, double width, double height) {

		this(cutPoint.getX(), cutPoint.getY(), cutPoint.getZ(), width, height);
	}

	/**
	 * Creates an "empty" (invalid) instance.
	 *
	 */
	public E_Paper() {
		this(0, 0, 0, 0, 0);
	}

	/**
	 * Creates an instance with the given coordinates and size. The unit is
	 * set to {@link Unit#pt Unit.pt} and the print scale to 1.
	 *
	 * @param cpx
	 *            the x-coordinate.
	 *
	 * @param cpy
	 *            the y-coordinate.
	 *
	 * @param cpz
	 *            the z-coordinate.
	 *
	 * @param width
	 *            the width.
	 *
	 * @param height
	 *            the height.
	 *
	 */
	public E_Paper(double cpx, double cpy, double cpz, double width,
			double height) {
		super(cpx, cpy, cpz);
		this.width = width;
		this.height = height;
		this.printScale = 1;
		this.unit = Unit.pt;
		printColors = new XArray();
	}

	/**
	 * Sets the cut point and scale so that the given size fits in this.
	 *
	 * @param width
	 *            the width.
	 *
	 * @param height
	 *            the height.
	 *
	 */
	public void setScaleAndCenter(double width, double height) {
		// Sheet size divided by the print scale gives the extent to fit. setPrintScale keeps the
		// divisor positive.
		fitScaleAndCenter(width, height, this.width / printScale,
				this.height / printScale);
	}

	/**
	 * Gets the with.
	 *
	 * @return the width.
	 *
	 */
	public double getWidth() {
		return width;
	}

	/**
	 * Gets the height.
	 *
	 * @return the height.
	 *
	 */
	public double getHeight() {
		return height;
	}

	/**
	 * Sets the width.
	 *
	 * @param width
	 *            the width.
	 *
	 */
	public void setWidth(double width) {
		// Negative input is stored as its absolute value. This also applies to values read from a
		// stream, since read calls this setter.
		this.width = Math.abs(width);
	}

	/**
	 * Sets the height.
	 *
	 * @param height
	 *            the height.
	 *
	 */
	public void setHeight(double height) {
		this.height = Math.abs(height);
	}

	/**
	 * Gets the scale to be used for printing.
	 *
	 * @return the scale.
	 *
	 */
	public double getPrintScale() {
		return printScale;
	}

	/**
	 * Sets the scale to be used for printing. A scale less than 1e-7,
	 * infinite or NaN sets it to 1.
	 *
	 * @param printScale
	 *            the scale.
	 *
	 */
	public void setPrintScale(double printScale) {
		// Negative, zero and tiny values also fall back to 1. This keeps the divisions in getSize
		// and setScaleAndCenter finite and positive.
		this.printScale = printScale < 1e-7 || Double.isInfinite(printScale)
				|| Double.isNaN(printScale) ? 1 : printScale;
	}

	/**
	 * Gets the unit used for the sheet size and print scale.
	 *
	 * @return the unit.
	 *
	 */
	public Unit getUnit() {
		return unit;
	}

	/**
	 * Sets the unit used for the sheet size and print scale. Setting
	 * <code>null</code> sets the unit to {@link Unit#pt Unit.pt}.
	 *
	 * @param unit
	 *            the unit.
	 *
	 */
	public void setUnit(Unit unit) {
		if (unit == null) {
			this.unit = Unit.pt;
		} else {
			this.unit = unit;
		}
	}

	// Parses a string holding a unit name to set #unit.
	private void parseUnit(String val) {
		try {
			// valueOf throws for null or an unknown name. Both fall back to pt instead of failing
			// the read.
			unit = Unit.valueOf(val);
		} catch (Exception e) {
			unit = Unit.pt;
		}
	}

	/**
	 * Gets the sheet size for the current unit and print scale.
	 *
	 * @param result
	 *            the result vector.
	 *
	 * @return the given <code>result</code>.
	 *
	 */
	public E_Vt getSize(E_Vt result) {
		// Example: width 200, height 100 and print scale 2 give 100 x 50.
		result.setCoordinates(width / printScale, height / printScale, 0.0);
		return result;
	}

	/**
	 * Gets the number of print colors.
	 *
	 * @return the count.
	 *
	 */
	public int pcsSize() {
		return printColors.size();
	}

	/**
	 * Clears the list of print colors.
	 *
	 */
	public void clearPcs() {
		printColors.clear();
	}

	/**
	 * Copies the set of print colors from one paper to this paper.
	 *
	 * @param other
	 *            the paper.
	 *
	 */
	public void copyPcs(E_Paper other) {
		printColors.clear();
		printColors.add(other.printColors);
	}

	/**
	 * Gets a print color.
	 *
	 * @param index
	 *            the index.
	 *
	 * @return the print color.
	 *
	 */
	public E_PrintColor getPc(int index) {
		return (E_PrintColor) printColors.get(index);
	}

	/**
	 * Removes a print color.
	 *
	 * @param index
	 *            the index.
	 *
	 */
	public void removePc(int index) {
		printColors.remove(index);
	}

	/**
	 * Updates the list of print colors with the given one.
	 *
	 * @param pc
	 *            the print color.
	 *
	 * @return the index.
	 *
	 */
	@SuppressWarnings("unchecked")
	public int updatePc(E_PrintColor pc) {
		return printColors.update(pc);
	}

	/**
	 * Does a binary search for an equivalent print color.
	 *
	 * @param pc
	 *            the print color to search for.
	 *
	 * @return the result or <code>null</code>.
	 *
	 */
	public E_PrintColor binarySearchPc(E_PrintColor pc) {
		int index = printColors.binarySearch(pc);
		return index >= 0 ? (E_PrintColor) printColors.get(index) : null;
	}

	@Override
	public void write(Stream out) throws IOException {

		super.write(out);
		out.writeReal(Tag.width, width);
		out.writeReal(Tag.height, height);
		// The defaults (scale 1, unit pt) are omitted, so a reader keeps the constructor defaults
		// when the tag is absent.
		if (printScale != 1) {
			out.writeReal(Tag.printScale, printScale);
		}
		if (unit != Unit.pt) {
			out.write(Tag.unit, unit.name(), null);
		}

		// Write print colors as children of this object.
		int i, n = printColors.size();
		// Colors follow the attributes as child objects. On reading they arrive through
		// addStoredChild, not read.
		for (i = 0; i < n; i++) {
			Element.writeStorable(out, (E_PrintColor) printColors.get(i));
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void read(Stream in, Tag tag) throws IOException {

		switch (tag) {
		case width:
			// Goes through the setters so stored values get the same sanitizing as API calls.
			setWidth(in.readReal(1));
			break;

		case height:
			setHeight(in.readReal(1));
			break;

		case printScale:
			setPrintScale(in.readReal(1));
			break;

		case unit:
			parseUnit(in.readString(null));
			break;

		default:
			super.read(in, tag);
			break;
		}
	}

	@Override
	public void initRead(E_Storable clone) {
	}

	@Override
	public void addStoredChild(E_Storable child) {

		if (child instanceof E_PrintColor) {
			// Colors read back go through update, the same call updatePc uses, not a plain append.
			printColors.update(child);
		}
	}
	
	@Override
	public void endRead() {
	}
}

/*
 * Reads and writes DXF data as group-code/value pairs, and holds static helpers for DXF geometry
 * and colors. The constructor sets up either writing or reading: writes go through writePair,
 * which prefixes each group code with a tab and separates pairs with CRLF. Reads go through
 * readPair, which consumes two lines and stores the code and value that the getters and getToken
 * then expose. The static helpers convert between RGB colors and AutoCAD color indexes, compute
 * extrusion angles and change of basis, build lines, arcs or paths from vertex and bulge buffers,
 * and unescape text.
 */
package zalsaro.formats.dxf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_Path;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;

/**
 * Provides facilities for reading and writing DXF files.
 */
public class DxfStream {

	// output variables:
	private OutputStreamWriter writer;
	/**
	 * True until the first pair is written, so CRLF is written only between pairs and never at the
	 * very start.
	 */
	private boolean firstLine;
	// input variables:
	private BufferedReader reader;
	/**
	 * lineNumber counts every line consumed, two per readPair; group_code is Integer.MIN_VALUE
	 * when the code line is not an integer.
	 */
	private int lineNumber,
	group_code;
	private String value;

	final static public String ENCODING = "windows-1252";
	/**
	 * Equal to 1/64; calcAngle uses it to decide whether the X and Y parts of an extrusion
	 * direction count as zero.
	 */
	private final static double TOLERANCE = .015625;

	/**
	 * Only one mode is set up: with a non-null writer the reader argument is ignored, so reading
	 * needs a null writer.
	 */
	public DxfStream(OutputStreamWriter writer, BufferedReader reader) {
		if (writer != null) {
			this.writer = writer;
			firstLine = true;
		} else {
			this.reader = reader;
			lineNumber = 0;
		}
	}

	/**
	 * Writes a section start as code 0 SECTION followed by code 2 with the token's name.
	 */
	public void writeSection(DxfToken token) throws IOException {
		writeTokenPair(0, DxfToken.SECTION);
		writeTokenPair(2, token);
	}

	public void writeAttributesFollow() throws IOException {
		writePair(66, "1");
	}

	public void writeSeqEnd() throws IOException {
		writeTokenPair(0, DxfToken.SEQEND);
	}

	public void writeHeaderVariable(DxfToken token) throws IOException {
		writeTokenPair(9, token);
	}

	public void writeTokenPair(int groupCode, DxfToken token) throws IOException {
		writePair(groupCode, token.name());
	}

	/**
	 * Characters below space (including tab, CR and LF) become spaces so the value stays on one
	 * line, e.g. "a\nb" is written as "a b" under group 1.
	 */
	public void writeText(String text) throws IOException {
		StringBuilder sb;
		int i,
		length = text.length();
		char c;

		sb = new StringBuilder(length);
		for (i = 0; i < length; i++) {
			c = text.charAt(i);
			if (c < ' ') {
				c = ' ';
			}
			sb.append(c);
		}
		writePair(1, sb.toString());
	}

	/**
	 * The layout is the group code after a tab, then CRLF, then the value; for example, a first
	 * call writePair(0, "SECTION") emits "\t0\r\nSECTION". The output never ends with a trailing
	 * CRLF.
	 */
	public void writePair(int groupCode, String value) throws IOException {
		if (firstLine) {
			firstLine = false;
		} else {
			writeRaw("\r\n");
		}
		writeRaw("\t" + Integer.toString(groupCode) + "\r\n" + value);
	}

	private void writeRaw(String line) throws IOException {
		writer.write(line, 0, line.length());
	}

	/**
	 * Two more lines must remain: at end of stream readLine returns null and the trim call throws
	 * NullPointerException. The value line is kept untrimmed.
	 */
	public void readPair() throws IOException {
		String str;

		lineNumber++;
		str = reader.readLine().trim();
		try {
			group_code = Integer.parseInt(str);
		} catch (NumberFormatException ex) {
			group_code = Integer.MIN_VALUE;
		}

		lineNumber++;
		value = reader.readLine();
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getGroupCode() {
		return group_code;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Upper-cases the value and looks up the enum constant by name, so "line" gives LINE. Any
	 * failure, including a null value or an unknown name, gives UNKNOWN.
	 */
	public DxfToken getToken() {
		DxfToken dxfToken;

		try {
			dxfToken = DxfToken.valueOf(value.toUpperCase());
		} catch (Exception ex) {
			dxfToken = DxfToken.UNKNOWN;
		}
		return dxfToken;
	}

	/**
	 * Converts a ZalsaRo color to its AutoCAD color index (ACI base color) value.
	 * @param nttColor
	 * @return The AutoCAD color index value for the given NttColor or null if the parameter is a custom color.
	 */
	public static String colorToAci(E_NttColor nttColor) {
		// Each channel is snapped to 0, 127 or 255: add one, divide by 128, and round up when the
		// remainder is at least 64. For example, 200 becomes 255, 100 becomes 127 and 30 becomes
		// 0.
		E_NttColor color = new E_NttColor("_", 0);
		for (int index = 0; index < 3; index++) {
			int value;
			// Index 0, 1 and 2 select R, G and B; the default branch handles B.
			switch(index) {
			default:
				value = nttColor.getB();
				break;
			case 1:
				value = nttColor.getG();
				break;
			case 0:
				value = nttColor.getR();
				break;
			}
			++value;
			int quotient = value / 128;
			if (value % 128 >= 64)	{
				++quotient;
			}
			value = (quotient == 0)? 0: quotient * 128 - 1;
			switch (index) {
			default:
				color.setB(value);
				break;
			case 1:
				color.setG(value);
				break;
			case 0:
				color.setR(value);
				break;
			}
		}
		// The snapped RGB is compared with the named colors in this order; the first equal one
		// gives the index, and null means no match.
		int rgb = color.getRgb();
		if (rgb == E_NttColor.DARK_GREY.getRgb()) {
			return "250";
		}
		if (rgb == E_NttColor.GREY.getRgb()) {
			return "8";
		}
		if (rgb == E_NttColor.LIGHT_GREY.getRgb()) {
			return "9";
		}
		if (rgb == E_NttColor.DARK_RED.getRgb()) {
			return "16";
		}
		if (rgb == E_NttColor.RED.getRgb()) {
			return "1";
		}
		if (rgb == E_NttColor.DARK_GREEN.getRgb()) {
			return "96";
		}
		if (rgb == E_NttColor.DARK_YELLOW.getRgb()) {
			return "56";
		}
		if (rgb == E_NttColor.ORANGE.getRgb()) {
			return "30";
		}
		if (rgb == E_NttColor.GREEN.getRgb()) {
			return "3";
		}
		if (rgb == E_NttColor.LEMON.getRgb()) {
			return "70";
		}
		if (rgb == E_NttColor.YELLOW.getRgb()) {
			return "2";
		}
		if (rgb == E_NttColor.DARK_BLUE.getRgb()) {
			return "176";
		}
		if (rgb == E_NttColor.DARK_MAGENTA.getRgb()) {
			return "216";
		}
		if (rgb == E_NttColor.PINK.getRgb()) {
			return "230";
		}
		if (rgb == E_NttColor.DARK_CYAN.getRgb()) {
			return "136";
		}
		if (rgb == E_NttColor.LIGHT_RED.getRgb()) {
			return "11";
		}
		if (rgb == E_NttColor.TURQUOISE.getRgb()) {
			return "110";
		}
		if (rgb == E_NttColor.LIGHT_GREEN.getRgb()) {
			return "91";
		}
		if (rgb == E_NttColor.LIGHT_YELLOW.getRgb()) {
			return "51";
		}
		if (rgb == E_NttColor.BLUE.getRgb()) {
			return "5";
		}
		if (rgb == E_NttColor.VIOLET.getRgb()) {
			return "190";
		}
		if (rgb == E_NttColor.MAGENTA.getRgb()) {
			return "6";
		}
		if (rgb == E_NttColor.SKYBLUE.getRgb()) {
			return "150";
		}
		if (rgb == E_NttColor.LIGHT_BLUE.getRgb()) {
			return "171";
		}
		if (rgb == E_NttColor.LIGHT_MAGENTA.getRgb()) {
			return "211";
		}
		if (rgb == E_NttColor.CYAN.getRgb()) {
			return "4";
		}
		if (rgb == E_NttColor.LIGHT_CYAN.getRgb()) {
			return "131";
		}
		return null;
	}

	/**
	 * Converts from an AutoCAD color index (ACI base color) to a ZalsaRo color.
	 * @param aci
	 * @return ZalsaRo color indicated by aci.
	 */
	public static E_NttColor aciToColor(int aci) {
		// Indexes outside 0..256 give DEFAULT, and 0 to 9 and 250 to 256 map directly.
		if (aci < 0 || aci > 256) {
			return E_NttColor.DEFAULT;
		}
		switch (aci) {
		case 0:
			return E_NttColor.BYINSERT;
		case 1:
			return E_NttColor.RED;
		case 2:
			return E_NttColor.YELLOW;
		case 3:
			return E_NttColor.GREEN;
		case 4:
			return E_NttColor.CYAN;
		case 5:
			return E_NttColor.BLUE;
		case 6:
			return E_NttColor.MAGENTA;
		case 7:
			return E_NttColor.WHITE;
		case 8:
			return E_NttColor.GREY;
		case 9:
			return E_NttColor.LIGHT_GREY;
		case 250:
			return E_NttColor.DARK_GREY;
		case 251:
		case 252:
			return E_NttColor.GREY;
		case 253:
		case 254:
			return E_NttColor.LIGHT_GREY;
		case 255:
			return E_NttColor.WHITE;
		case 256:
			return E_NttColor.BYLAYER;
		}
		// After subtracting 10, indexes 10..249 become 0..239. Odd values or last digits 5 to 9 go
		// to a light or dark band of 40 values: 11 gives LIGHT_RED, 16 gives DARK_RED and 245
		// wraps to DARK_RED. Even values with a last digit of 0 to 4 go to a named hue of 20
		// values: 30 gives ORANGE and 240 falls to PINK.
		aci -= 10;
		boolean isLighter = (aci % 10) < 5;
		if ((aci % 2) != 0 || !isLighter) {
			switch ((aci + 20) / 40) {
			default:
				return isLighter? E_NttColor.LIGHT_RED: E_NttColor.DARK_RED;
			case 1:
				return isLighter? E_NttColor.LIGHT_YELLOW: E_NttColor.DARK_YELLOW;
			case 2:
				return isLighter? E_NttColor.LIGHT_GREEN: E_NttColor.DARK_GREEN;
			case 3:
				return isLighter? E_NttColor.LIGHT_CYAN: E_NttColor.DARK_CYAN;
			case 4:
				return isLighter? E_NttColor.LIGHT_BLUE: E_NttColor.DARK_BLUE;
			case 5:
				return isLighter? E_NttColor.LIGHT_MAGENTA: E_NttColor.DARK_MAGENTA;
			}
		}
		switch (aci / 20) {
		default:
			return E_NttColor.PINK;
		case 0:
			return E_NttColor.RED;
		case 1:
			return E_NttColor.ORANGE;
		case 2:
			return E_NttColor.YELLOW;
		case 3:
			return E_NttColor.LEMON;
		case 4:
			return E_NttColor.GREEN;
		case 5:
			return E_NttColor.TURQUOISE;
		case 6:
			return E_NttColor.CYAN;
		case 7:
			return E_NttColor.SKYBLUE;
		case 8:
			return E_NttColor.BLUE;
		case 9:
			return E_NttColor.VIOLET;
		case 10:
			return E_NttColor.MAGENTA;
		}
	}

	/**
	Calculate twist-angle of given extrusion direction.
	@param extrusionDirection      Extrusion direction
	@param moAxisX1                (Temporary vector usage)
	@param moAxisX2                (Temporary vector usage)
	@return twist angle
	 */
	public static double calcAngle(E_Vt extrusionDirection, E_Vt moAxisX1, E_Vt moAxisX2)
	{
		// A +Z extrusion direction needs no twist. moAxisX1 and moAxisX2 are overwritten as
		// scratch vectors.
		if (extrusionDirection.equals(0.0, 0.0, 1.0)) {
			return 0.0;
		}
		// A direction within 1/64 of the Z axis in X and Y is combined with the Y axis, and any
		// other direction with the Z axis. The result is normalized as axis X1, and X2 is then
		// formed from the direction and X1. The return value is the angle of X1 after the view
		// transformation for the extrusion direction.
		if (Math.abs(extrusionDirection.getX()) < TOLERANCE && Math.abs(extrusionDirection.getY()) < TOLERANCE) {
			moAxisX1.setCoordinates(0.0, 1.0, 0.0);
		} else {
			moAxisX1.setCoordinates(0.0, 0.0, 1.0);
		}
		moAxisX1.mulV(extrusionDirection);
		moAxisX1.normalize(0.0);
		moAxisX2.setCoordinates(extrusionDirection);
		moAxisX2.mulV(moAxisX1);
		moAxisX2.normalize(0.0);
		E_Vt intermediate = new E_Vt(moAxisX1);
		intermediate.transform(E_Toolkit.getViewTransformation(false, new E_Mt(), null, extrusionDirection, null, 1.0, 0.0, 0.0, false));
		return intermediate.angle(null);
	}

	/**
	Change basis from axisPoint1, axisPoint2 and axisPoint3 to world coordinates
	@param axisPoint1         (Will not be modified)
	@param axisPoint2         (Will not be modified)
	@param axisPoint3         (Will not be modified)
	@param secondaryPoint (In: Coordinates relative to new base   Out: World coordinates)
	 */
	static void changeBasis(E_Vt axisPoint1, E_Vt axisPoint2, E_Vt axisPoint3, E_Vt secondaryPoint)
	{
		// Computes x*axis1 + y*axis2 + z*axis3 on copies, so the axes stay unchanged. For example,
		// axes (1,0,0), (0,1,0), (0,0,-1) take (2,3,4) to (2,3,-4); a +Z third axis leaves the
		// point as it is.
		if (axisPoint3.equals(0.0, 0.0, 1.0)) {
			return;
		}
		E_Vt temp1 = new E_Vt(axisPoint1);
		E_Vt temp2 = new E_Vt(axisPoint2);
		E_Vt axisPoint3Copy = new E_Vt(axisPoint3);
		temp1.mul(secondaryPoint.getX());
		temp2.mul(secondaryPoint.getY());
		axisPoint3Copy.mul(secondaryPoint.getZ());
		secondaryPoint.setCoordinates(temp1);
		secondaryPoint.add(temp2);
		secondaryPoint.add(axisPoint3Copy);
	}

	/**
	Solve coordinates in non-orthogonal base  axisPoint1, axisPoint2 and axisPoint3 for point secondaryPoint
	@param axisPoint1
	@param axisPoint2
	@param axisPoint3
	@param secondaryPoint
	@return (Out: Coordinates relative to basis)
	 */
	public static E_Vt solveCoordinates(E_Vt axisPoint1, E_Vt axisPoint2, E_Vt axisPoint3, E_Vt secondaryPoint)
	{
		double c, c1, c2, c3, c4, c5, c6, d, w, w1, w2, w3, w4;
		double a1, b1, c9, a2, b2, c10, a3, b3, c11;

		// With a +Z third axis the same point object is returned, not a copy. Otherwise the system
		// w*axis1 + c*axis2 + d*axis3 = point is solved by elimination. The zero components of
		// axis3 choose the branch.
		if (axisPoint3.equals(0.0, 0.0, 1.0)) {
			return secondaryPoint;
		}
		w1 = secondaryPoint.getX();
		a1 = axisPoint1.getX();
		b1 = axisPoint2.getX();
		c9 = axisPoint3.getX();
		w2 = secondaryPoint.getY();
		a2 = axisPoint1.getY();
		b2 = axisPoint2.getY();
		c10 = axisPoint3.getY();
		w3 = secondaryPoint.getZ();
		a3 = axisPoint1.getZ();
		b3 = axisPoint2.getZ();
		c11 = axisPoint3.getZ();
		// Worked case: axes (1,0,0), (0,1,0), (0,0,-1) and point (2,3,-4) give w=2, c=3 and
		// d=(-4)/(-1)=4, which undoes the changeBasis example.
		if (c9 == 0.0 && c10 == 0.0) {
			w = (w1 * b2 - w2 * b1) / (a1 * b2 - a2 * b1);
			c = (w2 - a2 * w) / b2;
			d = (w3 - a3 * w - b3 * c) / c11;
		} else if (c9 == 0.0 && c11 == 0.0) {
			w = (w1 * b3 - w3 * b1) / (a1 * b3 - a3 * b1);
			c = (w3 - a3 * w) / b3;
			d = (w2 - a2 * w - b2 * c) / c10;
		} else if (c10 == 0.0 && c11 == 0.0) {
			w = (w2 * b3 - w3 * b2) / (a2 * b3 - a3 * b2);
			c = (w3 - a3 * w) / b3;
			d = (w1 - a1 * w - b1 * c) / c9;
		} else if (c11 == 0.0) {
			c1 = a1 * b3 - a3 * b1;
			c2 = a2 * b3 - a3 * b2;
			c3 = w1 * b3 - w3 * b1;
			c4 = w2 * b3 - w3 * b2;
			c5 = b3 * c9;
			c6 = b3 * c10;
			d = (c1 * c4 - c3 * c2) / (c1 * c6 - c5 * c2);
			w = (c3 - c5 * d) / c1;
			c = (w3 - a3 * w) / b3;
		} else if (c10 == 0.0) {
			c1 = a2 * b1 - a1 * b2;
			c2 = a2 * b3 - a3 * b2;
			c3 = w1 * a2 - w2 * a1;
			c4 = w3 * a2 - w2 * a3;
			c5 = a2 * c9;
			c6 = a2 * c11;
			d = (c1 * c4 - c3 * c2) / (c1 * c6 - c5 * c2);
			w4 = (c3 - c5 * d) / c1;
			w = (w2 - b2 * w4) / a2;
			c = w4;
		} else {
			c1 = a1 * c11 - a3 * c9;
			c2 = b2 * c11 - b3 * c10;
			c3 = w1 * c11 - w3 * c9;
			c4 = w2 * c11 - w3 * c10;
			c5 = b1 * c11 - b3 * c9;
			c6 = a2 * c11 - a3 * c10;
			w = (c3 * c2 - c5 * c4) / (c1 * c2 - c5 * c6);
			c = (c4 - c6 * w) / c2;
			d = (w3 - a3 * w - b3 * c) / c11;
		}

		E_Vt moVt = new E_Vt(w, c, d);
		moVt.round();
		return moVt;
	}

	/**
	 * Builds the entity referenced in the buffers.
	 * @param index - index in the vertex buffers of the calling routine's position
	 * @param points
	 * @param point3s - bulge values of the segments
	 * @param well - object to set 2d properties
	 * @param p - object to add to: if null, a new entity is created
	 * @return the built entity or path, or null if there is nothing to build
	 */
	static Object buildEntity(int index, Object[] points, Object[] point3s, E_Ntt well, E_Path p) {
		// Without bulges, all points are handled in one call at index 0, and at least two points
		// are needed. A path gets startFrom the first point and lines to the rest. Otherwise three
		// or more points become the polyline's vertices, while exactly two replace it with an
		// E_Line carrying its properties.
		if (point3s == null) {
			if (index > 0 || points == null || points.length < 2) {
				return null;
			} else if (p != null) {
				p.startFrom(((E_Vt) points[0]).getX(), ((E_Vt) points[0]).getY());
				p.lineTo(points, 1, points.length - 1);
				return p;
			} else {
				// Here well must be an E_Polyline.
				if (points.length > 2) {
					((E_Polyline) well).setVts(points);
				} else {
					E_Line line = new E_Line(((E_Vt) points[0]), ((E_Vt) points[1]));
					line.setProperties(well);
					well = line;
				}
				return well;
			}
		} else if (index + 1 == points.length) {
			return null;
		}
		E_Vt vt1 = ((E_Vt) points[index]);
		E_Vt vt2 = ((E_Vt) points[index + 1]);
		// point3s may be shorter than points; a missing bulge counts as 0, which gives a straight
		// segment.
		Double point3 = (index >= point3s.length)? null: ((Double) point3s[index]);
		// Rounded by E_Toolkit.roundOff before the exact comparisons with 0 and ±1 below.
		double bulge = (point3 == null)? 0.0: E_Toolkit.roundOff(point3.doubleValue());
		if (bulge == 0.0) {
			if (p!= null) {
				 {
					// Only the first segment starts the path, so successive calls chain their
					// segments onto it.
					if (index == 0) {
						p.startFrom(vt1.getX(), vt1.getY());
					}
					p.lineTo(new double[] { vt2.getX(), vt2.getY() });
					return p;
				}
			}
			E_Line line = new E_Line(vt1, vt2);
			line.setProperties(well);
			return line;
		}
		double angle;
		E_Vt moVt = new E_Vt();

		// the arc center starts at the chord midpoint
		moVt.setToMidpoint(new E_Vt[] { vt1, vt2 } );
		double radiusX = vt1.distance(vt2) / 2.0;
		// The bulge is tan(sweep/4), and ±1 are semicircles handled directly so that tan(π/2) is
		// never taken. Otherwise, with a half chord h, the center moves h/tan(2·atan(bulge)) off
		// the chord and the radius is the hypotenuse of that offset and h. For example, h=1 and
		// bulge 0.5 give an offset of 0.75, a radius of 1.25 and a sweep of 1.8546 rad; a negative
		// bulge gives a negative sweep.
		if (bulge == 1.0) {
			angle = Math.PI;
		} else {
			if (bulge == -1.0) {
				angle = - Math.PI;
			} else {
				angle = Math.atan(bulge);
				double distance = radiusX / Math.tan(angle * 2.0);
				angle *= 4.0;
				moVt.addPolar(vt2.angle(vt1) + Math.PI / 2.0, distance);
				radiusX = Math.sqrt(radiusX * radiusX + distance * distance);
			}
		}
		double radiusY = radiusX;
		if (p != null) {
			p.arcTo(moVt.getX(), moVt.getY(), radiusX, radiusY, 0.0, vt1.angle(moVt), angle);
			return p;
		}
		E_Arc arc = new E_Arc(moVt, null, radiusX, radiusY, 0.0, vt1.angle(moVt), angle);
		arc.setProperties(well);
		return arc;
	}

	/**
	 * Places a point at angle beta and radius 10, scales its Y by ftanProduct, and returns that
	 * point's angle(null).
	 */
	static double polarAngle(double beta, double ftanProduct) {
		E_Vt vt = new E_Vt();
		vt.addPolar(beta, 10.0);
		vt.setY(vt.getY() * ftanProduct);
		return vt.angle(null);
	}

	/**
	 * Unescapes text with escape sequences.
	 * \\	literal
	 * \P	new line
	 * @param text
	 * @return text
	 */
	static String unescapeText(String text) {
		// A backslash followed by any character drops the backslash and keeps that character,
		// except that P becomes a newline. For example, "a\Pb" becomes "a", newline, "b", and "\\"
		// becomes one backslash. A lone backslash at the end is kept.
		StringBuilder sb;
		int i,
		length = text.length();
		char c;

		sb = new StringBuilder(length);
		for (i = 0; i < length; i++) {
			c = text.charAt(i);
			if (c == '\\' && i < length - 1) {
				c = text.charAt(++i);
				switch(c) {
				case 'P':
					c = '\n';
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}

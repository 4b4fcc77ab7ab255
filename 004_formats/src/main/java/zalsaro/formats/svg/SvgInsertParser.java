/*
 * Turns SVG path data into drawing entities kept under one E_Insert. insert() reads command
 * letters one at a time and hands each to a helper that reads its numbers and builds E_Line,
 * E_Polyline, E_Bezier or E_Arc entities. The helpers share a three-slot point array, so each
 * command starts where the previous one ended. addEntity files every new entity into the newest
 * child container, and a move command opens a fresh one. Every y value read and the arc rotation
 * are negated, flipping SVG's downward y axis. transform2 and exportTo act on the filled children
 * afterwards.
 */
package zalsaro.formats.svg;

import zalsaro.common.util.StringParser;
import zalsaro.common.util.XArrays;
import zalsaro.formats.SVGReader;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Bezier;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;

/**
 * Parses SVG path data into entities. Each subpath is collected in its own
 * child E_Insert inside the attributes of the given Insert.
 */
public class SvgInsertParser {

	/**
	 * Used only to report path data that fails to parse.
	 */
	private SVGReader reader;
	/**
	 * Its attributes hold only child E_Insert entries; transform2 and exportTo cast every entry to
	 * E_Insert.
	 */
	private E_Insert  insert;

	public SvgInsertParser(SVGReader reader, E_Insert insert) {

		this.reader = reader;
		this.insert = insert;
	}

	/**
	 * True until the first move command or drawn entity has created a child container.
	 */
	public boolean hasNoAttributes() {

		E_Dwg attrs = insert.getAttributes();
		return attrs.isEmpty();
	}

	/**
	 * A non-null entity joins the last child container, and one is created first if there is none
	 * yet. A null entity always appends a new empty child; moveTo relies on this to open a
	 * subpath. Drawing commands that come before any move still get a container this way.
	 */
	private void addEntity(E_Ntt entity) {

		E_Dwg attrs = insert.getAttributes();
		int size = attrs.size();
		if (size > 0 && entity != null) {
			attrs = ((E_Insert)attrs.get(size - 1)).getAttributes();
		}
		else {
			E_Insert renderedParent = new E_Insert(null, 0, 0, 0, null, 1, 0);
			attrs.add(renderedParent);

			if (entity == null) {
				return;
			}
			attrs = renderedParent.getAttributes();
		}

		attrs.add(entity);
	}

	/**
	 * Applies the matrix to the entities inside each child container, not to the child E_Insert
	 * entries themselves.
	 */
	public void transform2(E_Mt transformation) {

		E_Dwg attrs = insert.getAttributes();
		for (int i = 0, size = attrs.size(); i < size; i++) {
			((E_Insert)attrs.get(i)).getAttributes().transform(transformation);
		}
	}

	/**
	 * Assuming this InsertParser has E_Insert(s) with already rendered E_Ntt(s) in attributes.
	 * Copy to NttDwg mapper all entities with properties of parent Insert.
	 *
	 * @param mapper drawing that receives the entities
	 */
	public void exportTo(E_Dwg mapper) {

		// Each entity takes the properties of the outer insert, not of its child container, before
		// it goes to mapper; this loop does not remove it from its container.
		E_Dwg instances = insert.getAttributes();
		for (int i = 0, size = instances.size(); i < size; i++) {

			E_Dwg container = ((E_Insert)instances.get(i)).getAttributes();
			for (int j = 0, csize = container.size(); j < csize; j++) {

				E_Ntt entity = container.get(j);
				entity.setProperties(insert);

				mapper.add(entity);
			}
		}
	}

	// ------------------------------------------------------------------------

	public void insert(String elementName, String attributeName, String data) {

		// A helper returning false, or an unknown command letter, ends the loop and reports the
		// whole data string through the reader; entities added before the failure are kept.
		boolean success = true;
		Character lastCmd = null, cmd = null;
		E_Vt[] points = new E_Vt[] { new E_Vt(), new E_Vt(), new E_Vt() };  // subpath start, last control point, current position
		Object[] coordList;

		StringParser parser = new StringParser(data, new char[0]);
		do {

			// S and T read lastCmd to decide whether to reflect the previous control point. It
			// holds the letter after the H/V rewrite below, so a curve that follows H sees 'L'.
			lastCmd = cmd;
			cmd = parser.nextChar();
			if (cmd == null) {
				break;
			}
			switch (cmd) {
			case 'A':
			case 'a':
				success = parseArc(parser, (cmd == 'a'), points);
				break;

			case 'Z':
			case 'z':
				// Close path
				E_Line line = new E_Line(points[2], points[0]);
				line.setNttColor(E_NttColor.BYINSERT);
				line.setLinetype(E_Linetype.BYINSERT);
				addEntity(line);
				points[2].setCoordinates(points[0]);
				break;

			default:
				switch (cmd) {
				case 'H':
				case 'V':
				case 'h':
				case 'v':
					// readPointList starts from the current position and turns each H/V number
					// into a full absolute point. That is why even lowercase h and v become
					// absolute 'L'.
					coordList = readPointList(parser, points[2], cmd);   // H and V continue from the current position
					cmd = 'L';
					break;
				default:
					coordList = readPointList(parser, null, cmd);
					break;
				}

				// A null list means a number failed to parse.
				success = (coordList != null);
				if (success) {
					switch (cmd) {
					case 'C':
					case 'c':
						success = bezierCurve(null, 4, (cmd == 'c'), points, coordList);
						break;

					case 'L':
					case 'l':
						// L with no coordinates counts as a failure, and so does M below.
						success = (coordList.length > 0);
						if (!success) {
							break;
						}
						lineTo((cmd == 'l'), points, coordList, 0);
						break;

					case 'M':
					case 'm':
						success = (coordList.length > 0);
						if (!success) {
							break;
						}
						moveTo((cmd == 'm'), points, coordList);
						break;

					case 'Q':
					case 'q':
						success = bezierCurve(null, 3, (cmd == 'q'), points, coordList);
						break;

					case 'S':
					case 's':
						// S and T receive the previous command so they can reflect its control
						// point; C and Q pass null and never reflect.
						success = bezierCurve(lastCmd, 4, (cmd == 's'), points, coordList);
						break;

					case 'T':
					case 't':
						success = bezierCurve(lastCmd, 3, (cmd == 't'), points, coordList);
						break;

					default:
						success = false;
						break;
					}
				}
				break;
			}
		} while (success);
		
		if (!success) {
			reader.showError("Invalid attribute '" + elementName + "." + attributeName + "':\n" + data);
		}
	}
	
	/**
	 * Reads seven numbers per arc (rx, ry, rotation, large-arc flag, sweep flag, x, y) and repeats
	 * via state % 7, so one A may carry several arcs. The first number is read where the parser
	 * stands; later ones need moveToNextPosition to succeed, and a comma separator is skipped. An
	 * arc object exists only while its seven numbers are incomplete. Running out part way
	 * therefore returns false, while an A with no numbers returns true and draws nothing.
	 */
	private boolean parseArc(StringParser parser, boolean relative, E_Vt[] points) {
		
		E_Arc arc = null;
		boolean isLargerArc = false;
		boolean isPositiveSweep = false;
		E_Vt endPos = new E_Vt();
		
		for (int state = 0; state <= 0 || (parser.moveToNextPosition() && ((parser.currentChar() != ',') || parser.skip(1))); state++) {
			
			String token = parser.nextNumericString();
			if (token == null || token.isEmpty()) {
				break;
			}
			
			if (arc == null) {
				arc = new E_Arc(0, 0, 0, null, 0, 0, 0, 0, 0);
			}
			double value;
			try {
				value = Double.parseDouble(token);
			} catch (Exception e) {
				return false;
			}
			
			switch (state % 7) {
			case 0:
				// Radii are taken as absolute values; the rotation is negated and converted to
				// radians to match the flipped y axis.
				arc.setRadiusX(Math.abs(value));
				break;
			case 1:
				arc.setRadiusY(Math.abs(value));
				break;
			case 2:
				arc.setRotation(Math.toRadians(-value));
				break;
			case 3:
				isLargerArc = (value != 0);
				break;
			case 4:
				isPositiveSweep = (value != 0);
				break;
			case 5:
				endPos.setX(value);
				break;
			case 6:
				endPos.setY(-value);
				
				// the whole arc command is parsed - create the arc
	
				if (relative) {
					// A relative end point adds the current position, which is still the arc start
					// at this point.
					endPos.add(points[2]);
				}

				setArcGeometry(points[2], endPos, isLargerArc, isPositiveSweep, arc);

				points[2].setCoordinates(endPos);
				
				arc.setNttColor(E_NttColor.BYINSERT);
				arc.setLinetype(E_Linetype.BYINSERT);
				addEntity(arc);
				arc = null;
				break;
			}
		}
			
		return (arc == null);  // failure if not all items were parsed properly
	}


	// Computes center and angles of the arc from its end points, radii, rotation and flags.
	private static void setArcGeometry(E_Vt beg, E_Vt end, boolean largeArc, boolean isPositiveSweep, E_Arc arc) {
		
		// Built from the negated arc rotation, so the half chord below is expressed in the
		// ellipse's own axes.
		E_Mt rotation = new E_Mt();
		rotation.setToTransform(0, 1, false, -arc.getRotation());
		
		
		E_Vt pos = new E_Vt();
		// Compute the half distance between the currentPoint and
		// the final point, in the coordinate system of the ellipse.
		pos.setCoordinates((beg.getX() - end.getX()) / 2, (beg.getY() - end.getY()) / 2, 0);
		pos.transform(rotation);
		double x1 = pos.getX();
		double y1 = pos.getY();
		
		double x1py1 = x1 * x1;
		double y1py1 = y1 * y1;
		double rxpx = arc.getRadiusX() * arc.getRadiusX();    // rx^2
		double rypy = arc.getRadiusY() * arc.getRadiusY();    // ry^2
		// cc is the squared factor that moves the center off the chord midpoint. Example: rx = ry
		// = 5, x1 = 3, y1 = 0 give cc = (625 - 225) / 225, whose root is 4/3. The center is then
		// (0, -3) * 4/3 = (0, -4), which lies 5 from (3, 0); when the flags differ it is (0, 4)
		// instead.
		double cc = (rxpx * rypy - rxpx * y1py1 - rypy * x1py1) / (rxpx * y1py1 + rypy * x1py1);

		if (cc > 0.0) {    // radii are large enough - the center lies off the chord midpoint
			cc = Math.sqrt(cc);
			if (largeArc != isPositiveSweep) {  // reverse direction
				cc = -cc;
			}
			arc.getCenter().setCoordinates((arc.getRadiusX() * y1) / arc.getRadiusY(), -(arc.getRadiusY() * x1) / arc.getRadiusX(), 0);
			arc.getCenter().mul(cc);
		}
		else if (rxpx > 0.0 && rypy > 0.0) {    // radii are too small - scale them up, the center lies at the chord midpoint
			// Example: rx = ry = 1 with x1 = 2, y1 = 0 gives cc = -0.75, so scale = sqrt(4) = 2
			// and both radii become 2. This branch leaves the center untouched.
			double scale = Math.sqrt(x1py1 / rxpx + y1py1 / rypy);
			arc.setRadiusX(arc.getRadiusX() * scale);
			arc.setRadiusY(arc.getRadiusY() * scale);
		}
		
		// cx and cy are read before the center is moved, so the angles below are measured in the
		// ellipse's own frame.
		double cx = arc.getCenter().getX();
		double cy = arc.getCenter().getY();

		// move the center back into drawing coordinates
		rotation.setToTransform(0,
				(beg.getX() + end.getX()) / 2, (beg.getY() + end.getY()) / 2, 0,
				1, false, arc.getRotation());
		arc.getCenter().transform(rotation);

		boolean isCircle = arc.isCircle();

		// In that frame the start and end points are (x1, y1) and (-x1, -y1); dividing by the
		// radii maps the ellipse onto a unit circle before the angle is taken.
		pos.setCoordinates((x1 - cx) / arc.getRadiusX(), (y1 - cy) / arc.getRadiusY(), 0);
		double startAngle = pos.angle(null);
		if (isCircle) {   // a circle keeps no rotation of its own
			startAngle += arc.getRotation();
		}
		arc.setAngleStart(startAngle);



		pos.setCoordinates((-x1 - cx) / arc.getRadiusX(), (-y1 - cy) / arc.getRadiusY(), 0);
		double angleEnd = pos.angle(null);
		if (isCircle) {
			angleEnd += arc.getRotation();
		}
		
		// The extent is folded by E_Toolkit.zeroTo2pi. With the sweep flag set, 2π is subtracted
		// from it, so the stored angle is the complementary turn with a negative sign.
		double extent = angleEnd - startAngle;
		extent = E_Toolkit.zeroTo2pi(extent);
		arc.setAngle(isPositiveSweep
				? extent - (2 * Math.PI)
				: extent);
	}
	
	/**
	 * Each H/h number sets or moves x, and each V/v number sets or moves y, of a running copy of
	 * oldPos, appending a fresh copy each time. Example: current (10, -5) with h 3 4 gives (13,
	 * -5) and (17, -5). Other commands read x,y pairs with y negated, and an x left without its y
	 * is not added. Returns null when a number fails to parse.
	 */
	private static Object[] readPointList(StringParser parser, E_Vt oldPos, Character lastCmd) {

		Object[] coordList = new E_Vt[0];
		E_Vt pos = oldPos != null ? new E_Vt(oldPos) : null;

		for (int state = 0; state <= 0 || (parser.moveToNextPosition() && ((parser.currentChar() != ',') || parser.skip(1))); state++) {

			String token = parser.nextNumericString();
			if (token == null || token.isEmpty()) {
				break;
			}

			double d;
			try {
				d = Double.parseDouble(token);
			} catch (Exception e) {
				return null;
			}
				
			switch (lastCmd) {
			case 'H':
				pos.setX(d);
				coordList = XArrays.add(coordList, new E_Vt(pos));
				break;
			case 'V':
				pos.setY(-d);
				coordList = XArrays.add(coordList, new E_Vt(pos));
				break;
			case 'h':
				pos.add(d, 0, 0);
				coordList = XArrays.add(coordList, new E_Vt(pos));
				break;
			case 'v':
				pos.add(0, -d, 0);
				coordList = XArrays.add(coordList, new E_Vt(pos));
				break;
			default:
				if ((state % 2) == 0) {
					pos = new E_Vt(d, 0, 0);  // add after y coordinate will be parsed
				}
				else {
					pos.setY(-d);
					coordList = XArrays.add(coordList, pos);
				}
				break;
			}
		}

		return coordList;
	}

	/**
	 * Sets the subpath start from the first pair, adding the current position for m, and makes it
	 * the current position. It then opens a new child container and draws any further pairs as
	 * lines with the same relativity.
	 */
	private void moveTo(boolean isRelative, E_Vt[] pos, Object[] coordList) {

		pos[0].setCoordinates((E_Vt)coordList[0]);
		if (isRelative) {
			pos[0].add(pos[2]);
		}
		pos[2].setCoordinates(pos[0]);

		addEntity(null);
		if (coordList.length > 1) {
			lineTo(isRelative, pos, coordList, 1);
		}
	}
	
	
	/**
	 * Starts from a copy of the current position and advances it with each point, so relative
	 * points chain. Example: from (0, 0), relative points (1, 0) and (0, 1) give (1, 0) then (1,
	 * 1) and one three-point E_Polyline. A single point gives an E_Line.
	 */
	private void lineTo(boolean isRelative, E_Vt[] pos, Object[] coordList, int index) {
	
		// the current position is the start of the line / polyline
		Object[] points = XArrays.add(null, new E_Vt(pos[2]));
	
		for (int i = index, size = coordList.length; i < size; i++) {
			E_Vt coordinate = new E_Vt((E_Vt)coordList[i]);
			if (isRelative) {
				coordinate.add(pos[2]);
			}
			
			pos[2].setCoordinates(coordinate);
			
			points = XArrays.add(points, coordinate);
		}
	
		E_Ntt line;
		if (points.length == 2) {
			line = new E_Line((E_Vt)points[0], (E_Vt)points[1]);
		}
		else {
			line = new E_Polyline(points);
		}
		line.setNttColor(E_NttColor.BYINSERT);
		line.setLinetype(E_Linetype.BYINSERT);
		addEntity(line);
	}
	
	/**
	 * Groups coordinates into segments of coordListItems points, counting the start point, which
	 * is the current position. Relative points add that start, not the previous point. When
	 * prevCmd is not null, the first segment gets an extra control point: the reflection if the
	 * previous command was a curve of the same kind, otherwise the current position repeated.
	 * After a segment, a non-null prevCmd becomes 'S' or 'T', so later segments always reflect.
	 * Leftover coordinates that do not fill a segment return false.
	 */
	private boolean bezierCurve(Character prevCmd, int coordListItems, boolean isRelative, E_Vt[] lastPos, Object[] coordList) {
		
		// coordListItems is 3 for quadratic Bezier, 4 for cubic Bezier

		Object[] points = null;
		E_Vt coordinate = new E_Vt(lastPos[2]);
		E_Vt origin = null;

		for (int i = 0, size = coordList.length; i < size; i++) {

			if (points == null) {
				origin = coordinate;
				points = XArrays.add(null, coordinate);
				if (prevCmd != null) {
					// smooth Bezier: reflect the previous control point about the current position
					if ((coordListItems == 4 && (prevCmd == 'c' || prevCmd == 'C' || prevCmd == 's' || prevCmd == 'S'))
							|| (coordListItems == 3 && (prevCmd == 'q' || prevCmd == 'Q' || prevCmd == 't' || prevCmd == 'T'))
              ) {
						// Example: current (10, 0) and last control (8, 2) give 10 - 8 + 10 = 12
						// and 0 - 2 + 0 = -2, so (12, -2).
						coordinate = new E_Vt(lastPos[2]);
						coordinate.sub(lastPos[1]);
						coordinate.add(lastPos[2]);
					}
					points = XArrays.add(points, coordinate);
				}
			}
			coordinate = new E_Vt((E_Vt)coordList[i]);
			if (isRelative) {
				coordinate.add(origin);
			}
			points = XArrays.add(points, coordinate);

			// divide into curves if number of curve's points equals coordListItems
			if (points.length == coordListItems) {
				// Storing the last control point and the end point lets a following S or T reflect
				// it, and lets the next segment start here.
				lastPos[1].setCoordinates((E_Vt)points[points.length - 2]);
				lastPos[2].setCoordinates((E_Vt)points[points.length - 1]);

				E_Bezier bc = new E_Bezier(points);
				bc.setNttColor(E_NttColor.BYINSERT);
				bc.setLinetype(E_Linetype.BYINSERT);

				addEntity(bc);
				points = null;
				if (prevCmd != null) {
					prevCmd = (coordListItems == 4) ? 'S' : 'T';
				}
			}
		}

		return (points == null);  // failure if not all items were parsed properly
	}

}

package zalsaro.formats.dxf;

import java.io.IOException;

import zalsaro.common.util.XArrays;
import zalsaro.formats.DxfReader;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dim;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_Path;
import zalsaro.zalsaro.drawing.E_PatternLine;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_SPolygon;
import zalsaro.zalsaro.drawing.E_Spline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Vt;

/**
 * Stateful reader for DXF items.
 */
public class DxfEntityReader {
	// Imported inserts which need a block name resolved
	private E_Dwg pendingInserts = new E_Dwg();
	// DXF codes converted to specific values
	private Object[] doubleValues, intValues;
	// Sub-group codes for the double & int arrays
	private Object[] doubleCodes, intCodes;

	// Token of the active entity
	protected DxfToken entityType;
	protected DxfToken parentType = null;
	// Entity or symbol being read
	protected E_Ntt current;
	// Extrusion vector for newly read items
	protected E_Vt normal;
	// Array of vertices
	protected Object[] vertices;
	// Bulge value of the newly read vertices
	protected Object[] bulges;
	// Path group flags
	protected Object[] pathFlags;
	// Paths of the Hatch entity
	protected Object[] paths;
	// Pattern line definitions
	protected Object[] patternLines;

	// 3D elevation
	protected double elevation;
	// Second point read by ellipse and MTEXT entities
	protected E_Vt alignPoint;
	// Text collected from codes 1 and 3 of MTEXT
	protected String textValue;
	// Dimension points; extraPoints[i] takes codes 1i, 2i and 3i
	protected E_Vt[] extraPoints;

	// Pattern fill type
	protected E_Filltype fillType;

	// Calculated vertices for new polygons
	protected final E_Vt[] points;

	DxfEntityReader() {
		super();
		entityType = null;
		// Default extrusion is +Z until codes 210, 220 and 230 override it.
		normal = new E_Vt(0, 0, 1);
		alignPoint = new E_Vt();
		extraPoints = new E_Vt[6];
		for (int i = 0; i < extraPoints.length; i++) {
			extraPoints[i] = new E_Vt();
		}
		points = new E_Vt[3];
		points[0] = points[1] = points[2] = new E_Vt();
	}

	/** Let the specified entity process all supported codes.
	 * @param reader Low-level DXF reader; used for showing errors and parsing a pair.
	 * @param stream Overall stream; used when reading vertices of polylines.
	 * @param items For resolving item references needed by some entities.
	 * @param code The pair's code to process.
	 * @param value The pair's value to process.
	 * @param parent Token of the enclosing section.
	 * @param next The token ahead in the DXF stream.
	 * @return true if the pair has been used; otherwise false.
	 * @throws java.io.IOException If reading through the stream fails.  */
	public boolean processEntity(final DxfReader reader, final DxfStream stream,
								  final E_Items items,
								  final int code, final String value, final DxfToken parent, final DxfToken next) throws IOException {
		// A null type makes the rest of the entity's pairs be refused. The dimension and insert
		// readers set it to drop an entity they cannot use.
		if (entityType == null) {
			return false;
		}
		// Common codes are handled first, so no entity reader ever sees codes 6, 7, 8, 62 or the
		// extrusion codes.
		if (applyCommonProperty(reader, items, code, value)) {
			return true;
		}
		switch (entityType) {
			case LINE:
			case POINT:
				// POINT shares this reader, so current must be an E_Line for both kinds.
				readLinePoint(reader, code, value);
				break;
			case POLYLINE:
				readPolyCode(reader, stream, 0, code, value, next);
				break;
			case LWPOLYLINE:
				readPolyCode(reader, stream, 1, code, value, next);
				break;
			case SPLINE:
				readPolyCode(reader, stream, 2, code, value, next);
				break;
			case SOLID:
				readSolidPoint(reader, code, value);
				break;
			case CIRCLE:
			case ARC:
				readArcCode(reader, code, value);
				break;
			case ELLIPSE:
				readEllipseCode(reader, code, value);
				break;
			case HATCH:
				readHatchCode(reader, code, value);
				break;
			case TEXT:
			case ATTDEF:
			case ATTRIB:
				readTextCode(reader, code, value, false);
				break;
			case MTEXT:
				readTextCode(reader, code, value, true);
				break;
			case DIMENSION:
				readDimensionCode(reader, code, value);
				break;
			case INSERT:
				readInsertCode(reader, items, code, value, parent);
				break;
		}
		// Reports the pair as used even when the entity reader ignored its code.
		return true;
	}

	/** Apply general properties on the specified E_Ntt object.
	 * @param reader Low-level DXF reader; used for logging an error.
	 * @param items For resolving item reference properties.
	 * @param code The pair's code to process.
	 * @param value The pair's value to process.
	 * @return true if the specified code has been used; otherwise false.  */
	private boolean applyCommonProperty(final DxfReader reader, final E_Items items,
										final int code, final String value) {
		switch (code) {
			case 6: {
				// CONTINUOUS and BYBLOCK are matched without regard to case before any lookup;
				// BYBLOCK maps to BYINSERT.
				E_Linetype line = value.compareToIgnoreCase("CONTINUOUS") == 0 ? E_Linetype.CONTINUOUS
								  : (value.compareToIgnoreCase("BYBLOCK") == 0) ? E_Linetype.BYINSERT
										: items.getLinetype(value);
				if (line == null) {
					reader.showError("Linetype not found: " + value);
					// A missing linetype keeps the entity's current linetype.
					break;
				}
				current.setLinetype(line);
			}
			break;
			case 7: {
				final E_TextFont style = items.getTextFont(value);
				if (style == null) {
					reader.showError("Style not found: " + value);
					break;
				}
				current.setTextFont(style);
			}
			break;
			case 8: {
				final E_NttLayer layer = items.getNttLayer(value);
				current.setNttLayer(layer);
			}
			break;
			case 62: {
				// An unparsable color passes -1 to aciToColor.
				final E_NttColor color = DxfStream.aciToColor(reader.strToInt(value, -1));
				current.setNttColor(color);
			}
			break;
			default:
				// Index 200 follows the extraPoints pattern, so codes 210, 220 and 230 fill the
				// extrusion vector.
				return reader.readPointCode(code, 200, value, normal);
		}
		return true;
	}

	/** Apply some properties on the LINE entity.
	 * @param reader Low-level DXF reader; used for local error logging.
	 * @param code The pair's code to process.
	 * @param value The pair's value to process.  */
	private void readLinePoint(final DxfReader reader, final int code, final String value) {
		// Index 0 takes codes 10, 20 and 30 into P1, and index 1 takes codes 11, 21 and 31 into
		// P2.
		if (reader.readPointCode(code, 0, value, ((E_Line) current).getP1())) {
			return;
		}
		reader.readPointCode(code, 1, value, ((E_Line) current).getP2());
	}

	/** Let new polyline entity and vertices properties.
	 * @param reader Low-level DXF reader; used for storing a pair.
	 * @param stream Overall stream; used to read extra codes of vertices.
	 * @param flags Entity kind: 0 POLYLINE, 1 LWPOLYLINE, 2 SPLINE.
	 * @param code The pair's code to process.
	 * @param value The pair's value to process.
	 * @param next The token ahead in the DXF stream.  */
	private void readPolyCode(final DxfReader reader, final DxfStream stream, final int flags,
							  final int code, final String value, final DxfToken next) throws IOException {
		switch (code) {
			case 0:
				// A POLYLINE reads its whole VERTEX and SEQEND sequence here, consuming those
				// pairs from the stream.
				if (flags == 0 && next == DxfToken.VERTEX) {
					readVertices(reader, stream);
				}
				break;
			case 70: {
				E_Ntt fig = null;
				final int polyFlags = reader.strToInt(value, 0);
				final boolean closed = (polyFlags & 1) != 0;
				final boolean isSpline = ((polyFlags & 4) != 0) && (flags == 0);
				if (closed && isSpline) {
					// Bit 1 of the flags marks a closed figure and bit 4 a spline fit, which
					// counts only on POLYLINE. An open LWPOLYLINE or SPLINE keeps the current
					// entity.
					fig = new E_SPolygon(points);
				} else if (closed) {
					fig = (flags == 2) ? new E_SPolygon(points) : new E_Polygon(points);
				} else if (isSpline) {
					fig = new E_Spline(points);
				}
				if (fig != null) {
					fig.setProperties(current);
					current = fig;
				}
			}
			break;
			case 10: // X value of vertex
			case 11:
				// POLYLINE takes its vertices through readVertices. Each X code starts a new
				// vertex, so its Y and Z must follow before the next X.
				if ((code == 10 && flags != 1) ||
					(code == 11 && flags != 2)) { // Code 10 on LWPOLYLINE, code 11 on SPLINE
					break;
				}
				vertices = XArrays.add(vertices, new E_Vt());
				final E_Vt v = (E_Vt) vertices[vertices.length - 1];
				v.setX(reader.strToReal(value, 0));
				break;
			case 20: // Y value of vertex
			case 21:
				if ((code == 20 && flags != 1) ||
					(code == 21 && flags != 2) || vertices == null) { // Code 20 on LWPOLYLINE, code 21 on SPLINE
					break;
				}
				final E_Vt v2 = (E_Vt) vertices[vertices.length - 1];
				v2.setY(reader.strToReal(value, 0));
				break;
			case 31: // Z value of vertex; only on SPLINE
				if (flags != 2 || vertices == null) {
					break;
				}
				final E_Vt v3 = (E_Vt) vertices[vertices.length - 1];
				v3.setZ(reader.strToReal(value, 0));
				break;
			case 42: // Bulge; only on LWPOLYLINE
				if (flags != 1 || vertices == null) {
					break;
				}
				addBulge(reader.strToReal(value, 0));
				break;
			case 38: // Elevation; only on LWPOLYLINE
				if (flags != 1) {
					break;
				}
				elevation = reader.strToReal(value, 0);
				break;
		}
	}

	/** Read the VERTEX sequence of a POLYLINE up to its SEQEND.
	 * @param reader Low-level DXF reader; used for local error logging.
	 * @param stream Overall stream from which pairs are read.
	 * @throws IOException if reading stream fails.  */
	private void readVertices(final DxfReader reader, final DxfStream stream) throws IOException {
		E_Vt vertex = new E_Vt();
		Double bulgeNext = null;
		while (true) {
			stream.readPair();
			final int code = stream.getGroupCode();
			final String value = stream.getValue();
			switch (code) {
				case 0:
					final DxfToken token = stream.getToken();
					switch (token) {
						case VERTEX:
						case SEQEND:
							// A vertex is stored only when the next VERTEX or SEQEND arrives, so
							// its coordinates, bulge and flags may come in any order before that.
							if (vertex != null) {
								vertices = XArrays.add(vertices, vertex);
								// A bulge is recorded only when one was read, and addBulge pads
								// the earlier vertices with nulls.
								if (bulgeNext != null) {
									addBulge(bulgeNext);
								}
							}
							if (token == DxfToken.SEQEND) {
								return;
							}
							vertex = new E_Vt();
							bulgeNext = null;
							break;
					}
					break;
				case 42: // Bulge of the vertex
					if (vertex != null) {
						bulgeNext = reader.strToReal(value, 0);
					}
					break;
				case 70: // Vertex flags
					final int flags = reader.strToInt(value, 0);
					// Vertices with flag 1 or 8 are skipped
					if ((flags & 8) != 0 || (flags & 1) != 0) {
						// A null vertex makes the remaining codes of this vertex be ignored until
						// the next VERTEX token.
						vertex = null;
						bulgeNext = null;
					}
					break;
				default: // Vertex coordinates
					if (vertex != null) {
						reader.readPointCode(code, 0, value, vertex);
					}
					break;
			}
		}
	}

	/** Store a bulge for the last vertex, padding earlier vertices without a bulge. */
	private void addBulge(final double bulge) {
		// Pads with nulls so the new bulge lands at the index of the last vertex; with 3 vertices
		// and no bulges yet, two nulls are added, then the bulge at index 2.
		int len = bulges == null ? 0 : bulges.length;
		len++;
		while (len < vertices.length) {
			bulges = XArrays.add(bulges, (Object) null);
			len++;
		}
		bulges = XArrays.add(bulges, bulge);
	}

	/** Let new solid entity and vertices properties.
	 * @param reader Low-level DXF reader; used for storing a pair.
	 * @param code The pair's code to process.
	 * @param value The pair's value to process.  */
	private void readSolidPoint(final DxfReader reader, final int code, final String value) throws IOException {
		switch (code) {
			case 10: // X value of vertex
			case 11:
			case 12:
			case 13:
				// Each X code starts a new corner, so 10, 20, 11, 21 gives two vertices; Y and Z
				// always go to the last corner whatever their suffix.
				vertices = XArrays.add(vertices, new E_Vt());
				final E_Vt v = (E_Vt) vertices[vertices.length - 1];
				v.setX(reader.strToReal(value, 0));
				break;
			case 20: // Y value of vertex
			case 21:
			case 22:
			case 23:
				if (vertices != null) {
					((E_Vt) vertices[vertices.length - 1]).setY(reader.strToReal(value, 0));
				}
				break;
			case 30: // Z value of vertex
			case 31:
			case 32:
			case 33:
				if (vertices != null) {
					((E_Vt) vertices[vertices.length - 1]).setZ(reader.strToReal(value, 0));
				}
				break;
		}
	}

	/** Let the Circle or Arc read their properties.
	 * @param reader Low-level DXF reader; used for local error logging.
	 * @param code The pair's code to process.
	 * @param value The pair's value to process.  */
	private void readArcCode(final DxfReader reader, final int code, final String value) {
		switch (code) {
			case 40:
				((E_Ellipse) current).setRadius(reader.strToReal(value, 0));
				break;
			case 50: // Start-angle
			case 51: // End-angle
				if (current.type != 128) {
					// Only arcs take angles
					break;
				}
				// Angles arrive in degrees; code 51 is stored as read, not as an extent.
				final double v = Math.toRadians(reader.strToReal(value, 0));
				if (code == 50) {
					((E_Arc) current).setAngleStart(v);
				} else {
					((E_Arc) current).setAngle(v);
				}
				break;
			default:
				reader.readPointCode(code, 0, value, ((E_Ellipse) current).getCenter());
				break;
		}
	}

	/** Let an Ellipse read its properties.
	 * @param reader Low-level DXF reader; used for local error logging.
	 * @param code   The pair's code to process.
	 * @param value  The pair's value to process.  */
	private void readEllipseCode(final DxfReader reader, final int code, final String value) {
		switch (code) {
			case 40:
				((E_Ellipse) current).setRadiusY(reader.strToReal(value, 0));
				break;
			case 41:
			case 42:
				final double v = reader.strToReal(value, 0);
				// Parameters arrive in radians and are not converted; 0, or a value at or above
				// 6.28 (just under 2π), leaves the full ellipse in place.
				if (v == 0 || v >= 6.28) { // Full ellipse
					break;
				}
				// The first partial parameter turns the ellipse into an arc that keeps its
				// properties. Code 40 must come before this, because the arc copies the radius at
				// this moment; the type check makes the second parameter reuse that arc.
				if (current.type == 64) {
					final E_Arc arc = new E_Arc(((E_Ellipse) current).getCenter(), null, 0,
												((E_Ellipse) current).getRadiusY(), 0, 0, 0);
					arc.setProperties(current);
					current = arc;
				}
				if (code == 41) {
					((E_Arc) current).setAngleStart(v);
				} else {
					((E_Arc) current).setAngle(v);
				}
				break;
			default:
				if (reader.readPointCode(code, 0, value, ((E_Ellipse) current).getCenter())) {
					return;
				}
				reader.readPointCode(code, 1, value, alignPoint);
				break;
		}
	}

	/** Let a Hatch entity read properties.
	 * @param reader Low-level DXF reader; used for storing a pair.
	 * @param code The pair's code to process.
	 * @param value The pair's value to process.  */
	private void readHatchCode(final DxfReader reader, final int code, final String value) {
		switch (code) {
			case 2: // Pattern name
				fillType = new E_Filltype(value, 0, 0, 1.0f);
				break;
			case 92: // Path-type-flag
				// A new path first flushes the pending edge into the previous path.
				closeBoundary();
				pathFlags = XArrays.add(pathFlags, reader.strToInt(value, 0));
				paths = XArrays.add(paths, new E_Path());
				break;
			case 10: // Vertex X of a boundary path
			case 11:
				if (pathFlags == null) {
					break;
				}
				vertices = XArrays.add(vertices, new E_Vt());
				((E_Vt) vertices[vertices.length - 1]).setX(reader.strToReal(value, 0));
				break;
			case 20: // Vertex Y of a boundary path
			case 21:
				if (pathFlags == null) {
					break;
				}
				if (vertices != null) {
					((E_Vt) vertices[vertices.length - 1]).setY(reader.strToReal(value, 0));
				}
				break;
			case 30:
				((E_Hatch) current).getPosition().setZ(reader.strToReal(value, 0));
				break;
			case 40:  // Radius
			case 50:
			case 51:
				if (pathFlags == null) {
					break;
				}
				storeDouble(code, reader.strToReal(value, 0));
				break;
			case 41: // Hatch scale for pattern-fill
				try {
					((E_Hatch) current).setScale(reader.strToReal(value, 1));
				} catch (IllegalArgumentException e) {
					// Invalid scale is ignored
				}
				break;
			case 42: // Bulge of a boundary path
				if (pathFlags == null) {
					break;
				}
				bulges = XArrays.add(bulges, reader.strToReal(value, 0));
				break;
			case 43: // Pattern line base X
				if (patternLines != null) {
					final E_PatternLine pline = (E_PatternLine) patternLines[patternLines.length - 1];
					pline.setBaseX(reader.strToReal(value, 0));
				}
				break;
			case 44: // Y
				if (patternLines != null) {
					final E_PatternLine pline = (E_PatternLine) patternLines[patternLines.length - 1];
					pline.setBaseY(reader.strToReal(value, 0));
				}
				break;
			case 45:
				if (patternLines != null) {
					final E_PatternLine pline = (E_PatternLine) patternLines[patternLines.length - 1];
					pline.setOffsetX(reader.strToReal(value, 0));
				}
				break;
			case 46:
				if (patternLines != null) {
					final E_PatternLine pline = (E_PatternLine) patternLines[patternLines.length - 1];
					pline.setOffsetY(reader.strToReal(value, 0));
				}
				break;
			case 49: // Length of a pattern line-segment
				if (patternLines != null) {
					final E_PatternLine pline = (E_PatternLine) patternLines[patternLines.length - 1];
					// Each code 49 appends one dash, defaulting to 1 when the value is unparsable.
					pline.appendDash(new double[]{reader.strToReal(value, 1)});
				}
				break;
			case 52: // Angle for the hatch pattern
				((E_Hatch) current).setRotation(Math.toRadians(reader.strToReal(value, 0)));
				break;
			case 53: // Angle of a new pattern line
				// Codes 43 to 49 act on the latest pattern line and are ignored before the first
				// code 53.
				final E_PatternLine pline = new E_PatternLine(0, 0, 0, 0, 9, new double[0]);
				patternLines = XArrays.add(patternLines, pline);
				pline.setAngle(Math.toRadians(reader.strToReal(value, 0)));
				break;
			case 72: // Edge type
				if (pathFlags == null) {
					break;
				}
				// The previous edge is flushed before its type is replaced, so each edge is built
				// from its own vertices and from the code 72 that came just before them.
				closeBoundary();
				storeInt(code, reader.strToInt(value, 0));
				break;
			case 73: // Is-closed or counterclockwise flag
				if (pathFlags == null) {
					break;
				}
				storeInt(code, reader.strToInt(value, 0));
				break;
			case 75: // Hatch style; the paths are all defined
				if (pathFlags == null) {
					break;
				}
				finishHatch(reader.strToInt(value, 0));
				break;
		}
	}

	/** Build the Hatch entity from its external path and, unless type is 2, its other paths.
	 * @param type values 0 normal, 1 outermost, 2 only outer boundary  */
	private void finishHatch(final int type) {
		// The last edge is flushed here, because no later 72 or 92 arrives to do it.
		closeBoundary();
		E_Path edge = null;
		int i;
		for (i = 0; i < paths.length; i++) {
			if ((((Integer) pathFlags[i]).intValue() & 1) != 0) {
				edge = (E_Path) paths[i];
				break;
			}
		}
		// Without a path flagged as external (bit 1) no hatch is built and current stays
		// unchanged.
		if (edge == null) {
			return;
		}
		final E_Hatch hatch;
		try {
			hatch = new E_Hatch(edge);
		} catch (IllegalArgumentException e) {
			return;
		}
		hatch.setProperties(current);
		// Code 30 was stored on the position of the previous current, so the elevation is carried
		// over to the new hatch.
		hatch.getPosition().setZ(((E_Hatch) current).getPosition().getZ());
		current = hatch;
		if (type == 2) {
			return;
		}
		for (i = 0; i < paths.length; i++) {
			final int flags = ((Integer) pathFlags[i]).intValue();
			// The external path is already the outline. Style 1 keeps only paths flagged outermost
			// (bit 16), and style 2 returned earlier.
			if ((flags & 1) != 0 || (type == 1 && (flags & 16) == 0)) {
				continue;
			}
			edge = (E_Path) paths[i];
			try {
				((E_Hatch) current).addBoundary(edge);
			} catch (IllegalArgumentException e) {
				// An empty edge
			}
		}
	}

	/** Add the shape defined by the vertex list to the last path. */
	private void closeBoundary() {
		if (vertices == null) {
			return;
		}
		// Only called with a non-null vertex list, which codes 10 and 11 build only after a code
		// 92, so pathFlags and paths always hold at least one entry here.
		final int flags = ((Integer) pathFlags[pathFlags.length - 1]).intValue();
		final E_Path path = (E_Path) paths[paths.length - 1];
		final int edgeType = findInt(72, 0);
		// On a polyline path, code 72 holds the has-bulge flag rather than an edge type, so a 0
		// drops any bulges read.
		if ((flags & 2) != 0) { // Polyline path
			if (edgeType == 0) {
				bulges = null;
			} else if (bulges != null && findInt(73, 0) != 0 && vertices.length == bulges.length) {
				// When the path is closed and every vertex has a bulge, the first vertex is
				// repeated so that the last bulge has a segment to shape.
				vertices = XArrays.add(vertices, vertices[0]); //closed with a bulge
			}
			// buildEntity appends one segment per index to the path and returns null once the
			// vertices run out.
			for (int i = 0; DxfStream.buildEntity(i, vertices, bulges, null, path) != null; i++) {
				// Loop through the vertices
			}
		} else if (edgeType == 2 || edgeType == 3) {
			double radius = findDouble(40, 0);
			double axis = radius; // Circular arc
			double angle = 0;
			if (edgeType == 3) {
				// For an elliptic edge vertices[1] is the major-axis endpoint relative to the
				// center: its length gives the radius and its direction gives the rotation.
				radius = ((E_Vt) vertices[1]).distance();
				// For edge type 3 the value of code 40 is treated as a ratio of the major radius,
				// so with vertices[1] = (4, 3) and code 40 = 0.5 the radius is 5 and the axis is
				// 2.5.
				axis = radius * axis; //Elliptic
				angle = ((E_Vt) vertices[1]).angle(null);
			}
			double startAngle = findDouble(50, 0);
			double endAngle = findDouble(51, 0);
			// When code 73 is 0 both angles are negated before the extent is taken, so start 30
			// and end 90 give -30 and -90, an extent of -60 and a delta of -π/3.
			if (findInt(73, 0) == 0) {
				startAngle = -startAngle;
				endAngle = -endAngle;
			}
			final double extent = endAngle - startAngle;
			startAngle = Math.toRadians(startAngle);
			final double delta = Math.toRadians(extent);
			path.arcTo(((E_Vt) vertices[0]).getX(), ((E_Vt) vertices[0]).getY(),
					   radius, axis, angle, startAngle, delta);
		} else {
			// Line and spline edges start the path only when it is empty, so each later edge
			// continues from where the previous one ended.
			if (path.isEmpty()) {
				final E_Vt start = ((E_Vt) vertices[0]);
				path.startFrom(start.getX(), start.getY());
			}
			switch (edgeType) {
				case 1:
					if (vertices.length > 1) {
						final double[] mtx = {((E_Vt) vertices[1]).getX(), ((E_Vt) vertices[1]).getY()};
						path.lineTo(mtx);
					}
					break;
				case 4: {
					if (vertices.length <= 2) {
						break;
					}
					path.splineTo(vertices, 1, vertices.length - 1);
				}
				break;
			}
		}
		// Resetting the vertices and groups here keeps the codes of one edge from leaking into the
		// next; findInt and findDouble return the first match, so stale values would win.
		bulges = null;
		vertices = null;
		clearGroups();
	}

	/** Let a Text entity read properties.
	 * @param reader  Low-level DXF reader; used for local error logging.
	 * @param code    The pair's code to process.
	 * @param value   The pair's value to process.
	 * @param isMText     True for MTEXT, whose text is collected from codes 1 and 3.  */
	private void readTextCode(final DxfReader reader, final int code, final String value, final boolean isMText) {
		switch (code) {
			case 1: // Default text value
				if (isMText) {
					// textValue must be set before MTEXT pairs arrive, because += on a null would
					// start the text with "null".
					textValue += value;
				} else {
					((E_Text) current).setValue(value);
				}
				break;
			case 2: // Attribute tag
				if (current.type == 1024) {
					((E_Attrib) current).setTag(value);
				}
				break;
			case 3: // Additional text value
				if (isMText) {
					textValue += value;
				} else if (current.type == 1024) {
					((E_Attrib) current).setPrompt(value);
				}
				break;
			case 40: // Height->Scaling
				if (isMText) {
					break;
				}
				try {
					((E_Text) current).setScale(reader.strToReal(value, 1));
				} catch (IllegalArgumentException e) {
					// Invalid scale is ignored
				}
				break;
			case 50: // Rotation
				// MTEXT rotation is passed as read, while the other text kinds convert from
				// degrees.
				double angle = reader.strToReal(value, 0);
				if (!isMText) {
					angle = Math.toRadians(angle);
				}
				((E_Text) current).setRotation(angle);
				break;
			case 70: // Attrib flags
				if (current.type == 1024) {
					final int iv = reader.strToInt(value, 0);
					if ((iv & 1) != 0) {
						((E_Attrib) current).setHidden(true);
					}
					if ((iv & 8) != 0) {
						((E_Attrib) current).setPreset(true);
					}
				}
				break;
			case 71:
				// 1 - 3 top 4 - 6 middle 7 - 9 bottom.
				if (isMText) {
					// The attachment point maps to anchor (n-1) % 3 and to an alignment of 3 for
					// the top row, 2 for the middle and 1 for the bottom; for example, 5 gives
					// anchor 1 and alignment 2.
					switch (reader.strToInt(value, 0)) {
						case 1:
							((E_Text) current).setAnchor(0);
							((E_Text) current).setAlignment(3);
							break;
						case 4:
							((E_Text) current).setAnchor(0);
							((E_Text) current).setAlignment(2);
							break;
						case 7:
							((E_Text) current).setAnchor(0);
							((E_Text) current).setAlignment(1);
							break;
						case 2:
							((E_Text) current).setAnchor(1);
							((E_Text) current).setAlignment(3);
							break;
						case 5:
							((E_Text) current).setAnchor(1);
							((E_Text) current).setAlignment(2);
							break;
						case 8:
							((E_Text) current).setAnchor(1);
							((E_Text) current).setAlignment(1);
							break;
						case 3:
							((E_Text) current).setAnchor(2);
							((E_Text) current).setAlignment(3);
							break;
						case 6:
							((E_Text) current).setAnchor(2);
							((E_Text) current).setAlignment(2);
							break;
						case 9:
							((E_Text) current).setAnchor(2);
							((E_Text) current).setAlignment(1);
							break;
					}
				}
				break;
			case 72: // Horizontal text justification
				if (isMText) {
					break;
				}
				switch (reader.strToInt(value, 0)) {
					case 1: // Centered
						((E_Text) current).setAnchor(1);
						break;
					case 2: // Right
						((E_Text) current).setAnchor(2);
						break;
				}
				break;
			case 73:
				if (isMText) {
					break;
				}
				switch (reader.strToInt(value, 0)) {
					case 1: // bottom
						((E_Text) current).setAlignment(1);
						break;
					case 2: // middle
						((E_Text) current).setAlignment(2);
						break;
					case 3: // Top
						((E_Text) current).setAlignment(3);
						break;
				}
				break;
			default: // Interpreted coordinates
				if (reader.readPointCode(code, 0, value, ((E_Text) current).getPosition())) {
					break;
				}
				if (!isMText) {
					break;
				}
				reader.readPointCode(code, 1, value, alignPoint);
		}
	}

	/** Let a Dimension entity read properties.
	 * @param reader Low-level DXF reader; used for local error logging.
	 * @param code   The pair's code to process.
	 * @param value  The pair's value to process.  */
	private void readDimensionCode(final DxfReader reader, final int code, final String value) {
		switch (code) {
			case 70:
				// Only the low 4 bits count, so 33 gives 1 and dim type 0. Values 2 and 6 to 15
				// drop the entity.
				switch (reader.strToInt(value, 0) & 15) {
					case 0:
						((E_Dim) current).setDimType(1);
						break;
					case 1:
						((E_Dim) current).setDimType(0);
						break;
					case 3:
						((E_Dim) current).setDimType(4);
						break;
					case 4:
						((E_Dim) current).setDimType(3);
						break;
					case 5:
						((E_Dim) current).setDimType(5);
						break;
					default:
						entityType = null;
						return;
				}
				break;
			default:
				// The first point that accepts the code takes it; point i takes codes 1i, 2i and
				// 3i.
				for (int i = 0; i < extraPoints.length; i++) {
					if (reader.readPointCode(code, i, value, extraPoints[i])) {
						break;
					}
				}
				break;
		}
	}

	private void readInsertCode(final DxfReader reader, final E_Items items, final int code,
								final String value, DxfToken parent) {
		switch (code) {
			case 2: {
				final E_Block block = items.getBlock(value);
				if (block != null) {
					((E_Insert) current).setBlock(block);
					break;
				}
				// Inside the BLOCKS section a block may be used before it is defined, so a named
				// placeholder is kept. Elsewhere the insert is dropped.
				if (parent == DxfToken.BLOCKS) {
					// Resolved later by resolveInsertBlocks
					createBlock(value);
					break;
				}
				reader.showError("Block not found: " + value);
				entityType = null;
			}
			break;
			case 10: // X value of translation
				((E_Insert) current).setOriginX(reader.strToReal(value, 0));
				break;
			case 20: // Y value
				((E_Insert) current).setOriginY(reader.strToReal(value, 0));
				break;
			case 30: // Z value
				((E_Insert) current).setOriginZ(reader.strToReal(value, 0));
				break;
			case 41: // X scale factor
				try {
					((E_Insert) current).setScale(reader.strToReal(value, 1));
				} catch (IllegalArgumentException e) {
					// Invalid scale is ignored
				}
				break;
			case 50: // Rotation angle in degrees
				final double angle = reader.strToReal(value, 0);
				((E_Insert) current).setRotation(Math.toRadians(angle));
				break;
			case 66: // Entities follow flag
				// Remembers INSERT as the parent for the entities that follow it.
				parentType = entityType;
				break;
		}
	}

	/** Give the current insert a placeholder block of the given name, to be resolved later. */
	private void createBlock(final String blockName) {
		// The placeholder carries only the name that resolveInsertBlocks looks up.
		final E_Block block = new E_Block(blockName);
		block.add(new E_Ntt[]{new E_Line(0, 0, 0, 0, 0, 0)});
		((E_Insert) current).setBlock(block);
		// Register the current insert as needing a solving of its block name
		pendingInserts.add(new E_Ntt[]{current});
	}

	/** Replace the placeholder blocks of pending inserts by the blocks of the same name. */
	public void resolveInsertBlocks(DxfReader reader, E_Items items) {
		// Must run after all blocks are read. Unresolved inserts keep the placeholder, and the
		// list is cleared, so a second call does nothing.
		for (int i = 0, count = pendingInserts.size(); i < count; i++) {
			final E_Insert insert = (E_Insert) pendingInserts.get(i);
			final String blockName = insert.getBlock().getName();
			final E_Block block = items.getBlock(blockName);
			if (block != null) {
				insert.setBlock(block);
				continue;
			}
			reader.showError("Block not found: " + blockName);
		}
		pendingInserts.clear();
	}

	/** Remember any arbitrary double code and number.
	 * @param code code number.
	 * @param value floating point number.  */
	private void storeDouble(final int code, final double value) {
		doubleCodes = XArrays.add(doubleCodes, Integer.valueOf(code));
		doubleValues = XArrays.add(doubleValues, Double.valueOf(value));
	}

	/** Remember any arbitrary integer code and number.
	 * @param code code number.
	 * @param value an integer.  */
	private void storeInt(final int code, final int value) {
		intCodes = XArrays.add(intCodes, Integer.valueOf(code));
		intValues = XArrays.add(intValues, Integer.valueOf(value));
	}

	/** Get a floating point value of a group.
	 * @param code         specific code in group of same key code.
	 * @param defaultValue value to use if no number is found.
	 * @return either the specified code's value or the default value.  */
	private double findDouble(final int code, final double defaultValue) {
		// Returns the first stored match for the code, or the default when none was stored since
		// the last clearGroups.
		if (doubleCodes != null) {
			for (int i = 0; i < doubleCodes.length; i++) {
				if (((Integer) doubleCodes[i]).intValue() == code) {
					return ((Double) doubleValues[i]).doubleValue();
				}
			}
		}
		return defaultValue;
	}

	/** Get an integer value of a group.
	 * @param code         specific code in group of same key code.
	 * @param defaultValue value to use if no number is found.
	 * @return either the specified code's value or the specified default value.  */
	private int findInt(final int code, final int defaultValue) {
		if (intCodes != null) {
			for (int i = 0; i < intCodes.length; i++) {
				if (((Integer) intCodes[i]).intValue() == code) {
					return ((Integer) intValues[i]).intValue();
				}
			}
		}
		return defaultValue;
	}

	/** Clear all group references. */
	protected void clearGroups() {
		doubleCodes = intCodes = null;
		doubleValues = intValues = null;
	}
}

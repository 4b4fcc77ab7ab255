package zalsaro.zalsaro.extents;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Dim;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Multiline;
import zalsaro.zalsaro.drawing.E_Multiple;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_PatternLine;
import zalsaro.zalsaro.drawing.E_PlanarNtt;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_PrintColor;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_TextMetrics;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_View;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * A 2D screen renderer for ZALSARO drawing primitives.
 * <p>
 * Multiple units can be drawed using the same <code>NttRenderer</code>
 * by changing its attributes. It has one <code>Graphics</code>,
 * <code>FontRenderContext</code>, <code>backgroundColor</code>,
 * and <code>parameters</code> at the time of construction.
 * Other attributes are set before each <code>drawNtts()</code>.
 *
 */
public class NttRenderer {
	/** The destination <code>Graphics</code>. */
	private Graphics graphics;
	/** The <code>FontRenderContext</code> of the destination. */
	private FontRenderContext fontRenderContext;
	/** The height of the drawable Graphics area. */
	private double height;
	/** The background Color. */
	private Color backgroundColor;
	/** The fallback Color for when the backgroundColor is about to be used as default. */
	private Color fallbackColor;
	/** Some parameters needed when creating some E_Ntts. */
	private E_Parameters parameters;
	/** The flag if drawing black-and-white. */
	private boolean monochrome;
	/** The scale of the view. */
	private double scale;
	/** An orthonormal basis belonging to the view plane. */
	private E_Vt[] planeAxes;
	/** The light direction for shading planar entities. */
	private E_Vt lightDirection;
	/** Optional. Sorts a drawing before it is drawn. */
	private DepthSorter preparer;
	/** The display mode. One of {0, 1, 2}. */
	private int mode;
	/** Optional. The paper if the view is one; used for print colors. */
	private E_Paper paper;

	// Some temporary attributes or variables.
	/** A point and the normal of a coplanar run of vertices. */
	private E_Vt segStart, segEnd;
	/** General-purpose simple scratch memory for lightweight calculation. */
	private E_Vt scratchVt;
	/** The transformation used for text, planar strokes and pattern strokes. */
	private E_Mt textTransform;
	/** The edges of the E_Hatch boundary and its pattern lines. */
	private E_Dwg hatchEdges;
	/** The selection mode pattern line. */
	private E_PatternLine selectionPattern;
	/**
	 * Allocated lazily by drawText.
	 */
	private E_TextMetrics textMetrics;
	/** A general purpose polygon or polyline output. */
	private Path2D fillPath;
	/** The outer boundary of an E_Hatch. */
	private Path2D hatchPath;
	/** Temporary storage for coordinates exported from a PathIterator. */
	private double[] coords = new double[6];
	/** The given coordinates stored as scratch E_Vt's. */
	private E_Vt[] tmpVts = new E_Vt[3];
	/** Whether appendShape() negates y before transforming. */
	private boolean flipY;

	/** True when drawing in selection mode. */
	private boolean selectionMode;
	/** The current E_NttColor or null. */
	private E_NttColor nttColor;
	/** The current E_Linetype or null. */
	private E_Linetype lineType;
	/** The line type carrying the print width. */
	private E_Linetype printLineType;
	/** The key for looking up print colors. */
	private E_PrintColor printColorKey;

	/** The density limit of a hatch pattern. */
	private final static int MAX_PATTERN_DENSITY = 8192;
	/** The lower limit of screen distance between hatch pattern lines. */
	private final static int MIN_PATTERN_SPACING = 5;
	/** The common thin strokes with no dash. */
	private final static Stroke thinStroke = new BasicStroke(0.75f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
	/**
	 * The square-capped thin stroke, used for dashed pattern lines without a line type.
	 */
	private final static Stroke thinJoinStroke = new BasicStroke(0.75f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
	/** The strokes used in selection mode. */
	public static final Stroke[] presetStrokes = {
			new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
					2f, new float[]{4f}, 0f),
			new BasicStroke(2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER)
	};

	/**
	 * Creates a renderer that draws onto a graphics.
	 * @param graphics The destination graphics.
	 * @param fontRenderContext The rendering context of the destination.
	 * @param height The height of the drawing area.
	 * @param backgroundColor The destination background color/
	 * @param fallbackColor The color used to replace backgroundColor.
	 * @param parameters Parameters forE_Linetype font creation.
	 * @param monochrome Flag if the destination is monochromatic.
	 * @param view The E_View or Paper associated with the drawing area.
	 */
	public NttRenderer(Graphics graphics, FontRenderContext fontRenderContext,
					   double height, Color backgroundColor, Color fallbackColor,
					   E_Parameters parameters, boolean monochrome,
					   E_View view) {
		this.graphics = graphics;
		this.fontRenderContext = fontRenderContext;
		this.height = height;
		this.backgroundColor = backgroundColor;
		this.fallbackColor = fallbackColor;
		this.parameters = parameters;
		this.monochrome = monochrome;
		// Print mode needs the paper for its print colours and is refused without one.
		this.paper = (view instanceof E_Paper ? (E_Paper)view : null);
		scale = view.getScale();
		initBasis(view);
		lightDirection = null;
		preparer = null;
		mode = 0;

		segStart = new E_Vt();
		segEnd = new E_Vt();
		
		scratchVt = new E_Vt();
		textTransform = new E_Mt();
		hatchEdges = null;
		selectionPattern = null;
		textMetrics = null;
		fillPath = new Path2D.Double();
		hatchPath = new Path2D.Double();
		coords = new double[6];
		tmpVts = new E_Vt[3];
		tmpVts[0] = new E_Vt();
		tmpVts[1] = new E_Vt();
		tmpVts[2] = new E_Vt();
	}

	//-----------------------------------------------------------------------------

	/**
	 * Initializes an orthonormal basis of the view's plane
	 * from the view's normal.
	 *
	 * @param view The views providing the basis.
	 */
	private void initBasis(E_View view) {
		// Take in the View's plane.
		planeAxes = new E_Vt[]{new E_Vt(), view.getNormal(new E_Vt())};
		double ax, ay, az;
		// Create the pivot axis.
		ax = Math.abs(planeAxes[1].getX());
		ay = Math.abs(planeAxes[1].getY());
		az = Math.abs(planeAxes[1].getZ());
		// Z is the pivot only when it is strictly the smallest component; on ties the later
		// branches choose Y or X.
		if ((ax > az) && (ay > az))
			planeAxes[0].setCoordinates(0, 0, 1);// If Z is the smallest component, use global Z.
		else if (ax > ay)
			planeAxes[0].setCoordinates(0, 1, 0);// Else use global Y.
		else
			planeAxes[0].setCoordinates(1, 0, 0);// Otherwise use global X.
		// The pivot is the global axis along the normal's smallest component, so it is never
		// parallel to the normal and this product cannot collapse to zero.
		planeAxes[0].mulV(planeAxes[1]);
		// Must run after the line above, because it uses the already-replaced planeAxes[0];
		// swapping the two lines would combine the normal with the raw pivot.
		planeAxes[1].mulV(planeAxes[0]);
	}

	/**
	 * Returns the destination graphics.
	 *
	 * @return The graphics of the destination.
	 */
	public Graphics getGraphics() {
		return graphics;
	}

	/**
	 * Returns the height of the drawing area.
	 *
	 * @return The height of the drawing area.
	 */
	public double getHeight() {
		return height;
	}

	/**
	 * Sets up a lighting direction from which light rays hit objects.
	 * Used for shading planar entities.
	 *
	 * @param lightDirection A vector to the light source.
	 */
	public void setLightDirection(E_Vt lightDirection) {
		this.lightDirection = lightDirection;
	}

	/**
	 * Sets up an object which does an useful pre-processing for a drawing.
	 * Will be used by drawNtts().
	 *
	 * @param preparer An object which does pre-processing.
	 */
	public void setPreparer(DepthSorter preparer) {
		this.preparer = preparer;
	}

	/**
	 * Sets up the display mode.
	 * 0: drawing; 1: selecting; 2: printing.
	 * Printing mode is only set when the view is a paper.
	 *
	 * @param mode 0, 1, or 2.
	 */
	public void setMode(int mode) {
		// Mode 2 without a paper is ignored and the previous mode stays. setupLineType relies on
		// the print objects existing whenever mode is 2.
		if (mode != 2)
			this.mode = mode;
		else if (paper != null) {
			this.mode = mode;
			printColorKey = new E_PrintColor(0, 0.0);// The key for looking up print colors.
			printLineType = new E_Linetype("_", 0, 0.0, false, 0, 0);// A reusable line type for print widths.
		}
	}

	//-----------------------------------------------------------------------------

	/**
	 * Draws a drawing NTT using the current attributes.
	 * Also sorts the given drawing if a preparer is set and attribs are given.
	 *
	 * @param drawing The drawing to be drawed.
	 * @param drawTM A transform from the drawing/block space to the drawing area coordinates.
	 * @param viewTM A transform from the drawing/block space to the view plane coordinates.
	 * @param attribs The enclosing inserts used for property lookup, or null.
	 * @param selected True inside an insert or dimension; highlighting then follows parentHighlighted.
	 * @param parentHighlighted Flag if the enclosing insert or dimension is highlighted.
	 */
	public void drawNtts(E_Dwg drawing, E_Mt drawTM, E_Mt viewTM, Object[] attribs, boolean selected, boolean parentHighlighted) {
		if (attribs != null)// Sort only when attribs are given.
			if (preparer != null) preparer.sortDrawing(drawTM, drawing);
		// Variables for the attributed nested insert NTT.
		E_Dwg nestedDrawing = null;
		E_Mt nestedDrawTM = null, nestedViewTM = null;
		// Draw NTTs in the drawing block.
		int size = drawing.size();
		E_Ntt ntt;
		for (int i = 0; i < size; i++) {
			ntt = drawing.get(i);
			// Frozen entities are skipped only inside inserts; at top level, where attribs is
			// null, they are drawn.
			if ((attribs == null) || !ntt.isFrozen()) {
				// Inserts and dimensions are decomposed and drawn recursively. Else draw.
				switch (ntt.type) {
					case 0:
						// An attributed nested insert.
						// Build the nested drawing.
						nestedDrawing = E_Dwg.getDwg(nestedDrawing);
						((E_Insert) ntt).getBlock().select(true, 1024, nestedDrawing);// Get attribs of the block.
						nestedDrawing.add(((E_Insert) ntt).getAttributes());// Add its own attribs.
						// Build nestedDrawTM and nestedViewTM
						if (nestedDrawTM == null) {
							nestedDrawTM = new E_Mt();// Created first time as needed.
							nestedViewTM = new E_Mt();
						}
						nestedViewTM.setElems(((E_Insert) ntt).getViewTransformation(true, nestedDrawTM));// Get the additional transformation of the insert NTT.
						nestedDrawTM.multiply(drawTM);
						nestedViewTM.multiply(viewTM);
						boolean highlightSelf = isHighlighted(ntt, selected, parentHighlighted);
						// Recursive call.
						drawNtts(nestedDrawing, nestedDrawTM, nestedViewTM, XArrays.add(attribs, ntt), true, highlightSelf);
						nestedDrawing.clear();
						break;
					case 2048:
						// A dimension is drawn from its generated entities.
						nestedDrawing = E_Dwg.getDwg(nestedDrawing);
						((E_Dim) ntt).createNtts(E_Multiple.DRAW_UTILIZATION, parameters, null, nestedDrawing);
						boolean highlightSelf2 = isHighlighted(ntt, selected, parentHighlighted);
						// Null attribs means the generated entities are not sorted, not filtered
						// for frozen state, and take properties from themselves only.
						drawNtts(nestedDrawing, drawTM, viewTM, null, true, highlightSelf2);
						nestedDrawing.clear();
						break;
					default:
						// Skip hidden attributes inside inserts.
						if ((attribs != null) && selected && (ntt.type == 1024) && ((E_Attrib) ntt).isHidden())
							continue;
						selectionMode = isHighlighted(ntt, selected, parentHighlighted);

						// get the attributed drawing properties.
						nttColor = selectionMode ? null : (E_NttColor) E_Ntt.getProperty(E_NttColor.class, attribs, ntt);
						switch (ntt.type) {
							case 512:
							case 1024:
								drawText((E_Text) ntt, viewTM, attribs, selected);
								break;
							case 256:
								setupLineType(ntt, attribs);
								drawHatch((E_Hatch) ntt, drawTM, viewTM);
								break;
							default:
								setupLineType(ntt, attribs);
								drawLinear(ntt, viewTM);
								break;
						}
						break;
				}
			}
		}
	}

	/** Determines the highlighting condition of drawing a disparate headNtt. */
	private boolean isHighlighted(E_Ntt headNtt, boolean selected, boolean parentHighlighted) {
		// Inside an insert or dimension an entity's own selected flag is ignored.
		return selected ? parentHighlighted : headNtt.isSelected() && (mode == 0);// Highlight only in drawing mode.
	}

	/**
	 * Sets the current line type; when printing, a line type with the
	 * width of the matching print color replaces it.
	 *
	 * @param ntt The NTT being drawn.
	 * @param attribs The enclosing inserts used for property lookup, or null.
	 */
	private void setupLineType(E_Ntt ntt, Object[] attribs) {
		lineType = (selectionMode || (ntt.type == 512) || (ntt.type == 1024)) ? null : (E_Linetype) E_Ntt.getProperty(E_Linetype.class, attribs, ntt);
		// Print widths are matched by the colour's RGB. The shared printLineType is re-stroked for
		// each entity, based on the entity's own line type.
		if (mode == 2 && nttColor != null) {
			printColorKey.setRgb(nttColor.getRgb());
			E_PrintColor printColor = paper.binarySearchPc(printColorKey);
			if (printColor != null) {
				printLineType.resetStroke(printColor.getWidth(), lineType, scale);
				lineType = printLineType;
			}
		}
	}

	//-----------------------------------------------------------------------------

	/**
	 * Draws a Text using the current attributes.
	 *
	 * @param text The text or attrib.
	 * @param viewTM Used for creating E_TextFont.
	 * @param attribs Used for creating E_TextFont.
	 * @param selected Whether an attrib shows its value rather than its tag.
	 */
	private void drawText(E_Text text, E_Mt viewTM, Object[] attribs, boolean selected) {
		// An attribute shows its value inside an insert and its tag otherwise.
		String value = (text.type == 512) ? text.getValue() :
				selected ? ((E_Attrib) text).getValue() : ((E_Attrib) text).getTag();
		if (textMetrics == null) textMetrics = new E_TextMetrics();// Lazy allocation.
		Shape glyphs = E_TextFont.createFont(attribs, parameters, text, value, viewTM, textTransform, textMetrics)
				.createGlyphVector(fontRenderContext, value).getOutline();
		// createFont has just filled textTransform and textMetrics, which this call and the
		// selection box below use.
		appendShape(glyphs, true);
		// Selected text is outlined together with its bounding box and baseline.
		Color oldColor = setupColor(null, null);
		if (!selectionMode)
			((Graphics2D) graphics).fill(fillPath);// The E_Ntt is unselected.
		else {
			Stroke oldStroke = applyStroke(null, true, 0);
			((Graphics2D) graphics).draw(fillPath);// Draw the accurate text.
			fillPath.reset();
			// Corners 0 and 2 span the box and index 1 is the baseline; y is flipped into the
			// drawing area.
			fillPath.moveTo(textMetrics.left[0].getX(), height - textMetrics.left[0].getY());
			fillPath.lineTo(textMetrics.right[0].getX(), height - textMetrics.right[0].getY());
			fillPath.lineTo(textMetrics.right[2].getX(), height - textMetrics.right[2].getY());
			fillPath.lineTo(textMetrics.left[2].getX(), height - textMetrics.left[2].getY());
			fillPath.closePath();
			fillPath.moveTo(textMetrics.left[1].getX(), height - textMetrics.left[1].getY());// Draw the baseline.
			fillPath.lineTo(textMetrics.right[1].getX(), height - textMetrics.right[1].getY());
			((Graphics2D) graphics).draw(fillPath);
			restoreStroke(oldStroke);
		}
		fillPath.reset();
		restoreColor(oldColor);
	}

	/**
	 * Draws a linear E_Hatch using the current attributes.
	 *
	 * @param drawTM Used for shading the fill.
	 * @param viewTM The transformation to the drawing area.
	 */
	private void drawHatch(E_Hatch hatch, E_Mt drawTM, E_Mt viewTM) {
		// Create border edges in the drawing space and path2D in the view plane.
		E_Filltype filltype = hatch.getFilltype();
		// Rule 1 gives non-zero winding; any other rule, or no filltype, gives even-odd.
		int windingRule = filltype == null ? 0 : filltype.getRule();
		switch (windingRule) {
			case 1:
				windingRule = Path2D.WIND_NON_ZERO;
				break;
			default:
				windingRule = Path2D.WIND_EVEN_ODD;
		}
		hatchPath.setWindingRule(windingRule);
		
		// Create and push the E_Hatch outer boundary into hatchPath.
		E_Vt[] vts;
		E_Mt hatchTM = hatch.getViewTransformation(true, new E_Mt());
		hatchEdges = hatch.createNtts(E_Multiple.DRAW_UTILIZATION, null, hatchTM, E_Dwg.getDwg(hatchEdges));

		int size = hatchEdges.size();				// First, hatchPath contains the Hatch edges.
		for (int j = 0; j < size; j++) {
			vts = ((E_Polyline) hatchEdges.get(j)).getVts();
			appendPolyline(hatchPath, viewTM, true, vts.length, -1, vts);
		}
		hatchEdges.clear();		// Now hatchPath is ready, it contains all the Hatch edges.

		// Display the background fill and pattern lines.
		double turn = 0;
		double scale = 1;
		boolean pw = false;
		E_PatternLine[] lines;
		
		if (!selectionMode) {
			lines = filltype == null ? null : filltype.getPatternLines();// Hatch E_Filltype.
			if (lines != null) {
				turn = hatch.getRotation();
				pw = filltype.getUnit() == E_Filltype.DRAWING_UNIT;
				scale = this.scale;
				// Example with view scale 4 and hatch scale 2: drawing-unit patterns use 2, others
				// use 2 / 4 = 0.5, keeping their spacing fixed on screen.
				scale = (pw ? 1 : 1 / scale) * hatch.getScale();
			}
			
		} else {
			// Built once from the view scale at first use and reused afterwards.
			if (selectionPattern == null)
				selectionPattern = E_PatternLine.createSelectionPL(parameters, this.scale);
			lines = new E_PatternLine[]{selectionPattern};
		}
			
		// Don't draw the pattern lines when too dense for the area of the entire E_Hatch or for current screen resolution.
		if (lines != null) {
			// The screen-spacing test runs only for patterns in drawing units. Other patterns were
			// already divided by the view scale.
			if (!canFillPattern(hatch, scale, lines))
				lines = null;
			else if (pw && !patternFits(hatch, scale, hatchTM, viewTM, lines))
				lines = null;
		}
		// Do the pattern lines generating.
		if (lines == null) { // Hatch without pattern lines.
			if (!selectionMode) {
				Color oldColor = setupColor(hatch, drawTM);
				((Graphics2D) graphics).fill(hatchPath);
				restoreColor(oldColor);
				
			} else {
				Stroke oldStroke = applyStroke(null, true, 0);
				((Graphics2D) graphics).draw(hatchPath);
				restoreStroke(oldStroke);
			}
			hatchPath.reset();
			return;
		}
		
		// Fetch a pattern line and fill the Hatch with moveTo/lineTo operations into fillPath.
		// Line types in drawing units are stroked in pattern space and transformed afterwards.
		boolean widthInDrawingUnits = pw && !E_Linetype.isUnitsInPixel(lineType);
		// Widths in drawing units are stroked in pattern space, so textTransform takes hatchTM
		// followed by viewTM for appendShape. Both matrices are nulled so that fillRect and
		// appendPolyline below leave the lines in pattern space, without transform or y flip.
		if (widthInDrawingUnits) {
			textTransform.setElems(hatchTM);
			textTransform.multiply(viewTM);
			hatchTM = null;
			viewTM = null;
		}
		// Pattern lines cover a rectangle; clipping to the boundary trims them to the hatch. The
		// old clip is restored at the end.
		Shape savedClip = ((Graphics2D) graphics).getClip();
		((Graphics2D) graphics).setClip(hatchPath);
		Color oldColor = setupColor(null, null);
		for (int i = 0; i < lines.length; i++) {
			// Create pattern lines and accumulate them into a fillPath.
			lines[i].fillRect(hatch, turn, scale, hatchTM, hatchEdges);
		
			int size2 = hatchEdges.size();
			for (int j = 0; j < size2; j++) {
				E_Line line = (E_Line) hatchEdges.get(j);
				appendPolyline(fillPath, viewTM, true, 2, 0, line.getP1(), line.getP2());
			}
			hatchEdges.clear();
			// 1 for solid, 2 for dashed pattern lines.
			int dash = lines[i].getDashCount() == 0 ? 1 : 2;
		
			if (!widthInDrawingUnits) {
				// With a non-pixel line type the current Graphics stroke is kept.
				Stroke oldStroke = E_Linetype.isUnitsInPixel(lineType) ? applyStroke(lineType, selectionMode, dash) : null;
				((Graphics2D) graphics).draw(fillPath);
				restoreStroke(oldStroke);
			} else {
				Stroke oldStroke = resolveStroke(lineType, false, dash);
				// The stroke is taken from the original line type in pattern space. appendShape
				// then carries the outline to the drawing area without a y negation.
				Shape stroke2 = oldStroke.createStrokedShape(fillPath);
				fillPath.reset();
				appendShape(stroke2, false);
				fillOrDrawPath((BasicStroke) oldStroke);
			}
			fillPath.reset();
		}
		restoreColor(oldColor);
		((Graphics2D) graphics).setClip(savedClip);// Restore the clipping context while exiting drawHatch().
		hatchPath.reset();
	}

	/**
	 * Tells if the given E_Hatch can/should be filled with the pattern.
	 * Pattern lines are not filled if too many pattern pieces would be drawn.
	 * 
	 * @param hatch The given E_Hatch.
	 * @param scale The given E_PatternLine offset scale.
	 * @param lines The given E_PatternLine line.
	 * @return True if the pattern should be filled.
	 */
	public static boolean canFillPattern(E_Hatch hatch, double scale, E_PatternLine[] lines) {
		// Find the size of the hatch area.
		double w = hatch.getRightTopX() - hatch.getLeftBottomX();
		double h = hatch.getRightTopY() - hatch.getLeftBottomY();
		w = w < h ? h : w;// Temporarily w contains maximum size of the E_Hatch area.
		double h0, w0;
		double PW;
		for (int i = 0; i < lines.length; i++) {// Scaling the pattern.
			// Find the offset magnitude.
			h0 = Math.abs(lines[i].getOffsetY() * scale);
			w0 = Math.abs(lines[i].getOffsetX() * scale);
			h0 = h0 < w0 ? w0 : h0;// Temporarily h0 contains maximum offset magnitude of the pattern line.
			// Estimate the number of line pieces over the hatch area.
			PW = w / h0;
			h0 = 0;
			int dashCount = lines[i].getDashCount();
			for (int j = 0; j < dashCount; j++)
				h0 += Math.abs(lines[i].getDash(j));// Sum of the dash lengths.
			// Dashed lines multiply by the pieces per line; solid lines square the line count.
			// Example: extent 100, offset 1, scale 1 gives 100 lines. Solid gives 10000, which
			// exceeds 8192. A dash sum of 5 gives 100 * 20 = 2000, which passes.
			if (h0 != 0)
				PW *= w / (h0 * scale);
			else PW *= PW;
			if (PW > MAX_PATTERN_DENSITY)
				return false;
		}
		return true;
	}

	/**
	 * Tell if the pattern is not too dense in the screen resolution.
	 * @param hatch The E_Hatch containing the pattern.
	 * @param scale The scaling factor due to the E_Block and mode.
	 * @param hatchTM The E_Mt of the E_Hatch.
	 * @param viewTM The E_Mt of the View to Screen transform.
	 * @param lines The pattern lines belonging to a common E_Hatch.
	 * @return True if every distance between two line-offset translations are bigger than thredhold.
	 */
	private static boolean patternFits(E_Hatch hatch, double scale, E_Mt hatchTM, E_Mt viewTM, E_PatternLine[] lines) {
		// Check that the pattern isn't too dense to be drawed in screen resolution.
		E_Vt ret = hatch.getOrigin(new E_Vt());
		ret.transform(viewTM);
		E_Vt tmp = new E_Vt();
		E_Mt prod = new E_Mt(hatchTM);// Matrix for view transform.
		prod.multiply(viewTM);
		for (int i = 0; i < lines.length; i++) {
			tmp.setCoordinates(lines[i].getOffsetX() * scale, lines[i].getOffsetY() * scale, 0);
			// The scaled offset is mapped by hatchTM then viewTM and measured against the origin
			// on screen. Any line pair closer than MIN_PATTERN_SPACING rejects the whole pattern.
			tmp.transform(prod);
			if (tmp.distance(ret) < MIN_PATTERN_SPACING)
				return false;
		}
		return true;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Draws a linear E_NTT using the current attributes.
	 *
	 * @param viewTM The transformation to the drawing area.
	 */
	private void drawLinear(E_Ntt ntt, E_Mt viewTM) {
		boolean widthInDrawingUnits = !E_Linetype.isUnitsInPixel(lineType);
		E_Mt planeTM = widthInDrawingUnits ? textTransform : null;
		E_PlanarNtt planarNtt = null;
		E_Vt[] vts;
		int flags;// -1 for a closed polyline, else 0.
		switch (ntt.type) {
			case 64:
			case 128:
				// Planar multilines are stroked in their own plane.
				if (widthInDrawingUnits) {
					// With an identity planeTM, createPolyline returns the vertices in the
					// entity's own plane, where the stroke is built.
					planeTM.setToIdentity();
					planarNtt = (E_PlanarNtt) ntt;
				}
			default: {
				E_Polyline polyline = ((E_Multiline) ntt).createPolyline(true, planeTM);
				vts = polyline.getVts();
				// Type 4 marks a closed polyline and maps to the -1 start index that
				// appendPolyline closes.
				flags = polyline.type == 4 ? -1 : 0;
				break;
			}
			case 1:
				vts = new E_Vt[]{((E_Line) ntt).getP1(), ((E_Line) ntt).getP2()};
				flags = 0;
				break;
			case 2:
			case 4:
				vts = ((E_Polyline) ntt).getVts();
				flags = ntt.type == 4 ? -1 : 0;
				break;
		}
		
		// Finish if the E_Linetype width isn't in drawing units.
		Color oldColor = setupColor(null, null);
		if (!widthInDrawingUnits) {// Finish it now in the view transformation with built-in stroke.
			Stroke oldStroke = applyStroke(lineType, selectionMode, 0);
			appendPolyline(fillPath, viewTM, true, vts.length, flags, vts);
			((Graphics2D) graphics).draw(fillPath);
			fillPath.reset();
			restoreStroke(oldStroke);
			restoreColor(oldColor);
			return;
		}
		
		// Stroke in the plane of each coplanar run, then transform to the drawing area.
		Stroke oldStroke = resolveStroke(lineType, false, 0);
		
		E_Vt start = null, end = null;
		if (planarNtt == null) {// Non-planar entities are split into coplanar runs.
			start = segStart;
			end = segEnd;
		}
		// A planar entity starts with j at vts.length, so the loop runs once. Otherwise a closed
		// polyline starts at 0, wrapping to its last vertex, and an open one starts at 1.
		int j = start == null ? vts.length : flags + 1;
		do {
			if (start == null) {
				// A planar entity is stroked in its own plane.
				appendPolyline(fillPath, null, false, vts.length, flags, vts);
				// The polyline above was appended untransformed and unflipped in the entity's own
				// plane; only then is planeTM replaced by the way out of that plane.
				planarNtt.getViewTransformation(true, planeTM);
			} else {
				// Each run begins one vertex before j, so neighbouring runs share their joint
				// vertex. For the first run of a closed polyline this is -1, which makes
				// appendPolyline start at the last vertex.
				int i = j - 1;
				j = findCoplanarRun(vts, j, start, end);
				// planeTM is textTransform itself. It first maps the run into its plane for
				// stroking, then the next call overwrites it with the way back out.
				E_Toolkit.getViewTransformation(false, planeTM, start, end, null, 1.0, 0.0, 0.0, false);// Into the plane of the run.
				appendPolyline(fillPath, planeTM, false, j, i, vts);
				E_Toolkit.getViewTransformation(true, planeTM, start, end, null, 1.0, 0.0, 0.0, false);// Out of the plane of the run.
			}
			Shape shape = oldStroke.createStrokedShape(fillPath);
			fillPath.reset();
			// appendShape transforms by textTransform, so the stroked outline goes out of the
			// plane and then through viewTM in one pass.
			planeTM.multiply(viewTM);
			appendShape(shape, false);
			fillOrDrawPath((BasicStroke) oldStroke);
			fillPath.reset();
		} while (j < vts.length);
		restoreColor(oldColor);
	}

	/**
	 * Finds the run of vertices from index on that lie in one plane.
	 * On return O is a point of that plane and R its normal. If only a
	 * last segment is left, R is a normal of a plane through that segment.
	 *
	 * @param vts The given polygon or polyline.
	 * @param index The starting search point.
	 * @param O The allocated origin vector, not the vts[] element.
	 * @param R The allocated normal vector.
	 * @return The index after the run.
	 */
	private int findCoplanarRun(E_Vt[] vts, int index, E_Vt O, E_Vt R) {
		boolean wrapped = index == 0;
		E_Vt vector;
		while (true) {
			vector = vts[index];
			// O and R are scratch outputs. Here O holds the previous vertex, and for index 0 this
			// is the last vertex.
			O.setCoordinates(vts[wrapped ? vts.length - 1 : index - 1]);
			// The last vertex is reached without a plane, so R keeps that vertex and O the one
			// before it for the segment case at the end.
			if (index == vts.length - 1) {
				R.setCoordinates(vector);
				break;
			}
			R.setCoordinates(vts[index + 1]);
			O.sub(vector);
			R.sub(vector);
			R.mulV(O);
			// A normal is accepted only when the edges at this vertex are not collinear within
			// 1e-07; collinear vertices push the search on.
			if (R.normalize(1e-07)) {
				O.setCoordinates(vector);
				break;
			}
			index++;// Moving point for searching for a plane.
		}
		index++;
		// Search the coplanar floor.
		if (index != vts.length) {
			// A wrapped run must not pass the last vertex, which already served as the first
			// vertex's predecessor.
			int i = wrapped ? vts.length - 1 : vts.length;
			while (++index < i) {
				vector = vts[index];
				if (Math.abs(vector.getCoplanarZ(O, R) - vector.getZ()) > 1e-07)
					break;
			}
			// For a wrapped NTT and the index is the last element, the next valid element will be the 2nd element.
			if (wrapped && (index == i)) index++;
			return index;
		}
		// Only a last segment is left. Its direction is combined with the plane axis it is least
		// aligned with, giving a normal of a plane through the segment.
		R.sub(O);
		R.mulV(planeAxes[Math.abs(R.mulS(planeAxes[0])) < Math.abs(R.mulS(planeAxes[1])) ? 0 : 1]);
		R.normalize(0.0);
		return index;
	}

	//-----------------------------------------------------------------------------
	// Some context managing routines
	
	/**
	 * Sets up the Graphics's color.
	 *
	 * @param headNtt Optional. A planar NTT which does the planar shading.
	 * @param viewTM Optional. A view transformation matrix of headNtt.
	 * @return The old Color, or null if the color was not changed.
	 */
	private Color setupColor(E_PlanarNtt headNtt, E_Mt viewTM) {
		if (monochrome) return null;
		
		// The current Ntt color or, for generated NTT's, the border color.
		Color oldColor = null;
		if (nttColor != null) {
			oldColor = nttColor.getColor();
			// A colour equal to the background is replaced by fallbackColor so the entity stays
			// visible.
			if ((backgroundColor != null) && (oldColor.getRGB() == backgroundColor.getRGB()))
				oldColor = fallbackColor;
		} else if (headNtt != null)// Planar NTTs without a color use the fallback Color.
			oldColor = fallbackColor;
		// Null means the Graphics colour is untouched; this is always the case when monochrome.
		if (oldColor == null) return null;
		
		// Set the color for the planar NTT shading.
		Color shadedColor = graphics.getColor();
		if (headNtt != null)
			oldColor = FaceShading.shadeByNormal(oldColor, lightDirection, headNtt, viewTM);
		graphics.setColor(oldColor);
		// Returns the colour that was in the Graphics before, not the shaded one, so that
		// restoreColor can undo the change.
		return shadedColor;
	}

	/**
	 * Applies the current line's parameter to the Graphics object.
	 *
	 * @param lineT The line type, or null.
	 * @param selectionMode Whether the selection strokes are used.
	 * @param dash 0 for entities, 1 for solid and 2 for dashed pattern lines.
	 * @return The old brush stroke.
	 */
	private Stroke applyStroke(E_Linetype lineT, boolean selectionMode, int dash) {
		Stroke stroke1 = resolveStroke(lineT, selectionMode, dash);
		if (stroke1 == null) return null;
		Stroke oldStroke = ((Graphics2D) graphics).getStroke();
		((Graphics2D) graphics).setStroke(stroke1);
		return oldStroke;
	}

	/**
	 * Returns the stroke for a line type.
	 *
	 * @param lineT The line type, or null.
	 * @param selectionMode Whether the selection strokes are used.
	 * @param dash 0 for entities, 1 for solid and 2 for dashed pattern lines.
	 * @return The stroke, or null to keep the current one.
	 */
	private Stroke resolveStroke(E_Linetype lineT, boolean selectionMode, int dash) {
		// Entities get the dashed 1-pixel preset; pattern lines get the 2-pixel one.
		if (selectionMode)
			return presetStrokes[dash == 0 ? 0 : 1];
		// Without a line type, entities keep the current Graphics stroke, and pattern lines get
		// the thin strokes.
		if (lineT == null)
			switch (dash) {
				case 1 :
					return thinStroke;
				case 2 :
					return thinJoinStroke;
				default :
					return null;
			}
		if (dash == 0)
			return lineT.getStroke(parameters);
		BasicStroke stroke = (BasicStroke ) lineT.getStroke(parameters);
		// A plain stroke of the same width is rebuilt when the line type has its own dashes, or
		// when its cap does not match: butt for solid, square for dashed pattern lines.
		if ((lineT.getDashPattern() != null) || ((dash == 1) ^ (lineT.getCap() == BasicStroke.CAP_BUTT)))
			stroke = new BasicStroke(stroke.getLineWidth(), dash == 1 ? BasicStroke.CAP_BUTT : BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
		return stroke;
	}

	/**
	 * Restores the Graphics Color.
	 *
	 * @param color The old Color which should be restored.
	 */
	private void restoreColor(Color color) {
		if (color != null) graphics.setColor(color);
	}

	/**
	 * Restores the Graphics context to a former stroke.
	 *
	 * @param stroke The old stroke which is restored.
	 */
	private void restoreStroke(Stroke stroke) {
		if (stroke != null) ((Graphics2D) graphics).setStroke(stroke);
	}

	/**
	 * Fills fillPath, or draws it if the stroke is thinner than 0.75 on screen.
	 *
	 * @param stroke The stroke whose width decides.
	 */
	private void fillOrDrawPath(BasicStroke stroke) {
		// The width is scaled to the screen first. Example: width 0.1 at scale 5 gives 0.5 < 0.75,
		// so the outline is drawn rather than filled.
		if (stroke.getLineWidth() * scale < 0.75) {
			((Graphics2D) graphics).draw(fillPath);
		} else
			((Graphics2D) graphics).fill(fillPath);
	}

	//-----------------------------------------------------------------------------
	// Some coordinate transform and appending routines

	/**
	 * Appends a polyline to a path.
	 *
	 * @param path The path appended to.
	 * @param viewTM Optional. The transformation applied to the vertices.
	 * @param flipY The draw coordinate is bottom-top or not? If so, flip upside down Y for drawing.
	 * @param count The end index in the vts array as exclusive.
	 * @param index The starting index in the vts array as inclusive; -1 starts at the last vertex.
	 * @param vts The vertices of this polyline.
	 */
	private void appendPolyline(Path2D path, E_Mt viewTM, boolean flipY, int count, int index, E_Vt... vts) {
		// Index -1 with the full count appends the whole closed polygon from vertex 0 and closes
		// it. Index -1 with a smaller count starts at the last vertex without closing.
		boolean wholeClosed = (index == -1) && (count == vts.length);// A whole closed polyline is appended and closed.
		if (wholeClosed)
			index++;
		boolean started = false;
		do {
			scratchVt.setCoordinates(vts[index == -1 ? vts.length - 1 : index]);
			// Apply transformation from the drawing space to the view plane.
			double y;
			if (viewTM == null) y = scratchVt.getY();
			else {
				scratchVt.transform(viewTM);
				// Flip each screen y to keep logical picture top edge up in viewport.
				y = scratchVt.getY();
				// The flip applies only when a transform is given; untransformed vertices keep
				// their own y.
				if (flipY)
					y = height - y;
			}
			if (started)
				path.lineTo(scratchVt.getX(), y);
			else {
				path.moveTo(scratchVt.getX(), y);
				started = true;
			}
		} while (++index < count);
		if (wholeClosed)
			path.closePath();
	}

	/**
	 * Appends a Shape to fillPath.
	 *
	 * @param shape The Text Glyph Shape e.g. produced by Font.createGlyphVector.getOutline().
	 * @param flipY Whether y is negated before transforming by textTransform.
	 */
	private void appendShape(Shape shape, boolean flipY) {
		this.flipY = flipY;
		PathIterator iter = shape.getPathIterator(null);
		// Sets the rule for the whole shared fillPath, so the last shape appended decides it.
		fillPath.setWindingRule(iter.getWindingRule());// Keep the shape's winding rule.
		while (!iter.isDone()) {
			switch (iter.currentSegment(coords)) {
				default :
				case PathIterator.SEG_LINETO :
					transformCoords(1);
					fillPath.lineTo(coords[0], coords[1]);
					break;
				case PathIterator.SEG_MOVETO :
					transformCoords(1);
					fillPath.moveTo(coords[0], coords[1]);
					break;
				case PathIterator.SEG_QUADTO :
					transformCoords(2);
					fillPath.quadTo(coords[0], coords[1],	coords[2], coords[3]);
					break;
				case PathIterator.SEG_CUBICTO :
					transformCoords(3);
					fillPath.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
					break;
				case PathIterator.SEG_CLOSE :
					fillPath.closePath();
					break;
			}
			iter.next();
		}
	}

	/**
	 * Transforms coordinates stored at the coords[] array.
	 *
	 * @param count The number of pairs of coordinates.
	 */
	private void transformCoords(int count) {
		for (int i = 0; i < count; i++) {
			E_Vt result_pnt = tmpVts[i];
			int j = i << 1;// i*2
			// Glyph outlines have y growing downward, so they are negated into model orientation
			// before textTransform.
			result_pnt.setCoordinates(coords[j], flipY ? -coords[j + 1] : coords[j + 1], 0);
			result_pnt.transform(textTransform);
			coords[j] = result_pnt.getX();
			coords[j + 1] = height - result_pnt.getY();// Flip y into the drawing area.
		}
	}
}

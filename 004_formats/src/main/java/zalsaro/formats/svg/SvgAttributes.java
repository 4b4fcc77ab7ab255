/*
 * Constants for SVG attribute names, plus one array per SVG element whose entry at index 0 is the
 * element name and whose later entries are the attribute names listed for that element. The shared
 * stroke, fill and font attributes reuse the named constants, so each of those spellings is
 * written once and every element array that lists them picks up the same string.
 */
package zalsaro.formats.svg;

public interface SvgAttributes {

	// Attribute names
	String ID = "id";
	String TRANSFORM = "transform";
	String CLASS = "class";
	String STYLE = "style";
	String STROKE = "stroke";
	String STROKE_WIDTH = "stroke-width";
	String STROKE_LINECAP = "stroke-linecap";
	String STROKE_LINEJOIN = "stroke-linejoin";
	String STROKE_DASHARRAY = "stroke-dasharray";
	String FILL = "fill";
	String FILL_RULE = "fill-rule";
	String FILL_OPACITY = "fill-opacity";
	String FONT_FAMILY = "font-family";
	String FONT_SIZE = "font-size";

	// Attribute list per element
	String[] SVG_ATTRIBUTES = { "svg", "viewBox", "xmlns", "xmlns:xlink" };
	String[] STYLE_ATTRIBUTES = { "style", "type" };
	/**
	 * The defs element is named alone as a plain String rather than an array, with no attribute
	 * names listed for it.
	 */
	String   DEFS_ELEMENT = "defs";
	String[] G_ATTRIBUTES = { "g", ID };
	String[] LINE_ATTRIBUTES = { "line", "x1", "y1", "x2", "y2", TRANSFORM, CLASS, STYLE, STROKE_WIDTH, STROKE_LINECAP, STROKE_LINEJOIN, STROKE_DASHARRAY, STROKE };
	String[] POLYLINE_ATTRIBUTES = { "polyline", "points", TRANSFORM, CLASS, STYLE, STROKE_WIDTH, STROKE_LINECAP, STROKE_LINEJOIN, STROKE_DASHARRAY, FILL, FILL_RULE, FILL_OPACITY, STROKE };
	String[] POLYGON_ATTRIBUTES = { "polygon", "points", TRANSFORM, CLASS, STYLE, STROKE_WIDTH, STROKE_LINECAP, STROKE_LINEJOIN, STROKE_DASHARRAY, FILL, FILL_RULE, FILL_OPACITY, STROKE };
	String[] RECT_ATTRIBUTES = { "rect", "x", "y", "width", "height", "rx", "ry", TRANSFORM, CLASS, STYLE, STROKE_WIDTH, STROKE_LINECAP, STROKE_LINEJOIN, STROKE_DASHARRAY, FILL, FILL_OPACITY, STROKE };
	String[] CIRCLE_ATTRIBUTES = { "circle", "cx", "cy", "r", TRANSFORM, CLASS, STYLE, STROKE_WIDTH, STROKE_LINECAP, STROKE_LINEJOIN, STROKE_DASHARRAY, FILL, FILL_OPACITY, STROKE };
	String[] ELLIPSE_ATTRIBUTES = { "ellipse", "cx", "cy", "rx", "ry", TRANSFORM, CLASS, STYLE, STROKE_WIDTH, STROKE_LINECAP, STROKE_LINEJOIN, STROKE_DASHARRAY, FILL, FILL_OPACITY, STROKE };
	String[] PATH_ATTRIBUTES = { "path", "d", TRANSFORM, CLASS, STYLE, STROKE_WIDTH, STROKE_LINECAP, STROKE_LINEJOIN, STROKE_DASHARRAY, FILL, FILL_RULE, FILL_OPACITY, STROKE };
	String[] TEXT_ATTRIBUTES = { "text", "x", "y", "text-anchor", TRANSFORM, CLASS, STYLE, FILL, FONT_FAMILY, FONT_SIZE };
	/**
	 * Slots 1 to 3 hold null instead of names, so this array has 17 entries and, from index 4 on,
	 * lists the same names in the same order as USE_ATTRIBUTES.
	 */
	String[] GROUP_ATTRIBUTES_EXTENDED = { "g", null, null, null, TRANSFORM, CLASS, STYLE, STROKE_WIDTH, STROKE_LINECAP, STROKE_LINEJOIN, STROKE_DASHARRAY, FILL, FILL_RULE, FILL_OPACITY, STROKE, FONT_FAMILY, FONT_SIZE };
	String[] USE_ATTRIBUTES = { "use", "xlink:href", "x", "y", TRANSFORM, CLASS, STYLE, STROKE_WIDTH, STROKE_LINECAP, STROKE_LINEJOIN, STROKE_DASHARRAY, FILL, FILL_RULE, FILL_OPACITY, STROKE, FONT_FAMILY, FONT_SIZE };
}

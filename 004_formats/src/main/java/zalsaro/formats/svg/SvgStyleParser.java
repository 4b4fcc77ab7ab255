package zalsaro.formats.svg;

import zalsaro.common.util.StringParser;
import zalsaro.formats.SVGReader;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_TextFont;

/**
 * Handles SVG style, class, font and terminator-layer parsing for one reader.
 */
public class SvgStyleParser implements SvgAttributes {
    private SVGReader svgReader;
    private E_Items items;
    private E_NttLayer lineLayer;
    private E_NttLayer polylineLayer;
    private E_NttLayer arcLayer;
    private E_NttLayer hatchLayer;
    private E_NttLayer circleLayer;
    private E_NttLayer ellipseLayer;
    private E_NttLayer textLayer;
    private E_NttLayer defaultLayer;
    private boolean colorApplied;
    private boolean linetypeApplied;
    private boolean filltypeApplied;
    private boolean textFontApplied;

    /**
     * Creates the class/style parser with no active layer assignments.
     *
     * @param reader active SVG reader
     * @param items shared item collection for named layers
     */
    public SvgStyleParser(SVGReader reader, E_Items items) {
        this.svgReader = reader;
        this.items = items;
        defaultLayer = null;
        textLayer = null;
        ellipseLayer = null;
        circleLayer = null;
        hatchLayer = null;
        arcLayer = null;
        polylineLayer = null;
        lineLayer = null;
    }

    /**
     * Assigns a layer by its class name.
     *
     * @param className class name
     * @param entity item to update
     */
    public void applyLayerByName(String className, E_Ntt entity) {
        E_NttLayer layer;

        // A class name with no registered layer leaves the item unchanged.
        layer = items.getNttLayer(className);
        if (layer != null) {
            applyLayer(entity, layer);
        }
    }

    /**
     * Assigns the terminator layer that matches the entity type.
     *
     * @param pathData active path data holder
     * @param entity item to update
     * @param isHatch true when the item belongs to a hatch pattern
     */
    public void applyLayerByType(Object[] pathData, E_Ntt entity, boolean isHatch) {
        E_NttLayer layer;

        // If a layer was already assigned, keep it.
        if (entity.getNttLayer() != null)
            return;

        // A hatch item always takes the hatch layer, whatever its type.
        if (isHatch)
            layer = hatchLayer;
        else {
            // Select the matching terminator layer; other entity types get none.
            switch (entity.type) {
                case 1:
                    layer = lineLayer;
                    break;
                case 2:
                    layer = polylineLayer;
                    break;
                case 4:
                    layer = arcLayer;
                    break;
                case 64:
                    // Type 64 is handled as E_Ellipse; circles and ellipses take different layers.
                    if (((E_Ellipse) entity).isCircle())
                        layer = circleLayer;
                    else
                        layer = ellipseLayer;
                    break;
                case 512:
                    layer = textLayer;
                    break;
                default:
                    // Other types keep no layer.
                    return;
            }
        }

        if (layer != null) {
            applyLayer(entity, layer);
        }
    }

    /**
     * Applies a layer assignment to an entity.
     *
     * @param entity item to update
     * @param layer layer to assign
     */
    private void applyLayer(E_Ntt entity, E_NttLayer layer) {
        entity.setNttLayer(layer);
        entity.setNttColor(E_NttColor.BYLAYER);
        entity.setLinetype(E_Linetype.BYLAYER);
        entity.setFilltype(E_Filltype.BYLAYER);
        entity.setTextFont(E_TextFont.BYLAYER);
        // Only the fill flag is cleared, so fill-rule and fill-opacity do nothing until a fill
        // creates a new filltype.
        filltypeApplied = false;
    }

    /**
     * Resets style application flags before applying a class name.
     *
     * @param pathData active path data holder
     * @param layer layer to update
     */
    public void beginLayer(Object[] pathData, E_NttLayer layer) {
        // Clearing the flags makes the ensure methods create fresh private objects for this layer
        // and stops the resolve methods from acting on the previous layer's styles. With no path
        // data, the filltype is created up front so fill-rule and fill-opacity, which never create
        // one, have something to update.
        textFontApplied = false;
        filltypeApplied = false;
        linetypeApplied = false;
        colorApplied = false;

        // With no layer given, a placeholder "_" layer becomes defaultLayer, which
        // applyStyleProperty and applyInheritedStyle target; a given layer leaves defaultLayer as
        // it was.
        if (layer == null) {
            layer = new E_NttLayer("_");
            defaultLayer = layer;
        }

        // Without path data, create the layer filltype up front.
        if (pathData == null)
            ensureFilltype(true, layer);
    }

    /**
     * Applies one parsed style declaration.
     *
     * @param pathData active path data holder
     * @param entity item to update
     * @param name declaration name
     * @param value declaration value or null when the full style should be parsed
     */
    public void applyStyleProperty(Object[] pathData, E_Ntt entity, String name, String value) {
        if (value != null) {
            applyDeclaration(pathData, entity, name, value, defaultLayer);
        } else {
            // A null value means name holds a whole style string; declarations are dropped when
            // defaultLayer is null.
            parseDeclarations(pathData, entity, new StringParser(name), false, defaultLayer);
        }
    }

    /**
     * Assigns computed styles to the entity (use the class).
     *
     * @param pathData active path data holder
     * @param entity item to update
     */
    public void applyInheritedStyle(Object[] pathData, E_Ntt entity) {
        // Only styles set since beginLayer are copied; the item keeps its other styles.
        resolveStyles(defaultLayer);

        if (colorApplied)
            entity.setNttColor(defaultLayer.getNttColor());
        if (linetypeApplied)
            entity.setLinetype(defaultLayer.getLinetype());
        if (filltypeApplied)
            entity.setFilltype(defaultLayer.getFilltype());
        if (textFontApplied)
            entity.setTextFont(defaultLayer.getTextFont());
    }

    /**
     * Parses the inline style CSS and creates named layers.<br>
     * Each created layer is appended to the layers list
     * unless its name is already present in it.<br>
     * Blocks named after a terminator populate the terminator layer fields.
     *
     * @param css inline style CSS
     */
    public void parseLayerBlocks(String css) {
        StringParser parser;
        String name, name1;
        Character ch;
        E_NttLayer newLayer, layer, existing;
        boolean isBackground;
        int p;

        parser = new StringParser(css);
        while (true) {
            // Read the item name.
            name = parser.nextSubstring(true, '{');
            if (name == null)
                break;

            // Read the opening brace.
            ch = parser.nextChar();
            if
            (ch == null || ch.charValue() != '{') {
                break;
            }

            // Split the group name and possible component name.
            p = name.indexOf('.');
            // "line" gives name1 "line" and an empty name; "line.thin" gives name1 "line" and name
            // "thin", and the layer is named "thin".
            if (p == -1) {
                name1 = name;
                name = "";
            } else {
                name1 = name.substring(0, p);
                name = name.substring(p + 1);
            }
            if (name1.isEmpty() && name.isEmpty())
                break;

            // Reuse an existing layer of the same name.
            isBackground = name.isEmpty();
            layer = newLayer = new E_NttLayer(isBackground ? name1 : name);
            existing = items.getNttLayer(layer.getName());
            // A repeated name is reported and the first layer is reused.
            if (existing != null) {
                svgReader.showExistingItemName(layer);
                layer = existing;
                newLayer = null;
            }
            if (isBackground) {
                // A dot-free name fills the matching terminator field, even for a reused layer.
                if (name1.compareTo(LINE_ATTRIBUTES[0]) == 0)
                    lineLayer = layer;
                else if (name1.compareTo(POLYLINE_ATTRIBUTES[0]) == 0)
                    polylineLayer = layer;
                else if (name1.compareTo(POLYGON_ATTRIBUTES[0]) == 0)
                    arcLayer = layer;
                else if (name1.compareTo(RECT_ATTRIBUTES[0]) == 0)
                    hatchLayer = layer;
                else if (name1.compareTo(CIRCLE_ATTRIBUTES[0]) == 0)
                    circleLayer = layer;
                else if (name1.compareTo(ELLIPSE_ATTRIBUTES[0]) == 0)
                    ellipseLayer = layer;
                else if (name1.compareTo(TEXT_ATTRIBUTES[0]) == 0)
                    textLayer = layer;
                else {
                    parseDeclarations(null, null, parser, true, null);
                    continue;
                }
            }
            // Only new layers are added to items, so each name appears once.
            if (existing == null)
                items.add(layer);
            // When the layer already existed, newLayer is null, so the block is only read to move
            // the parser past it and the first definition stays unchanged.
            parseDeclarations(null, null, parser, true, newLayer);
        }
    }

    /**
     * Parses one CSS declaration block.
     *
     * @param pathData active path data holder
     * @param entity item receiving local style overrides
     * @param parser parser positioned before the first declaration
     * @param closeBlock true when the parser is inside a full style block
     * @param layer class updated with inherited style values
     */
    private void parseDeclarations(Object[] pathData, E_Ntt entity,
                                   StringParser parser, boolean closeBlock, E_NttLayer layer) {
        int p;
        String name, value;
        Character ch;

        // Only full blocks with a target layer reset the flags beforehand and resolve shared
        // styles afterwards; inline style strings skip both.
        boolean readingIntoBg = closeBlock && layer != null;
        if (readingIntoBg)
            beginLayer(pathData, layer);

        // Parse each property and apply it to the item.
        for (p = 0; ; p++) {
            // Unless it is the first property, position at a semicolon and read the next property.
            if (p > 0) {
                if (!parser.moveToNextPosition())
                    break;
                ch = parser.currentChar();
                // skip(1) consumes the separator before it is checked, so a closing '}' is also
                // consumed when the block ends.
                if (!parser.skip(1) || ch.charValue() != ';')
                    break;
            }

            // Read the property name.
            do {
                name = parser.nextSubstring(true, ':', '}');
            }
            while (name != null && name.startsWith("/*") && name.indexOf("*/") < 2 && parser.moveAfter("*/"));
            // An empty or missing name means the next character is a terminator; consume it and
            // stop.
            if (name == null || name.isEmpty()) {
                parser.skip(1);
                break;
            }

            // Read the colon.
            ch = parser.nextChar();
            if
            (ch == null || ch.charValue() != ':') {
                break;
            }

            // Read the property value.
            value = parser.nextSubstring(false, ';', '}').trim();
            // An empty value ends the block; declarations after it are not read.
            if (value.isEmpty())
                break;

            if (layer != null)
                applyDeclaration(pathData, entity, name, value, layer);
        }

        // Resolve inherited styles for layers parsed from blocks.
        if (readingIntoBg)
            resolveStyles(layer);
    }

    /**
     * Applies a parsed style declaration to its target entity or layer.
     *
     * @param pathData active path data holder
     * @param entity item receiving the declaration
     * @param name declaration name
     * @param value declaration value
     * @param layer class updated with inherited style values
     */
    private void applyDeclaration(Object[] pathData, E_Ntt entity, String name, String value, E_NttLayer layer) {
        // Identify the property name and assign the corresponding value to the layer.
        if (name.compareTo("stroke") == 0) {
            applyPaint(pathData, entity, false, value, layer);
        } else if (name.compareTo("fill") == 0) {
            applyPaint(pathData, entity, true, value, layer);
        } else if (name.compareTo("stroke-width") == 0) {
            // The receiver is evaluated before the argument, so getLinetype() already returns this
            // layer's private linetype; on first use its width is the 1.0 set in ensureLinetype.
            ensureLinetype(layer).setWidth(svgReader.toX(value, layer.getLinetype().getWidth()));
        } else if (name.compareTo("stroke-linecap") == 0) {
            applyLinecap(value, layer);
        } else if (name.compareTo("stroke-linejoin") == 0) {
            applyLinejoin(value, layer);
        } else if (name.compareTo("stroke-dasharray") == 0) {
            try {
                // A dash pattern that fails to parse is ignored, but the private linetype still
                // exists.
                ensureLinetype(layer).setDashPattern(value);
            } catch (Exception ignore) {
            }
        } else if (name.compareTo("fill-rule") == 0) {
            applyFillRule(value, layer);
        } else if (name.compareTo("fill-opacity") == 0) {
            applyFillOpacity(value, layer);
        } else if (name.compareTo("font-family") == 0) {
            ensureTextFont(layer).setFamily(value);
        } else if (name.compareTo("font-size") == 0) {
            // As with stroke-width, ensureTextFont runs first, so the current size passed in is
            // 14.0 on first use.
            ensureTextFont(layer).setSize(svgReader.toX(value, layer.getTextFont().getSize()));
        }
    }

    /**
     * Resolves inherited style objects for one layer.
     *
     * @param layer layer to update
     */
    private void resolveStyles(E_NttLayer layer) {
        // Verify that a similar colour, linetype, filltype or text font exists; if not, create a new one.
        resolveColor(layer);
        resolveLinetype(layer);
        resolveFilltype(layer);
        resolveTextFont(layer);
    }

    /**
     * Applies stroke or fill colour values from a style declaration.
     *
     * @param pathData active path data holder
     * @param entity item receiving the colour
     * @param isFill true for fill colour and false for stroke colour
     * @param value colour value
     * @param layer class receiving the colour
     */
    private void applyPaint(Object[] pathData, E_Ntt entity, boolean isFill, String value, E_NttLayer layer) {
        E_NttColor colour;
        StringParser parser;
        String str;
        int position, color;

        // "none" clears the item colour only while a path is read.
        if (value.compareToIgnoreCase("none") == 0) {
            if (pathData != null)
                entity.setNttColor(null);
            // Resetting to DEFAULT and clearing the flag makes resolveFilltype leave the layer
            // filltype alone.
            if (isFill) {
                // Fall back to the default filltype.
                layer.setFilltype(E_Filltype.DEFAULT);
                filltypeApplied = false;
                if (entity != null)
                    entity.setFilltype(null);
            }
            return;
        }

        // When reading a path, ignore the property if the colour was already defined for the item.
        if (!isFill) {
            // Stroke and fill write the same layer colour, so a stroke is ignored once any colour
            // has replaced DEFAULT.
            if (layer.getNttColor() != E_NttColor.DEFAULT)
                return;
            // Apart from type 1, a colour already set on the item in the path data takes
            // precedence over the stroke.
            if (pathData != null && entity.type != 1 && E_Ntt.getProperty(E_NttColor.class,
                                                                           pathData,
                                                                           entity) != null)
                return;
        } else if (pathData != null && E_Ntt.getProperty(E_Filltype.class, pathData, entity) == null) {
            // Ensure that a separate filltype suitable to an individual item exists.
            ensureFilltype(true, layer);
        }

        // Try assigning the value as a named colour.
        colour = items.getNttColor(value);
        // Only the RGB value is copied, so the layer keeps its private colour rather than the
        // named one.
        if (colour != null) {
            ensureColor(layer).setRgb(colour.getRgb());
            return;
        }

        // Try assigning the value as a hexadecimal colour.
        if (value.startsWith("#")) {
            str = value.substring(1);
            if (str.length() == 3)
                str = new String(new char[] {str.charAt(0), str.charAt(0), str.charAt(1), str.charAt(1), str.charAt(2), str.charAt(2)});
            try {
                // "#ff0000" gives 0xFF0000; a value that does not parse returns before any colour
                // is created.
                color = Integer.parseInt(str, 16);
            } catch (Exception e) {
                return;
            }
            ensureColor(layer).setRgb(color);
            return;
        }

        // Try assigning the value as an rgb colour.
        parser = new StringParser(value);
        str = parser.nextSubstring(true, '(');
        if (str != null && str.compareToIgnoreCase("rgb") == 0) {
            // Read the first parenthesis.
            parser.moveToNextPosition();
            if (!parser.skip(1))
                return;

            // Parse the three integers.
            str = parser.nextSubstring(true, ',');
            try {
                position = Integer.parseInt(str);
            } catch (Exception e) {
                return;
            }
            // The colour is created after the first component parses; components read before a
            // later failure stay set.
            colour = ensureColor(layer);
            colour.setR(position);

            parser.moveToNextPosition();
            if (!parser.skip(1))
                return;
            str = parser.nextSubstring(true, ',');
            try {
                position = Integer.parseInt(str);
            } catch (Exception e) {
                return;
            }
            colour.setG(position);

            parser.moveToNextPosition();
            if (!parser.skip(1))
                return;
            str = parser.nextSubstring(true, ')');
            try {
                position = Integer.parseInt(str);
            } catch (Exception e) {
                return;
            }
            colour.setB(position);

            return;
        }
    }

    /**
     * Applies a line-cap style value.
     *
     * @param value cap value
     * @param layer class receiving the cap
     */
    private void applyLinecap(String value, E_NttLayer layer) {
        int i;

        // Any other value leaves the linetype untouched.
        if (value.compareToIgnoreCase("round") == 0)
            i = 1;
        else if (value.compareToIgnoreCase("square") == 0)
            i = 2;
        else
            return;
        ensureLinetype(layer).setCap(i);
    }

    /**
     * Applies a line-join style value.
     *
     * @param value join value
     * @param layer class receiving the join
     */
    private void applyLinejoin(String value, E_NttLayer layer) {
        int i;

        if (value.compareToIgnoreCase("round") == 0)
            i = 1;
        else if (value.compareToIgnoreCase("bevel") == 0)
            i = 2;
        else
            return;
        ensureLinetype(layer).setJoin(i);
    }

    /**
     * Applies an SVG fill-rule property to the class filltype.
     *
     * @param value fill-rule value
     * @param layer class receiving the rule
     */
    private void applyFillRule(String value, E_NttLayer layer) {
        E_Filltype filltype;
        int i;

        // fill-rule changes only a filltype already created for this layer, never a new one.
        if (value.compareToIgnoreCase("nonzero") == 0)
            i = 1;
        else if (value.compareToIgnoreCase("evenodd") == 0)
            i = 0;
        else
            return;
        if ((filltype = ensureFilltype(false, layer)) != null)
            filltype.setRule(i);
    }

    /**
     * Applies an SVG fill-opacity property to the class filltype.
     *
     * @param value fill-opacity value
     * @param layer class receiving the opacity
     */
    private void applyFillOpacity(String value, E_NttLayer layer) {
        E_Filltype filltype;

        // Ignored unless this layer already has its own filltype.
        if ((filltype = ensureFilltype(false, layer)) != null)
            filltype.setOpacity((float) svgReader.strToReal(value, 1.0));
    }

    /**
     * Creates the layer colour if needed.
     *
     * @param layer class requiring the colour
     * @return colour assigned to the class
     */
    private E_NttColor ensureColor(E_NttLayer layer) {
        E_NttColor colour;

        if (colorApplied)
            colour = layer.getNttColor();
        else {
            colorApplied = true;
            // One private colour, black at first, is reused until the flags are next reset.
            colour = new E_NttColor("_", 0x000000);
            layer.setNttColor(colour);
        }
        return colour;
    }

    /**
     * Registers the shared colour object used by a class.
     *
     * @param layer class requiring colour registration
     */
    private void resolveColor(E_NttLayer layer) {
        E_NttColor colour, colour1;
        String name;
        int i, count, rgb;

        if (!colorApplied)
            return;
        else
            colour = layer.getNttColor();
        if (colour == E_NttColor.DEFAULT)
            return;
        name = colour.toString();

        // Verify that a similar colour exists. Use it if so.
        colour1 = items.getNttColor(name);
        // A registered colour whose name matches the text form of this one is shared first.
        if (colour1 != null) {
            try {
                layer.setNttColor(colour1);
            } catch (Exception ignore) {
            }
            return;
        }
        // Otherwise any non-DEFAULT registered colour with the same RGB is shared, so two layers
        // with the same RGB get one colour.
        rgb = colour.getRgb();
        for (i = 0, count = items.getNttColorCount(); i < count; i++) {
            colour1 = items.getNttColor(i);
            if (colour1.getRgb() == rgb && colour1 != E_NttColor.DEFAULT) {
                try {
                    layer.setNttColor(colour1);
                    // The loop stops only after a successful assignment; if the setter throws, the
                    // search goes on.
                    break;
                } catch (Exception ignore) {
                }
            }
        }
        // i below count means a match was assigned.
        if (i < count)
            return;

        // Create a new colour.
        colour = new E_NttColor(name, rgb);
        items.add(colour);
        layer.setNttColor(colour);
    }

    /**
     * Creates the layer linetype if needed.
     *
     * @param layer class requiring the linetype
     * @return linetype assigned to the class
     */
    private E_Linetype ensureLinetype(E_NttLayer layer) {
        E_Linetype linetype;

        if (linetypeApplied)
            linetype = layer.getLinetype();
        else {
            linetypeApplied = true;
            linetype = new E_Linetype("_", 0, 1.0, false, 0, 0);
            layer.setLinetype(linetype);
        }
        return linetype;
    }

    /**
     * Registers the shared linetype object used by a class.
     *
     * @param layer class requiring linetype registration
     */
    private void resolveLinetype(E_NttLayer layer) {
        E_Linetype linetype, linetype1;
        String name, style, style1;
        double width;
        int i, count;
        byte cap, join;

        if (!linetypeApplied)
            return;
        else
            linetype = layer.getLinetype();
        if (linetype == E_Linetype.DEFAULT)
            return;
        name = linetype.toString();

        // Verify that a similar linetype exists. Use it if so.
        linetype1 = items.getLinetype(name);
        if (linetype1 != null) {
            try {
                layer.setLinetype(linetype1);
            } catch (Exception ignore) {
            }
            return;
        }
        width = linetype.getWidth();
        cap = linetype.getCap();
        join = linetype.getJoin();
        style = linetype.getDashPattern();
        // Linetypes match on equal width, cap and join and an identical dash pattern, both null
        // counting as equal.
        for (i = 0, count = items.getLinetypeCount(); i < count; i++) {
            linetype1 = items.getLinetype(i);
            if (linetype1.getWidth() == width && linetype1.getCap() == cap && linetype1.getJoin() == join) {
                style1 = linetype1.getDashPattern();
                if ((style == null) ? (style1 == null) : (style1 != null && style1.compareTo(style) == 0)) {
                    if (linetype1 != E_Linetype.DEFAULT) {
                        try {
                            layer.setLinetype(linetype1);
                            break;
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }
        if (i < count)
            return;

        // Create a new linetype.
        linetype = new E_Linetype(name, 0, width, false, cap, join, style);
        items.add(linetype);
        layer.setLinetype(linetype);
    }

    /**
     * Creates the layer filltype if needed.
     *
     * @param forEntity true when a missing filltype should be created
     * @param layer class requiring the filltype
     * @return filltype assigned to the class or null
     */
    private E_Filltype ensureFilltype(boolean forEntity, E_NttLayer layer) {
        E_Filltype filltype;

        // Without forEntity, a missing filltype is not created and null is returned.
        if (filltypeApplied)
            filltype = layer.getFilltype();
        else if (!forEntity)
            return null;
        else {
            filltypeApplied = true;
            filltype = new E_Filltype("_", 0, 1, 1f);
            layer.setFilltype(filltype);
        }
        return filltype;
    }

    /**
     * Registers the shared fill object used by a class.
     *
     * @param layer class requiring fill registration
     */
    private void resolveFilltype(E_NttLayer layer) {
        E_Filltype filltype, filltype1;
        String name;
        int i, count, rule;
        float opacity;

        if (!filltypeApplied)
            return;
        else
            filltype = layer.getFilltype();
        if (filltype == E_Filltype.DEFAULT)
            return;
        name = filltype.toString();

        // Verify that a similar filltype exists. Use it if so.
        filltype1 = items.getFilltype(name);
        if (filltype1 != null) {
            try {
                layer.setFilltype(filltype1);
            } catch (Exception ignore) {
            }
            return;
        }

        // Create a new filltype as required
        rule = filltype.getRule();
        opacity = filltype.getOpacity();

        // Filltypes match on rule, exact float opacity, and being a solid fill.
        for (i = 0, count = items.getFilltypeCount(); i < count; i++) {
            filltype1 = items.getFilltype(i);
            if (filltype1.getRule() == rule && filltype1.getOpacity() == opacity && filltype1.isSolidFill()) {
                if (filltype1 != E_Filltype.DEFAULT) {
                    try {
                        layer.setFilltype(filltype1);
                        break;
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        if (i < count)
            return;

        filltype = new E_Filltype(name, 0, rule, opacity);
        items.add(filltype);
        layer.setFilltype(filltype);
    }

    /**
     * Creates the layer text font if needed.
     *
     * @param layer class requiring the text font
     * @return text font assigned to the class
     */
    private E_TextFont ensureTextFont(E_NttLayer layer) {
        E_TextFont font;

        if (textFontApplied)
            font = layer.getTextFont();
        else {
            textFontApplied = true;
            font = new E_TextFont("_", null, 14.0, false, 0);
            layer.setTextFont(font);
        }
        return font;
    }

    /**
     * Registers the shared text font object used by a class.
     *
     * @param layer class requiring text-font registration
     */
    private void resolveTextFont(E_NttLayer layer) {
        E_TextFont font, font1;
        String name, family, family1;
        double size;
        int i, count;
        byte style;

        if (!textFontApplied)
            return;
        else
            font = layer.getTextFont();
        if (font == E_TextFont.DEFAULT)
            return;
        name = font.toString();

        // Verify that a similar font exists. Use it if so.
        font1 = items.getTextFont(name);
        if (font1 != null) {
            try {
                layer.setTextFont(font1);
            } catch (Exception ignore) {
            }
            return;
        }
        family = font.getFamily();
        size = font.getSize();
        style = font.getStyle();
        // Fonts match on family ignoring case, both null counting as equal, and on equal size and
        // style.
        for (i = 0, count = items.getTextFontCount(); i < count; i++) {
            font1 = items.getTextFont(i);
            family1 = font1.getFamily();
            if ((family == null) ? (family1 == null) : (family1 != null && family1.compareToIgnoreCase(family) == 0)) {
                if (font1.getSize() == size && font1.getStyle() == style) {
                    if (font1 != E_TextFont.DEFAULT) {
                        try {
                            layer.setTextFont(font1);
                            break;
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }
        if (i < count)
            return;

        // Create a new font.
        font = new E_TextFont(name, family, size, false, style);
        items.add(font);
        layer.setTextFont(font);
    }
}

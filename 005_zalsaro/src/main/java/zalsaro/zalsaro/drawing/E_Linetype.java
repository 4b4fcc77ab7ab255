/*
 * Describes how an outline is stroked (width, end cap, line join and an optional dash pattern) and
 * turns that description into a java.awt BasicStroke. Values come from the constructors, the
 * setters or a Stream, and the shared applyCap, applyJoin and applyDashPattern helpers check and
 * normalize them. getStroke builds the stroke once and keeps it in cachedStroke, so each setter,
 * setUnit and resetStroke drop that cache. write stores only values that differ from their
 * defaults, and initRead with read depend on that by assuming a predefined width until a width tag
 * appears.
 */
package zalsaro.zalsaro.drawing;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.io.IOException;
import java.lang.reflect.Array;

import zalsaro.common.util.StringParser;
import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * The properties of the line type as it relates to drawing.
 * A unit value of 1 denotes widths and dashes given in pixels.
 */
public class E_Linetype extends E_NttProperty implements E_Storable {
    /**
     * Kept nonnegative by the constructors, setWidth and read, which store the absolute value;
     * resetStroke assigns it unchanged. Stroke creation ignores it while usePredefinedWidth is
     * set.
     */
    private double width;
    /**
     * When true the width comes from E_Parameters.getLinetypeWidth at each call, which is why
     * getStroke does not cache such strokes and write omits the width tag.
     */
    private boolean usePredefinedWidth;
    /**
     * Holds BUTT_CAP, ROUND_CAP or SQUARE_CAP once applyCap has checked it; a byte is enough
     * because the values run from 0 to 2.
     */
    private byte cap;
    /**
     * Holds MITER_JOIN, ROUND_JOIN or BEVEL_JOIN once applyJoin has checked it.
     */
    private byte join;
    /**
     * Normalized comma-separated text of dashArray, such as "16,6"; null means a solid line.
     * applyDashPattern sets both fields together.
     */
    private String dashPattern;
    private float[] dashArray;
    /**
     * Last stroke built by getStroke for an explicit width; null forces a rebuild on the next
     * call.
     */
    private Stroke cachedStroke;

    /**
     * Smallest stroke width used for a pixel-unit linetype, so a width of 0.1 is drawn at 0.375.
     */
    public static final double MIN_PX_WIDTH = 3.0 / 8;
    public static final double DEFAULT_PX_WIDTH = 3.0 / 4;
    /**
     * The miter limit is this multiple of the stroke width, so a width of 0.75 gets 1.875;
     * createStroke adds a lower bound.
     */
    private static final double MITER_LIMIT_FACTOR = 5.0 / 2;

    // end cap values
    public static final int BUTT_CAP = 0;
    public static final int ROUND_CAP = 1;
    public static final int SQUARE_CAP = 2;

    // line join values
    public static final int MITER_JOIN = 0;
    public static final int ROUND_JOIN = 1;
    public static final int BEVEL_JOIN = 2;

    // standard line types
    public static final E_Linetype DEFAULT = new E_Linetype("DEFAULT", Messages.getMessage("ITEMS_DEFAULT"), 1, DEFAULT_PX_WIDTH, false, BUTT_CAP, MITER_JOIN, null);
    public static final E_Linetype BYLAYER = new E_Linetype("BYLAYER", Messages.getMessage("ITEMS_BYLAYER"), 1, DEFAULT_PX_WIDTH, false, BUTT_CAP, MITER_JOIN, null);
    public static final E_Linetype BYINSERT = new E_Linetype("BYINSERT", Messages.getMessage("ITEMS_BYINSERT"), 1, DEFAULT_PX_WIDTH, false, BUTT_CAP, MITER_JOIN, null);

    /**
     * Shared standard linetypes, all with unit 1, the default width, butt caps and miter joins;
     * each dash string lists alternating drawn and skipped lengths as BasicStroke uses them, so
     * "16,6" draws 16 and skips 6.
     */
    public static final E_Linetype CONTINUOUS = new E_Linetype("continuous", Messages.getMessage("ITEMS_LNT_CONTINUOUS"), 1, DEFAULT_PX_WIDTH, false, BUTT_CAP, MITER_JOIN, null);
    public static final E_Linetype DASH = new E_Linetype("dash", Messages.getMessage("ITEMS_LNT_DASH"), 1, DEFAULT_PX_WIDTH, false, BUTT_CAP, MITER_JOIN, "16,6");
    public static final E_Linetype DOT = new E_Linetype("dot", Messages.getMessage("ITEMS_LNT_DOT"), 1, DEFAULT_PX_WIDTH, false, BUTT_CAP, MITER_JOIN, "4,8");
    public static final E_Linetype DASH_DOT = new E_Linetype("dash_dot", Messages.getMessage("ITEMS_LNT_DASH-DOT"), 1, DEFAULT_PX_WIDTH, false, BUTT_CAP, MITER_JOIN, "22,8,4,8");
    public static final E_Linetype DASH_DOT_DOT = new E_Linetype("dash_dot_dot", Messages.getMessage("ITEMS_LNT_DASH-DOT-DOT"), 1, DEFAULT_PX_WIDTH, false, BUTT_CAP, MITER_JOIN, "32,6,4,6,4,6");

    /**
     * Public constructors pass a null store id; only the standard instances above supply one.
     */
    public E_Linetype(String name, int unit, double width, boolean usePredefinedWidth, int cap, int join) {
        this(null, name, unit, width, usePredefinedWidth, cap, join, null);
    }

    public E_Linetype(String name, int unit, double width, boolean usePredefinedWidth, int cap, int join, String pattern) {
        this(null, name, unit, width, usePredefinedWidth, cap, join, pattern);
    }

    /**
     * Uses the same checks as the setters but with check false, so checkNotPredefined is not
     * called; an invalid cap, join or pattern throws IllegalArgumentException out of the
     * constructor.
     */
    private E_Linetype(String storeId, String name, int unit, double width, boolean usePredefinedWidth, int cap, int join, String pattern) {
        super(storeId, name, unit);
        this.width = Math.abs(width);
        this.usePredefinedWidth = usePredefinedWidth;
        applyCap(cap, false);
        applyJoin(join, false);
        applyDashPattern(pattern, false);
        cachedStroke = null;
    }

    /**
     * Builds a readable summary in which the width part is skipped for a predefined width; trim
     * then removes the leading space the cap part leaves. A width of 2.0 in pixel units with round
     * caps and bevel joins gives "width(2px) cap(round) join(bevel)", with the trailing ".0"
     * dropped.
     */
    @Override
    public String toString() {
        String text = "";
        if (!usePredefinedWidth) {
            text = Double.toString(width);
            if (text.endsWith(".0"))
                text = text.substring(0, text.length() - 2);
            text = "width(" + text;
            if (unit.byteValue() == PIXEL_UNIT)
                text += "px";
            text += ")";
        }
        switch (cap) {
            case ROUND_CAP:
                text += " cap(round)";
                break;
            case SQUARE_CAP:
                text += " cap(square)";
                break;
            default:
                text += " cap(butt)";
        }
        switch (join) {
            case ROUND_JOIN:
                text += " join(round)";
                break;
            case BEVEL_JOIN:
                text += " join(bevel)";
                break;
            default:
                text += " join(miter)";
        }
        if (dashPattern != null)
            text += " dash(" + dashPattern + ")";
        return text.trim();
    }

    /**
     * A null linetype counts as pixel based; otherwise && binds tighter than ||, so the result
     * needs both the pixel unit and an explicit width.
     */
    public static boolean isUnitsInPixel(E_Linetype linetype) {
        return linetype == null || linetype.unit.byteValue() == PIXEL_UNIT && !linetype.usePredefinedWidth;
    }

    public int getUnit() {
        return unit.byteValue();
    }

    public void setUnit(int unit) {
        super.setUnit2(unit, true);
        cachedStroke = null;
    }

    /**
     * Gives the effective width, which is the parameters value when predefined and the stored
     * width otherwise, without the MIN_PX_WIDTH floor that createStroke applies.
     */
    public double getWidth(E_Parameters parameters) {
        return usePredefinedWidth ? parameters.getLinetypeWidth() : width;
    }

    public double getWidth() {
        return width;
    }

    /**
     * Negative input is stored as its absolute value, so -2 becomes 2.
     */
    public void setWidth(double width) {
        checkNotPredefined();
        this.width = Math.abs(width);
        cachedStroke = null;
    }

    public boolean isUsePredefinedWidth() {
        return usePredefinedWidth;
    }

    public void setUsePredefinedWidth(boolean usePredefinedWidth) {
        checkNotPredefined();
        this.usePredefinedWidth = usePredefinedWidth;
        cachedStroke = null;
    }

    public byte getCap() {
        return cap;
    }

    public void setCap(int cap) {
        applyCap(cap, true);
    }

    /**
     * With check true (from setCap), the predefined check and cache reset run before validation,
     * so an invalid value throws after the cache is cleared but keeps the old cap; the constructor
     * and read pass false.
     */
    private void applyCap(int cap, boolean check) {
        if (check) {
            checkNotPredefined();
            cachedStroke = null;
        }
        if (cap != BUTT_CAP && cap != ROUND_CAP && cap != SQUARE_CAP)
            throw new IllegalArgumentException("illegal end cap value: " + cap);
        this.cap = (byte) cap;
    }

    public byte getJoin() {
        return join;
    }

    public void setJoin(int join) {
        applyJoin(join, true);
    }

    private void applyJoin(int join, boolean check) {
        if (check) {
            checkNotPredefined();
            cachedStroke = null;
        }
        if (join != MITER_JOIN && join != ROUND_JOIN && join != BEVEL_JOIN)
            throw new IllegalArgumentException("illegal line join value: " + join);
        this.join = (byte) join;
    }

    public String getDashPattern() {
        return dashPattern;
    }

    public void setDashPattern(String dashPattern) {
        applyDashPattern(dashPattern, true);
    }

    /**
     * Parses and checks a dash pattern, then stores both its float array and a normalized text
     * form; null clears both and gives a solid line. A token that is negative or not a float, an
     * empty token list or a list of only zeros raises IllegalArgumentException with a localized
     * message, and the previous pattern stays in place.
     */
    private void applyDashPattern(String dashPattern, boolean check) {
        if (check) {
            checkNotPredefined();
            cachedStroke = null;
        }
        if (dashPattern == null) {
            this.dashPattern = null;
            dashArray = null;
        } else {
            float[] pattern = null;
            boolean isValid = true;
            // Commas and spaces both separate values, so "16 6" and "16,6" give the same tokens.
            String[] tokens = StringParser.split(dashPattern, new char[]{',', ' '});
            if (tokens.length > 0) {
                pattern = new float[tokens.length];
                boolean isEmpty = true;
                for (int i = 0; isValid && i < tokens.length; i++) {
                    try {
                        pattern[i] = Float.parseFloat(tokens[i]);
                        if (pattern[i] < 0)
                            isValid = false;
                        else if (isEmpty && pattern[i] > 0)
                            isEmpty = false;
                    } catch (NumberFormatException eNumberFormat) {
                        isValid = false;
                    }
                }
                // A pattern of only zeros is refused because BasicStroke throws on a dash array
                // whose lengths are all zero.
                if (isValid && isEmpty)
                    isValid = false;
            } else {
                isValid = false;
            }
            if (!isValid)
                throw new IllegalArgumentException(Messages.getMessage("ITEMS_LNT_INVALID_DASH"));
            // Rebuilds the text from the parsed floats so text and array agree: "16.0 6" becomes
            // "16,6", while 4.5 stays "4.5".
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < pattern.length; i++) {
                if (i > 0)
                    text.append(",");
                String value = Float.toString(pattern[i]);
                if (value.endsWith(".0"))
                    value = value.substring(0, value.length() - 2);
                text.append(value);
            }
            this.dashPattern = text.toString();
            dashArray = pattern;
        }
    }

    /**
     * Returns a fresh array so callers can change it without touching this linetype's pattern;
     * null for a solid line.
     */
    public float[] getDashArrayCopy() {
        if (dashArray == null)
            return null;
        float[] arrayCopy = (float[]) Array.newInstance(Float.TYPE, dashArray.length);
        // copy elements from original dash array to new dash array
        System.arraycopy(dashArray, 0, arrayCopy, 0, arrayCopy.length);
        return arrayCopy;
    }

    /**
     * Strokes with a predefined width are rebuilt at each call because their width depends on the
     * supplied parameters; other strokes are cached, and once cached they are returned without
     * reading parameters.
     */
    public Stroke getStroke(E_Parameters parameters) {
        if (cachedStroke != null)
            return cachedStroke;
        Stroke stroke = createStroke(parameters);
        if (!usePredefinedWidth)
            cachedStroke = stroke;
        return stroke;
    }

    /**
     * Maps the stored cap and join onto BasicStroke constants, works out the width, and adds the
     * dash array with a phase of 0 when a pattern is set.
     */
    private Stroke createStroke(E_Parameters parameters) {
        int strokeCap;
        int strokeJoin;
        switch (cap) {
            case ROUND_CAP:
                strokeCap = BasicStroke.CAP_ROUND;
                break;
            case SQUARE_CAP:
                strokeCap = BasicStroke.CAP_SQUARE;
                break;
            default:
                strokeCap = BasicStroke.CAP_BUTT;
        }
        // A zero-length dash drawn with a butt cap covers no area, so square caps are used to show
        // it as a dot.
        if (dashArray != null && strokeCap == BasicStroke.CAP_BUTT) {
            int i = 0;
            do {
                if (dashArray[i] == 0) {
                    // do not use butt cap if a dash pattern 
                    // contains a zero length dash
                    strokeCap = BasicStroke.CAP_SQUARE;
                    break;
                }
                i++;
            } while (i < dashArray.length);
        }
        switch (join) {
            case ROUND_JOIN:
                strokeJoin = BasicStroke.JOIN_ROUND;
                break;
            case BEVEL_JOIN:
                strokeJoin = BasicStroke.JOIN_BEVEL;
                break;
            default:
                strokeJoin = BasicStroke.JOIN_MITER;
        }
        double strokeWidth;
        if (usePredefinedWidth) {
            strokeWidth = parameters.getLinetypeWidth();
        } else {
            strokeWidth = width;
            // Only explicit pixel widths are raised to MIN_PX_WIDTH; other units and predefined
            // widths are used as given.
            if (unit.byteValue() == PIXEL_UNIT) {
                if (strokeWidth < MIN_PX_WIDTH)
                    strokeWidth = MIN_PX_WIDTH;
            }
        }
        // BasicStroke rejects a miter limit below 1 for miter joins, so thin strokes are held at
        // 1: a width of 0.375 gives 0.9375, which is raised to 1.
        double miterLimit = strokeWidth * MITER_LIMIT_FACTOR;
        if (miterLimit < 1)
            miterLimit = 1;
        return (dashArray == null) ? new BasicStroke((float) strokeWidth, strokeCap, strokeJoin, (float) miterLimit) : new BasicStroke((float) strokeWidth, strokeCap, strokeJoin, (float) miterLimit, dashArray, 0);
    }

    /**
     * Reconfigures this instance as a stroke template from another linetype: width is set as
     * given, and cap and join are copied, or reset to butt and miter when linetype is null. For a
     * source with unit 1 the dash lengths are divided by strokeScale, so "16,6" with scale 2
     * becomes 8 and 3; otherwise the source's array is shared, not copied.
     */
    public void resetStroke(double width, E_Linetype linetype, double strokeScale) {
        this.width = width;
        if (linetype == null) {
            cap = BUTT_CAP;
            join = MITER_JOIN;
            dashArray = null;
        } else {
            cap = linetype.cap;
            join = linetype.join;
            if (linetype.unit.byteValue() != 1) {
                dashArray = linetype.dashArray;
            } else {
                dashArray = linetype.getDashArrayCopy();
                if (dashArray != null) {
                    for (int i = 0; i < dashArray.length; i++) {
                        dashArray[i] /= strokeScale;
                    }
                }
            }
        }
        cachedStroke = null;
    }

    /**
     * Writes the inherited properties first, then only non-default values: width when explicit,
     * cap unless butt, join unless miter, and dash unless solid.
     */
    @Override
    public void write(Stream stream) throws IOException {
        super.write(stream);
        if (!usePredefinedWidth)
            stream.writeReal(Tag.width, width);
        if (cap != BUTT_CAP)
            stream.writeReal(Tag.cap, cap);
        if (join != MITER_JOIN)
            stream.writeReal(Tag.join, join);
        if (dashPattern != null)
            stream.write(Tag.dash, dashPattern, null);
    }

    /**
     * Starts from a predefined width because write leaves out the width tag in that case; a width
     * tag read later turns this off.
     */
    @Override
    public void initRead(E_Storable parent) {
        usePredefinedWidth = true;
    }

    /**
     * Linetypes hold no stored children, so any child is ignored.
     */
    @Override
    public void addStoredChild(E_Storable child) {
    }

    /**
     * Applies each tag through the same validators as the setters, without the predefined check.
     * An invalid cap, join or dash is reported through stream.showError and the earlier value is
     * kept, so reading goes on.
     */
    @Override
    public void read(Stream stream, Tag tag) throws IOException {
        switch (tag) {
            case width:
                width = Math.abs(stream.readReal(0));
                usePredefinedWidth = false;
                break;
            case cap:
                try {
                    applyCap(stream.readInt(0), false);
                } catch (IllegalArgumentException e) {
                    stream.showError(e.getMessage());
                }
                break;
            case join:
                try {
                    applyJoin(stream.readInt(0), false);
                } catch (IllegalArgumentException e) {
                    stream.showError(e.getMessage());
                }
                break;
            // Both the dashes and the dash tag are read as the pattern text.
            case dashes:
            case dash:
                try {
                    applyDashPattern(stream.readString(null), false);
                } catch (IllegalArgumentException e) {
                    stream.showError(e.getMessage());
                }
                break;
            // Any other tag is handed to the parent reader.
            default:
                super.read(stream, tag);
        }
    }

    @Override
    public void endRead() {
    }
}

/*
 * A named RGB colour used as an entity or layer property, with a fixed set of shared instances:
 * the markers DEFAULT, BYLAYER and BYINSERT, plus a palette. All three markers hold black, so they
 * can be told apart only by reference. Predefined instances carry an id and refuse changes through
 * the public setters, while colours made with the public constructors have no id and stay
 * editable. The value is kept as a 24-bit int, and a java.awt.Color is built from it lazily and
 * dropped on checked changes. write and read persist the value as a hex rgb tag after the base
 * class's tags.
 */
package zalsaro.zalsaro.drawing;

import java.awt.Color;
import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.messages.Messages;

public class E_NttColor extends E_NttProperty implements E_Storable
{
	/**
	 * Every assignment goes through storeRgb, which masks to 24 bits, so the top byte is always
	 * zero.
	 */
	private int rgb;
	/**
	 * Cached java.awt.Color for rgb; it is null until getColor builds it.
	 */
	private Color awtColor;

	/**
	 * These markers hold the same 0,0,0 as BLACK, so they must be compared by reference, as
	 * E_Ntt.getProperty does.
	 */
	public static final E_NttColor DEFAULT = new E_NttColor("DEFAULT", Messages.getMessage("ITEMS_DEFAULT"), 0, 0, 0);
	public static final E_NttColor BYLAYER = new E_NttColor("BYLAYER", Messages.getMessage("ITEMS_BYLAYER"), 0, 0, 0);
	public static final E_NttColor BYINSERT = new E_NttColor("BYINSERT", Messages.getMessage("ITEMS_BYINSERT"), 0, 0, 0);

	/**
	 * Palette entries: the first argument is the id, which the base write emits in place of the
	 * display name taken from the message lookup.
	 */
	public static final E_NttColor BLACK = new E_NttColor("black", Messages.getMessage("ITEMS_CLR_BLACK"), 0, 0, 0);
	public static final E_NttColor DARK_GREY = new E_NttColor("darkgrey", Messages.getMessage("ITEMS_CLR_DARK_GREY"), 63, 63, 63);
	public static final E_NttColor GREY = new E_NttColor("grey", Messages.getMessage("ITEMS_CLR_GREY"), 127, 127, 127);
	public static final E_NttColor LIGHT_GREY = new E_NttColor("lightgrey", Messages.getMessage("ITEMS_CLR_LIGHT_GREY"), 191, 191, 191);
	public static final E_NttColor WHITE = new E_NttColor("white", Messages.getMessage("ITEMS_CLR_WHITE"), 255, 255, 255);
	public static final E_NttColor DARK_RED = new E_NttColor("maroon", Messages.getMessage("ITEMS_CLR_DARK_RED"), 127, 0, 0);
	public static final E_NttColor RED = new E_NttColor("red", Messages.getMessage("ITEMS_CLR_RED"), 255, 0, 0);
	public static final E_NttColor DARK_GREEN = new E_NttColor("green", Messages.getMessage("ITEMS_CLR_DARK_GREEN"), 0, 127, 0);
	public static final E_NttColor DARK_YELLOW = new E_NttColor("olive", Messages.getMessage("ITEMS_CLR_DARK_YELLOW"), 127, 127, 0);
	public static final E_NttColor ORANGE = new E_NttColor("darkorange", Messages.getMessage("ITEMS_CLR_ORANGE"), 255, 127, 0);
	public static final E_NttColor GREEN = new E_NttColor("lime", Messages.getMessage("ITEMS_CLR_GREEN"), 0, 255, 0);
	public static final E_NttColor LEMON = new E_NttColor("chartreuse", Messages.getMessage("ITEMS_CLR_LEMON"), 127, 255, 0);
	public static final E_NttColor YELLOW = new E_NttColor("yellow", Messages.getMessage("ITEMS_CLR_YELLOW"), 255, 255, 0);
	public static final E_NttColor DARK_BLUE = new E_NttColor("navy", Messages.getMessage("ITEMS_CLR_DARK_BLUE"), 0, 0, 127);
	public static final E_NttColor DARK_MAGENTA = new E_NttColor("purple", Messages.getMessage("ITEMS_CLR_DARK_MAGENTA"), 127, 0, 127);
	public static final E_NttColor PINK = new E_NttColor("deeppink", Messages.getMessage("ITEMS_CLR_PINK"), 255, 0, 127);
	public static final E_NttColor DARK_CYAN = new E_NttColor("teal", Messages.getMessage("ITEMS_CLR_DARK_CYAN"), 0, 127, 127);
	public static final E_NttColor LIGHT_RED = new E_NttColor("pink", Messages.getMessage("ITEMS_CLR_LIGHT_RED"), 255, 127, 127);
	public static final E_NttColor TURQUOISE = new E_NttColor("springgreen", Messages.getMessage("ITEMS_CLR_TURQUOISE"), 0, 255, 127);
	public static final E_NttColor LIGHT_GREEN = new E_NttColor("lightgreen", Messages.getMessage("ITEMS_CLR_LIGHT_GREEN"), 127, 255, 127);
	public static final E_NttColor LIGHT_YELLOW = new E_NttColor("lightyellow", Messages.getMessage("ITEMS_CLR_LIGHT_YELLOW"), 255, 255, 127);
	public static final E_NttColor BLUE = new E_NttColor("blue", Messages.getMessage("ITEMS_CLR_BLUE"), 0, 0, 255);
	public static final E_NttColor VIOLET = new E_NttColor("darkviolet", Messages.getMessage("ITEMS_CLR_VIOLET"), 127, 0, 255);
	public static final E_NttColor MAGENTA = new E_NttColor("magenta", Messages.getMessage("ITEMS_CLR_MAGENTA"), 255, 0, 255);
	public static final E_NttColor SKYBLUE = new E_NttColor("deepskyblue", Messages.getMessage("ITEMS_CLR_SKYBLUE"), 0, 127, 255);
	public static final E_NttColor LIGHT_BLUE = new E_NttColor("lightblue", Messages.getMessage("ITEMS_CLR_LIGHT_BLUE"), 127, 127, 255);
	public static final E_NttColor LIGHT_MAGENTA = new E_NttColor("violet", Messages.getMessage("ITEMS_CLR_LIGHT_MAGENTA"), 255, 127, 255);
	public static final E_NttColor CYAN = new E_NttColor("cyan", Messages.getMessage("ITEMS_CLR_CYAN"), 0, 255, 255);
	public static final E_NttColor LIGHT_CYAN = new E_NttColor("lightcyan", Messages.getMessage("ITEMS_CLR_LIGHT_CYAN"), 127, 255, 255);

	/**
	 * Public constructors leave the id null, so the colour can be changed later.
	 */
	public E_NttColor(String name, int r, int g, int b)
	{
		this(null, name, r, g, b);
	}

	/**
	 * Passes false because a predefined colour already has its id set, and the check would throw.
	 */
	private E_NttColor(String id, String name, int r, int g, int b)
	{
		super(id, name, null);

		storeRgbComponents(r, g, b, false);

		this.awtColor = null;
	}

	/**
	 * The top byte of rgb is discarded: 0xff336699 stores 0x336699.
	 */
	public E_NttColor(String name, int rgb)
	{
		super(null, name, null);

		storeRgb(rgb, false);

		this.awtColor = null;
	}

	@Override
	public String toString()
	{
		// Six-digit lowercase hex, for example 255,127,0 gives #ff7f00.
		return(String.format("#%06x", Integer.valueOf(this.rgb)));
	}

	public int getRgb()
	{
		return(this.rgb);
	}

	public int getR()
	{
		// Example: rgb 0xff7f00 gives 255 here, 127 from getG and 0 from getB.
		return(this.rgb >> 16 & 0xff);
	}

	public int getG()
	{
		return(this.rgb >> 8 & 0xff);
	}

	public int getB()
	{
		return(this.rgb & 0xff);
	}

	/**
	 * Keeps green and blue (the low 16 bits) and inserts r masked to 8 bits, so 300 becomes 44.
	 * Because this goes through setRgb, a predefined colour throws.
	 */
	public void setR(int r)
	{
		setRgb((this.rgb & 0xffff) | (r & 0xff) << 16);
	}

	public void setG(int g)
	{
		// The mask 0xff00ff keeps red and blue while green is replaced.
		setRgb((this.rgb & 0xff00ff) | (g & 0xff) << 8);
	}

	public void setB(int b)
	{
		setRgb((this.rgb & 0xffff00) | (b & 0xff));
	}

	public void setRgb(int r, int g, int b)
	{
		storeRgbComponents(r, g, b, true);
	}

	/**
	 * Each component is masked to 8 bits before packing, so an out-of-range value wraps instead of
	 * spilling into the next component.
	 */
	private void storeRgbComponents(int r, int g, int b, boolean checkPredefined)
	{
		storeRgb((r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff), checkPredefined);
	}

	public void setRgb(int rgb)
	{
		storeRgb(rgb, true);
	}

	/**
	 * Only the checked path tests for a predefined colour and clears awtColor; the unchecked
	 * callers are the constructors and read.
	 */
	private void storeRgb(int rgb, boolean checkPredefined)
	{
		if(checkPredefined)
		{
			checkNotPredefined();

			this.awtColor = null;
		}

		this.rgb = rgb & 0xffffff;
	}

	public Color getColor()
	{
		// Built on first use and reused until a checked setter changes the value.
		if(this.awtColor == null) this.awtColor = new Color(this.rgb);
		return(this.awtColor);
	}

	@Override
	public void write(Stream stream) throws IOException
	{
		super.write(stream);
		stream.writeHex(Tag.rgb, this.rgb);
	}

	@Override
	public void initRead(E_Storable parent)
	{
	}

	@Override
	public void read(Stream stream, Tag tag) throws IOException
	{
		switch(tag)
		{
			case rgb:
				// Uses the unchecked path, so reading works whether or not the colour has an id;
				// other tags such as the name go to the base class.
				storeRgb(stream.readHex(0x000000), false);
				break;

			default:
				super.read(stream, tag);
		}
	}

	@Override
	public void addStoredChild(E_Storable child)
	{
	}

	@Override
	public void endRead()
	{
	}
}

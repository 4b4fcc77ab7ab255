/*
 * Base for drawing entities: it holds a selection flag and optional references to a layer, colour,
 * linetype, filltype and text font. Null stands for the DEFAULT instance of each kind, because
 * every setter turns DEFAULT into null. Subclasses supply transform and the copying overload
 * duplicate(E_Ntt). write emits only the non-null properties that suit the entity type, and read
 * fills them back tag by tag. The static getProperty resolves the BYLAYER and BYINSERT markers
 * through the enclosing inserts and the layers to the value actually in effect.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;

public abstract class E_Ntt
{
	// properties
	private boolean selected;
	/**
	 * Null means the DEFAULT layer; isFrozen and isLocked then report neither frozen nor locked.
	 */
	private E_NttLayer layer;
	private E_NttColor color;
	private E_Linetype linetype;
	private E_Filltype filltype;
	private E_TextFont textFont;

	// common object types
	public final short type;

	/**
	 * Each code except INSERT_TYPE is a single distinct bit, while INSERT_TYPE is zero; write
	 * switches on these codes to decide which properties apply to an entity.
	 */
	public static final short INSERT_TYPE = 0x0000;
	public static final short LINE_TYPE = 0x0001;
	public static final short POLYLINE_TYPE = 0x0002;
	public static final short POLYGON_TYPE = 0x0004;
	public static final short BEZIER_TYPE = 0x0008;
	public static final short SPOLYGON_TYPE = 0x0010;
	public static final short SPLINE_TYPE = 0x0020;
	public static final short ELLIPSE_TYPE = 0x0040;
	public static final short ARC_TYPE = 0x0080;
	public static final short HATCH_TYPE = 0x0100;
	public static final short TEXT_TYPE = 0x0200;
	public static final short ATTRIB_TYPE = 0x0400;
	public static final short DIM_TYPE = 0x0800;

	protected E_Ntt(short type)
	{
		this.type = type;

		this.selected = false;
		this.layer = null;
		this.color = null;
		this.linetype = null;
		this.filltype = null;
		this.textFont = null;
	}

	public boolean isSelected()
	{
		return this.selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public E_NttLayer getNttLayer()
	{
		return this.layer;
	}

	public void setNttLayer(E_NttLayer layer)
	{
		// Storing DEFAULT as null keeps the property out of write and lets getProperty treat it as
		// unset, so this getter returns null rather than DEFAULT.
		this.layer = layer == E_NttLayer.DEFAULT ? null : layer;
	}

	public E_NttColor getNttColor()
	{
		return this.color;
	}

	public void setNttColor(E_NttColor color)
	{
		this.color = color == E_NttColor.DEFAULT ? null : color;
	}

	public E_Linetype getLinetype()
	{
		return this.linetype;
	}

	public void setLinetype(E_Linetype linetype)
	{
		this.linetype = linetype == E_Linetype.DEFAULT ? null : linetype;
	}

	public E_Filltype getFilltype()
	{
		return this.filltype;
	}

	public void setFilltype(E_Filltype filltype)
	{
		this.filltype = filltype == E_Filltype.DEFAULT ? null : filltype;
	}

	public E_TextFont getTextFont()
	{
		return this.textFont;
	}

	public void setTextFont(E_TextFont font)
	{
		this.textFont = font == E_TextFont.DEFAULT ? null : font;
	}

	/**
	 * Copies the five property references but not the selection flag or type, so the two entities
	 * share the same layer and style objects.
	 */
	public void setProperties(E_Ntt ntt)
	{
		this.layer = ntt.layer;
		this.color = ntt.color;
		this.linetype = ntt.linetype;
		this.filltype = ntt.filltype;
		this.textFont = ntt.textFont;
	}

	/**
	 * Equal means same runtime class and the same five property objects by reference; the
	 * selection flag is not compared.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj) return(true);
		if(obj == null) return(false);
		if(getClass() != obj.getClass()) return(false);

		return(this.layer == ((E_Ntt) obj).layer &&
			this.color == ((E_Ntt) obj).color &&
			this.linetype == ((E_Ntt) obj).linetype &&
			this.filltype == ((E_Ntt) obj).filltype &&
			this.textFont == ((E_Ntt) obj).textFont
		);
	}

	public abstract void transform(E_Mt mt);

	/**
	 * Delegates to the abstract overload with this entity as its argument.
	 */
	public E_Ntt duplicate()
	{
		return duplicate(this);
	}

	public abstract E_Ntt duplicate(E_Ntt ntt);

	/**
	 * Tests the FREEZE_STATE bit of the layer's state.
	 */
	public boolean isFrozen()
	{
		if(this.layer == null) return(false);
		return((this.layer.getState() & E_NttLayer.FREEZE_STATE) != 0);
	}

	public boolean isLocked()
	{
		if(this.layer == null) return(false);
		return((this.layer.getState() & E_NttLayer.LOCK_STATE) != 0);
	}

	protected void write(Stream stream) throws IOException
	{
		if(this.layer != null) stream.write(Tag.la, this.layer);
		if(this.color != null) stream.write(Tag.co, this.color);
		// Text and attribute entities never write a linetype, even when one is set.
		if(this.linetype != null) switch(this.type)
		{
			case TEXT_TYPE:
			case ATTRIB_TYPE:
				break;

			default:
				stream.write(Tag.lt, this.linetype);
		}
		// Only inserts and hatches put a filltype in the stream; the switch has no default, so
		// every other type skips it.
		if(this.filltype != null) switch(this.type)
		{
			case INSERT_TYPE:
			case HATCH_TYPE:
				stream.write(Tag.ft, this.filltype);
		}
		// Fonts are written only for inserts, text and attributes.
		if(this.textFont != null) switch(this.type)
		{
			case INSERT_TYPE:
			case TEXT_TYPE:
			case ATTRIB_TYPE:
				stream.write(Tag.fo, this.textFont);
		}
	}

	/**
	 * Unlike the setters, this assigns the stream's value without turning DEFAULT into null; tags
	 * other than these five pass through the switch untouched.
	 */
	protected void read(Stream stream, Tag tag) throws IOException
	{
		switch(tag)
		{
			case la:
				this.layer = stream.readLayer();
				break;

			case co:
				this.color = stream.readColor();
				break;

			case lt:
				this.linetype = stream.readLinetype();
				break;

			case ft:
				this.filltype = stream.readFilltype();
				break;

			case fo:
				this.textFont = stream.readFont();
				break;
		}
	}

	/**
	 * Returns the colour, linetype, filltype or font in effect for ntt, chosen by propertyClass;
	 * any other class throws IllegalArgumentException. Example: ntt colour is BYINSERT and inserts
	 * is [A, B], where B is BYINSERT and A is BYLAYER on layer L. The loop passes B, stops at A
	 * and takes L, and the result is L's colour, or null if that colour is DEFAULT.
	 */
	public static E_NttProperty getProperty(Class propertyClass, Object[] inserts, E_Ntt ntt)
	{
		int type;
		if(propertyClass == E_NttColor.class) type = 0;
		else if(propertyClass == E_Linetype.class) type = 1;
		else if(propertyClass == E_Filltype.class) type = 2;
		else if(propertyClass == E_TextFont.class) type = 3;
		else throw new IllegalArgumentException();

		E_NttProperty byLayer = null;
		E_NttProperty byInsert = null;
		E_NttProperty property = null;
		E_NttLayer layer = null;

		switch(type)
		{
			case 0:
				byLayer = E_NttColor.BYLAYER;
				byInsert = E_NttColor.BYINSERT;
				property = ntt.color;

				break;

			case 1:
				byLayer = E_Linetype.BYLAYER;
				byInsert = E_Linetype.BYINSERT;
				property = ntt.linetype;

				break;

			case 2:
				byLayer = E_Filltype.BYLAYER;
				byInsert = E_Filltype.BYINSERT;
				property = ntt.filltype;

				break;

			case 3:
				byLayer = E_TextFont.BYLAYER;
				byInsert = E_TextFont.BYINSERT;
				property = ntt.textFont;

				break;
		}

		// A value that is neither marker is returned as is, including null for DEFAULT; BYINSERT
		// with no inserts is returned unchanged.
		if(property != byLayer)
		{
			if(property != byInsert) return(property);
			else if(inserts == null || inserts.length == 0) return(property);
			else
			{
				E_Insert insert = null;
				// Scans from the last element back to the first and stops at the first insert
				// whose own value is not BYINSERT; if every insert is BYINSERT, the result stays
				// BYINSERT and no layer is read.
				for(int i = inserts.length - 1; i >= 0; i--)
				{
					insert = (E_Insert) inserts[i];
					switch(type)
					{
						case 0:
							property = insert.getNttColor();
							break;

						case 1:
							property = insert.getLinetype();
							break;

						case 2:
							property = insert.getFilltype();
							break;

						case 3:
							property = insert.getTextFont();
							break;
					}
					if(property != byInsert) break;
				}
				// Only when the deciding insert says BYLAYER is its layer consulted.
				if(property == byLayer) layer = insert.getNttLayer();
			}
		}
		else layer = ntt.layer;
		// With no layer (null), a BYLAYER value is returned as the marker itself; otherwise the
		// layer's value replaces it, and a layer DEFAULT becomes null to match the entity
		// convention.
		if(layer != null) switch(type)
		{
			case 0:
				property = layer.getNttColor();
				if(property == E_NttColor.DEFAULT) property = null;
				break;

			case 1:
				property = layer.getLinetype();
				if(property == E_Linetype.DEFAULT) property = null;
				break;

			case 2:
				property = layer.getFilltype();
				if(property == E_Filltype.DEFAULT) property = null;
				break;

			case 3:
				property = layer.getTextFont();
				if(property == E_TextFont.DEFAULT) property = null;
				break;
		}
		return(property);
	}
}

/*
 * A named layer that supplies colour, linetype, filltype and font to entities whose own value is
 * BYLAYER, and carries the freeze and lock flags read by E_Ntt.isFrozen and isLocked. Its
 * properties start as the DEFAULT instances, and the setters reject null and the BYLAYER and
 * BYINSERT markers. DEFAULT is the shared predefined layer, which E_Ntt stores as null. write
 * always emits all four properties, and the state only when a flag is set; read restores them tag
 * by tag without the setter checks.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.messages.Messages;

public class E_NttLayer extends E_NttProperty implements E_Storable
{
	// properties
	private E_NttColor color;
	private E_Linetype linetype;
	private E_Filltype filltype;
	private E_TextFont textFont;
	/**
	 * Holds only the FREEZE_STATE and LOCK_STATE bits, because setState drops every other bit.
	 */
	private byte state;

	public static final int FREEZE_STATE = 0x1;
	public static final int LOCK_STATE = 0x2;

	public static final E_NttLayer DEFAULT = new E_NttLayer("DEFAULT", Messages.getMessage("ITEMS_DEFAULT"));

	public E_NttLayer(String name)
	{
		this(null, name);
	}

	private E_NttLayer(String id, String name)
	{
		super(id, name, null);

		this.color = E_NttColor.DEFAULT;
		this.linetype = E_Linetype.DEFAULT;
		this.filltype = E_Filltype.DEFAULT;
		this.textFont = E_TextFont.DEFAULT;
		this.state = 0;
	}

	/**
	 * Copies the four properties but not the name, id or state, and skips the setter checks.
	 */
	public void setProperties(E_NttLayer copyfrom)
	{
		this.color = copyfrom.color;
		this.linetype = copyfrom.linetype;
		this.filltype = copyfrom.filltype;
		this.textFont = copyfrom.textFont;
	}

	public E_NttColor getNttColor()
	{
		return(this.color);
	}

	public void setNttColor(E_NttColor color)
	{
		// Null and the two markers throw IllegalArgumentException; for null the message uses an
		// empty name.
		if(color == null || color == E_NttColor.BYLAYER || color == E_NttColor.BYINSERT)
		{
			throw(new IllegalArgumentException(Messages.getMessage("ITEMS_LAY_INVALID_CLR", (color == null ? "" : color.getName()))));
		}
		this.color = color;
	}

	public E_Linetype getLinetype()
	{
		return(this.linetype);
	}

	public void setLinetype(E_Linetype linetype)
	{
		if(linetype == null || linetype == E_Linetype.BYLAYER || linetype == E_Linetype.BYINSERT)
		{
			throw(new IllegalArgumentException(Messages.getMessage("ITEMS_LAY_INVALID_LNT", (linetype == null ? "" : linetype.getName()))));
		}
		this.linetype = linetype;
	}

	public E_Filltype getFilltype()
	{
		return(this.filltype);
	}

	public void setFilltype(E_Filltype filltype)
	{
		if(filltype == null || filltype == E_Filltype.BYLAYER || filltype == E_Filltype.BYINSERT)
		{
			throw(new IllegalArgumentException(Messages.getMessage("ITEMS_LAY_INVALID_FLT", (filltype == null ? "" : filltype.getName()))));
		}
		this.filltype = filltype;
	}

	public E_TextFont getTextFont()
	{
		return(this.textFont);
	}

	public void setTextFont(E_TextFont textFont)
	{
		if(textFont == null || textFont == E_TextFont.BYLAYER || textFont == E_TextFont.BYINSERT)
		{
			throw(new IllegalArgumentException(Messages.getMessage("ITEMS_LAY_INVALID_FNT", (textFont == null ? "" : textFont.getName()))));
		}
		this.textFont = textFont;
	}

	public byte getState()
	{
		return(this.state);
	}

	/**
	 * The public form refuses any change to a predefined layer such as DEFAULT.
	 */
	public void setState(int state)
	{
		setState(state, true);
	}

	public void setState(int state, boolean checkPredefined)
	{
		if(checkPredefined) checkNotPredefined();

		// Rebuilds the value from zero so other bits are discarded: 0x7 becomes 0x3, and 0x4
		// becomes 0.
		this.state = 0;
		if((state & FREEZE_STATE) != 0) this.state = FREEZE_STATE;
		if((state & LOCK_STATE) != 0) this.state |= LOCK_STATE;
	}

	@Override
	public void write(Stream stream) throws IOException
	{
		super.write(stream);
		stream.write(Tag.co, this.color);
		stream.write(Tag.lt, this.linetype);
		stream.write(Tag.ft, this.filltype);
		stream.write(Tag.fo, this.textFont);
		// A zero state is left out of the stream, and read then keeps the 0 set by the
		// constructor.
		if(this.state != 0) stream.writeHex(Tag.state, this.state);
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

			case state:
				// Unchecked, but still masked by setState to the two flag bits.
				setState(stream.readHex(0x00), false);
				break;

			default:
				// Remaining tags, such as name, go to E_NttProperty.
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

/*
 * Base for named drawing properties such as colours and layers. A non-null id marks a predefined
 * shared instance: checkNotPredefined throws for it, and write emits the id instead of the display
 * name. An optional unit, limited to DRAWING_UNIT or PIXEL_UNIT, can be set and saved;
 * DRAWING_UNIT is left out of the stream.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.messages.Messages;

public class E_NttProperty implements Cloneable
{
	private String id;
	private String name;

	protected Byte unit;

	public static final int DRAWING_UNIT = 0;
	public static final int PIXEL_UNIT = 1;

	protected E_NttProperty(String id, String name, Integer unit)
	{
		this.id = id;
		// The name is sanitized only here; setName and read assign it as given.
		this.name = E_Items.sanitizeName(1, name);

		this.unit = null;
		if(unit != null) setUnit2(unit.intValue(), false);
	}

	public String getId()
	{
		return(this.id);
	}

	public String getName()
	{
		return(this.name);
	}

	void setName(String name)
	{
		checkNotPredefined();

		this.name = name;
	}

	protected final void setUnit2(int unit, boolean checkPredefined)
	{
		if(checkPredefined) checkNotPredefined();

		switch(unit)
		{
			case DRAWING_UNIT:
			case PIXEL_UNIT:
				this.unit = (byte) unit;
				break;

			default:
				throw(new IllegalArgumentException("invalid unit value: " + unit));
		}
	}

	protected void checkNotPredefined()
	{
		if(this.id != null) throw(new IllegalStateException(Messages.getMessage("ITEMS_PREDEFINED_MSG", this.name)));
	}

	protected void write(Stream stream) throws IOException
	{
		stream.write(Tag.name, (this.id != null ? this.id : this.name));
		if(this.unit != null && this.unit.byteValue() != DRAWING_UNIT) stream.writeInt(Tag.unit, this.unit.byteValue());
	}

	protected void read(Stream stream, Tag tag) throws IOException
	{
		switch(tag)
		{
			case unit:
				// A unit tag is applied only when this property already has a unit. setUnit2
				// throws before assigning, so on a bad value the error is shown and the old unit
				// is kept.
				if(this.unit != null) try
				{
					setUnit2(stream.readInt(DRAWING_UNIT), false);
				}
				catch(IllegalArgumentException e)
				{
					stream.showError(e.getMessage());
				}
				break;

			case name:
				this.name = stream.readString();
				break;
		}
	}

	/**
	 * Shallow copy that also copies the id, so a clone of a predefined item is still predefined.
	 */
	@Override
	public Object clone()
	{
		try
		{
			return(super.clone());
		}
		catch(CloneNotSupportedException e)
		{
		}
		return(null);
	}
}

package zalsaro.formats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import javax.swing.JOptionPane;

import zalsaro.formats.dxf.DxfStream;
import zalsaro.formats.dxf.DxfToken;
import zalsaro.formats.dxf.EntityReader;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_NttProperty;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.io.E_AbstractReader;
import zalsaro.zalsaro.tools.E_Display;

public class DxfReader	extends	E_AbstractReader
{
	private DxfStream     	scanner;

	private E_Linetype		currentLinetype;		// linetype being read
	private E_TextFont		currentTextFont;		// text style being read
	private E_NttLayer		currentLayer;			// layer being read
	private E_Block 		currentBlock;			// block entities

	private E_Vt 			blockOffset;

	private EntityReader	entityBuilder;


	public void open(File file, E_Dwg dwg)
	{
		load(file, null, null, dwg);
	}

	public void open(String uri, E_Dwg dwg)
	{
		load(null, null, uri, dwg);
	}

	// Opens a resource included in the JAR which is in the same package as 'baseClass'
	public void open(Class baseClass, String resName, E_Dwg dwg)
	{
		load(null, baseClass, resName, dwg);
	}

	public void open(File file, E_Display display)
	{
		load(file, null, null, display);
	}

	public void open(String uri, E_Display display)
	{
		load(null, null, uri, display);
	}

	public void open(Class baseClass, String resName, E_Display display)
	{
		load(null, baseClass, resName, display);
	}



	// Loads the file in data structures
	private void load(File f, Class baseClass, String uri, Object displayDwg)
	{
		BufferedReader br;
		try
		{
			if(f != null)
				br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "windows-1252"));
			else if(baseClass != null)
				br = new BufferedReader(new InputStreamReader(baseClass.getResourceAsStream(uri), "windows-1252"));
			else
				br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(new URI(uri))), "windows-1252"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parentComponent, e.getMessage());
			// If the stream cannot be opened, nothing is read and the drawing is untouched.
			return;
		}

		scanner = new DxfStream(null, br);
		E_Dwg dwg;
		E_Display display;
		// Loading into a display clears its drawing first. Loading into a bare E_Dwg adds to what
		// it already holds.
		if(displayDwg instanceof E_Display)
		{
			display = (E_Display)displayDwg;
			dwg = display.getDwg();
			dwg.clear();
		}
		else
		{
			dwg = (E_Dwg)displayDwg;
			display = null;
		}

		currentLinetype = null;
		currentTextFont = null;
		currentLayer = null;
		currentBlock = null;

		blockOffset = new E_Vt();
		entityBuilder = new EntityReader(display);

		try
		{
			readUntil(display, dwg, DxfToken.EOF);
			if(display != null)
				dwg.findExtension(true, 0, display, display.getParameters(), display.getViewport());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parentComponent, e.getMessage());
		}
		finally
		{
			try
			{
				br.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(parentComponent, e.getMessage());
			}
		}
	}


	// Reads the DXF stream until the parameter token is found.
	// For processing within sections, it may call also itself recursively
	private void readUntil(E_Display display, E_Dwg dwg, DxfToken until) throws IOException
	{
		DxfToken	currentSection = null;
		while(true)
		{
			scanner.readPair();

			int groupCode = scanner.getGroupCode();
			String value = scanner.getValue();
			switch(groupCode)
			{
			case 0:		// This indicates "new item"
				DxfToken token = scanner.getToken();
				switch(token)
				{
				case SECTION:
					// Each nested call keeps its own currentSection, so a table's type does not
					// leak into its enclosing section.
					readUntil(display, dwg, DxfToken.ENDSEC);		// recursive
					break;

				case TABLE:
					readUntil(display, dwg, DxfToken.ENDTAB);		// recursive
					break;

				case VERTEX:
					// Vertexes go to the entity reader whatever the current section is
					entityBuilder.processEntity(this, scanner, items, groupCode, value, null, token);
					break;

				default:
					if(currentSection != null)
					{
						switch(currentSection)
						{
						case LTYPE:
							currentLinetype = null;
							break;

						case STYLE:
							currentTextFont = null;
							break;

						case LAYER:
							currentLayer = null;
							break;

						case BLOCKS:
							readBlockData(value, token);
							break;

						case ENTITIES:
							entityBuilder.processEntity(this, items, value, token, dwg);
							break;
						}
					}
				}

				// The closing token is handled by the switch above before returning. For example,
				// ENDSEC in BLOCKS resolves inserts first.
				if(token == until)
					return;
				break;

			case 2:		// Section or Table name, Entity type
				// The first group 2 in a call names its section or table. Later ones belong to the
				// items inside it.
				if(currentSection == null)
					currentSection = scanner.getToken();
				else
					readGroupValue(groupCode, value, currentSection, display);
				break;

			default:	// Other values depend on the current entity
				readGroupValue(groupCode, value, currentSection, display);
			}
		}
	}



	private void readBlockData(String value, DxfToken token)
	{
		switch(token)
		{
		case BLOCK:
			currentBlock = null;	// new block
			break;

		case ENDBLK:
			if(currentBlock != null)
			{
				entityBuilder.processEntity(this, items, value, token, currentBlock);

				// Blocks are added to items only here, at ENDBLK, so a block with no entities is
				// never stored.
				if(!currentBlock.isEmpty())		// Don't add the block if it's empty
				{
					// The base point read into blockOffset is negated and applied, so it lands on
					// the origin: base (5,2,0) moves every entity by (-5,-2,0). invert() changes
					// blockOffset itself, which stays so until the next block name resets it.
					if(!blockOffset.equals(0, 0, 0))
					{
						blockOffset.invert();
						E_Mt m = new E_Mt();
						m.setToTranslation(blockOffset);
						currentBlock.transform(m);
					}

					items.add(currentBlock);
				}
				currentBlock = null;
			}
			break;

		case ENDSEC:
			entityBuilder.resolveInsertBlocks(this, items);
			break;

		default:
			if(currentBlock != null)
				entityBuilder.processEntity(this, items, value, token, currentBlock);
		}
	}



	// For the current parameter and section, sets the related value
	private void readGroupValue(int groupCode, String value, DxfToken sectionToken, E_Display display) throws IOException
	{
		if(sectionToken == null)
			return;

		switch(sectionToken)
		{
		case HEADER:
			// Get text height
			if(groupCode == 9)		// header variable name
			{
				switch(scanner.getToken())
				{
				case $TEXTSIZE:
					scanner.readPair();
					if(display != null)
						display.getParameters().setFontSize(strToReal(scanner.getValue(), 2.5));
					break;

				case $DIMTXT:
					scanner.readPair();
					if(display != null)
						display.getParameters().getDimStyle().getFont().setSize(strToReal(scanner.getValue(), 2.5));
					break;
				}
			}
			break;

		case LTYPE:
		case STYLE:
		case LAYER:
		case BLOCKS:
			boolean hasCurrent;		// an item of this section is being read
			switch(sectionToken)
			{
			case LTYPE:
				hasCurrent = currentLinetype != null;
				if(hasCurrent)
					readLinetypeValue(groupCode, value);
				break;

			case STYLE:
				hasCurrent = currentTextFont != null;
				if(hasCurrent)
					readTextFontValue(groupCode, value);
				break;

			case LAYER:
				hasCurrent = currentLayer != null;
				if(hasCurrent)
					readLayerValue(groupCode, value);
				break;

			default:
				hasCurrent = currentBlock != null;
				// Groups not handled by the entity reader may be the block base point
				if(hasCurrent && !entityBuilder.processEntity(this, scanner, items, groupCode, value, sectionToken, null))
					// Generic coordinates
					readPointCode(groupCode, 0, value, blockOffset);
			}

			// With no open item, a name group starts a new one
			if(!hasCurrent && groupCode == 2)
				readNamedItem(value, sectionToken);
			break;

		case ENTITIES:
			entityBuilder.processEntity(this, scanner, items, groupCode, value, sectionToken, null);
		}
	}




	// We just found an item whose name is 'itemName'; manages it
	private void readNamedItem(String itemName, DxfToken tableToken)
	{
		// Names are trimmed; a blank name is ignored.
		itemName = itemName.trim();
		if(itemName.length() == 0)
			return;

		Object prop;
		switch(tableToken)
		{
		case LTYPE:
			prop = items.getLinetype(itemName);
			break;

		case STYLE:
			prop = items.getTextFont(itemName);
			break;

		case LAYER:
			prop = items.getNttLayer(itemName);
			break;

		default:	// BLOCKS
			prop = items.getBlock(itemName);
		}

		// Clearing the current item here makes the rest of this record's groups be skipped, so an
		// existing item is never overwritten.
		if(prop != null)	// Name of the existing item
		{
			// Show the message unless the item is a property with an id
			if(!(prop instanceof E_NttProperty) || ((E_NttProperty)prop).getId() == null)
				showExistingItemName(prop);

			switch(tableToken)
			{
			case LTYPE:
				currentLinetype = null;
				break;

			case STYLE:
				currentTextFont = null;
				break;

			case LAYER:
				currentLayer = null;
				break;

			case BLOCKS:
				currentBlock = null;
				break;
			}

			return;
		}

		// Create the item; blocks are added when they end
		switch(tableToken)
		{
		case LTYPE:
			prop = currentLinetype = new E_Linetype(itemName, 0, 0, false, 0, 0);
			break;

		case STYLE:
			prop = currentTextFont = new E_TextFont(itemName, null, 0, true, 0);
			break;

		case LAYER:
			prop = currentLayer = new E_NttLayer(itemName);
			break;

		case BLOCKS:
			currentBlock = new E_Block(itemName);
			blockOffset.setCoordinates(0,  0, 0);
			break;
		}

		if(prop != null)
			items.add(prop);
	}




	// TABLES...
	private void readLinetypeValue(int groupCode, String value) throws IOException
	{
		switch(groupCode)
		{
		case 73:	// number of pattern elements
			int plainPoints = strToInt(value, 0);
			// A count of 2 reads only one 49 group. Lengths are joined as absolute values, so 0.5,
			// -0.25 and 0 give "0.5,0.25,0.0".
			if(plainPoints == 2)
				plainPoints = 1;

			String tokens = "";
			// Groups other than 49 are consumed and dropped while counting.
			for(int i = 0; i < plainPoints; )
			{
				// Read groups until the expected number of lengths is found
				scanner.readPair();
				switch(scanner.getGroupCode())
				{
				case 49:		// plain length parameter
					float f = (float)strToReal(scanner.getValue(), 0);
					if(i > 0)
						tokens += ",";
					tokens += Float.toString(Math.abs(f));
					i++;
					break;
				}
			}

			if(tokens.length() > 0)
				try
				{
					currentLinetype.setDashPattern(tokens);
				}
				catch(Exception e)
				{
					showError("Linetype '" + currentLinetype.getName() + "' - " + e.getMessage());
				}
			break;
		}
	}

	private void readTextFontValue(int groupCode, String value)
	{
		switch(groupCode)
		{
		// Code 42 falls through to 40 only while isUsePredefinedSize() is true. A nonzero height
		// clears that flag, so later 42 groups are ignored.
		case 42:
			if(!currentTextFont.isUsePredefinedSize())
				break;
		case 40:	// fixed height of the text (otherwise zero)
		{
			double d = strToReal(value, 0);
			if(d != 0)
			{
				currentTextFont.setSize(d);
				currentTextFont.setUsePredefinedSize(false);
			}
			break;
		}
		case 3:		// primary font file name
			// Everything from the first dot on is cut, so "txt.shx" gives "txt" and "a.b.shx"
			// gives "a".
			int pos = value.indexOf(".");
			if(pos >= 0)
				value = value.substring(0, pos);
			currentTextFont.setFamily(value);
			break;
		}
	}

	private void readLayerValue(int groupCode, String value)
	{
		switch(groupCode)
		{
		case 62:	// Color number
		{
			// Unparsable text yields -1. A color the layer rejects is ignored and the layer keeps
			// its color.
			E_NttColor tc = DxfStream.aciToColor(strToInt(value, -1));
			try
			{
				currentLayer.setNttColor(tc);
			}
			catch(Exception e)
			{
			}
			break;
		}
		case 70:	// state; bit coded: 1 Frozen, 4 Dependent on external reference
			int state = 0;
			int flags = strToInt(value, 0);
			// Flags 5 (frozen and xref-dependent) give state 3. With neither bit set, the layer's
			// state is left unchanged.
			if((flags & 1) != 0)
				state = 1;

			if((flags & 4) != 0)
				state |= 2;

			if(state != 0)
				currentLayer.setState(state);
			break;

		case 6:		// linetype name
			// Skip this typical value
			if(value.compareToIgnoreCase("CONTINUOUS") == 0)
				break;

			E_Linetype lt = items.getLinetype(value);
			try
			{
				currentLayer.setLinetype(lt);
			}
			catch(Exception e)
			{
				showError("Layer '" + currentLayer.getName() + "' - Invalid linetype: " + value);
			}
			break;
		}
	}





	// Sets the coordinate of 'c' that matches 'groupId' (10, 20 or 30 plus 'mult').
	// Returns false if the group is not one of these coordinates
	public boolean readPointCode(int groupId, int mult, String coordValue, E_Vt c)
	{
		if(groupId == 10+mult)	// Coordinate X
			c.setX(strToReal(coordValue, 0));
		else if(groupId == 20+mult)	// Coordinate Y
			c.setY(strToReal(coordValue, 0));
		else if(groupId == 30+mult)	// Coordinate Z
			c.setZ(strToReal(coordValue, 0));
		else
			return false;

		return true;	// generic coordinate found
	}


	@Override
	public void showError(String error)
	{
		// Every error is prefixed with the scanner's current line.
		super.showError("Line " + scanner.getLineNumber() + " - " + error);
	}
}

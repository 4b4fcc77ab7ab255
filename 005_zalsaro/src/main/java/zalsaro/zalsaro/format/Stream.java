/*
 * Reads and writes a drawing as XML-like text, writing through a DataOutput or reading from a
 * DataInput depending on which constructor is used. A write runs writeHeader, then nested
 * startElement, attribute writes and endElement calls, then writeFooter. Attributes must be
 * written while their start tag is still open. A read runs readHeader, then readTagName to find
 * elements, readAttrName for each attribute and a typed read that parses the quoted value through
 * the NttReader. Shared objects are stored as an index into a row of tables, and lastByte passes
 * the stopping delimiter of one scan to the next.
 */
package zalsaro.zalsaro.format;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_Path;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.gui.LinkLabel;

public class Stream {

	private DataOutput output;
	private DataInput input;
	/**
	 * Rows of shared objects; an attribute stores an object's position in its row rather than the
	 * object itself.
	 */
	private Object tables[][];
	/**
	 * True after a start tag has been written but not yet closed with '>' or '/>', so attributes
	 * can still be appended to it.
	 */
	private boolean tagOpen;
	/**
	 * Names of the open elements, innermost at index 0; its length sets the indentation depth.
	 */
	private Object openElements[];
	private String encoding;
	private NttReader reader;
	/**
	 * Reused by every readString call and grown one byte at a time, so it only ever gets longer.
	 */
	private byte buffer[];
	/**
	 * Last byte consumed by a scanner; readAttrName and readTagName check it to learn where the
	 * previous scan stopped.
	 */
	private byte lastByte;
	private Version version;
	
	private static final String ENCODING_UTF8 = "UTF-8";
	/**
	 * Paired by index with ENTITY_CHARS, so escapeEntity and unescapeEntity are inverses of each
	 * other.
	 */
	private static final String ENTITY_NAMES[] = new String[4];
	private static final char ENTITY_CHARS[] = new char[ENTITY_NAMES.length];
	
	static {
		ENTITY_NAMES[0] = "&lt;";   ENTITY_CHARS[0] = '<';
		ENTITY_NAMES[1] = "&gt;";   ENTITY_CHARS[1] = '>';
		ENTITY_NAMES[2] = "&amp;";  ENTITY_CHARS[2] = '&';
		ENTITY_NAMES[3] = "&quot;"; ENTITY_CHARS[3] = '\"';
	}
	
	Stream(DataOutput output, Object tables[][]) {
		this(output, null, tables);
	}
	
	Stream(DataInput input, Object tables[][], NttReader reader) {
		this(null, input, tables);
		this.reader = reader;
		buffer = new byte[0];
	}
	
	private Stream(DataOutput output, DataInput input, Object tables[][]) {
		this.output = output;
		this.input = input;
		this.tables = tables;
		tagOpen = false;
		openElements = null;
		encoding = null;
		version = null;
	}
	
	Version getVersion() {
		return version;
	}
	
	// Tabulky
	
	public void write(Tag tag, E_NttColor x) throws IOException {
		writeTableIndex(0, tag, x);
	}
	
	public void write(Tag tag, E_Linetype x) throws IOException {
		writeTableIndex(1, tag, x);
	}
	
	public void write(Tag tag, E_Filltype x) throws IOException {
		writeTableIndex(2, tag, x);
	}
	
	public void write(Tag tag, E_TextFont x) throws IOException {
		writeTableIndex(3, tag, x);
	}
	
	public void write(Tag tag, E_NttLayer x) throws IOException {
		writeTableIndex(4, tag, x);
	}
	
	public void write(Tag tag, E_Block x) throws IOException {
		writeTableIndex(5, tag, x);
	}
	
	private void writeTableIndex(int row, Tag tag, Object x) throws IOException {
		int i = XArrays.indexOf(tables[row], x);
		
		// A negative index means the object is not in that row, so it has no number to write.
		if (i < 0) {
			throw new IndexOutOfBoundsException(Integer.toString(i));
		}
		
		writeInt(tag, i);
	}
	
	void addBlock(E_Block x) {
		// Appending gives each object the next index, so objects must be added in the same order
		// the writer's row holds them.
		tables[0] = XArrays.add(tables[0], x);
	}
	
	void addLayer(E_NttLayer x) {
		tables[1] = XArrays.add(tables[1], x);
	}
	
	void addColor(E_NttColor x) {
		tables[2] = XArrays.add(tables[2], x);
	}
	
	void addLinetype(E_Linetype x) {
		tables[3] = XArrays.add(tables[3], x);
	}
	
	void addFilltype(E_Filltype x) {
		tables[4] = XArrays.add(tables[4], x);
	}
	
	void addFont(E_TextFont x) {
		tables[5] = XArrays.add(tables[5], x);
	}
	
	public E_Block readBlock() throws IOException {
		return (E_Block)readTableEntry(0);
	}
	
	public E_NttLayer readLayer() throws IOException {
		return (E_NttLayer)readTableEntry(1);
	}
	
	public E_NttColor readColor() throws IOException {
		return (E_NttColor)readTableEntry(2);
	}
	
	public E_Linetype readLinetype() throws IOException {
		return (E_Linetype)readTableEntry(3);
	}
	
	public E_Filltype readFilltype() throws IOException {
		return (E_Filltype)readTableEntry(4);
	}
	
	public E_TextFont readFont() throws IOException {
		return (E_TextFont)readTableEntry(5);
	}
	
	private Object readTableEntry(int row) throws IOException {
		int i = readInt(-1);
		return tables[row][i];
	}
	
	// Element
	
	void writeHeader() throws IOException {
		// Writing always uses UTF-8 and the newest Version, and both are kept so later string
		// attributes use the same encoding.
		encoding = ENCODING_UTF8;
		version = Version.getCurrent();
		output.writeBytes("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" + '\n' + '<' + "ntt" + " version=\"" + version + "\" program=\"" + Version.NAME + "\" homepage=\"" + LinkLabel.getDisplayText() + "\">");
	}
	
	void writeFooter() throws IOException {
		output.writeBytes("\n</" + "ntt" + '>');
	}
	
	boolean readHeader() {
		try {
			int i;
			// Looks for the first '<' within 1024 bytes; if none is found, the input is not
			// treated as this format.
			for (i = 0; i < 1024 && input.readByte() != '<'; i++);
			if (i == 1024) {
				return false;
			}
			if (readToken().compareTo("?xml") != 0) {
				return false;
			}
			String s;
			// For the declaration ?xml version="1.0" encoding="UTF-8"?>, the loop reads "version",
			// skips its value, reads "encoding" and its value, then stops at "?" just before '>'.
			while (!(s = readAttrName()).isEmpty() && s.compareTo("?") != 0) {
				if (s.compareTo("encoding") == 0) {
					encoding = readString(null);
				}
			}
			// Reads the root tag name, then its attributes until an empty name at '>'. A version
			// string that Version does not recognise leaves version null.
			readTagName();
			while (!(s = readAttrName()).isEmpty()) {
				if (s.compareTo("version") == 0) {
					s = readString(null);
					try {
						version = Version.valueOf(s);
					} catch (Exception e) {}
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	void startElement(Element element) throws IOException {
		// A start tag that is still open gets its '>' here, because it now has a child element.
		if (tagOpen) {
			output.writeByte('>');
		} else {
			tagOpen = true;
		}
		openElements = XArrays.add(openElements, 0, element.name());
		writeIndent();
		output.writeBytes('<' + (String)openElements[0]);
	}
	
	void endElement() throws IOException {
		// With no child since the start tag, the element closes itself with "/>".
		if (tagOpen) {
			tagOpen = false;
			output.writeBytes("/>");
		} else {
			writeIndent();
			output.writeBytes("</" + (String)openElements[0] + '>');
		}
		openElements = XArrays.remove(openElements, 0);
	}
	
	private void writeIndent() throws IOException {
		output.writeByte('\n');
		
		// Depth is the number of open elements minus one, so the root element gets no tab.
		for (int i = 1; i < openElements.length; i++) {
			output.writeByte('\t');
		}
	}
	
	// Atributy
	
	public void write(Tag tag, String s) throws IOException {
		write(tag, s, encoding);
	}
	
	public void write(Tag tag, String s, String encoding) throws IOException {
		output.writeBytes(' ' + tag.name() + "=\"");
		
		// Each encoded byte is checked against the entity table, so "a<b" is written as a&lt;b.
		// Bytes of multi-byte UTF-8 characters are negative, so they never match and are written
		// unchanged.
		for (byte b : s.getBytes(encoding != null ? encoding : ENCODING_UTF8)) {
			String entity = escapeEntity((char)b);
			if (entity != null) {
				output.writeBytes(entity);
			} else {
				output.writeByte(b);
			}
		}
		
		output.writeByte('\"');
	}
	
	public void write(Tag tag, E_Vt x) throws IOException {
		// Values built by BaseWriter are written without entity escaping.
		String s = BaseWriter.vtToStr(x, 0);
		output.writeBytes(' ' + tag.name() + "=\"" + s + '\"');
	}
	
	public void write(Tag tag, E_Vt x[]) throws IOException {
		String s = BaseWriter.vtsToStr(x, 0);
		output.writeBytes(' ' + tag.name() + "=\"" + s + '\"');
	}
	
	public void writeReal(Tag tag, double x) throws IOException {
		String s = BaseWriter.realToStr(x);
		output.writeBytes(' ' + tag.name() + "=\"" + s + '\"');
	}
	
	public void writeReals(Tag tag, double x[]) throws IOException {
		String s = BaseWriter.realsToStr(x);
		output.writeBytes(' ' + tag.name() + "=\"" + s + '\"');
	}
	
	public void writeRadius(Tag tag, double x, double y) throws IOException {
		String s = BaseWriter.realToStr(x);
		// One number when both radii are equal, otherwise the form "x,y".
		if (x != y) {
			s += ',' + BaseWriter.realToStr(y);
		}
		output.writeBytes(' ' + tag.name() + "=\"" + s + '\"');
	}
	
	public void writeInt(Tag tag, int x) throws IOException {
		String s = Integer.toString(x);
		output.writeBytes(' ' + tag.name() + "=\"" + s + '\"');
	}
	
	public void writeHex(Tag tag, int x) throws IOException {
		// Lowercase hex with no prefix, so 255 is written as "ff" and -1 as "-1".
		String s = Integer.toString(x, 16);
		output.writeBytes(' ' + tag.name() + "=\"" + s + '\"');
	}
	
	public void writeBool(Tag tag, boolean x) throws IOException {
		String s = BaseWriter.booleanToStr(x);
		output.writeBytes(' ' + tag.name() + "=\"" + s + '\"');
	}
	
	public void writePath(Tag tag, E_Dwg x) throws IOException {
		String s = BaseWriter.pathToStr(x);
		output.writeBytes(' ' + tag.name() + "=\"" + s + '\"');
	}
	
	// Citanie
	
	String readTagName() throws IOException {
		for (;;) {
			while (input.readByte() != '<');
			
			String s = readToken();
			
			// readToken only returns once it has read at least one character, so charAt(0) always
			// exists.
			switch (s.charAt(0)) {
			
				case '!':
					// Tokens that start with '!' but are not comments, and comments that fit in
					// one token ending at '>', are skipped by looking for the next '<'. Any other
					// comment is scanned through to "-->".
					if (!s.startsWith("!--") || s.length() >= 5 && s.endsWith("--") && lastByte == '>') {
						continue;
					}
					while (input.readByte() != '-' || input.readByte() != '-' || input.readByte() != '>');
					break;
				
				case '/':
					// A closing tag returns null, which tells the caller the current element has
					// no more children.
					return null;
				
				default:
					return s;
			}
		}
	}
	
	private String readToken() throws IOException {
		StringBuilder s = new StringBuilder();
		do {
			byte b = lastByte = input.readByte();
			// Whitespace before the token is skipped, and the token ends at whitespace or '>'.
			// That byte is kept in lastByte.
			if (b <= ' ' || b == '>') {
				if (s.length() > 0) {
					break;
				}
			} else {
				s.append((char)b);
			}
		} while (true);
		return s.toString();
	}
	
	String readAttrName() throws IOException {
		// A name that ended at '=' had its value left unread, so the quoted value is skipped here.
		// Values cannot contain '"' because it is written as &quot;.
		if (lastByte == '=') {
			while (input.readByte() != '\"');
			while (input.readByte() != '\"');
		} 
		StringBuilder s = new StringBuilder();
		do {
			byte b = lastByte = input.readByte();
			// The name ends at '='. If it ends at '>' instead, the tag is over; when nothing came
			// before the '>', the name is empty.
			if (b == '=' || b == '>') {
				break;
			}
			s.append((char)b);
		} while (true);
		return s.toString().trim();
	}
	
	public E_Vt readVt(E_Vt c) throws IOException {
		// Each typed read calls readString, which skips ahead to the next quote, so it must follow
		// readAttrName for that attribute.
		return reader.strToVt(readString(), c);
	}
	
	public E_Vt[] readVts(int type, int minLength) throws IOException {
		return reader.strToVts(readString(), type, minLength, 0);
	}
	
	public double readReal(double defValue) throws IOException {
		return reader.strToReal(readString(), defValue);
	}
	
	public double[] readReals(int minLength, double defValue) throws IOException {
		return reader.strToReals(readString(), minLength, defValue);
	}
	
	public void readRadius(E_Ellipse x) throws IOException {
		reader.strToRadius(readString(), x);
	}
	
	public int readInt(int defValue) throws IOException {
		return reader.strToInt(readString(), defValue);
	}
	
	public int readHex(int defValue) throws IOException {
		return reader.hexToInt(readString(), defValue);
	}
	
	public boolean readBool(boolean defValue) throws IOException {
		return reader.strToBoolean(readString(), defValue);
	}
	
	public E_Path readPath() throws IOException {
		return reader.strToPath(readString());
	}
	
	public String readString() throws IOException {
		return readString(encoding);
	}
	
	public String readString(String encoding) throws IOException {
		char entityChar;
		int index = 0;
		String entity = null;
		while (input.readByte() != '\"');
		do {
			byte b = lastByte = input.readByte();
			if (b == '\"') {
				break;
			}
			// Bytes are gathered from '&' to ';' and decoded. "&lt;" becomes '<', and an unknown
			// entity is dropped completely.
			if (entity != null) {
				entity += (char)b;
				if (b != ';') {
					continue;
				}
				entityChar = unescapeEntity(entity);
				entity = null;
				if (entityChar == '\0') {
					continue;
				}
				b = (byte)entityChar;
			} else if (b == '&') {
				entity = "" + (char)b;
				continue;
			}
			if (index == buffer.length) {
				byte x[] = new byte[buffer.length + 1];
				System.arraycopy(buffer, 0, x, 0, buffer.length);
				buffer = x;
			}
			buffer[index++] = b;
		} while (true);
		// Decodes with the encoding from the header, or with UTF-8 if none was given.
		return encoding != null ? new String(buffer, 0, index, encoding) : new String(buffer, 0, index, ENCODING_UTF8);
	}
	
	public void showError(String message) {
		reader.showError(message);
	}
	
	private static String escapeEntity(char c) {
		for (int i = 0; i < ENTITY_CHARS.length; i++) {
			if (c == ENTITY_CHARS[i]) {
				return ENTITY_NAMES[i];
			}
		}
		return null;
	}
	
	/**
	 * Returns '\0' when the name is not in the table; readString uses that to drop the entity.
	 */
	private static char unescapeEntity(String name) {
		for (int i = 0; i < ENTITY_NAMES.length; i++) {
			if (name.compareTo(ENTITY_NAMES[i]) == 0) {
				return ENTITY_CHARS[i];
			}
		}
		return '\0';
	}
}

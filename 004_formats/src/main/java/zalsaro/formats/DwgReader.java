/*
 * Reads an AC1015 drawing file into an E_Dwg, either given directly or taken from an E_Display.
 * openStream checks the six-byte version tag, then readObjects scans every byte offset for records
 * whose size, type and bit length agree, sorting the offsets into linetype, layer and other
 * buckets. The buckets are read in that order by readObjectAt, so linetypes are registered before
 * layers look them up, and layers before entities look them up, all through the handle-keyed
 * ItemRef arrays. Entity records pass through readHandles, readEntityHeader, readEntity and
 * readEntityRefs, and a record that fails any step is dropped without stopping the scan.
 */
package zalsaro.formats;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;

import javax.swing.JOptionPane;

import zalsaro.common.util.XArrays;
import zalsaro.formats.bitstream.PackedIntReader;
import zalsaro.formats.bitstream.RecordReader;
import zalsaro.formats.dxf.DxfStream;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_PlanarNtt;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.io.E_AbstractReader;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

public class DwgReader extends E_AbstractReader {
	/**
	 * Values from an entity's common header that decide which handle references readEntityRefs
	 * must read after the entity body.
	 */
	private static class EntityHeader {
		/**
		 * Two-bit value; when it is 0 a colour handle with code 3 is expected.
		 */
		byte colorFlag;
		/**
		 * Number of handles with code 4 that readEntityRefs reads and checks.
		 */
		int refCount;
		boolean inheritFlag;
		boolean visibleFlag;
		/**
		 * Two-bit mode; 0 to 2 select fixed linetypes in readEntityHeader, and 3 means an explicit
		 * linetype handle follows the layer handle.
		 */
		byte lineTypeMode;
	}
	
	/**
	 * Pairs a record handle with the layer, linetype or block registered for it, so later records
	 * can resolve their handle references.
	 */
	private static class ItemRef {
		int[] handle;
		Object item;

		ItemRef(int[] handle, Object obj) {
			this.handle = handle;
			this.item = obj;
		}

		/**
		 * Registers a parsed table item. If reader.items already holds an item with that name, the
		 * new one is not added; the existing one is passed to showExistingItemName and mapped to
		 * this handle, so two records with one name resolve to one object. Objects that are
		 * neither layers nor linetypes are treated as blocks.
		 */
		static void addItem(DwgReader reader, int[] handle, Object obj) {
			Object oldObj;
			
			if (obj instanceof E_NttLayer)
				oldObj = reader.items.getNttLayer(((E_NttLayer) obj).getName());
			else if (obj instanceof E_Linetype)
				oldObj = reader.items.getLinetype(((E_Linetype) obj).getName());
			else
				oldObj = reader.items.getBlock(((E_Block) obj).getName());
			if (oldObj != null)
				reader.showExistingItemName(oldObj);
			else {
				oldObj = obj;
				reader.items.add(oldObj);
			}
			ItemRef objItem = new ItemRef(handle, oldObj);
			if (obj instanceof E_NttLayer)
				reader.layerRefs = XArrays.add(reader.layerRefs, objItem);
			else if (obj instanceof E_Linetype)
				reader.linetypeRefs =XArrays.add(reader.linetypeRefs, objItem);
			else
				reader.blockRefs = XArrays.add(reader.blockRefs, objItem);
		}

		/**
		 * Linear search for the first entry with the same handle length whose elements from index
		 * 2 onward match; the first two elements are not compared. Returns null when nothing
		 * matches, including for an empty array, since the loop then ends with i equal to the
		 * length.
		 */
		static Object findItem(Object[] refItems, int[] handle) {
			int i, j;
			ItemRef itemRef = null;

			for (i = 0; i < refItems.length; i++) {
				itemRef = (ItemRef) refItems[i];
				if (itemRef.handle.length == handle.length) {
					for (j = 2; j < handle.length; j++) {
						if (itemRef.handle[j] != handle[j])
							break;
					}
					if (j == handle.length) // all matched
						break;
				}
			}
			return (i < refItems.length) ? itemRef.item : null;
		}
	}

	private static final int TYPE_NONE = 0;
	private static final int TYPE_TEXT = 1;
	private static final int TYPE_TEXT_ALT = 1;
	private static final int TYPE_LINE = 19;
	private static final int TYPE_ELLIPSE = 18;
	private static final int TYPE_ARC_EXTRUDED = 35;
	private static final int TYPE_ARC = 17;

	/**
	 * Set to 0 by openStream and not changed elsewhere in this class, so the branches testing
	 * dwgVersion >= 1 do not read their extra bit.
	 */
	private int dwgVersion;
	/**
	 * Handle maps filled by ItemRef.addItem and searched by ItemRef.findItem; reset to empty
	 * arrays on each open.
	 */
	private Object[] layerRefs;
	private Object[] linetypeRefs;
	private Object[] blockRefs;
	/**
	 * Record offsets found by the scan: index 0 holds linetype records, 1 layer records, 2 all
	 * other candidates.
	 */
	private Object[][] pendingOffsets;
	/**
	 * Taken from the display being loaded, or null when reading into a bare E_Dwg; used only to
	 * turn text height into a scale.
	 */
	private E_Parameters parameters;
	
    /**
     * The overloads differ in where the file comes from (a File, a resource found through
     * callerClass, or a URI string) and in the target: an E_Dwg gets the objects added to it,
     * while an E_Display has its drawing cleared first and supplies font parameters.
     */
    public void open (File file, E_Dwg dwg) {
        openStream (file, null, null, dwg);
    }

    public void open (String path, E_Dwg dwg) {
        openStream (null, null, path, dwg);
    }

    public void open (Class callerClass, String path, E_Dwg dwg) {
        openStream (null, callerClass, path, dwg);
    }

    public void open (File file, E_Display display) {
        openStream (file, null, null, display);
    }

    public void open (String path, E_Display display) {
        openStream (null, null, path, display);
    }

    public void open (Class callerClass, String path, E_Display display) {
        openStream (null, callerClass, path, display);
    }

	private void openStream(File file, Class callerClass, String path,
			Object target) {
		RandomAccessFile in;
		
		try {
			if (file != null)
				in = new RandomAccessFile(file, "r");
			else if (callerClass != null)
				in = new RandomAccessFile(new File( callerClass.getResource(path).toURI()), "r");
			else
				in = new RandomAccessFile(new File(new URI(path)), "r");
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(parentComponent, e.getMessage());
			return;
		}

		String version = "";
		// A read failure leaves the version shorter than six characters, so it is rejected by the
		// check below instead of being thrown.
		try { // Check version
			for (int i = 0; i < 6; i++)
				version += (char) in.readByte();
		} catch (IOException e) {
		}
		if (version.compareTo("AC1015") != 0) {
			JOptionPane.showMessageDialog(parentComponent, "Invalid or unsupported version: "	+ version);
			try {
				in.close();
			} catch (IOException e) {
			}
			return;
		}
		// Per-load state is reset so a reader reused for another file starts with no handles from
		// the previous one.
		this.dwgVersion = 0;
		this.layerRefs = new Object[0];
		this.linetypeRefs = new Object[0];
		this.blockRefs = new Object[0];

		E_Dwg dwg;
		this.parameters = target instanceof E_Display ? ((E_Display) target).getParameters() : null;
		// Loading into a display replaces its drawing contents; an E_Dwg target keeps what it
		// already holds.
		if (target instanceof E_Dwg)
			dwg = (E_Dwg) target;
		else {
			dwg = ((E_Display) target).getDwg();
			dwg.clear();
		}
		// Entities added before an I/O error stay in the drawing; the file is closed either way.
		try {
			readObjects(in, dwg);
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(parentComponent, e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(parentComponent, e.getMessage());
			}
		}
	}
	
	private void readObjects(RandomAccessFile in, E_Dwg dwg) throws IOException {
		// Layer table: 51h; Linetype table 57h
		this.pendingOffsets = new Object[3][];
		for (int i=0; i<this.pendingOffsets.length; i++){
			this.pendingOffsets[i] = new Object[0];
		}
		int size;
		RecordReader reader = new RecordReader();
		short type;
		// The scan starts right after the six version bytes, where openStream left the file
		// pointer.
		long bitsize, filesize = in.length(), streamPos = in.getFilePointer();

		// Scan every byte offset for something that looks like an object record
		while (true) {
			in.seek(streamPos);
			try {
				size = PackedIntReader.readVarint16(in);
				// Candidate test: a length that fits in the rest of the file, a positive type, and
				// a bit length above the byte count but not above eight bits per byte. For
				// example, a size of 10 accepts bit lengths 11 to 80.
				if (size > 0 && size <= (filesize - streamPos)) {
					reader.reset();
					if ((type = reader.readShort(in)) > 0){
						bitsize = reader.readUInt32(in);
						if (bitsize > 0 && bitsize > size && bitsize <= 8L * size){
							// Every other type goes to bucket 2, even if readObjectAt later
							// ignores it.
							int index = 2;
							switch (type) {
							case 0x33: // Layer table
								index = 1;
								break;
							case 0x39: // Linetype table
								index = 0;
								break;
							}
							// streamPos is boxed to a Long here, which is what the cast in the
							// reading loop below expects.
							this.pendingOffsets[index] = XArrays.add(this.pendingOffsets[index], streamPos);
						}
					}
				}
				// Advancing by one byte rather than by the record size means overlapping
				// candidates are all tried; bytes inside a real record may also pass the test and
				// are filtered out by the stricter parsing later.
				streamPos++;
			} catch (EOFException e){
				break;
			}
		}	

		// Bucket order 0, 1, 2 matters: layers look up linetype handles and entities look up layer
		// handles, which must already be registered.
		for (int i=0; i<this.pendingOffsets.length; i++) {
			for (int j=0; j<this.pendingOffsets[i].length; j++) {
				this.readObjectAt(in, (Long) (this.pendingOffsets[i][j]), dwg);
			}
		}
	}

	/**
	 * Parses one candidate record from scratch with a fresh RecordReader. Table records become
	 * registered layers or linetypes; text, line, arc and ellipse types become entities added to
	 * dwg; any other type, and any record that fails a check, is skipped silently.
	 */
	private void readObjectAt(RandomAccessFile in, long streamPos,
			E_Dwg dwg) throws IOException {
		int size = 0;
		RecordReader reader = new RecordReader();
		in.seek(streamPos);
		// The size is read only to move past it.
		size = PackedIntReader.readVarint16(in);
		short type = reader.readShort(in);
		
		switch (type) {
		case 0x33:
			int[] handlesLayer = readHandles(in, reader);
			if (handlesLayer == null)
				break;
			E_NttLayer layer = readLayer(in, reader, handlesLayer);
			if (layer != null)
				ItemRef.addItem(this, handlesLayer, layer);
			break;
		case 0x39:
			int[] handlesLinetype = readHandles(in, reader);
			if (handlesLinetype == null)
				break;
			E_Linetype linetype = readLinetype(in, reader, handlesLinetype);
			if (linetype != null)
				ItemRef.addItem(this, handlesLinetype, linetype);
			break;
		default:
			// A default-valued entity is created first so the header and body readers can fill it
			// in place.
			E_Ntt obj = null;
			switch (type) {
			case TYPE_TEXT:
				obj = new E_Text("", 0.0, 0.0, 0.0, null, 0, 0, 0.0);
				break;
			case TYPE_LINE:
				obj = new E_Line(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
				break;
			case TYPE_ARC_EXTRUDED:
			case TYPE_ARC:
				obj = new E_Arc(0.0, 0.0, 0.0, null, 0.0, 0.0, 0.0, 0.0, 0.0);
				break;
			case TYPE_ELLIPSE:
				obj = new E_Ellipse(0.0, 0.0, 0.0, null, 0.0, 0.0, 0.0);
				break;
			default:
				obj = null;
			}
			if (obj == null)
				break;
			if (readHandles(in, reader) == null)
				break;
			EntityHeader header = new EntityHeader();
			if (readEntityHeader(in, reader, obj, header) == null)
				break;
			// readEntity may return a different object than it was given, so the reference step
			// and dwg.add use its result.
			obj = readEntity(in, reader, type, obj);
			if (obj == null)
				break;
			if (!readEntityRefs(in, reader, obj, header))
				break;
			dwg.add(new E_Ntt[] { obj });
			break;
		}
	}

	// Read handles
	private static int[] readHandles(RandomAccessFile in, RecordReader reader)
			throws IOException {
		int[] handlesStart;
		int size;
		short type;

		// The stored length is in bits; integer division gives whole bytes, e.g. 100 bits gives
		// 12, so entries may not reach past bit 96.
		size = reader.readUInt32(in) / 8;
		handlesStart = reader.readIntArray(in);
		if (handlesStart[0] != 0)
			return null;
		while (true) {
			type = reader.readShort(in);
			if (type < 0)
				return null;
			if (type == 0)
				break;
			reader.readIntArray(in);
			if (reader.getBitPosition() + type * 8 > size * 8)
				return null;
			reader.skipBits(in, type*8);
		}
		return handlesStart;
	}

	// Read Linetype
	private E_Linetype readLinetype(RandomAccessFile in, RecordReader reader,
			int[] handles) throws IOException {
		double value, angle, d;
		boolean b1, b2;
		String name, name1, dashData;
		E_Linetype linetype;
		int refCount, dashCount, type;

		refCount = reader.readInt(in);
		b1 = false;
		if (dwgVersion >= 1)
			b1 = (reader.readBit(in) == 1);
		name = reader.readString(in);
		if (name.trim().isEmpty())
			return null;
		if (name.compareTo("ByLayer") == 0)
			return null;
		if (name.compareTo("ByBlock") == 0)
			return null;
		if (name.compareTo("Continuous") == 0)
			return null;
		linetype = new E_Linetype(name, 0, 0.0, false, 0, 0);
		b2 = (reader.readBit(in) == 1);
		type = reader.readShort(in);
		reader.readBit(in);
		name1 = reader.readString(in);
		value = reader.readDouble(in);
		reader.readByte(in);
		dashData = "";
		dashCount = reader.readByte(in);
		while (dashCount-- > 0) {
			angle = reader.readDouble(in);
			if (!isFinite(angle))
				return null;
			if (!dashData.isEmpty())
				dashData += ",";
			if (angle == 0.0)
				angle = 1.0;
			dashData += Double.toString(Math.abs(angle));
			type = reader.readShort(in);
			d = reader.readRawDouble(in);
			d = reader.readRawDouble(in);
			d = reader.readDouble(in);
			if (!((d > 0.0) && isFinite(d)))
				return null;
			d = reader.readDouble(in);
			type = reader.readShort(in);
		}
		// A rejected pattern is reported, but the linetype is still returned without one.
		if (!dashData.isEmpty())
			try {
				linetype.setDashPattern(dashData);
			} catch (Exception e) {
				showError("Linetype '" + name + "' - " + e.getMessage());
			}
		return linetype;
	}

	// Read Layer
	private E_NttLayer readLayer(RandomAccessFile in, RecordReader reader,
			int[] handles) throws IOException {
		boolean b1;
		int[] parms;
		int refCount, state;
		short type;
		String name;
		E_NttLayer layer;

		refCount = reader.readInt(in);
		b1 = false;
		if (dwgVersion >= 1)
			b1 = (reader.readBit(in) == 1);
		name = reader.readString(in);
		if (name.trim().isEmpty())
			return null;
		layer = new E_NttLayer(name);
		reader.readBit(in);
		type = reader.readShort(in);
		reader.readBit(in);
		type = reader.readShort(in);
		// Flag bit 0x100 sets state bit 1 and 0x800 sets state bit 2, so a word with both gives
		// state 3; with neither, setState is not called.
		state = 0;
		if ((type & 0x100) != 0)
			state |= 1;
		if ((type & 0x800) != 0)
			state |= 2;
		if (state != 0)
			layer.setState(state);
		layer.setNttColor(DxfStream.aciToColor(reader.readShort(in)));
		parms = reader.readIntArray(in);
		// One array per counted reference, plus one more when b1 is false, precede the three read
		// below; only the last of those is used.
		while (refCount-- > 0)
			parms = reader.readIntArray(in);
		if (!b1)
			parms = reader.readIntArray(in);
		parms = reader.readIntArray(in);
		parms = reader.readIntArray(in);
		parms = reader.readIntArray(in);
		if (parms[0] != 5)
			return null;
		Object obj = ItemRef.findItem(linetypeRefs, parms);
		// A handle with no registered linetype leaves the layer's default linetype; a failing
		// setLinetype is reported and the layer is still returned.
		if (obj != null)
			try {layer.setLinetype((E_Linetype) obj);
			} catch (Exception e) {	showError("Layer '" + name + "' - " + e.getMessage()); }
		return layer;
	}

	// Read Entity Header
	private EntityHeader readEntityHeader(RandomAccessFile in,
			RecordReader reader, E_Ntt ntt, EntityHeader header) throws IOException {
		double value;
		long v1, v2;
		
		// A set bit announces an extended data block whose byte length follows; it is skipped
		// without parsing.
		if (reader.readBit(in) == 1)
			reader.skipBits(in, reader.readUInt32(in)*8);
		header.colorFlag = (byte) reader.readBits(in, 2);
		header.refCount = reader.readInt(in);
		header.inheritFlag = (dwgVersion >= 1) ? (reader.readBit(in) == 1) : false;
		header.visibleFlag = (reader.readBit(in) == 1);
		ntt.setNttColor(DxfStream.aciToColor(reader.readShort(in)));
		value = reader.readDouble(in);
		if (value <= 0.0 || !isFinite(value))
			return null;
		header.lineTypeMode = (byte) reader.readBits(in, 2);
		E_Linetype linetype = null;
		// Mode 3 is left unset here; readEntityRefs reads the explicit linetype handle for it.
		switch (header.lineTypeMode) {
		case 0:
			linetype = E_Linetype.BYLAYER;
			break;
		case 1:
			linetype = E_Linetype.BYINSERT;
			break;
		case 2:
			linetype = E_Linetype.CONTINUOUS;
			break;
		}
		if (linetype != null)
			ntt.setLinetype(linetype);
		v2 = reader.readBits(in, 2);
		v1 = reader.readShort(in);
		v2 = reader.readByte(in);
		return header;
	}

	// Read Entity
	private E_Ntt readEntity(RandomAccessFile in, RecordReader reader, int type,	E_Ntt ntt) throws IOException {
		boolean b1;
		int flags;
		double value, elevation, rotation, xscale, yscale, radius, start, end;
		String text;
		E_Vt center, p1;

		switch (type) {
		case TYPE_TEXT:
			// Each set bit means a field is absent: 1 elevation (taken as 0), 2 the alignment
			// point, 4 an unused double, 8 rotation, 0x10 the y scale, 0x20 a short, 0x40 and 0x80
			// the anchor and alignment codes, which also stop the alignment point replacing X and
			// Y. With flags 3, only the insertion point is read before the extrusion.
			flags = reader.readByte(in);
			center = ((E_Text) ntt).getPosition();
			if ((flags & 1) != 0)
				elevation = 0.0;
			else {
				elevation = reader.readRawDouble(in);
				if (!isFinite(elevation))
					return null;
			}
			value = reader.readRawDouble(in);
			if (!isFinite(value))
				return null;
			center.setX(value);
			value = reader.readRawDouble(in);
			if (!isFinite(value))
				return null;
			center.setY(value);
			center.setZ(elevation);
			if ((flags & 2) == 0) {
				// The alignment point is read with the insertion point's coordinates passed as
				// reference values.
				value = reader.readCompressedDouble(in, center.getX());
				if (!isFinite(value))
					return null;
				if ((flags & 0x40) == 0)
					center.setX(value);
				value = reader.readCompressedDouble(in, center.getY());
				if (!isFinite(value))
					return null;
				if ((flags & 0x80) == 0)
					center.setY(value);
			}
			if (!readExtrusion(in, reader, ntt))
				return null;
			if (!readEntityFlags(in, reader, ntt))
				return null;
			if ((flags & 4) == 0) {
				value = reader.readRawDouble(in);
				if (!isFinite(value))
					return null;
			}
			if ((flags & 8) == 0) {
				rotation = reader.readRawDouble(in);
				if (!isFinite(rotation))
					return null;
				((E_Text) ntt).setRotation(rotation);
			}
			xscale = reader.readRawDouble(in);
			if (!isFinite(xscale))
				return null;
			// The height becomes a scale of the display's font size, as in the DXF reader. Read
			// without a display, or with a height that gives no valid scale, the text keeps scale 1.
			if (parameters != null && parameters.getFontSize() > 0)
				try {
					((E_Text) ntt).setScale(xscale / parameters.getFontSize());
				} catch (IllegalArgumentException e) {
				}
			if ((flags & 0x10) == 0) {
				yscale = reader.readRawDouble(in);
				if (!isFinite(yscale))
					return null;
			}
			text = reader.readString(in);
			if (text.trim().isEmpty())
				return null;
			((E_Text) ntt).setValue(text);
			if ((flags & 0x20) == 0) {
				value = reader.readShort(in);
			}
			if ((flags & 0x40) == 0) {
				value = reader.readShort(in);
				// Only codes 1 and 2 change the anchor; other values keep the default.
				switch ((int) value) {
				case 1:
					((E_Text) ntt).setAnchor(1);
					break;
				case 2:
					((E_Text) ntt).setAnchor(2);
					break;
				}
			}
			if ((flags & 0x80) == 0) {
				value = reader.readShort(in);
				switch ((int) value) {
				case 1:
					((E_Text) ntt).setAlignment(1);
					break;
				case 2:
					((E_Text) ntt).setAlignment(2);
					break;
				case 3:
					((E_Text) ntt).setAlignment(3);
					break;
				}
			}
			break;
		case TYPE_LINE:
			// A clear bit means Z values follow; coordinates are interleaved as X1, X2, Y1, Y2,
			// each second value read with the first as reference.
			b1 = (reader.readBit(in) == 0); // Not 2-D
			value = reader.readRawDouble(in); // X1
			if (!isFinite(value))
				return null;
			((E_Line) ntt).getP1().setX(value);
			value = reader.readCompressedDouble(in, value); // X2
			if (!isFinite(value))
				return null;
			((E_Line) ntt).getP2().setX(value);
			value = reader.readRawDouble(in); // Y1
			if (!isFinite(value))
				return null;
			((E_Line) ntt).getP1().setY(value);
			value = reader.readCompressedDouble(in, value); // Y2
			if (!isFinite(value))
				return null;
			((E_Line) ntt).getP2().setY(value);

			if (b1) {
				value = reader.readRawDouble(in); // Z1
				if (!isFinite(value))
					return null;
				((E_Line) ntt).getP1().setZ(value);
				value = reader.readCompressedDouble(in, value); // Z2
				if (!isFinite(value))
					return null;
				((E_Line) ntt).getP2().setZ(value);
			}
			if (!readEntityFlags(in, reader, ntt))
				return null;
			if (!readExtrusion(in, reader, ntt))
				return null;
			break;
		case TYPE_ARC:
			if (!readPoint(in, reader, true, ((E_Arc) ntt).getCenter())) // Center
				return null;
			radius = reader.readDouble(in);
			if (!isFinite(radius))
				return null;
			((E_Arc) ntt).setRadius(radius);
			if (!readEntityFlags(in, reader, ntt))
				return null;
			if (!readExtrusion(in, reader, ntt))
				return null;
			start = reader.readDouble(in);
			if (!isFinite(start))
				return null;
			((E_Arc) ntt).setAngleStart(start);
			end = reader.readDouble(in);
			if (!isFinite(end))
				return null;
			((E_Arc) ntt).setAngle(E_Toolkit.zeroTo2pi(end - start));
			break;
		case TYPE_ARC_EXTRUDED:
			if (!readPoint(in, reader, true, ((E_Arc) ntt).getCenter())) // Center
				return null;
			if (!readPoint(in, reader, true, p1 = new E_Vt())) // Major axis
				return null;
			// Rotation and major radius come from the major axis vector in p1; p1 is then reused
			// for the extrusion passed to setNormal.
			rotation = p1.angle(null);
			((E_Arc) ntt).setRotation(rotation); // Rotation angle
			radius = p1.distance();
			((E_Arc) ntt).setRadiusX(radius); // Major axis radius
			if (!readPoint(in, reader, true, p1)) // Extrusion
				return null;
			((E_Arc) ntt).setNormal(p1); // Normal
			
			radius = reader.readDouble(in); // Minor axis % of major Axis
			if (!isFinite(radius))
				return null;
			// The stored ratio scales the major radius: a ratio of 0.5 with a major radius of 4
			// gives a minor radius of 2.
			radius *= ((E_Arc) ntt).getRadiusX();
			((E_Arc) ntt).setRadiusY(radius);
			start = reader.readDouble(in);
			if (!isFinite(start))
				return null;
			((E_Arc) ntt).setAngleStart(start);
			end = reader.readDouble(in);
			if (!isFinite(end))
				return null;
			((E_Arc) ntt).setAngle(E_Toolkit.zeroTo2pi(end - start));
			// A full turn is stored as a closed ellipse, with the colour and linetype of the header
			if ((start == 0.0) && (end >= Math.PI * 2))
				ntt = new E_Ellipse((E_Ellipse) ntt).duplicate(ntt);
			break;
		case TYPE_ELLIPSE:
			if (!readPoint(in, reader, true, ((E_Ellipse) ntt).getCenter())) // Center
				return null;
			radius = reader.readDouble(in);
			if (!isFinite(radius))
				return null;
			((E_Ellipse) ntt).setRadius(radius);
			if (!readEntityFlags(in, reader, ntt))
				return null;
			if (!readExtrusion(in, reader, ntt))
				return null;
			break;
		}
		return ntt;
	}

	// Read Entity Flags
	private static boolean readEntityFlags(RandomAccessFile in, RecordReader reader,
			E_Ntt ntt) throws IOException {
		double value;
		boolean b;

		b = reader.readBit(in) == 0;
		if (b) {
			value = reader.readDouble(in);
			if (!isFinite(value))
				return false;
		}
		return true;
	}

	// Read Extrusion
	private static boolean readExtrusion(RandomAccessFile in, RecordReader reader,
			E_Ntt ntt) throws IOException {
		E_Vt extrusion;

		if (reader.readBit(in) == 0) {
			extrusion = new E_Vt();
			if (!readPoint(in, reader, true, extrusion))
				return false;
			if (ntt instanceof E_PlanarNtt)
			((E_PlanarNtt)ntt).setNormal(extrusion);
		}
		return true;
	}

	// Read point
	private static boolean readPoint(RandomAccessFile in, RecordReader reader,
			boolean is3D, E_Vt p) throws IOException {
		double value;

		value = reader.readDouble(in);
		if (!isFinite(value))
			return false;
		p.setX(value);
		value = reader.readDouble(in);
		if (!isFinite(value))
			return false;
		p.setY(value);
		if (is3D) {
			value = reader.readDouble(in);
			if (!isFinite(value))
				return false;
			p.setZ(value);
		}
		return true;
	}

	private static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	// Read Entity References
	private boolean readEntityRefs(RandomAccessFile in, RecordReader reader,
			E_Ntt ntt, EntityHeader header) throws IOException {
		int[] parms;
		int i;

		if (header.colorFlag == 0) {
			parms = reader.readIntArray(in);
			if (parms[0] != 3)
				return false;
		}
		for (i = 0; i < header.refCount; ++i) {
			parms = reader.readIntArray(in);
			if (parms[0] != 4)
				return false;
		}
		if (!header.inheritFlag) {
			parms = reader.readIntArray(in);
			if (parms[0] != 3)
				return false;
		}
		// When visibleFlag is false, two arrays are read without a code check.
		if (!header.visibleFlag) {
			parms = reader.readIntArray(in);
			parms = reader.readIntArray(in);
		}
		parms = reader.readIntArray(in);
		if (parms[0] != 5)
			return false;
		ntt.setNttLayer((E_NttLayer) (ItemRef.findItem(layerRefs, parms)));
		if (header.lineTypeMode == 3) {
			parms = reader.readIntArray(in);
			if (parms[0] != 5)
				return false;
			ntt.setLinetype((E_Linetype) (ItemRef.findItem(linetypeRefs, parms)));
		}
		return true;
	}

}

package zalsaro.zalsaro.drawing;

import java.awt.Component;

import javax.swing.JOptionPane;

import zalsaro.common.util.StringParser;
import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.gui.Desk;
import zalsaro.zalsaro.gui.ItemsActions;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

/**
 * This class is a container for blocks and properties (layers, colors,
 * linetypes, filltypes and fonts). <br>
 * <br>
 * Predefined properties are constants defined in the property classes:<br>
 * 
 * <table border="1" width="75%" align="center">
 * <tr>
 * <td><b>Property type</b></td>
 * <td><b>Predefined codes</b></td>
 * </tr>
 * <tr>
 * <td>E_NttLayer</td>
 * <td>E_NttLayer.DEFAULT</td>
 * </tr>
 * <tr>
 * <td>E_NttColor</td>
 * <td>E_NttColor.DEFAULT<br>
 * E_NttColor.BYLAYER<br>
 * E_NttColor.BYINSERT<br>
 * E_NttColor.BLACK<br>
 * E_NttColor.DARK_GREY<br>
 * E_NttColor.GREY<br>
 * E_NttColor.LIGHT_GREY<br>
 * E_NttColor.WHITE<br>
 * E_NttColor.DARK_RED<br>
 * E_NttColor.RED<br>
 * E_NttColor.ORANGE<br>
 * E_NttColor.LIGHT_RED<br>
 * E_NttColor.LIGHT_YELLOW<br>
 * E_NttColor.YELLOW<br>
 * E_NttColor.LEMON<br>
 * E_NttColor.DARK_YELLOW<br>
 * E_NttColor.DARK_GREEN<br>
 * E_NttColor.GREEN<br>
 * E_NttColor.TURQUOISE<br>
 * E_NttColor.LIGHT_GREEN<br>
 * E_NttColor.LIGHT_CYAN<br>
 * E_NttColor.CYAN<br>
 * E_NttColor.SKYBLUE<br>
 * E_NttColor.DARK_CYAN<br>
 * E_NttColor.DARK_BLUE<br>
 * E_NttColor.BLUE<br>
 * E_NttColor.VIOLET<br>
 * E_NttColor.LIGHT_BLUE<br>
 * E_NttColor.LIGHT_MAGENTA<br>
 * E_NttColor.MAGENTA<br>
 * E_NttColor.PINK<br>
 * E_NttColor.DARK_MAGENTA</td>
 * </tr>
 * <tr>
 * <td>E_Linetype</td>
 * <td>E_Linetype.DEFAULT<br>
 * E_Linetype.BYLAYER<br>
 * E_Linetype.BYINSERT<br>
 * E_Linetype.CONTINUOUS<br>
 * E_Linetype.DASH<br>
 * E_Linetype.DOT<br>
 * E_Linetype.DASH_DOT<br>
 * E_Linetype.DASH_DOT_DOT</td>
 * </tr>
 * <tr>
 * <td>E_Filltype</td>
 * <td>E_Filltype.DEFAULT<br>
 * E_Filltype.BYLAYER<br>
 * E_Filltype.BYINSERT<br>
 * E_Filltype.SOLID<br>
 * E_Filltype.LINE<br>
 * E_Filltype.DASH<br>
 * E_Filltype.DOT<br>
 * E_Filltype.NET<br>
 * E_Filltype.BRICK</td>
 * </tr>
 * <tr>
 * <td>E_TextFont</td>
 * <td>E_TextFont.DEFAULT<br>
 * E_TextFont.BYLAYER<br>
 * E_TextFont.BYINSERT<br>
 * E_TextFont.DIALOG<br>
 * E_TextFont.DIALOG_INPUT<br>
 * E_TextFont.SANS_SERIF<br>
 * E_TextFont.SERIF<br>
 * E_TextFont.MONOSPACED</td>
 * </tr>
 * </table>
 * 
 * There is one empty block: E_Block.EMPTY (static constant defined in class
 * E_Block).
 */
public class E_Items {
	// MEMBERS
	private ItemsActions itemsActions;
	/**
	 * Each array holds the concrete subtype created in init. The predefined items come first, and
	 * the rest is kept sorted by compareItems.
	 */
	private Object[] blocks;
	private Object[] nttLayers;
	private Object[] nttColors;
	private Object[] linetypes;
	private Object[] filltypes;
	private Object[] textFonts;

	/**
	 * Number of predefined layers.
	 */
	public static final int NUM_PREDEFINED_LAY = 1;

	/**
	 * Number of predefined colors.
	 */
	public static final int NUM_PREDEFINED_CLR = 32;

	/**
	 * Number of predefined linetypes.
	 */
	public static final int NUM_PREDEFINED_LNT = 8;

	/**
	 * Number of predefined filltypes.
	 */
	public static final int NUM_PREDEFINED_FLT = 9;

	/**
	 * Number of predefined fonts.
	 */
	public static final int NUM_PREDEFINED_FNT = 8;

	private static final char DASH_CHAR = '-';
	private static final char DOT_CHAR = '.';
	private static final char COLON_CHAR = ':';
	private static final char UNDERSCORE_CHAR = '_';

	/**
	 * The same four characters survive sanitizeName, so every stored name can contain them.
	 * compareItems passes them to StringParser when it looks for the numeric part of a name.
	 */
	private static final char[] NAME_SEPARATORS =
			{ DASH_CHAR, DOT_CHAR, COLON_CHAR, UNDERSCORE_CHAR };

	// METHODS

	// PUBLIC METHODS: properties of drawing items
	public E_Block getSelectedBlock(){
		// Unlike the property getters, this has no fallback. It returns null when the selected
		// index is out of range.
		return getBlock(itemsActions.getBlockIndex());
	}

	public E_NttLayer getSelectedNttLayer(){
		E_NttLayer result = getNttLayer(itemsActions.getLayerIndex());
		// An out-of-range index, including the -1 that indexOf gives for an unknown item, yields
		// null here. The getter then falls back to DEFAULT.
		return result != null ? result : E_NttLayer.DEFAULT;
	}

	public E_NttColor getSelectedNttColor(){
		E_NttColor result = getNttColor(itemsActions.getColorIndex());
		return result != null ? result : E_NttColor.DEFAULT;
	}

	public E_Linetype getSelectedLinetype(){
		E_Linetype result = getLinetype(itemsActions.getLinetypeIndex());
		return result != null ? result : E_Linetype.DEFAULT;
	}

	public E_Filltype getSelectedFilltype(){
		E_Filltype result = getFilltype(itemsActions.getFilltypeIndex());
		return result != null ? result : E_Filltype.DEFAULT;
	}

	public E_TextFont getSelectedTextFont(){
		E_TextFont result = getTextFont(itemsActions.getFontIndex());
		return result != null ? result : E_TextFont.DEFAULT;
	}

	public void setSelectedBlock(E_Block block){
		// An item that is not in the list is passed on as index -1.
		itemsActions.setBlockIndex(indexOf(block));
	}

	public void setSelectedNttLayer(E_NttLayer layer){
		itemsActions.setLayerIndex(indexOf(layer));
	}

	public void setSelectedNttColor(E_NttColor color){
		itemsActions.setColorIndex(indexOf(color));
	}

	public void setSelectedLinetype(E_Linetype linetype){
		itemsActions.setLinetypeIndex(indexOf(linetype));
	}

	public void setSelectedFilltype(E_Filltype filltype){
		itemsActions.setFilltypeIndex(indexOf(filltype));
	}

	public void setSelectedTextFont(E_TextFont font){
		itemsActions.setFontIndex(indexOf(font));
	}

	public int getBlockCount(){
		return blocks.length;
	}

	public int getNttLayerCount(){
		return nttLayers.length;
	}

	public int getNttColorCount(){
		return nttColors.length;
	}

	public int getLinetypeCount(){
		return linetypes.length;
	}

	public int getFilltypeCount(){
		return filltypes.length;
	}

	public int getTextFontCount(){
		return textFonts.length;
	}

	public E_Block getBlock(int i){
		try{
			// Any index outside the array, negative or too large, returns null instead of
			// throwing.
			return (E_Block)blocks[i];
		}catch(IndexOutOfBoundsException e){
			// return null
		}
		return null;
	}

	public E_NttLayer getNttLayer(int i){
		try{
			return (E_NttLayer)nttLayers[i];
		}catch(IndexOutOfBoundsException e){
			// return null
		}
		return null;
	}

	public E_NttColor getNttColor(int i){
		try{
			return (E_NttColor)nttColors[i];
		}catch(IndexOutOfBoundsException e){
			// return null
		}
		return null;
	}

	public E_Linetype getLinetype(int i){
		try{
			return (E_Linetype)linetypes[i];
		}catch(IndexOutOfBoundsException e){
			// return null
		}
		return null;
	}

	public E_Filltype getFilltype(int i){
		try{
			return (E_Filltype)filltypes[i];
		}catch(IndexOutOfBoundsException e){
			// return null
		}
		return null;
	}

	public E_TextFont getTextFont(int i){
		try{
			return (E_TextFont)textFonts[i];
		}catch(IndexOutOfBoundsException e){
			// return null
		}
		return null;
	}

	// case mode 2: uppercase, 1: lowercase
	public E_Block getBlock(String uid){
		return (E_Block)findItem(blocks, 2, uid);
	}

	public E_NttLayer getNttLayer(String uid){
		return (E_NttLayer)findItem(nttLayers, 1, uid);
	}

	public E_NttColor getNttColor(String uid){
		return (E_NttColor)findItem(nttColors, 1, uid);
	}

	public E_Linetype getLinetype(String uid){
		return (E_Linetype)findItem(linetypes, 1, uid);
	}

	public E_Filltype getFilltype(String uid){
		return (E_Filltype)findItem(filltypes, 1, uid);
	}

	public E_TextFont getTextFont(String uid){
		return (E_TextFont)findItem(textFonts, 1, uid);
	}

	public int indexOf(E_Block obj){
		return XArrays.indexOf(blocks, obj);
	}

	public int indexOf(E_NttLayer obj){
		return XArrays.indexOf(nttLayers, obj);
	}

	public int indexOf(E_NttColor obj){
		return XArrays.indexOf(nttColors, obj);
	}

	public int indexOf(E_Linetype obj){
		return XArrays.indexOf(linetypes, obj);
	}

	public int indexOf(E_Filltype obj){
		return XArrays.indexOf(filltypes, obj);
	}

	public int indexOf(E_TextFont obj){
		return XArrays.indexOf(textFonts, obj);
	}

	public void add(Object obj){
		insertItem(false, obj);
	}

	private synchronized void insertItem(boolean replaceExisting, Object obj){
		Object[] list = null;
		boolean isBlock = false;
		int predefinedItemsCount = 0;
		if(obj instanceof E_Block){
			list = blocks;
			isBlock = true;
		}else if(obj instanceof E_NttLayer){
			list = nttLayers;
			predefinedItemsCount = NUM_PREDEFINED_LAY;
		}else if(obj instanceof E_NttColor){
			list = nttColors;
			predefinedItemsCount = NUM_PREDEFINED_CLR;
		}else if(obj instanceof E_Linetype){
			list = linetypes;
			predefinedItemsCount = NUM_PREDEFINED_LNT;
		}else if(obj instanceof E_Filltype){
			list = filltypes;
			predefinedItemsCount = NUM_PREDEFINED_FLT;
		}else if(obj instanceof E_TextFont){
			list = textFonts;
			predefinedItemsCount = NUM_PREDEFINED_FNT;
		}else{
			throw new IllegalArgumentException(
					"impossible to add an object that is not a block or property instances");
		}

		int oldIndex = XArrays.indexOf(list, obj);
		boolean exists = false;
		if(oldIndex != -1){
			exists = true;
			// Predefined items sit at indices below predefinedItemsCount. Blocks have a count of
			// 0, so no block is ever rejected here.
			if(oldIndex < predefinedItemsCount){
				// we cannot add predefined items
				throw new IllegalArgumentException(
						"impossible to add predefined properties");
			}
			if(!replaceExisting){
				// we do not want to replace existing item
				return;
			}
			// On replace, the old entry is removed before the search. The index i is therefore
			// counted in the list without it. The remove at oldIndex followed by the insert at i
			// repeats the same two steps on the itemsActions side, which keeps the GUI lists in
			// step with the arrays.
			list = XArrays.remove(list, oldIndex);
		}

		// identify new index for object to add
		int i;
		for(i = predefinedItemsCount; i < list.length; i++){
			// The scan starts after the predefined items, so they keep their fixed places at the
			// front. Only the user items after them stay sorted. The new item goes before the
			// first item that compares greater or equal, so among equal keys it lands first.
			if(compareItems(isBlock, obj, list[i]) <= 0){
				break;
			}
		}

		// add and possibly rearrange existing items after add
		list = XArrays.add(list, i, obj);

		if(obj instanceof E_Block){
			blocks = list;
			if(itemsActions != null){
				if(exists){
					// replace old property in graphic list and combo box
					itemsActions.removeBlock(oldIndex);
				}
				itemsActions.insertBlock((E_Block)obj, i);
			}
		}else if(obj instanceof E_NttLayer){
			nttLayers = list;
			if(itemsActions != null){
				if(exists){
					itemsActions.removeLayer(oldIndex);
				}
				itemsActions.insertLayer((E_NttLayer)obj, i);
			}
		}else if(obj instanceof E_NttColor){
			nttColors = list;
			if(itemsActions != null){
				if(exists){
					itemsActions.removeColor(oldIndex);
				}
				itemsActions.insertColor((E_NttColor)obj, i);
			}
		}else if(obj instanceof E_Linetype){
			linetypes = list;
			if(itemsActions != null){
				if(exists){
					itemsActions.removeLinetype(oldIndex);
				}
				itemsActions.insertLinetype((E_Linetype)obj, i);
			}
		}else if(obj instanceof E_Filltype){
			filltypes = list;
			if(itemsActions != null){
				if(exists){
					itemsActions.removeFilltype(oldIndex);
				}
				itemsActions.insertFilltype((E_Filltype)obj, i);
			}
		}else if(obj instanceof E_TextFont){
			textFonts = list;
			if(itemsActions != null){
				if(exists){
					itemsActions.removeFont(oldIndex);
				}
				itemsActions.insertFont((E_TextFont)obj, i);
			}
		}
	}

	/**
	 * Names that contain a number sort before names without one, and numbered names sort by value.
	 * For example, "L2" comes before "L10" because 2 - 10 < 0. Names without a number sort
	 * alphabetically, ignoring case. A numeric part that does not parse counts as no number.
	 */
	private static int compareItems(boolean isBlocks, Object vx, Object vy){
		double dx = 0, dy = 0;
		String x, y;
		if(isBlocks){
			x = ((E_Block)vx).getName();
			y = ((E_Block)vy).getName();
		}else{
			x = ((E_NttProperty)vx).getName();
			y = ((E_NttProperty)vy).getName();
		}

		String xnum = StringParser.firstNumericSubstring(x, NAME_SEPARATORS);
		String ynum = StringParser.firstNumericSubstring(y, NAME_SEPARATORS);

		boolean xnumOk = xnum != null;
		if(xnumOk){
			try{
				dx = Double.parseDouble(xnum);
			}catch(Exception e){
				xnumOk = false;
			}
		}
		boolean ynumOk = ynum != null;
		if(ynumOk){
			try{
				dy = Double.parseDouble(ynum);
			}catch(Exception e){
				ynumOk = false;
			}
		}

		double res = 0;
		if(xnumOk && ynumOk){
			res = dx - dy;
		}else if(xnumOk){
			res = -1;
		}else if(ynumOk){
			res = +1;
		}else{
			res = x.compareToIgnoreCase(y);
		}

		// The difference is a double, so it is reduced to its sign. A fractional gap such as 0.5
		// would be lost if it were cast to int.
		return (res < 0 ? -1 : (res > 0 ? +1 : 0));
	}

	/**
	 * Rename the specified inserted object. The object obj will be inserted
	 * again in the list of its own elements. Only inserted objects can be
	 * renamed; this method cannot be used to rename primitives.
	 * 
	 * @param obj
	 *            object to rename
	 * @param uid
	 *            new ID
	 * @throws IllegalArgumentException
	 *             if obj is primitive, if uid exists for another object
	 *             (different from obj) or if obj has not yet been inserted
	 */
	public synchronized void rename(Object obj, String uid){
		Object[] list = null;
		if(obj instanceof E_Block){
			list = blocks;
		}else if(obj instanceof E_NttLayer){
			list = nttLayers;
		}else if(obj instanceof E_NttColor){
			list = nttColors;
		}else if(obj instanceof E_Linetype){
			list = linetypes;
		}else if(obj instanceof E_Filltype){
			list = filltypes;
		}else if(obj instanceof E_TextFont){
			list = textFonts;
		}else{
			throw new IllegalArgumentException(
					"object to rename is not a block or property instance");
		}

		int oldIndex = XArrays.indexOf(list, obj);
		if(oldIndex == -1){
			// we cannot rename not yet inserted object
			throw new IllegalArgumentException("object not found");
		}

		boolean isBlock = obj instanceof E_Block;

		// Blocks use uppercase mode 2 and properties use lowercase mode 1. These are the same
		// modes that getBlock and the other name getters use, so a renamed item can be found by
		// any spelling that sanitizes to the same name.
		uid = sanitizeName(isBlock ? 2 : 1, uid);

		// case mode 0: the case of the name is left unchanged
		Object itemWithUid = findItem(list, 0, uid);
		// A name that differs only in case, or not at all, finds obj itself and is a no-op.
		if(itemWithUid == obj){
			return; // nothing to do
		}else if(itemWithUid != null){
			// we cannot rename the object; ID already exists
			throw new IllegalArgumentException(Messages.getMessage(
					"ITEMS_REN_EXIST", uid));
		}

		if(isBlock){
			((E_Block)obj).setName(uid);
		}else{
			((E_NttProperty)obj).setName(uid);
		}
		// The name is set before reinsertion, so the item is sorted under its new name.
		insertItem(true, obj);
	}

	private static Object findItem(Object[] list, int caseMode, String uid){
		if(caseMode >= 0){
			try{
				uid = sanitizeName(caseMode, uid);
			}catch(Exception e){
				return null;
			}
		}

		Object obj = null;
		int i;
		for(i = 0; i < list.length; i++){
			obj = list[i];
			String name;
			if(obj instanceof E_Block){
				name = ((E_Block)obj).getName();
			}else{
				String id = ((E_NttProperty)obj).getId();
				// An id match wins even when the name differs. Blocks are matched by name only,
				// and the first match in list order is returned.
				if(id != null && id.compareToIgnoreCase(uid) == 0){
					break;
				}
				name = ((E_NttProperty)obj).getName();
			}
			if(name.compareToIgnoreCase(uid) == 0){
				break;
			}
		}
		if(i < list.length){
			return obj;
		}

		return null;
	}

	static String sanitizeName(int caseMode, String uid){
		if(uid == null){
			uid = "";
		}else{
			uid = uid.trim();
		}

		// A null name or one made only of blanks is rejected here. findItem turns this exception
		// into a null result instead of passing it on.
		if(uid.isEmpty()){
			throw new IllegalArgumentException(
					Messages.getMessage("ITEMS_EMPTY_MSG"));
		}

		byte[] uidBytes = null;
		try{
			// UTF-8 is always available on the Java platform, so uidBytes is not null after this
			// call.
			uidBytes = uid.getBytes("UTF-8");
		}catch(Exception e){
			// should never occur
		}

		// The extra slot leaves room for the underscore added before a leading digit. Each UTF-8
		// byte gives at most one character, so the buffer never has to grow.
		StringBuilder buf = new StringBuilder(uidBytes.length + 1);

		for(int i = 0; i < uidBytes.length; i++){
			// use UTF-8 encoding; unicode characters will appear as modified
			// ASCII characters
			char c = (char)uidBytes[i];

			// translate name to lowercase (1) or uppercase (2)
			switch(caseMode){
			case 1:
				c = Character.toLowerCase(c);
				break;
			case 2:
				c = Character.toUpperCase(c);
				break;
			default:
				break;
			}

			// remove invalid characters
			if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')){
				buf.append(c);
			}else if(c >= '0' && c <= '9'){
				// Index 0 is the first byte of the trimmed name, so a name starting with a digit
				// gets an underscore prefix. For example, "1abc" in lowercase mode becomes
				// "_1abc". Running the result through again leaves it unchanged.
				if(i == 0) buf.append(UNDERSCORE_CHAR);
				buf.append(c);
			}else{
				switch(c){
				case DASH_CHAR:
				case DOT_CHAR:
				case COLON_CHAR:
				case UNDERSCORE_CHAR:
					buf.append(c);
					break;
				default:
					// replace characters that we do not want, such as greek
					// characters, accents and so on, with the underscore
					// character (e.g., character α is represented with
					// hexadecimal characters ce b1)
					buf.append(UNDERSCORE_CHAR);
					break;
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Method used to purge unused block and property objects.
	 * 
	 * @param parent
	 *            main frame; the dialog asking whether to perform the
	 *            operation and the final report will be displayed as
	 *            JOptionPanes. If the argument is null, the dialogs are not
	 *            displayed
	 */
	public synchronized void purge(Component parent){

		final String STR_PURGE =
				Messages.getMessage("ITEMS_PURGE");
		if(parent != null){
			String msg =
					Messages.getMessage("ITEMS_PURGE_CONTINUE");

			if(JOptionPane.showConfirmDialog(parent, msg, STR_PURGE,
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
				return;
			}
		}

		// itemsActions is dereferenced without a check here, so purge requires init to have been
		// called with a Desk.
		E_Display[] displays = itemsActions.getController().getDisplays();

		int numBlocksPurged = 0;
		int numNttLayersPurged = 0;
		int numNttColorsPurged = 0;
		int numLinetypesPurged = 0;
		int numFilltypesPurged = 0;
		int numTextFontsPurged = 0;

		int step;
		Object[] list = null;
		// The lists are visited in a fixed order: blocks, layers, colors, linetypes, filltypes and
		// fonts. A block removed first no longer counts in isUsedInBlocks, and a layer removed
		// first no longer keeps its color, linetype, filltype or font in use. Step is the number
		// of predefined entries to skip.
		for(;;){
			// select next objects to analyze
			if(list == null){
				step = 0;
				list = blocks;
			}else if(list == blocks){
				step = NUM_PREDEFINED_LAY;
				list = nttLayers;
			}else if(list == nttLayers){
				step = NUM_PREDEFINED_CLR;
				list = nttColors;
			}else if(list == nttColors){
				step = NUM_PREDEFINED_LNT;
				list = linetypes;
			}else if(list == linetypes){
				step = NUM_PREDEFINED_FLT;
				list = filltypes;
			}else if(list == filltypes){
				step = NUM_PREDEFINED_FNT;
				list = textFonts;
			}else{
				// final result
				if(parent != null){
					String msg = Messages.getMessage("ITEMS_PURGE_COUNT",
							numBlocksPurged, numNttLayersPurged,
							numNttColorsPurged, numLinetypesPurged,
							numFilltypesPurged, numTextFontsPurged);
					JOptionPane.showMessageDialog(parent, msg, STR_PURGE,
							JOptionPane.INFORMATION_MESSAGE);
				}
				return;
			}

			// search for unused objects in the current object list
			for(int i = step; i < list.length;){
				Object obj = list[i];

				boolean mustPurge = true;
				// With no displays, mustPurge stays true, so every non-predefined item in every
				// list is removed.
				if(displays.length > 0){
					int j;
					for(j = 0; j < displays.length; j++){
						if(isUsedInDwg(obj, displays[j].getDwg())) break;
					}

					// if j < displays.length, propertyOrBlock is used
					mustPurge = j == displays.length;

					// if mustPurge, take into consideration blocks: a
					// property/block could be used in the definition of
					// a block but not be used in the main drawing
					if(mustPurge){
						mustPurge = !isUsedInBlocks(obj);
					}

					// if mustPurge, take into consideration nttLayers: a
					// property could be used in the definition of a layer but
					// not be used in the main drawing
					if(mustPurge){
						mustPurge = !isUsedByLayer(obj);
					}
				}

				if(!mustPurge){
					// object in use: keep it
					i++;
					continue;
				}

				Object[] oldList = list;
				list = XArrays.remove(list, i);
				if(oldList == blocks){
					numBlocksPurged++;
					// The field is reassigned together with list, so the identity tests that pick
					// the next list still match.
					blocks = list;
					itemsActions.removeBlock(i);
				}else if(oldList == nttLayers){
					numNttLayersPurged++;
					nttLayers = list;
					itemsActions.removeLayer(i);
				}else if(oldList == nttColors){
					numNttColorsPurged++;
					nttColors = list;
					itemsActions.removeColor(i);
				}else if(oldList == linetypes){
					numLinetypesPurged++;
					linetypes = list;
					itemsActions.removeLinetype(i);
				}else if(oldList == filltypes){
					numFilltypesPurged++;
					filltypes = list;
					itemsActions.removeFilltype(i);
				}else if(oldList == textFonts){
					numTextFontsPurged++;
					textFonts = list;
					itemsActions.removeFont(i);
				}
			}
		}
	}

	private boolean isUsedInBlocks(Object obj){
		int i;
		for(i = 0; i < blocks.length; i++){
			if(isUsedInDwg(obj, (E_Dwg)blocks[i])) break;
		}
		return i < blocks.length;
	}

	private static boolean isUsedInDwg(Object obj, E_Dwg dwg){
		// scan this block for objects that use the property/block obj
		if(dwg.select(obj, null) == -1){
			// property/block is used
			return true;
		}

		// scan the attributes of inserts without block as well
		E_Dwg dwgInserts = new E_Dwg();
		// Only inserts whose block is E_Block.EMPTY have their attributes scanned here. The
		// recursion handles attributes nested inside those attributes.
		dwg.select(false, 0, dwgInserts);

		int i;
		for(i = 0; i < dwgInserts.size(); i++){
			E_Insert ins = (E_Insert)dwgInserts.get(i);
			if(ins.getBlock() != E_Block.EMPTY) continue;
			if(isUsedInDwg(obj, ins.getAttributes())){
				break;
			}
		}
		return i < dwgInserts.size();
	}

	private boolean isUsedByLayer(Object obj){
		final int COLOR = 1;
		final int LINETYPE = 2;
		final int FILLTYPE = 3;
		final int TEXTFONT = 4;
		int type;
		// Only colors, linetypes, filltypes and fonts can be referenced by a layer. Any other
		// object is reported as unused here. Matching is by identity.
		if(obj instanceof E_NttColor){
			type = COLOR;
		}else if(obj instanceof E_Linetype){
			type = LINETYPE;
		}else if(obj instanceof E_Filltype){
			type = FILLTYPE;
		}else if(obj instanceof E_TextFont){
			type = TEXTFONT;
		}else{
			return false;
		}

		for(int i = 0; i < nttLayers.length; i++){
			E_NttLayer nttLayer = (E_NttLayer)nttLayers[i];
			E_NttProperty property;
			switch(type){
			case COLOR:
				property = nttLayer.getNttColor();
				break;
			case LINETYPE:
				property = nttLayer.getLinetype();
				break;
			case FILLTYPE:
				property = nttLayer.getFilltype();
				break;
			default:
				property = nttLayer.getTextFont();
				break;
			}
			if(obj == property){
				return true;
			}
		}

		return false;
	}

	/**
	 * Restore deleted objects for the specified drawing.
	 * 
	 * @param dwg
	 *            drawing the contents of which is analyzed
	 */
	public void restore(E_Dwg dwg){
		// There is one slot per kind, indexed like restoreItem's step: 0 block, 1 layer, 2 color,
		// 3 linetype, 4 filltype and 5 font. Each slot records what this call has already handled,
		// so every object is inserted once and recursion through blocks stops.
		final Object[][] addedObjects =
				new Object[][] { null, null, null, null, null, null, };
		restoreDwgItems(dwg, addedObjects);
	}

	/**
	 * Restore deleted objects for the specified drawing item.
	 * 
	 * @param ntt
	 *            drawing item that is searched
	 */
	public void restore(E_Ntt ntt){
		final Object[][] addedObjects =
				new Object[][] { null, null, null, null, null, null, };
		restoreNttItems(ntt, addedObjects);
	}

	private void restoreDwgItems(E_Dwg dwg, final Object[][] addedObjects){
		for(int i = 0; i < dwg.size(); i++){
			restoreNttItems(dwg.get(i), addedObjects);
		}
	}

	private void restoreNttItems(E_Ntt ntt, final Object[][] addedObjects){
		for(int i = 0; i < addedObjects.length; i++){
			Object obj;
			switch(i){
			case 0:
				// type 0: insert
				if(ntt.type != 0) continue;
				// The attributes of an insert are restored before its block, including for inserts
				// of E_Block.EMPTY.
				restoreDwgItems(((E_Insert)ntt).getAttributes(), addedObjects);
				obj = ((E_Insert)ntt).getBlock();
				if(obj == E_Block.EMPTY) continue;
				break;
			case 1:
				obj = ntt.getNttLayer();
				break;
			case 2:
				obj = ntt.getNttColor();
				break;
			case 3:
				obj = ntt.getLinetype();
				break;
			case 4:
				obj = ntt.getFilltype();
				break;
			default:
				obj = ntt.getTextFont();
				break;
			}
			restoreItem(obj, i, addedObjects);
		}
	}

	private void restoreItem(Object obj, int step,
			final Object[][] addedObjects){
		if(step > 0){
			if(obj == null) return;
			// Only properties without an id are restored. Block slots skip this test, and
			// E_Block.EMPTY has already been filtered out.
			if(((E_NttProperty)obj).getId() != null) return;
		}
		if(XArrays.indexOf(addedObjects[step], obj) >= 0) return;

		addedObjects[step] = XArrays.add(addedObjects[step], obj);

		// Passing false leaves an item that is already present untouched.
		insertItem(false, obj);

		switch(step){
		case 0:
			// A restored block is scanned in turn, so the blocks and properties it uses come back
			// too.
			restoreDwgItems((E_Block)obj, addedObjects);
			break;
		case 1:
			restoreItem(((E_NttLayer)obj).getNttColor(), 2, addedObjects);
			restoreItem(((E_NttLayer)obj).getLinetype(), 3, addedObjects);
			restoreItem(((E_NttLayer)obj).getFilltype(), 4, addedObjects);
			restoreItem(((E_NttLayer)obj).getTextFont(), 5, addedObjects);
			break;
		default:
			break;
		}
	}

	/**
	 * Instantiate block and property lists. Predefined properties are inserted
	 * when this method is invoked.
	 * 
	 * @param dsk
	 *            the graphics methods of which the list of items are accessed
	 */
	public void init(E_Desk dsk){
		// access graphic methods wrapped in the Desk class

		itemsActions = dsk instanceof Desk ? ((Desk)dsk).getItemsActions()
				: null;

		// instantiate block list
		blocks = new E_Block[0];

		// instantiate nttLayer list
		nttLayers = new E_NttLayer[NUM_PREDEFINED_LAY];
		// Array order must keep the predefined items at the indices below the NUM_PREDEFINED_*
		// counts. insertItem and purge treat exactly that prefix as fixed. The GUI lists receive
		// the items at the same indices.
		nttLayers[0] = E_NttLayer.DEFAULT;

		if(itemsActions != null){
			for(int i = 0; i < nttLayers.length; i++){
				itemsActions.insertLayer((E_NttLayer)nttLayers[i], i);
			}
		}

		// instantiate fixed color list
		nttColors = new E_NttColor[NUM_PREDEFINED_CLR];
		nttColors[0] = E_NttColor.DEFAULT;
		nttColors[1] = E_NttColor.BYLAYER;
		nttColors[2] = E_NttColor.BYINSERT;
		nttColors[3] = E_NttColor.BLACK;
		nttColors[4] = E_NttColor.DARK_GREY;
		nttColors[5] = E_NttColor.GREY;
		nttColors[6] = E_NttColor.LIGHT_GREY;
		nttColors[7] = E_NttColor.WHITE;
		nttColors[8] = E_NttColor.DARK_RED;
		nttColors[9] = E_NttColor.RED;
		nttColors[10] = E_NttColor.ORANGE;
		nttColors[11] = E_NttColor.LIGHT_RED;
		nttColors[12] = E_NttColor.LIGHT_YELLOW;
		nttColors[13] = E_NttColor.YELLOW;
		nttColors[14] = E_NttColor.LEMON;
		nttColors[15] = E_NttColor.DARK_YELLOW;
		nttColors[16] = E_NttColor.DARK_GREEN;
		nttColors[17] = E_NttColor.GREEN;
		nttColors[18] = E_NttColor.TURQUOISE;
		nttColors[19] = E_NttColor.LIGHT_GREEN;
		nttColors[20] = E_NttColor.LIGHT_CYAN;
		nttColors[21] = E_NttColor.CYAN;
		nttColors[22] = E_NttColor.SKYBLUE;
		nttColors[23] = E_NttColor.DARK_CYAN;
		nttColors[24] = E_NttColor.DARK_BLUE;
		nttColors[25] = E_NttColor.BLUE;
		nttColors[26] = E_NttColor.VIOLET;
		nttColors[27] = E_NttColor.LIGHT_BLUE;
		nttColors[28] = E_NttColor.LIGHT_MAGENTA;
		nttColors[29] = E_NttColor.MAGENTA;
		nttColors[30] = E_NttColor.PINK;
		nttColors[31] = E_NttColor.DARK_MAGENTA;

		if(itemsActions != null){
			for(int i=0; i<nttColors.length; i++){
				itemsActions.insertColor((E_NttColor)nttColors[i], i);
			}
		}

		// instantiate fixed linetypes
		linetypes = new E_Linetype[NUM_PREDEFINED_LNT];
		linetypes[0] = E_Linetype.DEFAULT;
		linetypes[1] = E_Linetype.BYLAYER;
		linetypes[2] = E_Linetype.BYINSERT;
		linetypes[3] = E_Linetype.CONTINUOUS;
		linetypes[4] = E_Linetype.DASH;
		linetypes[5] = E_Linetype.DOT;
		linetypes[6] = E_Linetype.DASH_DOT;
		linetypes[7] = E_Linetype.DASH_DOT_DOT;

		if(itemsActions != null){
			for(int i = 0; i < linetypes.length; i++){
				itemsActions.insertLinetype((E_Linetype)linetypes[i], i);
			}
		}

		// instantiate fixed filltypes
		filltypes = new E_Filltype[NUM_PREDEFINED_FLT];
		filltypes[0] = E_Filltype.DEFAULT;
		filltypes[1] = E_Filltype.BYLAYER;
		filltypes[2] = E_Filltype.BYINSERT;
		filltypes[3] = E_Filltype.SOLID;
		filltypes[4] = E_Filltype.LINE;
		filltypes[5] = E_Filltype.DASH;
		filltypes[6] = E_Filltype.DOT;
		filltypes[7] = E_Filltype.NET;
		filltypes[8] = E_Filltype.BRICK;

		if(itemsActions != null){
			for(int i = 0; i < filltypes.length; i++){
				itemsActions.insertFilltype((E_Filltype)filltypes[i], i);
			}
		}

		// instantiate fixed fonts
		textFonts = new E_TextFont[NUM_PREDEFINED_FNT];
		textFonts[0] = E_TextFont.DEFAULT;
		textFonts[1] = E_TextFont.BYLAYER;
		textFonts[2] = E_TextFont.BYINSERT;
		textFonts[3] = E_TextFont.DIALOG;
		textFonts[4] = E_TextFont.DIALOG_INPUT;
		textFonts[5] = E_TextFont.SANS_SERIF;
		textFonts[6] = E_TextFont.SERIF;
		textFonts[7] = E_TextFont.MONOSPACED;

		if(itemsActions != null){
			for(int i = 0; i < textFonts.length; i++){
				itemsActions.insertFont((E_TextFont)textFonts[i], i);
			}
		}
	}
}

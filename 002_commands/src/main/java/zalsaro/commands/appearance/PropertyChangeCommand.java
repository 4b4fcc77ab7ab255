package zalsaro.commands.appearance;

import static zalsaro.commands.messages.Messages.getMessage;

import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_NttProperty;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

/**This modify object command lets the user change block, layer, color, linetype, filltype
 * or text-font assigned to one or more objects. Objects to be modified can be selected 
 * before starting or interactively. After confirmation, the chosen block or property is 
 * assigned to the selected objects and the number of changed objects is reported.
 */

public class PropertyChangeCommand extends E_Command {

	private int kind;
	
	/** Kind for changing blocks.
	 */
	public static final int KIND_BLOCK = 0;
	/** Kind for changing layers.
	 */
	public static final int KIND_LAYER = 1;
	/** Kind for changing colors.
	 */
	public static final int KIND_COLOR = 2;
	/** Kind for changing linetypes.
	 */
	public static final int KIND_LINETYPE = 3;
	/** Kind for changing fill-types.
	 */
	public static final int KIND_FILLTYPE = 4;
	/** Kind for changing text-fonts.
	 */
	public static final int KIND_TEXT_FONT = 5;
	
	public PropertyChangeCommand (int k) {
		super();
		kind = k;
	}

	// implementations of super methods

	@Override
	public void start (
			E_Desk desk, E_Control control, E_Display display) {

		// select the block or property to be assigned

		E_Block block = null;
		E_NttProperty property = null; 
		
		switch (kind) {
		case KIND_BLOCK: 
			block = control.inputBlock(); 
			break;
		case KIND_LAYER: 
			property = control.inputNttLayer(); 
			break;
		case KIND_COLOR: 
			property = control.inputNttColor(); 
			break;
		case KIND_LINETYPE: 
			property = control.inputLinetype(); 
			break;
		case KIND_FILLTYPE: 
			property = control.inputFilltype(); 
			break;
		case KIND_TEXT_FONT: 
			property = control.inputTextFont(); 
			break;
		}
		
		// This is also reached when the input is cancelled or kind matches no case, and then
		// nothing is changed.
		if (block == null && property == null) return;

		// select ntt(s) to be modified

		E_Dwg selected = new E_Dwg();
		String message = null;

		// interactively, if nothing is preselected
		int n = display.getDwg().select (true, selected);
		// Preselected ntts are used as they are; the user is asked only when none are selected.
		if (n == 0) {
			switch (kind) {
			case KIND_BLOCK: 
				message = getMessage("CHANGE_SELECT_BLOCKS"); 
				break;
			default:
				message = getMessage("CHANGE_SELECT_NTTS");
			}
			if (!control.inputNtts(true, message, selected, null)) return;
			n = selected.size();
		}
		// An empty interactive selection ends the command.
		if (n == 0) return;

		// ask for confirmation to modify the selected ntts

		switch (kind) {
		// For KIND_BLOCK only block can be set, and for the other kinds only property. The check
		// after the input therefore keeps these calls from meeting null.
		case KIND_BLOCK: 
			message = getMessage("CHANGE_APPLYBLK_QUESTION", block.getName()); 
			break;
		case KIND_LAYER: 
			message = getMessage("CHANGE_APPLYLAY_QUESTION", property.getName()); 
			break;
		case KIND_COLOR: 
			message = getMessage("CHANGE_APPLYCLR_QUESTION", property.getName()); 
			break;
		case KIND_LINETYPE: 
			message = getMessage("CHANGE_APPLYLNT_QUESTION", property.getName()); 
			break;
		case KIND_FILLTYPE: 
			message = getMessage("CHANGE_APPLYFLT_QUESTION", property.getName()); 
			break;
		case KIND_TEXT_FONT: 
			message = getMessage("CHANGE_APPLYFNT_QUESTION", property.getName()); 
			break;
		}
		
		if (!control.inputYesNo(message)) return;

		// change property of the selected ntt's to the given property
		// and count the ntts whose property actually changed
		
		E_Block inBlock = null; 
		E_Block otBlock = null;
		E_NttProperty inProperty = null;
		E_NttProperty ouProperty = null;
		// c counts only the ntts whose value really changed, not every selected one.
		int c = 0;
		
		for (int i=0; i<n; i++) {
			E_Ntt modified = selected.get(i);
			
			// remember the original property to be compared with the changed

			switch (kind) {
			case KIND_BLOCK: 
				// Non-inserts are skipped before drawing, so they are neither redrawn nor counted.
				if (modified.type != 0) continue;   // inserts only
				inBlock = ((E_Insert) modified).getBlock(); 
				break;
			case KIND_LAYER: 
				inProperty = modified.getNttLayer(); 
				break;
			case KIND_COLOR: 
				inProperty = modified.getNttColor(); 
				break;
			case KIND_LINETYPE: 
				inProperty = modified.getLinetype(); 
				break;
			case KIND_FILLTYPE: 
				inProperty = modified.getFilltype(); 
				break;
			case KIND_TEXT_FONT: 
				inProperty = modified.getTextFont(); 
				break;
			}
			
			// draw the ntt with its old properties before changing it
			
			display.draw(modified, true, 0);  
			
			switch (kind) {
			case KIND_BLOCK: 
				((E_Insert) modified).setBlock (block); 
				otBlock = ((E_Insert) modified).getBlock();
				break;
			case KIND_LAYER: 
				modified.setNttLayer((E_NttLayer) property); 
				ouProperty = modified.getNttLayer();
				break;
			case KIND_COLOR: 
				modified.setNttColor((E_NttColor) property); 
				ouProperty = modified.getNttColor();
				break;
			case KIND_LINETYPE: 
				modified.setLinetype((E_Linetype) property); 
				ouProperty = modified.getLinetype();
				break;
			case KIND_FILLTYPE: 
				modified.setFilltype((E_Filltype) property); 
				ouProperty = modified.getFilltype();
				break;
			case KIND_TEXT_FONT: 
				modified.setTextFont((E_TextFont) property); 
				ouProperty = modified.getTextFont();
				break;
			}

			// For a given kind only one pair is ever set, and the other stays null on both sides.
			// The comparison is by identity, so assigning the value an ntt already holds is not
			// counted.
			if (inBlock != otBlock || inProperty != ouProperty) c++;
			
			// display changed ntts properly
			display.draw(modified);
		}

		control.setText(getMessage("CHANGE_COUNT",c));
	}

}

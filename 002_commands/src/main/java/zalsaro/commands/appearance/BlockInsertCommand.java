package zalsaro.commands.appearance;

import static zalsaro.commands.messages.Messages.getMessage;

import javax.swing.JOptionPane;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

/**This command lets the user define a named block from selected ntts,
 * or group selected ntts into an insert that holds them.
 */

public class BlockInsertCommand extends E_Command {
    
	/**DefineMode enables to define a block
	 */
	public static final int MODE_DEFINE = 0;

	/**GroupMode replaces the selected ntts by an insert
	 * that holds them as its attributes.
	 */
	public static final int MODE_GROUP = 1;

	private int mode;

	public BlockInsertCommand (int m) {
		super (false, m==MODE_GROUP, true);
		mode = m;
	}


	// implementations of super methods

	@Override
	public void start (
		E_Desk desk, E_Control control, E_Display display) {

		//ntts to be included are selected first to become the model for the block
		//then the insert point is chosen and the ntts are transformed relative to it.

		//holds the selected ntts
		E_Dwg ntts;

			//name and block in case of defining a block
		String newName = null;
		E_Block block = null;
		boolean reDefine = false;

		// a new block is created or an existing is replaced; read its name.
		if (mode == MODE_DEFINE) {

			newName = control.inputString (true, 
				getMessage("BLOCK_NAME"), null);
			// A null name means the input was cancelled, so nothing is changed.
			if (newName==null) return;

			block = desk.getItems().getBlock (newName);
			reDefine = block!=null;
			if (reDefine) {
				if (!control.inputYesNo(getMessage("BLOCK_REDEFINE_QUESTION",block.getName()))) 
					return;
			}
		}

		// select visible graphics interactively to define a model for the block

		ntts = new E_Dwg();
		int selected = control.inputNtts (ntts);
		// With nothing selected the command ends before any block or insert is touched.
		if (selected == 0) return; 
		
		// Only a redefined block can already be referenced by the selected ntts. A new block is
		// not registered yet, so it needs no cycle check.
		if (reDefine && isCyclic(ntts,block,null)) {
			JOptionPane.showMessageDialog (control.getParentComponent(),
				getMessage("BLOCK_CYCLIC"));
			return;
		}
		
		// read the insert point; the model is transformed
		// from the drawing coordinates into the insert coordinates

		E_Vt origin = new E_Vt();
		if (!control.inputVt (
			getMessage("BLOCK_INSERT_POINT", Integer.valueOf(selected)), null, false, true, origin, null)) return;

		// transform the model

		E_Vt normal = display.getNormal(new E_Vt());
		E_Mt mt = E_Toolkit.getViewTransformation (
			false, new E_Mt(), origin, normal, null, 1d, 0d, 0d, false);

		if (mode == MODE_DEFINE) {

			// copy the ntts so that the block is independent of the drawing

			ntts = ntts.duplicate();
		}
		// In define mode only the copies are moved into insert coordinates. In group mode the
		// selected ntts themselves are transformed, since they leave the drawing and become the
		// insert's attributes.
		ntts.transform(mt);			

		if (mode == MODE_DEFINE) {

			// make the block defined by the model,
			// either redefining the existing block or creating a new one

			if (reDefine) {
				// Clearing keeps the same block object, so inserts that already refer to it show
				// the new model after the repaint below.
				block.clear();
			}
			else {
				block = new E_Block (newName);
			}
			block.add (ntts);

			// redefine an existing block for display to be updated to reflect the change

			if (reDefine) {
				display.repaint();
				control.setText(getMessage("BLOCK_REDEFINED", block.getName()));
			}

			// register a new block as the selected one

			else {
				E_Items items = desk.getItems();
				items.add (block);
				items.setSelectedBlock (block);
				control.setText(getMessage("BLOCK_CREATED", block.getName()));
			}
		}

		else {

			// create an inserted object to replace the selected ntts

			E_Insert inserted = new E_Insert (null, origin, normal, 1d, 0d);

			// the transformed ntts become the attributes of the insert

			inserted.setAttributes(ntts);

			// apply the current properties

			E_Items items = desk.getItems();
			inserted.setNttLayer (items.getSelectedNttLayer());
			inserted.setNttColor (items.getSelectedNttColor());
			inserted.setLinetype (items.getSelectedLinetype());
			inserted.setFilltype (items.getSelectedFilltype());
			inserted.setTextFont (items.getSelectedTextFont());

			// remove the selected ntts from the drawing
			// and add the insert instead of them

			display.getDwg().remove (ntts);
			display.getDwg().add (new E_Ntt[] {inserted});
			display.repaint(); 

			control.setText (getMessage("BLOCK_GROUPED"));
		}
	}

	// private methods

	/**Looks for any path of insert definitions in ntts that would lead
	 * to the ntt specified by block, which also might be an item of ntts.
	 * @param ntts collection of graphic items, which might reference a block, which might reference, ...
	 * @param block block the reference to which is sought for
	 * @param parsed may be null; collects the blocks already examined
	 * @return true if there is such a cyclic reference 
	 * from any of the ntts to the specified block otherwise false
	 */
	private static boolean isCyclic (E_Dwg ntts, E_Block block, Object[][] parsed) {

		// check the ntts themselves against the block
		if (ntts.select(block,null)==-1) return true;

		// look recursively over each insert
		int n = ntts.size();
		// i is kept outside the loop because the result depends on where the loop stopped.
		int i = 0;
		while ( i<n ) {   // for each ntt
			E_Ntt ntt = ntts.get(i);
			if (ntt.type == 0) {   // insert
				// examine the block if not already examined, and not empty
				E_Block inBlock = ((E_Insert)ntt).getBlock();
				if (inBlock != E_Block.EMPTY) {
					// create storage for the parsed blocks on the first descent
					if (parsed == null) parsed = new Object[][] {null};
					if (XArrays.indexOf(parsed[0],inBlock)==-1) {
						parsed[0] = XArrays.add(parsed[0],inBlock);
						// recursively look for a cylic definition
						if (isCyclic(inBlock, block, parsed))	break;
					}
				}
				// recursively look for blocks in attributes
				if (isCyclic(((E_Insert)ntt).getAttributes(), block, parsed)) break;
			}
			i++;
		}
		// A break happens only when a cycle was found, which leaves i below n; a complete pass
		// ends with i equal to n.
		return i<n; 
	}
}

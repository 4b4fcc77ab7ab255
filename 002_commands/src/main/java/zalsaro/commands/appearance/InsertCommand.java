package zalsaro.commands.appearance;

import static zalsaro.commands.messages.Messages.getMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import zalsaro.common.gui.Form;
import zalsaro.common.gui.WrapLayout;
import zalsaro.commands.shapes.TextCommand;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;
import zalsaro.zalsaro.tools.E_InputDialogs;

/**Inserts blocks, explodes block inserts, and loads blocks from
 * or saves them into files.
 * <p>
 * Before a block is inserted, the scale and the values of its 
 * non-preset text attributes are read. Then the user places 
 * and rotates instances of the block until cancelled.
 */

public class InsertCommand extends E_Command implements E_Drag {

	private int mode;
	private E_Insert prototype;
	private E_Vt origin;

	/**Mode for inserting the selected block.
	 */
	public static final int MODE_SELECTED = 0;
	/**Mode for inserting a block that the user has to pick.
	 */
	public static final int MODE_PICK = 1;
	/**Mode for exploding block inserts.
	 */
	public static final int MODE_EXPLODE = 2;
	/**Mode for loading a block from a file and inserting it.
	 */
	public static final int MODE_OPEN_FILE = 3;
	/**Mode for saving a picked block into a file.
	 */
	public static final int MODE_SAVE_FILE = 4;
	
	/**Constructs the command in the mode of inserting the selected block.
	 */
	public InsertCommand () {
		this (MODE_SELECTED);
	}
	public InsertCommand (int m) {
		super (false, m != MODE_SAVE_FILE, true);
		mode = m;
	}

	// implementations of super methods

	@Override
	public void start (
		E_Desk desk, E_Control control, E_Display display) {
		File file = null;
		Component c = control.getParentComponent(); 

		switch (mode) {
		// Exploding needs neither a file nor a block, so it returns before either is chosen.
		case MODE_EXPLODE: explodeBlocks (control, display); return; 
		case MODE_OPEN_FILE:
		case MODE_SAVE_FILE:
			// choose the file to load from or to save into
			file = desk.getFileManager ().choose (c,mode==MODE_SAVE_FILE);
			if (file==null) return;
		}

		// select the current block (for insertion)
		
		E_Block block = null;
		E_Items items = desk.getItems();
		
		switch (mode) {
		case MODE_OPEN_FILE:
			String name = file.getName ();
			// The block is named after the file without its last extension, e.g. "a.b.c" gives
			// "a.b".
			if (name.lastIndexOf ('.') >= 0) name = name.substring (0, name.lastIndexOf ('.'));
			block = items.getBlock (name);
			if (block == null) {
				block = new E_Block (name);
				items.add (block);
				items.setSelectedBlock (block);
				// The block is registered and selected before its content is read from the file.
				desk.getFileManager().open (c,file, block);
			}
			else {  // reload the block
				// Either way the existing block is inserted afterwards. Reloading clears the same
				// object, so inserts already using it show the file's content after the repaint.
				if (control.inputYesNo (getMessage("INSERT_RELOAD_QUESTION", name))) {
					block.clear();
					desk.getFileManager().open (c,file, block);
					display.repaint();
				}
			}
			break;
		case MODE_PICK:
			// let the user pick the block
			block = control.inputBlock (); 
			if (block == null) return;
			break;
		case MODE_SAVE_FILE:
			// let the user pick the block to be saved
			block = control.inputBlock (); 
			if (block == null) return;
			desk.getFileManager ().save (
					c,true, display.getPaper (), display.getViewport (),
					display.getParameters (), block, file);
			control.setText (getMessage("DONE"));
			return;
		case MODE_SELECTED:
			block = items.getSelectedBlock ();
			if (block == null) return;
			break;
		}

		// read the scale to init the prototype
		
		Double scale = E_InputDialogs.getScale(c, getMessage("SCALE"), null);
		if (scale==null) return;

		// read the text attributes to init the prototype
		E_Dwg attributes;
		// The matches are duplicated so that editing changes the copies and not the block
		// definition. When there are none, attributes stays the empty drawing.
		if (block.select(false,1024,attributes=new E_Dwg())>0) {   // attributes
			attributes = attributes.duplicate ();
			// Cancelling the attribute dialog ends the command before anything is inserted.
			if (!editAttributes (c, null,attributes)) return;
		}

		// build a prototype block with the current values;
		// the same vector first receives the normal and then the insert points

		E_Vt org = new E_Vt();
		prototype = new E_Insert (block, 0d, 0d, 0d, display.getNormal(org), scale.doubleValue(), 0d);
		prototype.setAttributes (attributes);
		
		// insert instances of the block to the drawing until cancelled 

		origin = null;
		// Each accepted point starts one placement; the loop ends when point input is cancelled.
		while (control.inputVt (getMessage("INSERT_POINT"), 
			null, false, true, org, null, this)) {

			prototype.setOrigin (org);
			// A non-null origin switches onDrawCursor from moving the prototype to rotating it
			// about this point.
			origin = org;		
			Double angle = control.inputAngle (getMessage("ROTATION"), "0", org, this);
			if (angle==null) break;

			// insert a copy of the the prototype

			E_Insert ins = new E_Insert (prototype);
			ins.setOrigin (org);
			ins.setRotation (angle);
			ins.setNttLayer (items.getSelectedNttLayer());
			ins.setNttColor (items.getSelectedNttColor());
			ins.setLinetype (items.getSelectedLinetype());
			ins.setFilltype (items.getSelectedFilltype());
			ins.setTextFont (items.getSelectedTextFont());

			// add the copy to the drawing and reset the prototype

			display.getDwg().add (new E_Ntt[] {ins});
			display.draw(ins);   
			// Resetting rotation and origin lets the preview of the next instance start unrotated
			// and follow the cursor again.
			prototype.setRotation (0d);
			origin = null;
		}
	}

	@Override
	public void onDrawCursor (Graphics graphics, E_Vt v, E_Display display) {
		// While no point is chosen the prototype follows the cursor; after that it turns about
		// origin.
		if(origin==null) prototype.setOrigin(v);
		else {
			// draw the line from the origin to represent the rotation
			display.draw(graphics, new E_Line(origin, v));
			// rotate the prototype towards the cursor in view coordinates
			E_Vt v1 = new E_Vt(v);
			E_Vt v0 = new E_Vt(origin);
			// The angle is measured in view coordinates so that it follows the direction seen on
			// screen. New vectors are transformed so that v and origin keep their values.
			E_Mt mt = display.getViewTransformation(false, new E_Mt());	
			v1.transform(mt);	
			v0.transform(mt);	
			prototype.setRotation(v1.angle(v0));
		}
		display.draw(graphics,prototype);
	}

	// private methods

	/**Replaces each selected block insert by transformed copies of the ntts 
	 * of its block definition and by its transformed attributes.
	 * If nothing is preselected, the user is asked to select the ntts.
	 * @param control asks for confirmation and reports to the status bar
	 * @param display notified about the change
	 */
	private static void explodeBlocks (E_Control control, E_Display display) {
		E_Dwg ntts = new E_Dwg();

		// let the user select ntts to be exploded if nothing is selected

		if (display.getDwg().select(true,ntts) == 0) {
			if (!control.inputNtts( 
					true, getMessage("EXPLODE_SELECT_BLOCKS"),ntts,null)) return;
		}

		// get block reference ntts only, if there are any

		E_Dwg inserts = new E_Dwg();
		// c is the number of inserts; other selected ntts stay in the drawing unchanged.
		int c = ntts.select (false, 0, inserts);   // inserts
		if (c == 0) {
			control.setText(getMessage("EXPLODE_NO_BLOCKS"));  
			return;
		}

		// ask for changing the drawing
		if (!control.inputOKCancel(getMessage("EXPLODE_CONFIRM",c))) return;

		// The inserts leave the drawing first, and their block ntts and attributes are added in
		// their place.
		display.getDwg().remove(inserts);

		// replace them with the block versions and the attributes separately
		E_Mt mt = new E_Mt();
		// mt is reused, and getViewTransformation refills it for each insert.
		for (int i=0; i<c; i++) {
			E_Insert in = (E_Insert) inserts.get(i);
			// get the block version
			
			in.getViewTransformation(true, mt);
			ntts.clear();
			in.getBlock().select(true, 1024, ntts);  
			// Duplicating keeps the block definition in place, since other inserts may use it.
			ntts = ntts.duplicate();
			ntts.transform(mt);
			display.getDwg().add(ntts);
			
			// get the attributes version
			ntts = in.getAttributes();
			// Unlike the block ntts, the attributes are not duplicated here; they are transformed
			// as returned and then added.
			ntts.transform(mt);
			display.getDwg().add(ntts);
		}
		control.setText(getMessage("EXPLODED_BLOCKS",c));  
		// repaint to show the exploded ntts
		display.repaint();  
	}

	/**Lets the user edit the non-preset text attributes in a dialog.
	 * @param parent the component the dialog is related to, may be null
	 * @param display repainted after editing, may be null
	 * @param attributes text attributes to be modified
	 * @return true if there is nothing to edit or the user approved the editing 
	 */
	public static boolean editAttributes (
			Component parent, E_Display display, E_Dwg attributes) {
		
		// get the non-preset attributes only
		
		E_Dwg enabled = new E_Dwg();
		int n = attributes.size();
		for (int i=0; i<n; i++) {	
			E_Attrib a = (E_Attrib) attributes.get(i);
			// Preset attributes are left out and never shown for editing.
			if (!a.isPreset()) {
				enabled.add(new E_Ntt[] {a});
			}
		}
		
		// edit all enabled ones (or nothing)
		
		if (enabled.isEmpty()) return true;  		
		return new AttributeEditor (parent,display,enabled).showDialog();
	}

	/**This table model contains the text attributes and displays 
	 * each attribute's prompt and value. A value is edited with the
	 * text editor, either by activating its cell or by selecting
	 * its row and pressing the edit button.
	 */
	@SuppressWarnings("serial")
	private static class AttributeEditor 
	extends AbstractTableModel 
	implements ActionListener, ComponentListener, ListSelectionListener, TableCellEditor {
		JDialog dialog;
		E_Display display;
		E_Dwg attributes;
		E_Dwg backup;
		JTable table; 
		JButton okButton;
		JButton cancelButton;
		JButton editButton; 
		JButton restoreButton;

		/**
		 * Holds the button that ended the dialog. It stays null when the window is closed another
		 * way, and that counts as not approved.
		 */
		Object result;      // of modal showing
		/**
		 * Static, so a later dialog opens where and as large as the last one was left.
		 */
		private static Point lastLocation = null;
		private static Dimension lastSize = Form.createDimensionByScreen(9,3,5);
		
		/**Memorizes the paramters and constructs the GUI.
		 * @param p the component the dialog is related to, may be null
		 * @param d display repainted after editing, may be null
		 * @param a attributes to be modified
		 */
		AttributeEditor (Component p, E_Display d, E_Dwg a) {
			display=d;
			attributes=a;
			// The backup keeps the same order as attributes, and restoreValues relies on that to
			// pair them by index.
			backup=a.duplicate();
			buildDialog(p);
		}
		
		/**Constructs the dialog GUI.
		 * @param parent the component the dialog is related to, may be null
		 */
		private void buildDialog (Component parent) {
			dialog = Form.createJDialog (
				parent, getMessage("TEXT_ATTRIBUTES"));
			dialog.setModal (true);
			
			table = new JTable(this);
			table.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
			table.getColumnModel().getColumn(1).setCellEditor(this);
			table.getSelectionModel().addListSelectionListener (this); 

			JPanel panel = new JPanel (new WrapLayout (5,5,1));
			okButton = (JButton) panel.add (
				new JButton(getMessage("OK")));
			okButton.addActionListener (this);
			cancelButton = (JButton) panel.add (
				new JButton(getMessage("CANCEL")));
			cancelButton.addActionListener (this);
			editButton = (JButton) panel.add (
				new JButton(getMessage("EDIT")));
			editButton.addActionListener (this);
			restoreButton = (JButton) panel.add (
				new JButton(getMessage("RESTORE")));
			restoreButton.addActionListener (this);
			editButton.setEnabled (false);

			dialog.add (new JScrollPane(table));
			dialog.add (panel, BorderLayout.SOUTH);
			dialog.setSize(lastSize); 		
			if (lastLocation != null) dialog.setLocation(lastLocation);
			else dialog.setLocationRelativeTo(parent);
			dialog.addComponentListener (this);
		}

		/**Shows the dialog modal. 
		 * The result dependes on the selected button.
		 * @return true if OK was selected
		 */
		boolean showDialog () {
			result = null;
			dialog.setVisible (true);        // modal
			dialog.dispose();
			if (display!=null) {
				// Without a display the values are left as edited even on cancel; the insertion
				// path in this file then stops on the false result.
				if (result !=okButton) restoreValues();
				display.repaint();
			}
			return result == okButton;
		}
		
		@Override
		public int getRowCount () {
			return attributes.size();
		}
		
		@Override
		public int getColumnCount () {
			return 2;
		}

		@Override
		public String getColumnName (int c) {
			return " ";
		}
		
		@Override
		public boolean isCellEditable (int r, int c) {
			return c == 1;   // edit values only
		}

		@Override
		public Object getValueAt (int r, int c) {
			E_Attrib a = (E_Attrib) attributes.get (r);
			if (c == 1) {
				return a.getValue();
			}
			String prompt = a.getPrompt();
			String colon = ":";
			// The prompt gets exactly one trailing colon, e.g. "Name" and "Name:" both show as
			// "Name:".
			if (!prompt.endsWith(colon)) {
				prompt += colon;
			}
			return prompt;
		}
		
		@Override
		public Component getTableCellEditorComponent (
				JTable table, Object v, boolean b, int r, int c) {
			// Returning null makes JTable give up in-cell editing. The value is changed in the
			// text editor instead, and only when the cell is selected.
			if (b) editRow (r);
			return null;
		}
		
		@Override
		public Object getCellEditorValue () {
			return null;
		}
		
		@Override
		public boolean isCellEditable (EventObject e) {
			return true;
		}
		
		@Override
		public boolean shouldSelectCell (EventObject e) {
			return true;
		}
		
		@Override
		public boolean stopCellEditing() {
			return true;
		}
		
		@Override
		public void cancelCellEditing () {
		}
		
		@Override
		public void addCellEditorListener (CellEditorListener l) {
		}
		
		@Override
		public void removeCellEditorListener (CellEditorListener l) {
		}
		
		@Override
		public void valueChanged (ListSelectionEvent e) {
			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
	        int row = lsm.getMinSelectionIndex();
	        // -1 means no row is selected, so the edit button is enabled only while one is.
	        editButton.setEnabled (row != -1);
		}
   
		@Override
		public void actionPerformed (ActionEvent event) {
			// Edit and restore keep the dialog open. Any other button hides it, which returns
			// control from the modal setVisible in showDialog.
			result = event.getSource();
			if (result==editButton) {
				int row = table.getSelectedRow(); 
				if (row>=0) editRow(row);
				return; 
			}
			if (result==restoreButton) {
				restoreValues();
				// Every row may have changed, so the whole table is refreshed.
				fireTableDataChanged();
				return; 
			}
			dialog.setVisible (false);
		}
		
		/**Edits the attribute in the given row using the text editor.
		 * @param row the row to be edited
		 */
		void editRow (int row) {
			E_Attrib a = (E_Attrib) attributes.get (row);
			TextCommand.showEditor(dialog, dialog.getTitle(), display, false,
				a);
			fireTableCellUpdated (row, 1);
		}
		
		/**Restores the attributes as they were before editing.
		 */
		void restoreValues () {
			int n = attributes.size();
			for (int i=0; i<n; i++) {
				E_Attrib a = (E_Attrib) attributes.get(i);
				E_Attrib initial = (E_Attrib) backup.get(i);
				a.setValue(initial.getValue());
				a.setAnchor(initial.getAnchor());
				a.setAlignment(initial.getAlignment());
				a.setRotation(initial.getRotation()); 
				a.setScale(initial.getScale());
				a.setTextStyles(initial.getTextStyles()); 
			}
		}
		
		@Override
		public void componentResized(ComponentEvent e) {
			Component c = e.getComponent();
			// The shared static size is changed in place, so the next dialog opens with this size.
			lastSize.width = c.getWidth();
			lastSize.height = c.getHeight();
		}
		
		@Override
		public void componentMoved(ComponentEvent e) {
			if(lastLocation==null) lastLocation = new Point();
			// Fills the existing Point instead of creating a new one on every move.
			e.getComponent().getLocation(lastLocation); 
		}
		
		@Override
		public void componentShown(ComponentEvent e) {
		}
		
		@Override
		public void componentHidden(ComponentEvent e) {
		}
	}

}

/*
 * Shows a modal dialog with five tabbed tables listing the blocks, layers, colors, linetypes and
 * text fonts of the desk's item collection that the current drawing uses, each row with a drawn
 * preview. When the dialog opens, windowOpened starts a worker thread that fills the tables under
 * a progress display, adding rows through the event thread. Only after every table is loaded does
 * it attach the sorters, editors and listeners. Name and layer-property edits change the live
 * items at once, and each row keeps a copy of its loaded state that RESTORE and Cancel use to put
 * things back. Dialog size, location, tab, selected rows and row height live in static fields, so
 * the next opening reuses them.
 */
package zalsaro.commands.appearance;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import zalsaro.common.gui.Form;
import zalsaro.common.gui.WrapLayout;
import zalsaro.common.util.XArrays;
import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_NttProperty;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.gui.Desk;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * Λίστα αντικειμένων που διαβάστηκαν από αρχείο Dwg
 * @see		E_Linetype
 * @see		E_NttColor
 * @see		E_Dwg
 */
public class DwgImportCommand extends E_Command implements ActionListener, ComponentListener, WindowListener, Runnable, ChangeListener, ListSelectionListener
{
	private Desk desk;
	private E_Control control;
	private E_Display display;
	private JDialog dialog;
	private JTabbedPane tabs;
	private JButton okButton, cancelButton, restoreButton;
	private JSlider sizeSlider;
	/**
	 * Outcome read by start() once the modal dialog returns: 0 (Cancel, the initial value)
	 * restores edits, 1 (OK) keeps them, -1 (progress cancelled during loading) skips everything.
	 */
	private int result;
	/**
	 * Set only by a preview double-click: a block selects runBlockCommand, any other kind selects
	 * runOtherCommand, and either keeps the edits.
	 */
	private boolean runBlockCommand, runOtherCommand;
	/**
	 * Array index equals tab index equals ItemTableModel.mode: 0 blocks, 1 layers, 2 colors, 3
	 * linetypes, 4 fonts.
	 */
	private ItemTableModel[] tableModels;

	/**
	 * Static and null until the dialog is first moved, after which every later dialog opens at the
	 * last stored point.
	 */
	private static Point savedLocation = null;
	/**
	 * Mutated in place by componentResized, so this shared Dimension always holds the last size
	 * used.
	 */
	private static Dimension dialogSize = Form.createDimensionByScreen(9, 5, 7);
	/**
	 * Starts on the layers tab (index 1) the first time.
	 */
	private static int selectedTab = 1;
	/**
	 * One view row index per tab, -1 meaning no selection; run() restores each entry when it is
	 * still within the table's row count.
	 */
	private static int[] selectedRows = {-1, -1, -1, -1, -1};
	private static final int DEFAULT_ROW_HEIGHT = 90;
	/**
	 * Slider bounds for rowHeight, which is also the fixed width of the preview column.
	 */
	private static final int SLIDER_MIN = 30, SLIDER_MAX = 540;
	private static int rowHeight = DEFAULT_ROW_HEIGHT;


	/**
	 * Εμφάνιση διαλόγου για την επιλογή ενός block, layer, color, linetype
	 */
	public void start(E_Desk _desk, E_Control _control, E_Display _display)
	{
		// The Desk subtype is needed for getItemsActions(), which LayerFlagBox.applyFreeze uses.
		desk = (Desk) _desk;
		control = _control;
		display = _display;
		
		dialog = Form.createJDialog(control.getParentComponent(), getText());
			// The window's close box does nothing, so only OK, Cancel, a preview double-click or
			// cancelling the progress hides the dialog.
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setModal(true);
		dialog.addWindowListener(this);
		dialog.setSize(dialogSize);
		if(savedLocation != null)
			dialog.setLocation(savedLocation);
		else
			dialog.setLocationRelativeTo(control.getParentComponent());
		dialog.addComponentListener(this);
		
		tabs = (JTabbedPane) dialog.add(new JTabbedPane());
		
		JPanel buttonPanel = new JPanel(new WrapLayout(5, 5));
		okButton			= (JButton) buttonPanel.add(new JButton(Messages.getMessage("OK")));
		cancelButton		= (JButton) buttonPanel.add(new JButton(Messages.getMessage("CANCEL")));
		restoreButton		= (JButton) buttonPanel.add(new JButton(Messages.getMessage("RESTORE")));
		// Becomes enabled only after an edit is started or a layer flag is toggled.
		restoreButton.setEnabled(false);
		sizeSlider			= (JSlider) buttonPanel.add(new JSlider(SLIDER_MIN, SLIDER_MAX, rowHeight));
		dialog.add(buttonPanel, BorderLayout.SOUTH);
		
		// Starts in the Cancel state with no command to follow.
		result = 0;
		runOtherCommand = false;
		runBlockCommand = false;
		// Blocks here because the dialog is modal; windowOpened launches the loading thread while
		// it is shown.
		dialog.setVisible(true);
		dialog.dispose();
		
		// Loading was cancelled, so there is nothing to restore or redraw.
		if(result == -1) return;
		display.repaint();
		
		// With result 0, a block double-click starts InsertCommand, any other double-click leaves
		// the edits as they are, and Cancel (both flags false) restores the loaded state; result 1
		// skips both branches.
		if(runBlockCommand)
			(new InsertCommand()).start(_desk, _control, _display);
		
		else if(!runOtherCommand && result == 0)
			applyChanges(false);
	}

	
	// *** Initialize ***
	
	// called from a worker thread started in windowOpened()
	public void run()
	{
		// Progress display is parented to the dialog, and its cancel button is polled through
		// isProgressClosed() here and inside loadRows.
		control.showProgress(dialog, 0, "", Messages.getMessage("DWGI_LOADING"), Messages.getMessage("CANCEL"));
		
		tableModels = new ItemTableModel[5];
		for(int tableIdx = 0; tableIdx < tableModels.length; tableIdx++)
		{
			String caption;
			int count;
			// Tab order follows tableIdx: 0 (default) blocks, 1 layers, 2 colors, 3 linetypes, 4
			// fonts.
			switch(tableIdx)
			{
				case 1:
					caption = Messages.getMessage("DWGI_LAYERS");
					count = desk.getItems().getNttLayerCount();
					break;
				case 2:
					caption = Messages.getMessage("DWGI_COLORS");
					count = desk.getItems().getNttColorCount();
					break;
				case 3:
					caption = Messages.getMessage("DWGI_LINETYPES");
					count = desk.getItems().getLinetypeCount();
					break;
				case 4:
					caption = Messages.getMessage("DWGI_FONTS");
					count = desk.getItems().getTextFontCount();
					break;
				default:
					caption = Messages.getMessage("DWGI_BLOCKS");
					count = desk.getItems().getBlockCount();
			}

			control.setProgressText(caption);
			control.setProgressValue(0);
			// The count is the item total for this kind, and loadRows advances the value by item
			// index, skipped items included.
			control.setProgressCount(count);
			
			JTable table = new JTable();
			// One object serves as this table's model, cell renderer, cell editor and mouse
			// listener.
			tableModels[tableIdx] = new ItemTableModel(this, tableIdx, table);
			table.setModel(tableModels[tableIdx]);
			
			TableColumnModel columnModel = table.getColumnModel();
			TableColumn column = columnModel.getColumn(0);
				// Sets the row height and the preview column width, both from the shared
				// rowHeight.
				applyRowHeight(table, column);
			column.setCellRenderer(tableModels[tableIdx]);
			switch(tableIdx)
			{
				case 1:
					// Layer tables render their frozen and locked columns with the LayerFlagBox
					// components held in each row.
					columnModel.getColumn(5).setCellRenderer(tableModels[tableIdx]);
					columnModel.getColumn(6).setCellRenderer(tableModels[tableIdx]);
			}

			tabs.addTab(caption, new JScrollPane(table));
			// Brings the table being filled to the front so rows can be watched as they arrive.
			tabs.setSelectedIndex(tableIdx);
			// Returns early if the progress is cancelled; the check below then ends the whole
			// load.
			tableModels[tableIdx].loadRows(display.getDwg(), display.getParameters());
			if(control.isProgressClosed())
			{
				result = -1;
				dialog.setVisible(false);
				return;
			}
		}
		
		// Second pass, run only when every table loaded fully, so sorting, editing and clicking
		// are impossible while rows are still arriving.
		for(int tableIdx = 0; tableIdx  < tableModels.length; tableIdx++)
		{
			JTable table = tableModels[tableIdx].table;
			// Once a sorter is installed, view and model indices can differ, which is why the
			// editor and mouse handler convert indices.
			table.setRowSorter(new TableRowSorter<ItemTableModel>(tableModels[tableIdx]));
			table.addMouseListener(tableModels[tableIdx]);
		
			TableColumnModel columnModel = table.getColumnModel();
			// Name column is editable in every table; the layers table also edits color, linetype
			// and font (columns 2 to 4).
			columnModel.getColumn(1).setCellEditor(tableModels[tableIdx]);
			switch(tableIdx)
			{
				case 1:
					columnModel.getColumn(2).setCellEditor(tableModels[tableIdx]);
					columnModel.getColumn(3).setCellEditor(tableModels[tableIdx]);
					columnModel.getColumn(4).setCellEditor(tableModels[tableIdx]);
			}

			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			int rowIndex = selectedRows[tableIdx];
			// A stored index past the table's end (fewer rows this time) or -1 falls back to row 0
			// without selecting it.
			if(rowIndex < 0 || rowIndex >= table.getRowCount())
				rowIndex = 0;
			else // set selection & scroll to visible area
				table.setRowSelectionInterval(rowIndex, rowIndex);
			// Scrolls to the restored row, or to the top when none is selected.
			table.scrollRectToVisible(table.getCellRect(rowIndex, 1, true));
			// listen only after restoring the selection, so other tables' rows are not stored for the selected tab
			table.getSelectionModel().addListSelectionListener(this);
		}
		// Tab listener is added only after this call, so neither the loading loop's
		// setSelectedIndex calls nor this one overwrite selectedTab.
		tabs.setSelectedIndex(selectedTab);
		tabs.addChangeListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		restoreButton.addActionListener(this);
		sizeSlider.addChangeListener(this);

		// Closing the progress display lets the user work with the completed tables.
		control.closeProgress();
		dialog.validate();
		dialog.repaint();
	}


//	WindowListener ****************************************************************************************************************************************


	/**
	 * called when the dialog is shown
	 */
	public void windowOpened(WindowEvent windowEvent)
	{
		(new Thread(this)).start();
	}
	
	/**
	 * Empty on purpose together with DO_NOTHING_ON_CLOSE.
	 */
	public void windowClosing(WindowEvent windowEvent) { }
	public void windowClosed(WindowEvent windowEvent) { }
	public void windowIconified(WindowEvent windowEvent) { }
	public void windowDeiconified(WindowEvent windowEvent) { }
	public void windowActivated(WindowEvent windowEvent) { }
	public void windowDeactivated(WindowEvent windowEvent) { }
	
	// remember dialog's size
	@Override
	public void componentResized(ComponentEvent componentEvent)
	{
		Component dialog = componentEvent.getComponent();
		// Written into the shared static Dimension rather than a new one, so start() of the next
		// command picks it up.
		dialogSize.width = dialog.getWidth();
		dialogSize.height = dialog.getHeight();
	}

	// remember dialog's location (each time it is moved)
	@Override
	public synchronized void componentMoved(ComponentEvent componentEvent)
	{
		// Created once and then refilled in place, because getLocation(Point) writes into the
		// given point.
		if(savedLocation == null) savedLocation = new Point();
		
		Component dialog = componentEvent.getComponent();
		dialog.getLocation(savedLocation);
	}

	public void componentShown(ComponentEvent componentEvent) { }
	public void componentHidden(ComponentEvent componentEvent) { }
	

//	ActionListener ****************************************************************************************************************************************

	/**
	 * Event handler for OK, CANCEL and RESTORE buttons
	 */
	public void actionPerformed(ActionEvent actionEvent)
	{
		Object source = actionEvent.getSource();
		if(source == okButton)
		{
			// Result 1 tells start() to keep every change.
			result = 1;
			dialog.setVisible(false);
		}
		else if(source == cancelButton)
			dialog.setVisible(false);
		
		else // RESTORE button
		{
			// Undoes the edits while leaving the dialog open; a later edit enables the button
			// again.
			applyChanges(true);
			restoreButton.setEnabled(false);
		}
	}
	
	/**
	 * Restores the items' names & layer properties from the copies taken when the rows were loaded
	 * @param closeEditors	true = RESTORE button (we close any active editor & refresh the tables), false = dialog cancelled
	 */
	private void applyChanges(boolean closeEditors)
	{
		// Renames every changed item back to the name in its row copy and, for layers, puts back
		// the copy's color, linetype, font and state.
		E_Items items = desk.getItems();
		for(ItemTableModel tableModel : tableModels)
		{
			// Collected per table: items that got a temporary 'name*' name because their loaded
			// name was still held by another item of the same table.
			Object[] renamedItems = new Object[0];	// we allow temporary name duplicates inside the loop ('name*' pseudo-name)
			for(int rowIndex = 0; rowIndex < tableModel.rows.length; rowIndex++)
			{
				RowItem rowItem = (RowItem) tableModel.rows[rowIndex];
				
				String oldName, newName;
				if(rowItem.item instanceof E_Block)
				{
					oldName = ((E_Block) rowItem.item).getName();
					newName = ((E_Block) rowItem.copy).getName();
				}
				else // NttProperty (DWG import Property)
				{
					oldName	= ((E_NttProperty) rowItem.item).getName();
					newName	= ((E_NttProperty) rowItem.copy).getName();
				}

				// The copy holds the name seen at load time, so a difference means the item was
				// renamed in this dialog.
				if(oldName.compareTo(newName) != 0)
				{
					String alias = newName;
					int duplicateCount = 0;
					// Retries with one more '*' each time rename throws: if layers A and B swapped
					// names to "b" and "a", restoring A to "a" fails while B holds it, so A
					// becomes "a*"; B then returns to "b", and the pass after the loop renames A
					// to "a".
					do
						try
						{
							items.rename(rowItem.item, newName);
							if(duplicateCount > 0) // alias renaming (will be restored after the loop)
								renamedItems = (Object[]) XArrays.add(renamedItems, new Object[]{ rowItem.item, alias });
							break;
						}
						catch(Exception renameFailed)
						{
							duplicateCount++;
							newName += "*";
						}
					while(true);
				}
				
				// Layer properties are compared by reference, and a setter is called only for a
				// property that actually changed.
				if(rowItem.item instanceof E_NttLayer)
				{
					E_NttColor nttColorCopy = ((E_NttLayer) rowItem.copy).getNttColor();
					if(nttColorCopy != ((E_NttLayer) rowItem.item).getNttColor())
						((E_NttLayer) rowItem.item).setNttColor(nttColorCopy);

					E_Linetype linetypeCopy = ((E_NttLayer) rowItem.copy).getLinetype();
					if(linetypeCopy != ((E_NttLayer) rowItem.item).getLinetype())
						((E_NttLayer) rowItem.item).setLinetype(linetypeCopy);

					E_TextFont textFontCopy = ((E_NttLayer) rowItem.copy).getTextFont();
					if(textFontCopy != ((E_NttLayer) rowItem.item).getTextFont())
						((E_NttLayer) rowItem.item).setTextFont(textFontCopy);

					byte stateCopy = ((E_NttLayer) rowItem.copy).getState();
					if(stateCopy != ((E_NttLayer) rowItem.item).getState())
					{
						((E_NttLayer) rowItem.item).setState(stateCopy);
						// A state change refreshes both checkboxes, which also applies freeze to
						// the desk's selected layer.
						rowItem.frozenBox.refresh(desk, (E_NttLayer) rowItem.item);
						rowItem.lockedBox.refresh(desk, (E_NttLayer) rowItem.item);
					}
				}
			}
			
			// By now the other items have their loaded names back, so the wanted names are free.
			for(Object renamedItem : renamedItems)
				items.rename(((Object[]) renamedItem)[0], (String) ((Object[]) renamedItem)[1]); // restoring aliases
				
			// Only the RESTORE button path, while the dialog is still on screen, needs editors
			// closed and the tables redrawn.
			if(closeEditors)
			{
				tableModel.table.removeEditor();
				tableModel.fireTableDataChanged();	// updates 'preview' image
			}
		}
	}

	/**
	 * Event handler for tab selection & slider's value change
	 */
	public void stateChanged(ChangeEvent changeEvent)
	{
		Object source = changeEvent.getSource();
		if(source instanceof JTabbedPane)
		{
			// Remembers the tab for the next opening and tells valueChanged which slot of
			// selectedRows to fill.
			selectedTab = ((JTabbedPane) changeEvent.getSource()).getSelectedIndex();
			return;
		}

		// else slider's value changed...
		rowHeight = ((JSlider) source).getValue();
		for(ItemTableModel tabModel : tableModels)
			applyRowHeight(tabModel.table, tabModel.table.getColumnModel().getColumn(0));
	}
	
	/**
	 * Fixing the preview column's min and max width to the row height keeps each preview cell
	 * square, e.g. 90 by 90 at the default.
	 */
	private static void applyRowHeight(JTable table, TableColumn previewColumn)
	{
		table.setRowHeight(rowHeight);
		previewColumn.setMinWidth(rowHeight);
		previewColumn.setMaxWidth(rowHeight);
	}
	
	
// 	ListSelectionListener ****************************************************************************************************************************************

	// remember selected row
	public void valueChanged(ListSelectionEvent listSelectionEvent)
	{
		// Only the final selection of a mouse drag or key sequence is stored.
		if(listSelectionEvent.getValueIsAdjusting()) return;
		// getMinSelectionIndex gives -1 when the selection is cleared, which run() treats as no
		// selection next time.
		selectedRows[selectedTab] = ((ListSelectionModel) listSelectionEvent.getSource()).getMinSelectionIndex();
	}
	

//	Sub-classes **************************************************************************************************

	/**
	 * Checkbox που χρησιμοποιείται για το 'freeze' και 'lock' των layers στη στήλη των πινάκων τύπου Layer
	 */
	private static class LayerFlagBox extends JCheckBox
	{
		/**
		 * Bit tested in the layer's state: 1 for the frozen box, 2 for the locked box, as RowItem
		 * creates them.
		 */
		int flag;

		LayerFlagBox(int _flag, E_NttLayer layer)
		{
			flag = _flag;	// freeze, lock
			setSelected((layer.getState() & flag) != 0);
		}
		
		void toggle(Desk desk, E_NttLayer layer)						// called from mousePressed() event handler
		{
			byte state = layer.getState();
			boolean wasSet = (state & flag) != 0;
			// Flips only this box's bit: with state 3 and flag 1 the layer becomes 2; with state 2
			// and flag 1 it becomes 3.
			layer.setState(wasSet ? state & ~flag : state | flag);
			setSelected(!wasSet);
			
			applyFreeze(desk, layer);
		}

		void refresh(Desk desk, E_NttLayer layer)						// called from applyChanges()
		{
			setSelected((layer.getState() & flag) != 0);
			
			applyFreeze(desk, layer);
		}
		
		void applyFreeze(Desk desk, E_NttLayer layer)
		{
			// Only the freeze box acts, and only when its layer is the desk's selected layer.
			if(flag == 1// freeze
					&& layer == desk.getItems().getSelectedNttLayer())
				desk.getItemsActions().setFreezeSelected(layer);
		}
	}

	/**
	 * Image panel που χρησιμοποιείται στη στήλη προεπισκόπησης των πινάκων DWG Import
	 */
	private static class DwgPreviewPanel extends JPanel
	{
		E_Dwg dwg;
		E_Viewport viewport;
		E_Parameters parameters;
	
		DwgPreviewPanel(E_Dwg _dwg, E_Parameters _parameters)
		{
			// Null layout and no double buffering, since the panel only paints the drawing.
			super(null, false);
			setBackground(Color.BLACK);
			setForeground(Color.WHITE);
			setToolTipText(Messages.getMessage("DWGI_DBLCLICK"));
			
			// Wraps the source drawing (a block or the gathered entities) in a new E_Dwg for
			// extension finding and drawing.
			dwg = new E_Dwg();
			dwg.add(_dwg);
			
			parameters = _parameters;
			viewport = new E_Viewport();
			// Computes the viewport once at construction; paintComponent reuses it at whatever
			// size the cell has.
			this.dwg.findExtension(false, 1, null, parameters, viewport);
		}

		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			// Draws in white on black at the panel's current size, which follows the table's row
			// height and preview column width.
			E_Display.drawView(g, false, dwg, getWidth(), getHeight(), viewport, false, getBackground(), getForeground() , parameters);
		}
	}


	/**
	 * Αντικείμενο inner row-model & row editor (checkbox included)
	 */
	private static class RowItem
	{
		/**
		 * item is the live object the dialog edits; copy holds its state at load time, which
		 * applyChanges restores.
		 */
		Object item;
		Object copy;
		DwgPreviewPanel preview;
		LayerFlagBox frozenBox, lockedBox;	// non-null only in NttLayer type table

		RowItem(Object _item, E_Dwg _dwg, E_Parameters _parameters)
		{
			item = _item;
			// A block copy carries only the name, since names are all applyChanges restores for
			// blocks.
			if(_item instanceof E_Block)
				copy = new E_Block(((E_Block) _item).getName());
			else
				copy = ((E_NttProperty) _item).clone();
			
			// A block previews itself; any other kind previews the entities gathered for it in the
			// proxy drawing by loadRows.
			preview = new DwgPreviewPanel(_item instanceof E_Block ? (E_Block) _item : _dwg, _parameters);
			if(_item instanceof E_NttLayer)
			{
				frozenBox	= new LayerFlagBox(1, (E_NttLayer) _item);
				lockedBox	= new LayerFlagBox(2, (E_NttLayer) _item);
			}
			else
				frozenBox = lockedBox = null;
		}
	
		/**
		 * Columns: 0 preview panel, 1 name, and for layers 2 color, 3 linetype, 4 font, 5 frozen
		 * box, 6 locked box.
		 */
		Object cellValue(int columnIndex)
		{
			if(columnIndex == 0) 
				return preview;
			if(columnIndex == 1)
				return item instanceof E_Block ? ((E_Block)item).getName() : ((E_NttProperty)item).getName();
			else if(item instanceof E_NttLayer)
				switch(columnIndex)
				{
					case 2:	return ((E_NttLayer)item).getNttColor().getName();
					case 3:	return ((E_NttLayer)item).getLinetype().getName();
					case 4:	return ((E_NttLayer)item).getTextFont().getName();
					case 5:	return frozenBox;
					case 6:	return lockedBox;
				}
			
			// Reached for columns that the row's kind does not have.
			return null;
		}
	}

	/**
	 * Ενιαίος tableModel για την παρουσίαση όλων των ειδών των αντικειμένων στους πίνακες DwgImport
	 * @see		E_Items
	 */
	private static class ItemTableModel extends AbstractTableModel implements ActionListener, MouseListener, TableCellEditor, TableCellRenderer
	{
		DwgImportCommand owner;
		/**
		 * Same number as the tab index: 0 blocks, 1 layers, 2 colors, 3 linetypes, 4 fonts.
		 */
		int mode;
		JTable table;
		/**
		 * Replaced with a grown array on the event thread for each new row, and never shrunk.
		 */
		Object[] rows;
		/**
		 * Model (not view) indices of the cell being edited, which stopCellEditing uses.
		 */
		int editRow, editColumn;
		JTextField nameField;
		JComboBox choiceBox;	// for Layer properties (color, linetype & font)

		ItemTableModel(DwgImportCommand _owner, int _mode, JTable _table)
		{
			owner = _owner;
			mode = _mode;
			table = _table;
			
			rows = new Object[0];
			nameField = new JTextField();
			nameField.addActionListener(this);
			// Only the layers table edits properties through a choice list.
			choiceBox = _mode == 1 ? new JComboBox<Object>() : null;
		}

		// called from the loading thread (run())
		void loadRows(E_Dwg dwg, E_Parameters parameters)
		{
			E_Items items = owner.desk.getItems();
			// Blocks need no proxy; for other kinds it gathers entities that use the item inside
			// inserts, to show as the preview.
			E_Dwg proxy = mode == 0 ? null : new E_Dwg();
			// Walks item indices until the getter returns null; rowIndex counts only the rows
			// added.
			for(int itemIdx = 0, rowIndex = 0; true; itemIdx++)
			{
				Object item;
				switch(mode)
				{
					case 1:		item = items.getNttLayer(itemIdx);		break;
					case 2:		item = items.getNttColor(itemIdx);		break;
					case 3:		item = items.getLinetype(itemIdx);		break;
					case 4:		item = items.getTextFont(itemIdx);		break;
					default:	item = items.getBlock(itemIdx);		
				}
				if(item == null) return;
				// BYINSERT placeholders are never listed; they are skipped before the progress
				// value is set.
				if(item == E_NttColor.BYINSERT || item == E_Linetype.BYINSERT || item == E_TextFont.BYINSERT) continue;	// skip BYINSERT objects

				if(owner.control.isProgressClosed()) return;
				// Progress advances by item index, so skipped and unused items still count towards
				// the total.
				owner.control.setProgressValue(itemIdx);
				
				// Emptied per item, so each row's preview holds only that item's entities.
				if(proxy != null) proxy.clear();
				// An item is listed if it is found at the drawing's top level or inside inserted
				// blocks, or if any entities were gathered into the proxy.
				if(referencesItem(item, dwg, proxy) // item located inside dwg-entities
						||
					proxy != null && !proxy.isEmpty())	// item located inside one or more block-definitions of dwg-entities
				{
					// The row and its preview are built on the worker thread; only the array swap
					// and the table notification run on the event thread.
					final RowItem rowItem = new RowItem(item, proxy, parameters);
					final int insertedRow = rowIndex;
					// The model and its table are changed on the event thread only.
					try
					{
						// invokeAndWait keeps rows in the same order as items and finishes each
						// insertion before the next item is examined.
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								rows = (Object[]) XArrays.add(rows, rowItem);
								table.scrollRectToVisible(table.getCellRect(insertedRow, 1, true));
								fireTableRowsInserted(insertedRow, insertedRow);
							}
						});
					}
					catch(InterruptedException interrupted)
					{
						// Re-sets the interrupt flag and stops loading this table, keeping the
						// rows added so far.
						Thread.currentThread().interrupt();
						return;
					}
					catch(InvocationTargetException failed)
					{
						// Rethrows whatever failed on the event thread, ending the worker thread's
						// run().
						throw new RuntimeException(failed.getCause());
					}
					rowIndex++;
				}
			}
		}

		/**
		 * Returns true as soon as select() gives -1 on parent or, recursing through inserts, on
		 * any inserted block with its attributes; otherwise gathers what it finds into proxy.
		 */
		static boolean referencesItem(Object item, E_Dwg parent, E_Dwg proxy)
		{
			int foundIndex = parent.select(item, proxy);
			if(foundIndex == -1)	// item located as parent's child
				return true;
				
			// else item in inside parent's inserts
			E_Dwg block = null;
			E_Dwg proxyTrans = null;
			E_Mt viewTransTemp = new E_Mt();
			int count = parent.size();
			for(int i = 0; i < count; i++)
			{
				E_Ntt ntt = parent.get(i);
				// Entities of type 0 are the ones treated as inserts and cast to E_Insert.
				if(ntt.type != 0) continue;	// inserts only
				
				// The search drawing is allocated once per call and cleared for each later insert.
				if(block == null)
					block = new E_Dwg();
				else
					block.clear();
				block.add(((E_Insert) ntt).getBlock());
				block.add(((E_Insert) ntt).getAttributes());
				
				// With a proxy, the contents are duplicated and transformed by the insert's view
				// transformation, so anything gathered is placed where the insert shows it.
				if(proxy != null)	// duplicating entities for proxy items transformation
				{
					block = block.duplicate();
					block.transform(((E_Insert) ntt).getViewTransformation(true, viewTransTemp));
					if(proxyTrans == null)
						proxyTrans = new E_Dwg();
					else
						proxyTrans.clear();
				}
				
				// Recursion handles inserts nested inside blocks, each level applying its own
				// insert transformation.
				if(referencesItem(item, block, proxyTrans))
					return true;

				// Merges what this insert contributed into the caller's proxy.
				if(proxyTrans != null && proxyTrans.size() > 0)
					proxy.add(proxyTrans);
			}
			return false;
		}
		
			
		// ** TableModel implementation ***
		
		@Override
		public int getColumnCount()
		{
			switch(mode)
			{
				// Layers show preview, name, color, linetype, font, frozen and locked; every other
				// kind shows preview and name.
				case 1:	return 7;	// layer
				case 3:	return 2;	// linetype
				case 2:	return 2;	// color
				case 4:	return 2;	// font
				default:	return 2;	// block			
			}
		}

		@Override
		public String getColumnName(int columnIndex)
		{
			switch(mode)
			{
				case 1:
					switch(columnIndex)
					{
						case 1:	return Messages.getMessage("DWGI_NAME");
						case 2:	return Messages.getMessage("DWGI_COLOR");
						case 3:	return Messages.getMessage("DWGI_LINETYPE");
						case 4:	return Messages.getMessage("DWGI_FONT");
						case 5:	return Messages.getMessage("DWGI_FROZEN");
						case 6:	return Messages.getMessage("DWGI_LOCKED");
						// Column 0 (the preview) takes the default header.
						default:	return Messages.getMessage("DWGI_VIEW");
					}
				default:	// item-properties (NttColor, Linetype, TextFont & Block)
					switch(columnIndex)
					{
						case 1:	return Messages.getMessage("DWGI_NAME");
						default:	return Messages.getMessage("DWGI_VIEW");
					}
			}
		}

		@Override
		public int getRowCount()
		{
			return rows.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return ((RowItem) rows[rowIndex]).cellValue(columnIndex);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// Name and layer properties are edited through the cell editor; frozen and locked (5
			// and 6) are toggled by mousePressed instead.
			return columnIndex > 0 && columnIndex < 5;
		}


		// ** TableCellRenderer implementation ***
		
		// preview column ( LayerFlagBoxes background color depends on selection)

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex)
		{
			// Checkboxes follow the table's selection colors so a selected layer row looks
			// uniform.
			if(value instanceof JCheckBox)
			{
				JCheckBox checkBox = (JCheckBox) value;
				if(isSelected)
				{
					checkBox.setBackground(table.getSelectionBackground());
					checkBox.setForeground(table.getSelectionForeground());
				}
				else
				{
					checkBox.setBackground(table.getBackground());
					checkBox.setForeground(table.getForeground());
				}
			}
			// Cell values for the rendered columns are components themselves: the preview panel or
			// a LayerFlagBox.
			return (Component) value;
		}


		// ** TableCellEditor implementation ***

		// name field, or (Layers table) property comboBox, for the edited cell
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int columnIndex)
		{
			// Only a selected cell opens an editor.
			if(!isSelected) return null;
			// Starting any edit allows RESTORE, even when the edit changes nothing.
			if(!owner.restoreButton.isEnabled()) owner.restoreButton.setEnabled(true);	// restore changes after renaming (RESTORE button)
				
			// Converted to model indices so editing stays correct after sorting or column moves.
			editRow = table.convertRowIndexToModel(rowIndex);
			editColumn = table.convertColumnIndexToModel(columnIndex);	// model indexes (for sorting & column moving)
			if(editColumn == 1)	// name column
			{
				nameField.setText((String) value);
				return nameField;
			}
			
			if(mode == 1)	// Layer
				switch(editColumn)
				{
					case 2:
					case 3:
					case 4:
						Object owned;
						switch(editColumn)
						{
							case 2:		owned = ((E_NttLayer) ((RowItem) rows[editRow]).item).getNttColor();	break;
							case 3:		owned = ((E_NttLayer) ((RowItem) rows[editRow]).item).getLinetype();	break;
							default:	owned = ((E_NttLayer) ((RowItem) rows[editRow]).item).getTextFont();
						}
					
						Object item;
						int index = 0;
						E_Items items = owner.desk.getItems();
						// Listener removed while refilling, so the action events fired by addItem
						// and setSelectedIndex do not close the editor at once.
						choiceBox.removeActionListener(this);
						choiceBox.removeAllItems();
						do
						{
							switch(editColumn)
							{
								case 2:		item = items.getNttColor(index);	break;
								case 3:		item = items.getLinetype(index);	break;
								default:	item = items.getTextFont(index);
							}
							if(item == null)
							{
								choiceBox.addActionListener(this);
								return choiceBox;	// (Layer's properties comboBox)
							}
							// Every item up to the first null is added, none skipped, so a
							// choice's position equals its index in the item collection.
							choiceBox.addItem(((E_NttProperty) item).getName());
							// Preselects the layer's current property.
							if(item == owned) choiceBox.setSelectedIndex(index);
							index++;
						}
						while(true);
				}
			
			return null;	// non-editable (Block, NttColor, Linetype, TextFont & Layer frozen-locked columns)
		}

		/**
		 * Changes are applied directly to the item in stopCellEditing, so the table gets no value
		 * back.
		 */
		public Object getCellEditorValue()
		{
			return null;
		}

		public boolean isCellEditable(EventObject event)
		{
			return true;
		}

		public boolean shouldSelectCell(EventObject event)
		{
			return true;
		}

		/**
		 * Applies the edit straight to the live item, then removes the editor itself; no listeners
		 * are notified because addCellEditorListener stores none.
		 */
		public boolean stopCellEditing()	// called by the table & by actionPerformed()
		{
			if(editColumn == 1)	// name column
			{
				try
				{
					// The text is used as the new name; a rename that throws leaves the old name
					// in place.
					owner.desk.getItems().rename(((RowItem) rows[editRow]).item, nameField.getText());
				}
				catch(Exception duplicateName)
				{
					// Shows the exception's message and still closes the editor.
					JOptionPane.showMessageDialog(table, duplicateName.getMessage(), "", JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else
				switch(mode)
				{
					case 1:	// Layers table (color, linetype & font properties)
						switch(editColumn)
						{
							case 2:
							case 3:
							case 4:
								Object newProperty;
								switch(editColumn)
								{
									// Uses the choice position as the item index, relying on the
									// order built in getTableCellEditorComponent.
									case 2:		newProperty = owner.desk.getItems().getNttColor(choiceBox.getSelectedIndex());	break;
									case 3:		newProperty = owner.desk.getItems().getLinetype(choiceBox.getSelectedIndex());	break;
									default:	newProperty = owner.desk.getItems().getTextFont(choiceBox.getSelectedIndex());
								}

								try
								{
									switch(editColumn)
									{
										case 2:		((E_NttLayer) ((RowItem) rows[editRow]).item).setNttColor((E_NttColor) newProperty);	break;
										case 3:		((E_NttLayer) ((RowItem) rows[editRow]).item).setLinetype((E_Linetype) newProperty);	break;
										default:	((E_NttLayer) ((RowItem) rows[editRow]).item).setTextFont((E_TextFont) newProperty);					
									}
								}
								catch(Exception duplicateName)
								{
									JOptionPane.showMessageDialog(table, duplicateName.getMessage(), "", JOptionPane.INFORMATION_MESSAGE);
									// On failure, leaves the inner switch so the preview refresh
									// below is skipped.
									break;
								}
						
								// Property changes alter the layer's look, so the preview cell is
								// redrawn.
								fireTableCellUpdated(editRow, 0);	// (refresh preview column)
						}
				}
				
			// Ends editing through the table directly.
			table.removeEditor();	// stopping cell editing
			return true;
		}

		public void cancelCellEditing() { }
		/**
		 * The table registers itself here after placing the editor, so this is the moment to focus
		 * the name field and select its text; the listener itself is not kept.
		 */
		public void addCellEditorListener(CellEditorListener editorListener)
		{
			if(editColumn == 1)	// name column
			{
				nameField.selectAll();
				nameField.requestFocusInWindow();
			}
		}
		public void removeCellEditorListener(CellEditorListener editorListener) { }

		// called from nameField & choiceBox
		public void actionPerformed(ActionEvent actionEvent)
		{
			// Enter in the name field or a choice in the combo box ends the edit at once.
			stopCellEditing();	// closing editor (& updating item's properties & preview icon)
		}
		
		
		
		// ** MouseListener implementation ***
			
		public void mouseClicked(MouseEvent mouseEvent) { }
		
		// called while editing checkBoxes & double-clicking preview column (rows)
		public void mousePressed(MouseEvent mouseEvent)
		{
			// Works from the table's selected cell rather than the click point, converted to model
			// order.
			int columnIndex = table.getSelectedColumn();
			columnIndex = table.convertColumnIndexToModel(columnIndex);
			switch(columnIndex)
			{
				case 0:	// preview double-click (selecting the item & closing the dialog)
					// A single click in the preview column does nothing.
					if(mouseEvent.getClickCount() < 2) return;

					int rowIndex = table.getSelectedRow();
					rowIndex = table.convertRowIndexToModel(rowIndex);	// for sorting to work properly
					Object item = ((RowItem) rows[rowIndex]).item;
					
					switch(mode)
					{
						case 1:		owner.desk.getItems().setSelectedNttLayer((E_NttLayer) item);	break;
						case 2:		owner.desk.getItems().setSelectedNttColor((E_NttColor) item);	break;
						case 3:		owner.desk.getItems().setSelectedLinetype((E_Linetype) item);	break;
						case 4:		owner.desk.getItems().setSelectedTextFont((E_TextFont) item);	break;
						default:	owner.desk.getItems().setSelectedBlock((E_Block) item);
					}
					// Block double-click leads start() to InsertCommand; other kinds just close
					// with their edits kept.
					owner.runBlockCommand = mode == 0;	// a selected block starts the insert command
					owner.runOtherCommand = mode != 0;
					owner.dialog.setVisible(false);
					break;
					
				case 5:	// freeze & lock column (LayersTable)
				case 6:
					// Toggling a flag makes RESTORE available.
					if(!owner.restoreButton.isEnabled()) owner.restoreButton.setEnabled(true);	// restore changes possible after toggle flags
					
					rowIndex = table.getSelectedRow();
					rowIndex = table.convertRowIndexToModel(rowIndex);
					RowItem rowItem = (RowItem) rows[rowIndex];
					
					((LayerFlagBox) rowItem.cellValue(columnIndex)).toggle(owner.desk, (E_NttLayer) rowItem.item);
					
					// Frozen state can change the preview, so it is redrawn along with the box.
					if(columnIndex == 5)	// freeze checkbox (refresh preview icon)
						fireTableCellUpdated( rowIndex, 0);
						
					fireTableCellUpdated(rowIndex, columnIndex);	// (refresh the box-checked state)
			}
		}

		public void mouseReleased(MouseEvent mouseEvent) { }
		public void mouseEntered(MouseEvent mouseEvent) { }
		public void mouseExited(MouseEvent mouseEvent) { }
	}
}

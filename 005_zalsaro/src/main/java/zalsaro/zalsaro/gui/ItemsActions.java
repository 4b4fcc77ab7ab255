/*
 * Builds the drawing-attribute toolbar: block, layer, color, linetype, filltype and font combos,
 * plus a layer-freeze toggle, a defaults checkbox and a purge button or menu item.
 * createComponents must run first; it stores the desk, controller and owner used by every later
 * handler, and it hands this object to Desk so the items can be filled through the insert, remove
 * and index methods. One actionPerformed handles all of these controls and keeps the defaults and
 * freeze checkboxes in step with the combos. The class also renders the color combo's cells by
 * copying each item onto one shared label.
 */
package zalsaro.zalsaro.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

import zalsaro.common.gui.Platform;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.swatch.ColorSwatch;
import zalsaro.zalsaro.tools.E_Display;

/**
 * Serves as the action listener for every control it creates except the block combo, and as the
 * cell renderer for the color combo only.
 */
public class ItemsActions implements ActionListener, ListCellRenderer
{
   private	Desk 		desk;
   private 	DocumentTabs controller;
   private	Component	owner;
   
   /**
    * Combo entries are layer, linetype, filltype, font and block names as strings, and ColorSwatch
    * objects for colors; indexes match the order in which the insert methods were called.
    */
   private JComboBox blockCombo;
   private JComboBox layerCombo;
   private JComboBox colorCombo;
   private JComboBox linetypeCombo;
   private JComboBox filltypeCombo;
   private JComboBox fontCombo;
   /**
    * Mirrors the freeze bit of the layer returned by the desk's items, and is reset from it
    * whenever a toggle is refused.
    */
   private JCheckBox freezeBox;
   /**
    * Checked only while the layer, color, linetype, filltype and font combos all sit at index 0.
    */
   private JCheckBox defaultsBox;
   private JMenuItem purgeMenuItem;
   private JButton	 purgeButton;
   
   /**
    * One label reused for every color cell, so each call must overwrite all of its visible
    * properties.
    */
   private JLabel cellLabel;
   
   /**
    * Must be called before addToolsMenuItem and before any other method, because every handler
    * dereferences the fields set here.
    */
   void createComponents(Component owner, Desk desk, DocumentTabs controller,
                         JPanel itemsPanel)
   {
      this.desk       = desk;
      this.controller = controller;
      this.owner      = owner;
   
      blockCombo    = new JComboBox();
      layerCombo    = new JComboBox();
      colorCombo    = new JComboBox();
      linetypeCombo = new JComboBox();
      filltypeCombo = new JComboBox();
      fontCombo     = new JComboBox();
   
      defaultsBox = new JCheckBox(Messages.getMessage("ITEMS_DEFAULTS"), true);
   
      blockCombo   .setToolTipText(Messages.getMessage("ITEMS_BLOCKS"));
      layerCombo   .setToolTipText(Messages.getMessage("ITEMS_LAYERS"));
      colorCombo   .setToolTipText(Messages.getMessage("ITEMS_COLORS"));
      linetypeCombo.setToolTipText(Messages.getMessage("ITEMS_LINETYPES"));
      filltypeCombo.setToolTipText(Messages.getMessage("ITEMS_FILLTYPES"));
      fontCombo    .setToolTipText(Messages.getMessage("ITEMS_FONTS"));
      
      // Resource paths are resolved against this class, so the icons have to be on the same
      // classpath as the package.
      Class  cls    = getClass();
      String resDir = "/zalsaro/zalsaro/resources/";
   
      // JLabels (with tooltips) are copied to cell in ListCellRenderer
      itemsPanel.add(new JLabel(new ImageIcon(cls.getResource(resDir + "Prop_Blk_16.png"))));
      itemsPanel.add(blockCombo);
      itemsPanel.add(new JSeparator(JSeparator.VERTICAL));
      itemsPanel.add(new JLabel(new ImageIcon(cls.getResource(resDir + "Prop_Lay_16.png"))));
      itemsPanel.add(layerCombo);
      freezeBox = (JCheckBox) Platform.addButton(Messages.getMessage("ITEMS_FREEZE"), itemsPanel, cls, resDir + "Tools_Freeze.png", resDir + "Tools_Freeze_selected.png", new JCheckBox());
      itemsPanel.add(new JSeparator(JSeparator.VERTICAL));
      itemsPanel.add(new JLabel(new ImageIcon(cls.getResource(resDir + "Prop_Clr_16.png"))));
      itemsPanel.add(colorCombo);
      itemsPanel.add(new JSeparator(JSeparator.VERTICAL));
      itemsPanel.add(new JLabel(new ImageIcon(cls.getResource(resDir + "Prop_Lnt_16.png"))));
      itemsPanel.add(linetypeCombo);
      itemsPanel.add(new JSeparator(JSeparator.VERTICAL));
      itemsPanel.add(new JLabel(new ImageIcon(cls.getResource(resDir + "Prop_Flt_16.png"))));
      itemsPanel.add(filltypeCombo);
      itemsPanel.add(new JSeparator(JSeparator.VERTICAL));
      itemsPanel.add(new JLabel(new ImageIcon(cls.getResource(resDir + "Prop_Fnt_16.png"))));
      itemsPanel.add(fontCombo);
      itemsPanel.add(new JSeparator(JSeparator.VERTICAL));
      itemsPanel.add(defaultsBox);
      purgeButton = (JButton) Platform.addButton(Messages.getMessage("ITEMS_PURGE"), itemsPanel, cls, resDir + "Tools_Purge.png", null, new JButton());
   
      // The block combo gets no listener, so changing it neither updates the defaults box nor
      // reaches actionPerformed.
      layerCombo   .addActionListener(this);
      colorCombo   .addActionListener(this);
      linetypeCombo.addActionListener(this);
      filltypeCombo.addActionListener(this);
      fontCombo    .addActionListener(this);
      freezeBox  .addActionListener(this);
      defaultsBox.addActionListener(this);
      purgeButton.addActionListener(this);
      
      cellLabel = new JLabel();
      // Without opaque the selection background set in the renderer would not be painted.
      cellLabel.setOpaque(true);
      colorCombo.setRenderer(this);
   
      // The combos are read at index 0 only after this call, so items inserted through this object
      // during it are in place; a combo that is still empty returns null from getItemAt(0).
      desk.setItemsActions(this);   // use this method to let Desk know about components
   
      // set prototype display values
      blockCombo.setPrototypeDisplayValue("abcdef");
   
      // The first entry becomes the prototype, so the combo's width is sized to it rather than to
      // its longest entry.
      Object first = layerCombo.getItemAt(0);
      layerCombo.setPrototypeDisplayValue(first);
      // The listeners are already attached, so each of these selections also goes through
      // actionPerformed and refreshes the defaults and freeze checkboxes.
      layerCombo.setSelectedItem(first);
   
      first = colorCombo.getItemAt(0);
      colorCombo.setPrototypeDisplayValue(first);
      colorCombo.setSelectedItem(first);
   
      first = linetypeCombo.getItemAt(0);
      linetypeCombo.setPrototypeDisplayValue(first);
      linetypeCombo.setSelectedItem(first);
   
      first = filltypeCombo.getItemAt(0);
      filltypeCombo.setPrototypeDisplayValue(first);
      filltypeCombo.setSelectedItem(first);
   
      first = fontCombo.getItemAt(0);
      fontCombo.setPrototypeDisplayValue(first);
      fontCombo.setSelectedItem(first);
   }
   
   /**
    * Adds a second purge entry to the Tools menu; it shares the purge button's branch in
    * actionPerformed.
    */
   void addToolsMenuItem()
   {
      purgeMenuItem = desk.getPlatform().getMenu(null, Messages.getMessage("TOOLS_MENU"))
                          .add(new JMenuItem(Messages.getMessage("ITEMS_PURGE")));
      purgeMenuItem.addActionListener(this);
   }
   
   public DocumentTabs getController()		{ return controller; }
   
   // Callback for ActionListener
   
   @Override
   public void actionPerformed(final ActionEvent event)
   {
   	Object source = event.getSource();
   
      if (source==layerCombo)
      {
         updateDefaultsBox();
         // Reads the layer from the desk's items rather than from the combo, so the freeze box
         // follows whatever layer the desk reports as selected.
         setFreezeSelected(desk.getItems().getSelectedNttLayer());
      }
   
      else if (source==colorCombo || source==linetypeCombo || source==filltypeCombo || source==fontCombo)
      {
         updateDefaultsBox();
      }
   
      else if (source==freezeBox)
      {
         toggleFreezeLayer();
      }
   
      else if (source==defaultsBox)
      {
         // Each index change fires the combo's own action event, which re-enters this method and
         // calls updateDefaultsBox, so the box ends up checked again even if this click cleared
         // it.
         setLayerIndex(0);
         setColorIndex(0);
         setLinetypeIndex(0);
         setFilltypeIndex(0);
         setFontIndex(0);
      }
   
      else if ((source==purgeMenuItem || source==purgeButton) && !controller.anyBusy())
      {
         desk.getItems().purge(owner);
         // Requests a collection so the memory freed by the purge can be reclaimed.
         System.gc();
      }
   }
   
   // Callback for JComboBox ListCellRenderer
   
   @Override
   public Component getListCellRendererComponent(JList list, Object value, int index,
                                                 boolean isSelected, boolean cellHasFocus)
   {
      Icon   icon;
      String text, tip;
   
      // A null value draws an empty, icon-less cell rather than failing on the cast below.
      if (value==null)
      {
         icon = null;
         text = "";
         tip  = null;
      }
      else
      {
         // Every non-null item is cast to JLabel; only its icon, text and tooltip are copied, not
         // its colors or font.
         icon = ((JLabel)value).getIcon();
         text =  ((JLabel)value).getText();
         tip  =  ((JLabel)value).getToolTipText();
      }
   
      Color background, foreground;
   
      // The list's selection colors are used for the highlighted row, its normal colors for the
      // rest, so the cell matches the popup's look.
      if (isSelected)
      {
         background = list.getSelectionBackground();
         foreground = list.getSelectionForeground();
      }
      else
      {
         background = list.getBackground();
         foreground = list.getForeground();
      }
   
      cellLabel.setIcon(icon);
      cellLabel.setText(text);
      cellLabel.setToolTipText(tip);
      cellLabel.setFont(list.getFont());
      cellLabel.setBackground(background);
      cellLabel.setForeground(foreground);
   
      return cellLabel;
   }
   
   //--------------------------------------------------------------------------
   // Private
   //--------------------------------------------------------------------------
   
   private void toggleFreezeLayer()
   {
      // While a document is busy the click is undone by restoring the checkbox from the layer's
      // actual state.
      if (controller.anyBusy())
      {
         setFreezeSelected(desk.getItems().getSelectedNttLayer());
         return;
      }
   
   	E_NttLayer layer = desk.getItems().getSelectedNttLayer();
   
   	// The default layer may never be frozen; the box is reset and a message explains why.
   	if (layer == E_NttLayer.DEFAULT)
   	{
         setFreezeSelected(layer);
         JOptionPane.showMessageDialog(owner, Messages.getMessage("ITEMS_FREEZE_NOLAY"));
   		return;
   	}
   
   	byte state = layer.getState();
   	boolean wasFrozen = (state & E_NttLayer.FREEZE_STATE)!=0;
   
   	// Flips only the FREEZE_STATE bit: a frozen layer loses it, an unfrozen one gains it, and
   	// every other state bit is left as it was.
   	layer.setState(wasFrozen? state & ~E_NttLayer.FREEZE_STATE : state | E_NttLayer.FREEZE_STATE);
   
      E_Display display = controller.TheCurrentDisplay();
      // No display may be current, so the repaint is skipped in that case.
      if (display != null)
         display.repaint();
   
      setFreezeSelected(layer);
   
   	// The explanatory message appears only when a layer becomes frozen, not when it is thawed.
   	if (!wasFrozen)
   		JOptionPane.showMessageDialog(owner, Messages.getMessage("ITEMS_FREEZE_MSG"));
   }
   
   /**
    * The checkbox is derived solely from the layer's freeze bit, so it can never drift from the
    * model's state.
    */
   public void setFreezeSelected(E_NttLayer layer)
   {
   	boolean selected = (layer.getState() & E_NttLayer.FREEZE_STATE)!=0;
      freezeBox.setSelected(selected);
   }
   
   //__________________________________________________________________________
   // Items
   
   public void setBlockIndex(int i)		{ blockCombo.setSelectedIndex(i); }
   public void setLayerIndex(int i)		{ layerCombo.setSelectedIndex(i); }
   /**
    * The extra repaint refreshes the color combo's custom-rendered swatch after the selection
    * changes.
    */
   public void setColorIndex(int i)			{ colorCombo.setSelectedIndex(i); colorCombo.repaint(); }
   public void setLinetypeIndex(int i)	{ linetypeCombo.setSelectedIndex(i); }
   public void setFilltypeIndex(int i)	{ filltypeCombo.setSelectedIndex(i); }
   public void setFontIndex(int i)		{ fontCombo.setSelectedIndex(i); }
   
   public int getBlockIndex()		{ return blockCombo.getSelectedIndex(); }
   public int getLayerIndex()		{ return layerCombo.getSelectedIndex(); }
   public int getColorIndex()		{ return colorCombo.getSelectedIndex(); }
   public int getLinetypeIndex()	{ return linetypeCombo.getSelectedIndex(); }
   public int getFilltypeIndex()	{ return filltypeCombo.getSelectedIndex(); }
   public int getFontIndex()		{ return fontCombo.getSelectedIndex(); }
   
   public void insertBlock   (E_Block    item, int index) { blockCombo   .insertItemAt(item.getName(), index); }
   public void insertLayer   (E_NttLayer     item, int index) { layerCombo   .insertItemAt(item.getName(), index); }
   public void insertColor   (E_NttColor     item, int index) { colorCombo   .insertItemAt(new ColorSwatch(item), index); }
   public void insertLinetype(E_Linetype item, int index) { linetypeCombo.insertItemAt(item.getName(), index); }
   public void insertFilltype(E_Filltype item, int index) { filltypeCombo.insertItemAt(item.getName(), index); }
   public void insertFont    (E_TextFont item, int index) { fontCombo    .insertItemAt(item.getName(), index); }
   
   public void removeBlock   (int index) { blockCombo   .removeItemAt(index); }
   public void removeLayer   (int index) { layerCombo   .removeItemAt(index); }
   public void removeColor   (int index) { colorCombo   .removeItemAt(index); }
   public void removeLinetype(int index) { linetypeCombo.removeItemAt(index); }
   public void removeFilltype(int index) { filltypeCombo.removeItemAt(index); }
   public void removeFont    (int index) { fontCombo    .removeItemAt(index); }
   
   private void updateDefaultsBox()
   {
   	// The block index is left out, so the defaults box ignores the block selection.
   	defaultsBox.setSelected(getLayerIndex()==0 && getColorIndex()==0 && getLinetypeIndex()==0 &&
   							getFilltypeIndex()==0 && getFontIndex()==0);
   }
}

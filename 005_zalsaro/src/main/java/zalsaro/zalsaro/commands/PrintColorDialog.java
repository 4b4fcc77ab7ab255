/*
 * Modal dialog that edits one print color entry: a line width typed as text and an RGB value
 * picked from the drawing's entity colors. The constructor fills the combo box from the desk items
 * and builds the form. editColor loads an entry, or keeps the last values when given null, then
 * blocks on the modal dialog. It returns a new E_PrintColor built from the edited values only when
 * OK closed it. actionPerformed records which control fired, tracks the chosen color, and lets OK
 * close only after applyWidth accepts the width; the same object also renders the combo items
 * through one reused label.
 */
package zalsaro.zalsaro.commands;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.LineBorder;

import zalsaro.common.gui.Form;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_PrintColor;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.swatch.ColorSwatch;
import zalsaro.zalsaro.tools.E_Desk;

class PrintColorDialog
implements ActionListener, ListCellRenderer
{
  private JDialog dialog;
  private JTextField widthField;
  private JComboBox<ColorSwatch> colorBox;
  private JLabel previewLabel;
  private JButton okButton;
  private JButton cancelButton;
  private Object source;
  private E_PrintColor color;

  PrintColorDialog(E_Desk desk, Component parent, String title)
  {
    colorBox = new JComboBox<>();
    E_Items items = desk.getItems();
    int cc = items.getNttColorCount();
    for (int i=0; i<cc; ++i)
    {
      colorBox.addItem(new ColorSwatch(items.getNttColor(i)));
    }
    buildDialog(parent, title);
    // Starts as E_PrintColor(0, 0). If the box has items, the rgb is taken from the selected item,
    // so an entry accepted without touching the box still matches a listed color.
    color = new E_PrintColor(0, 0);
    if (colorBox.getItemCount()>0)
      color.setRgb(((ColorSwatch) colorBox.getSelectedItem()).getColor().getRgb());
  }

  private void buildDialog(Component parent, String title)
  {
    Form f = new Form();
    dialog = f.newJDialog(parent, title, null, 41, 8);
    dialog.setModal(true);

    f.add(2, 2, 19, 1, new JLabel(Messages.getMessage("PRINT_COLOR_LW")), -1);
    widthField = (JTextField) f.add(22, 2, 19, 1, new JTextField(), -1);
    f.add(2, 4, 14, 1, new JLabel(Messages.getMessage("PRINT_COLOR_CLR")), -1);
    ((JComboBox) f.add(17, 4, 24, 1, colorBox, -1)).addActionListener(this);

    previewLabel = new JLabel();
    previewLabel.setOpaque(true);
    // The dialog renders the combo items itself; getListCellRendererComponent casts each item to
    // JLabel, so every ColorSwatch added above must be one.
    colorBox.setRenderer(this);
    okButton = (JButton) f.add(12, 7, 9, 1,
                               new JButton(Messages.getMessage("OK")), -1);
    okButton.addActionListener(this);
    cancelButton = (JButton) f.add(22, 7, 9, 1,
                               new JButton(Messages.getMessage("CANCEL")), -1);
    cancelButton.addActionListener(this);
    Form.setDefaultButton(dialog, okButton);
    Form.setEscapeButton(dialog, cancelButton);
  }

  E_PrintColor editColor(E_PrintColor pc)
  {
    if (pc!=null)
    {
      // When pc is null, the field, the selection and color all keep what the previous call left,
      // so a new entry starts from the last edited values.
      widthField.setText(Double.toString(pc.getWidth()));
      int rgb = pc.getRgb();
      int n = colorBox.getItemCount();
      for (int i=0; i<n; ++i)
      {
        if (rgb==((ColorSwatch) colorBox.getItemAt(i)).getColor().getRgb())
        {
          colorBox.setSelectedIndex(i);
          break;
        }
      }
      // Runs after the selection loop, so color keeps pc's rgb even when no listed color matches
      // it.
      color.set(pc); //Salva valores atuais.
    }
    // Reset before showing, so any close other than an accepted OK leaves source unequal to
    // okButton and the call returns null.
    source = null;
    dialog.setVisible(true);
    // setVisible blocks here until the modal dialog is hidden by actionPerformed or closed.
    return source==okButton ? new E_PrintColor(color):null;
  }

  void dismiss()  { dialog.dispose(); }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    source = e.getSource();
    // Combo changes also overwrite source, so source always holds the last control that fired.
    if (source==colorBox)
    {
      ColorSwatch cb = (ColorSwatch) colorBox.getSelectedItem();
      colorBox.setToolTipText(cb.getToolTipText());
      E_NttColor c = cb.getColor();
      colorBox.setBorder(new LineBorder(c.getColor(), 2));
      // Only the rgb follows the selection; the width is written to color only when OK passes
      // applyWidth.
      color.setRgb(c.getRgb());
    }
    else
    {
      if (source==okButton)
      {
        if (applyWidth()) dialog.setVisible(false);
      }
      else dialog.setVisible(false);  //Nao testa ser cancela para manter igual.
    }
  }

  private boolean applyWidth()
  {
    // w starts at 0, so text that fails to parse falls into the error branch. For example, "0.25"
    // is stored and closes the dialog, while "" or "-1" shows the message and keeps the dialog
    // open.
    double w = 0;
    String sw = widthField.getText();
    try
    {
      w = Double.parseDouble(sw);
    }
    catch (Exception ex)
    {
    }
    if (w<=0)
    {
      JOptionPane.showMessageDialog(dialog,
                                    Messages.getMessage("VALUE_NOT_VALID"));
      widthField.requestFocusInWindow();
      return false;
    }
    color.setWidth(w);
    return true;
  }

  /**
   * Inseri nome e icone de item no label.
   * {@inheritDoc}
   */
  @Override
  public Component getListCellRendererComponent(JList list,
                                                Object value,
                                                int index,
                                                boolean isSelected,
                                                boolean cellHasFocus)
  {
    Icon icon;
    String text, toolTipText;
    // A null value, such as an empty box, renders as a blank label with no icon or tooltip.
    if (value==null)
    {
      icon = null;
      text = "";
      toolTipText = null;
    }
    else
    {
      JLabel l = (JLabel) value;
      icon = l.getIcon();
      text = l.getText();
      toolTipText = l.getToolTipText();
    }
    Color background, foreground;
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
    // The same label is returned for every item, so all six properties are reset on each call to
    // avoid carrying over the previous item's look.
    previewLabel.setIcon(icon);
    previewLabel.setText(text);
    previewLabel.setToolTipText(toolTipText);
    previewLabel.setFont(list.getFont());
    previewLabel.setBackground(background);
    previewLabel.setForeground(foreground);
    return previewLabel;
  }
}

package zalsaro.common.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * General purposes dialog with an editable text and a list of history values.
 */
public class InputDialog implements ActionListener
{
  private String message;
  private String okText;
  private String cancelText;

  /**
   * The default history choices.
   */
  private Object items[];

  private boolean editable;

  // Impostati quando mostro il dialogo.
  private JDialog dialog;
  private Object source;

  /**
   * New input dialog with a editable text.
   * @param message the message to the user
   * @param okText the label for the yes-affermative button
   * @param cancelText the label for the cancel-abort button
   */
  public InputDialog(String message, String okText, String cancelText)
  {
    this.message    = message;
    this.okText     = okText;
    this.cancelText = cancelText;
    items = null;
    editable = false;
  }

  /**
   * Set the input text field to a combo-box with history.
   * @param editable if true the combo block will enable some hot editing
   * @param items the history choices, if any
   */
  public void setComboBox(boolean editable, Object[] items)
  {
    this.editable = editable;
    this.items    = items;
  }

  /**
   * Show this dialog modally.
   * @param parent the parent frame for the dialog
   * @param text the initial text to edit
   * @return the input, or null if cancelled.
   */
  @SuppressWarnings("unchecked")
  public Object show(Component parent, String text)
  {
    // A 41 by 8 grid: the message is on row 2 and the edit field on row 4, both from column 2 and
    // 39 columns wide.
    int cols = 41;
    int rows = 8;
    Form form = new Form();
    dialog = form.newJDialog(parent,"",null,cols,rows);
    int line = 2;
    int colStart = 2;
    form.add(colStart,line,cols-colStart,1,new JLabel(message),-1);
    line += 2;

    // Edit field...
    JComponent edit;
    if( items == null )
      edit = new JTextField(text);
    else
    {
      // For a non-editable combo, JComboBox leaves the selection unchanged when the text is not
      // among the items.
      edit = new JComboBox(items);
      ((JComboBox)edit).setEditable(editable);
      ((JComboBox)edit).setSelectedItem(text);
    }
    form.add(colStart,line,cols-colStart,1,edit,-1);

    line += 3; // -> 7
    // Two buttons 9 columns wide at columns 12 and 22, with one column between them.
    colStart = 12;
    final int boxWidth = 9;

    // Buttons.
    JButton buttonOK = (JButton)form.add(colStart,line,boxWidth,1,new JButton(okText),-1);
    buttonOK.addActionListener(this);
    colStart += boxWidth+1;
    JButton buttonCancel = (JButton)form.add(colStart,line,boxWidth,1,new JButton(cancelText),-1);
    buttonCancel.addActionListener(this);

    Form.setDefaultButton(dialog,buttonOK);
    Form.setEscapeButton(dialog,buttonCancel);

    // Reset before showing, so closing through the window frame leaves source null and returns
    // null.
    source = null;
    dialog.setModal(true);
    // Modal: blocks until actionPerformed hides the dialog or the user closes it. ESC clicks
    // Cancel.
    dialog.setVisible(true);
    dialog.dispose();

    if( source != buttonOK )
      return null;
    // An editable combo can return the typed text. Otherwise the result is the chosen item object.
    return edit instanceof JTextField ? ((JTextField)edit).getText() : ((JComboBox)edit).getSelectedItem();
  }

  public void actionPerformed(ActionEvent event)
  {
    // Either button hides the dialog; show() then compares the source with buttonOK by identity.
    source = event.getSource();
    dialog.setVisible(false);
  }
}

/*
 * Command that shows the paper's print color entries in a table and writes edits back only on OK.
 * Each row shows a color sample, its RGB text and its width. editPrintColors wraps a working copy
 * of the display's paper in ColorTableModel, runs its modal dialog, and on OK copies the entries
 * back with copyPcs. ColorTableModel is the table model, the renderer of the sample column and the
 * editor of the width column. Starting a width edit or pressing update opens one shared
 * PrintColorDialog, and its result goes into both the paper copy and a parallel list of sample
 * panels. Dialog size and position are kept in static fields across openings.
 */
package zalsaro.zalsaro.commands;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import zalsaro.common.gui.Form;
import zalsaro.common.gui.WrapLayout;
import zalsaro.common.util.XArray;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_PrintColor;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

class PrintColorTableCommand extends E_Command
{
  @Override
  public void start(E_Desk desk, E_Control control, E_Display display)
  {
    Component parent = control.getParentComponent();
    editPrintColors(desk, parent, getText(), display);
  }

  /**
   * Edits print colors with dialog.
   * @param desk teh desk;
   * @param parent dialog parent component;
   * @param title dialog title;
   * @param display drawing display.
   * @return true of okButton clicked.
   */
  static boolean editPrintColors(E_Desk desk, Component parent, String title,
                                 E_Display display)
  {
    E_Paper source = display.getPaper();
    // The model works on its own copy of the paper, so nothing in the display changes while the
    // dialog is open.
    E_Paper currentPaper = new ColorTableModel(desk, parent, title, source).
                                                                 showDialog();
    boolean ok = currentPaper!=null;
    // Entries are copied back only on OK; cancel or closing the window leaves the displayed
    // paper's entries as they were.
    if (ok) display.getPaper().copyPcs(currentPaper);
    return ok;
  }

  private static class ColorTableModel
  extends AbstractTableModel
  implements ActionListener, ComponentListener, ListSelectionListener,
             TableCellEditor, TableCellRenderer
  {
    E_Paper paper;
    /**
     * One JPanel per row, in the same order as the paper's entries. Indexes must stay in step with
     * paper, so every insert and remove below touches both.
     */
    XArray panels;
    JDialog dialog;
    JTable table;
    JButton okButton;
    JButton cancelButton;
    JButton updateButton;
    JButton removeButton;
    Object source;
    E_Desk desk;
    PrintColorDialog colorDialog;

    /**
     * Static, so every table dialog opens where the last one was moved; null until the first move,
     * which makes the dialog center on its parent.
     */
    static Point lastLocation = null;
    static Dimension lastSize = Form.createDimensionByScreen(9, 3, 5);

    ColorTableModel(E_Desk desk, Component parent, String title, E_Paper paper)
    {
      int n = paper.pcsSize();
      panels = new XArray(n, true);
      for (int i=0; i<n; ++i)
      {
        // Each sample panel's background is the entry's rgb; column 1 reads its RGB text back from
        // this background.
        int rgb = paper.getPc(i).getRgb();
        JPanel p = new JPanel(null, false);
        p.setBackground(new Color(rgb));
        panels.add(p);
      }
      //Copia editada; o original so muda ao confirmar.
      this.paper = new E_Paper(paper, true);
      buildDialog(parent, title);
      this.desk = desk;
      // The color dialog is created on first use in editRow and disposed in showDialog.
      colorDialog = null;
    }

    private void buildDialog(Component parent, String title)
    {
      dialog = Form.createJDialog(parent, title);
      dialog.setModal(true);
      table = new JTable(this);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      TableColumnModel columns = table.getColumnModel();
      columns.getColumn(0).setCellRenderer(this);
      // Column 2's editor does no in-place editing; starting an edit there calls editRow, which
      // opens the modal color dialog.
      columns.getColumn(2).setCellEditor(this);
      table.getSelectionModel().addListSelectionListener(this);
      JPanel buttonsPanel = new JPanel(new WrapLayout(5, 5, WrapLayout.VERTICAL_RESIZE));
      okButton = (JButton) buttonsPanel.add(new JButton(Messages.
                                                              getMessage("OK")));
      okButton.addActionListener(this);
      cancelButton = (JButton) buttonsPanel.add(new JButton(Messages.
                                                          getMessage("CANCEL")));
      cancelButton.addActionListener(this);
      updateButton = (JButton) buttonsPanel.add(new JButton(Messages.
                                                getMessage("PRINT_COLOR_UPDATE")));
      updateButton.addActionListener(this);
      removeButton = (JButton) buttonsPanel.add(new JButton(Messages.
                                               getMessage("PRINT_COLOR_REMOVE")));
      removeButton.addActionListener(this);
      // Enabled only while a row is selected, via valueChanged.
      removeButton.setEnabled(false);

      dialog.add(new JScrollPane(table));
      dialog.add(buttonsPanel, BorderLayout.SOUTH);
      dialog.setSize(lastSize);
      if (lastLocation==null) dialog.setLocationRelativeTo(parent);
      else dialog.setLocation(lastLocation);
      dialog.addComponentListener(this);
    }

    E_Paper showDialog()
    {
      source = null;
      dialog.setVisible(true);
      // Runs once the modal dialog is hidden; the child color dialog is disposed with it when it
      // was created.
      dialog.dispose();
      if (colorDialog!=null) colorDialog.dismiss();
      // Returns the edited copy on OK, and null for cancel or a window close.
      return source==okButton ? paper:null;
    }

    @Override
    public int getRowCount()
    {
      return paper.pcsSize();
    }

    @Override
    public int getColumnCount()
    {
      return 3;
    }

    @Override
    public String getColumnName(int col)
    {
      switch (col)
      {
        case 0:
              return "";
        case 1:
              return "RGB";
      }
      // Any column other than 0 and 1 gets the width header, with the paper's unit in the text.
      E_Paper.Unit unit = paper.getUnit();
      return Messages.getMessage("PRINT_COLOR_WIDTH", unit);
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
      return col==2;
    }

    @Override
    public Object getValueAt(int row, int col)
    {
      switch (col)
      {
        case 0:
              // Column 0's value is the sample panel itself, which the renderer returns unchanged.
              return panels.get(row);
        case 1:
              // Example: a panel made from rgb 0xFF8000 gives "255, 128, 0".
              Color c = ((JPanel) panels.get(row)).getBackground();
              return c.getRed()+", "+c.getGreen()+", "+c.getBlue();
      }
      return paper.getPc(row).getWidth();
    }

    /**
     * Retorna component da celula para ser mostrado no paint.
     * @param table tabela;
     * @param value valor da celula;
     * @param isSelected true se eh selecionado;
     * @param hasFocus true se tem foco de selecao;
     * @param row linha selecionada;
     * @param column coluna selecionada.
     * @return o componente para ser desenhado.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                boolean isSelected,
                                                boolean hasFocus,
                                                int row, int column)
    { // Configura retangulo com cor usada.
      // value is the sample panel from getValueAt column 0, drawn as it is.
      return (Component) value;
    }

    /**
     * Configura editor da celula.
     * @param table tabela;
     * @param value valor da celula;
     * @param isSelected true se eh selecionado;
     * @param row linha selecionada;
     * @param column coluna selecionada.
     * @return o componente para ser desenhado.
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
                                                boolean isSelected,
                                                int row, int column)
    {
      // The color dialog opens only if the row is selected. With null returned, no editor
      // component is shown; the result is applied by editRow instead of through
      // getCellEditorValue.
      if (isSelected) editRow(row);
      return null;
    }

    /**
     * Retorna o valor da celula.
     * @return o objeto usado pelo editor.
     */
    @Override
    public Object getCellEditorValue()
    {
      return null;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent)
    {
      // Any event may start editing, so a single click on a width cell opens the color dialog.
      return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent)
    {
      return true;
    }

    /**
     * Termina o aditor dando certo.
     * @return true.
     */
    @Override
    public boolean stopCellEditing()
    {
      return true;
    }

    @Override
    public void cancelCellEditing()
    {
    }
    
    @Override
    public void addCellEditorListener(CellEditorListener l)
    {
    }

    @Override
    public void removeCellEditorListener(CellEditorListener l)
    {
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {//Enable removeButton.
      ListSelectionModel lsm = (ListSelectionModel) e.getSource();
      // getMinSelectionIndex is -1 when the selection is empty, which disables remove.
      removeButton.setEnabled(lsm.getMinSelectionIndex()!=-1);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Sources other than update and remove, that is OK and Cancel, hide the dialog, ending
      // showDialog's wait; showDialog then tells them apart through source.
      source = e.getSource();
      if (source==updateButton)
      {
        // With no selected row, getSelectedRow gives -1, which makes editRow add a new entry.
        editRow(table.getSelectedRow());
      }
      else if (source==removeButton)
      {
        // The remove button is enabled only with a selection, so row is at least 0 here; paper and
        // panels drop the same index.
        int row = table.getSelectedRow();
        paper.removePc(row);
        panels.remove(row);
        fireTableRowsDeleted(row, row);
      }
      else dialog.setVisible(false);  //Nao testa ser cancela para manter igual.
    }

    void editRow(int row)
    {
      if (colorDialog==null)
      {
        // Parented to this table dialog and titled with the update button's text.
        colorDialog = new PrintColorDialog(desk, dialog, updateButton.getText());
      }
      // A negative row passes null, so the color dialog starts from its last values and the result
      // is added as a new entry.
      E_PrintColor pc = row>=0 ? paper.getPc(row):null;
      pc = colorDialog.editColor(pc);
      if (pc==null) return;
      // A negative return is treated as an insertion at -row-1 and any other value as the index of
      // a replaced entry. For example, -1 inserts at row 0 and -3 at row 2.
      row = paper.updatePc(pc);
      boolean n = row<0;
      JPanel p;
      if (n)
      {
        row = -row-1;
        p = new JPanel(null, false);
        panels.add(row, p);
      }
      else p = (JPanel) panels.get(row);
      p.setBackground(new Color(pc.getRgb()));
      // New rows need an insert event so JTable grows; replaced rows only repaint the width cell.
      if (n) fireTableRowsInserted(row, row);
      else fireTableCellUpdated(row, 2);
      // Selects the edited or inserted row, which also enables the remove button through
      // valueChanged.
      table.setRowSelectionInterval(row, row);
    }

    @Override
    public void componentResized(ComponentEvent ce)
    {
      Component c = ce.getComponent();
      // lastSize is mutated in place, so the static Dimension always holds the latest size for the
      // next dialog.
      lastSize.width = c.getWidth();
      lastSize.height = c.getHeight();
    }

    @Override
    public void componentMoved(ComponentEvent ce)
    {
      // The Point is allocated on the first move and then reused; getLocation fills it in place.
      if (lastLocation==null) lastLocation = new Point();
      ce.getComponent().getLocation(lastLocation);
    }

    @Override
    public void componentShown(ComponentEvent ce)  {}
    @Override
    public void componentHidden(ComponentEvent ce)  {}
  }
}

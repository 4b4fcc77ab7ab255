/*
 * Command that shows a modal print preview of the display's paper, with controls to print, switch
 * to black and white, edit print colors, move or resize the paper, or close. start builds the
 * dialog and then loops. Whenever the position or size button closes it, the matching command runs
 * with the dialog hidden, the preview's paper copy is rebuilt, and the dialog is shown again. Any
 * other close ends the loop. After disposal, a PrintCommand runs only if the print button closed
 * the dialog, with its mode chosen from the preview's color mode. Dialog size and position persist
 * in static fields.
 */
package zalsaro.zalsaro.commands;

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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import zalsaro.common.gui.Form;
import zalsaro.common.gui.WrapLayout;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

public class PrintDialog
extends E_Command
implements ActionListener, ComponentListener
{
  private E_Desk desk;
  private JDialog dialog;
  private Object source;
  private JButton printButton;
  private JButton colorsButton;
  private JButton positionButton;
  private JButton sizeButton;
  private JButton closeButton;
  private JCheckBox blackWhiteBox;
  private PreviewPanel preview;

  private static Point lastLocation = null;
  private static Dimension lastSize = Form.createDimensionByScreen(9, 8, 6);
  
  /**
   * Start method called at command starts.
   * @param desk drawing Desktop;
   * @param control drawing controller;
   * @param display drawing display for view.
   */
  @Override
  public void start(E_Desk desk, E_Control control, E_Display display)
  {
    this.desk = desk;
    WrapLayout flowLayout = new WrapLayout(5, 5);
    JPanel topPanel = new JPanel(flowLayout);
    printButton = (JButton) topPanel.add(new JButton(Messages.
                                        getMessage("PRINT")));
    blackWhiteBox = (JCheckBox) topPanel.add(
                      new JCheckBox(Messages.
                            getMessage("PRINT_BW")));
    colorsButton = (JButton) topPanel.add(
                      new JButton(Messages.
                            getMessage("FILE2_PRINT_COLORS")));
    // The print colors button is enabled only while black and white is checked, as set in
    // actionPerformed.
    colorsButton.setEnabled(false);
    JPanel bottomPanel = new JPanel(flowLayout);
    bottomPanel.add(
              new JLabel(Messages.getMessage("PRINT_PAPER")));
    positionButton =
                   (JButton) bottomPanel.add(new JButton(Messages.
               getMessage("PRINT_POSITION")));
    sizeButton = (JButton) bottomPanel.add(new JButton(Messages.
                                       getMessage("PRINT_SIZE")));
    bottomPanel.add(new JSeparator(SwingConstants.VERTICAL));
    closeButton = (JButton) bottomPanel.add(new JButton(Messages.
                                       getMessage("CLOSE")));
    // The preview starts in color mode, which matches the unchecked black and white box.
    preview = new PreviewPanel(display, false);
    Component parent = control.getParentComponent();
    dialog = Form.createJDialog(parent, getText());
    printButton.addActionListener(this);
    blackWhiteBox.addActionListener(this);
    colorsButton.addActionListener(this);
    closeButton.addActionListener(this);
    positionButton.addActionListener(this);
    sizeButton.addActionListener(this);
    Form.setEscapeButton(dialog, closeButton);
    dialog.setSize(lastSize);
    if (lastLocation==null) dialog.setLocationRelativeTo(parent);
    else dialog.setLocation(lastLocation);
    dialog.addComponentListener(this);
    dialog.add(preview);
    dialog.add(topPanel, BorderLayout.NORTH);
    dialog.add(bottomPanel, BorderLayout.SOUTH);

    dialog.setModal(true);
    do
    {
      // Reset on each pass, so closing the window leaves null and ends the loop without printing.
      source = null;
      dialog.setVisible(true);
      if (source==positionButton)
      {
        E_Command cmd = new PrintCommand(PrintCommand.MODE_POSITION);
        // Runs while the preview dialog is hidden, so the position command can take input from the
        // drawing display.
        cmd.start(desk, control, display);
      }
      else
      {
        if (source==sizeButton)
        {
          E_Command cmd = new PrintSizeCommand();
          cmd.start(desk, control, display);
        }
        else break;
      }
      // The position and size commands change the display's paper, so the preview takes a new copy
      // and outline before it reappears.
      preview.rebuildPaper();
    } while (!false);
    dialog.dispose();
    if (source==printButton)
    {
      // colorMode 1 selects MODE_PAPER; 2, set by the black and white box, selects
      // MODE_PAPER_COLOR.
      int mode = preview.colorMode==1 ? PrintCommand.MODE_PAPER:
                                        PrintCommand.MODE_PAPER_COLOR;
      E_Command cmd = new PrintCommand(mode);
      cmd.start(desk, control, display);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Any source other than the check box and the colors button hides the dialog; start's loop
    // then reads source to choose the next step.
    source = e.getSource();
    if (source==blackWhiteBox)
    {
      boolean bw = blackWhiteBox.isSelected();
      colorsButton.setEnabled(bw);
      // Only the preview's color mode changes here; the print mode is read from it after the
      // dialog closes.
      preview.setBlackAndWhite(bw);
      preview.repaint();
    }
    else
    {
      if (source==colorsButton)
      {
        boolean ok = PrintColorTableCommand.
                                      editPrintColors(desk, dialog, 
                                                      MenuApplication.ActionId.FILE2_PRINT_COLORS.toString(),
                                                      preview.display);
        // The preview is repainted only when the color table was closed with OK.
        if (ok) preview.repaint();
      }
      else dialog.setVisible(false);  //Nao testa ser cancela para manter igual.
    }
  }

  @Override
  public void componentResized(ComponentEvent e)
  {
    Component c = e.getComponent();
    // lastSize is mutated in place, so the static Dimension carries the latest size to the next
    // dialog.
    lastSize.width = c.getWidth();
    lastSize.height = c.getHeight();
  }

  @Override
  public void componentMoved(ComponentEvent e)
  {
    if (lastLocation==null) lastLocation = new Point();
    e.getComponent().getLocation(lastLocation);
  }

  @Override
  public void componentShown(ComponentEvent e) {}
  @Override
  public void componentHidden(ComponentEvent e) {}

  /**
   * Coloca preview de layout da impress√£o.
   */
  private static class PreviewPanel
  extends JPanel
  {
    E_Display display;
    E_Dwg dwg;
    E_Paper paper;
    int colorMode;

    PreviewPanel(E_Display display, boolean blackAndWhite)
    {
      // The null layout is used because the panel only paints the view and holds no child
      // components.
      super(null, false);
      setBackground(Color.WHITE);
      setForeground(Color.BLACK);
      this.display = display;
      dwg = new E_Dwg();
      rebuildPaper();
      setBlackAndWhite(blackAndWhite);
    }

    private void rebuildPaper()
    {
      // The preview keeps its own paper copy, taken from the display's paper at construction and
      // after each position or size change.
      paper = new E_Paper(display.getPaper(), false);
      dwg.clear();
      PrintCommand.buildPaperOutline(paper, dwg);
    }

    private void setBlackAndWhite(boolean blackAndWhite)
    {
      //Modo de cor: 2 = preto e branco, 1 = cores.
      this.colorMode = blackAndWhite ? 2:1;
    }

    @Override
    protected void paintComponent(Graphics gr)
    {
      super.paintComponent(gr);
      //Desenha o desenho na vista do paper.
      double w = getWidth();
      double h = getHeight();
      // Two passes over the same size and paper view: first the drawing in the chosen color mode,
      // then the paper outline in the panel's foreground on its background.
      E_Display.drawView(gr, true, display, w, h, paper, false, colorMode);
      //Desenha o contorno do paper.
      E_Display.drawView(gr, true, dwg, w, h, paper, false, getBackground(), getForeground(), null);
    }
  }
}

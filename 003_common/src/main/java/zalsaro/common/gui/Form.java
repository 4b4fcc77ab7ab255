package zalsaro.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Form to asseble JDialogs and JPanels.
 */
public class Form implements LayoutManager
{
  //////////////////////////////// instance fields

  /**
   * The container.
   */
  private Container container;

  /**
   * Width of a grid column (px): two thirds of the font height.
   */
  private float unitWidth;

  /**
   * Height of a grid row (px): the font height.
   */
  private int   unitHeight;

  /**
   * The gap, or border/spacing.
   */
  private int   gap;

  /**
   * The minimum JPanel dimension. 
   */
  private Dimension minimumSize;

  ///////////////////////////////// static fields

  private static Insets dialogInsets = null;

  //////////////////////////////// dialogs ////////////////////////////////

  public JDialog newJDialog(Component parent, String title, Point location, int colsWidth, int rows)
  {
    // The content pane gets a null layout, so the bounds that add() and addBox() set are kept as
    // given.
    JDialog dialog = createJDialog(parent,title);
    dialog.setResizable(false);
    initContainer(dialog.getContentPane(),null);
    placeDialog(dialog,location,colsWidth,rows,parent);
    return dialog;
  }

  private void placeDialog(JDialog dialog, Point location, int colsWidth, int rows, Component parent)
  {
    // Example: a font height of 15 gives unitWidth 10 and gap 5, so 41 columns are 410 px and 8
    // rows are 120 px.
    int w = Math.round(colsWidth * unitWidth);
    int h = rows * unitHeight;
    // Decoration insets are measured once, from a throwaway dialog shown briefly so that its
    // insets are real. They are cached in a static field and reused for every later dialog.
    if( dialogInsets == null )
    {
      JDialog d = new JDialog((Frame)null,":-)");
      d.setLocationRelativeTo(null);
      d.setVisible(true);
      dialogInsets = d.getInsets();
      d.dispose();
    }
    // The insets are added so that the content area, not the whole window, is exactly w by h.
    dialog.setSize(w + dialogInsets.left + dialogInsets.right,h + dialogInsets.top + dialogInsets.bottom);
    
    if( location != null )
      dialog.setLocation(location);
    else
      dialog.setLocationRelativeTo(parent);
  }

  ///////////////////////////// JPanel //////////////////////////////

  public void initJPanel(int colsWidth, int rows, JPanel panel)
  {
    // The panel is laid out by this form. Preferred and minimum size both report minimumSize, and
    // layoutContainer moves nothing, so the bounds set by add() stay.
    initContainer(panel,this);
    minimumSize = new Dimension(Math.round(colsWidth * unitWidth),rows * unitHeight);
  }

  ////////////////////////// mapping methods //////////////////////////////

  /**
   * Initialize the container for further additions.
   * @param container the target container
   * @param layout the linked layout manager, or null for none.
   */
  public void initContainer(Container container, LayoutManager layout)
  {
    // One form serves one container at a time: later add() and addBox() calls go to the most
    // recently initialised container.
    this.container = container;
    this.container.setLayout(layout);
    initMetrics(container);
  }

  private void initMetrics(Container container)
  {
    // The grid is taken from the container's font at this moment, so a later font change does not
    // rescale it.
    unitHeight = fontHeight(container);
    gap        = gapFor(unitHeight);
    unitWidth  = unitWidthFor(unitHeight);
  }

  private static int fontHeight(Container c)
  {
    return c.getFontMetrics(c.getFont()).getHeight();
  }

  private static int gapFor(float unitHeight)
  {
    // Example: a height of 16 gives 5.33, rounded to 5.
    return Math.round(unitHeight/3);
  }

  private static float unitWidthFor(float unitHeight)
  {
    return unitHeight*2/3;
  }

  /**
   * Columns and rows count from 1. The bounds reach one gap above and below the rows, so a 1-row
   * component with font height 15 and gap 5 at row 2 gets y=10 and h=25. An index of -1 appends.
   */
  public Component add(int colStart, int rowStart, int colsWidth, int rowsHeight, Component component, int index)
  {
    int h = unitHeight;
    int x = Math.round((colStart-1) * unitWidth);
    int y = (rowStart-1)*h - gap;

    int w = Math.round(colsWidth *  unitWidth);
    h = rowsHeight * h + gap+gap;

    component.setBounds(x,y,w,h);

    return container.add(component, index);
  }

  public JLabel addBox(int colStart, int rowStart, int colsWidth, int rowsHeight, Border border, int index)
  {
    int h = unitHeight;
    int x = Math.round((colStart-1) * unitWidth);
    // Unlike add(), a box covers its rows exactly, with no gap above or below.
    int y = (rowStart-1)*h;

    int w = Math.round(colsWidth * unitWidth);
    h = rowsHeight * h;

    JLabel label = new JLabel();
    label.setBorder(border);
    label.setBounds(x,y,w,h);

    container.add(label, index);
    return label;
  }

  /////////////////////////////// LayoutManager /////////////////////////////

  public void addLayoutComponent(String name, Component comp){}

  public void removeLayoutComponent(Component comp){}

  public Dimension preferredLayoutSize(Container parent)
  {
    // Preferred size equals minimum size, which stays null until initJPanel has run.
    return minimumLayoutSize(null);
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return minimumSize;
  }

  public void layoutContainer(Container parent){}

  /////////////////////////////// static methods /////////////////////////////

  /**
   * Helper method to create a JDialog sized on the form grid.
   * @param parent the container for the JDialog
   * @param title the title
   * @param location if not null, it is the position of the JDialog, otherwise the cantered position will be use
   * @param colsWidth just the width of the JDialog
   * @param rows just the height of the JDialog
   * @return the new dialog
   * */
  public static JDialog createJDialog(Component parent, String title, Point location, int colsWidth, int rows)
  {
    // This sizes and places the dialog on the grid of its content pane font, but leaves the
    // content pane's layout manager as it is.
    JDialog dialog = createJDialog(parent,title);
    Form form = new Form();
    form.initMetrics(dialog.getContentPane());
    form.placeDialog(dialog,location,colsWidth,rows,parent);
    return dialog;
  }

  public static JDialog createJDialog(Component parent, String title)
  {
    // A parent that is not a window is replaced by its window ancestor. A null parent gives an
    // unowned dialog.
    Window window = parent == null || parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent);
    // A null title is taken from the owner frame or dialog. Without an owner it stays null.
    if( title == null && window != null )
      if( window instanceof Frame )
        title = ((Frame)window).getTitle();
      else if( window instanceof Dialog )
        title = ((Dialog)window).getTitle();
    return new JDialog(window,title);
  }

  public static void setDefaultButton(JDialog dialog, final JButton button)
  {
    dialog.getRootPane().setDefaultButton(button);
  }

  /**
   * Set the <i>ESC</i> key to imulate a button click, thus close the dialog
   * @param dialog the dialog
   * @param button the ESC alias
   */
  public static void setEscapeButton(final JDialog dialog, final JButton button)
  {
    KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    setAction(dialog,escape,new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        button.doClick();
      }
    });
  }

  /**
   * Add the key binding to close the dialog at <i>ESC</i>.
   * @param dialog the dialog
   */
  public static void setEscapeAction(final JDialog dialog)
  {
    KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    setAction(dialog,escape,new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        dialog.setVisible(false);
      }
    });
  }

  public static void setAction(JDialog dialog, KeyStroke key, AbstractAction action)
  {
    // The binding is named after the action's class. Each anonymous class has its own name, and
    // binding the same class again on one dialog replaces the earlier action.
    String name = action.getClass().getName();
    JRootPane root = dialog.getRootPane();
    root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key,name);
    root.getActionMap().put(name,action);
  }

  public static Dimension createDimensionByScreen(int proportion, int rows, int colsWidth)
  {
    // 2D effettive sullo schermo
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    // The screen height is split into 'proportion' tiles. Example: a height of 1080 with
    // proportion 30 gives 36 px tiles, so 10 rows are 360 px.
    double dimTile = (double) dim.height / proportion;

    dim.width  = (int)Math.rint(dimTile * colsWidth);
    dim.height = (int)Math.rint(dimTile * rows);
    return dim;
  }

  public static void setColsRows(JComponent comp, int colsWidth, int rows)
  {
    int h = fontHeight(comp);
    // The height matches what add() gives a component: rows times the font height plus a gap above
    // and below.
    setDimension(comp,Math.round(colsWidth  * unitWidthFor(h)),rows * h + gapFor(h)*2);
  }

  public static void setDimension(JComponent comp, int width, int height)
  {
    Dimension dim = new Dimension(width,height);
    // Setting minimum, maximum and preferred to the same value pins the size under layouts that
    // honour them.
    comp.setMinimumSize(dim);
    comp.setMaximumSize(dim);
    comp.setPreferredSize(dim);
  }
}

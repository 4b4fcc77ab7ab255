package zalsaro.zalsaro.commands;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_View;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;

/**
 * Command to chose paper to print or to prepare paper to print.
 * If chosing directly to print staring with drawing view or with default paper,
 * command only launch the printer job.
 * If command is launched to prepare a paper to print, program asks for
 * the center of paper.
 */
public class PrintCommand extends E_Command
                       implements Printable, E_Drag
{
  /**
   * Fixed at construction. It decides whether start prints, positions the paper or only shows a
   * message.
   */
  private int mode;
  private E_Dwg paperFrame;
  private E_Vt origin;
  private E_Display display;

  /**
   * Shared by every outline that buildPaperOutline makes, including the preview in PrintDialog.
   */
  private static final E_Linetype frameLinetype =
                            new E_Linetype("_", 1, 0.375, false, 0, 0);

  public static final int MODE_VIEW = 0;
  public static final int MODE_PAPER = 1;
  public static final int MODE_PAPER_COLOR = 2;
  public static final int MODE_POSITION = 3;
  public static final int MODE_IMAGE = 4;

  /**
   * Creates the command.
   * @param mode defines how command operates:<ul>
   * <li>{@link #MODE_VIEW} = 0:only launch printer job to print drawing view;</li>
   * <li>{@link #MODE_PAPER} = 1: only launch printer job to print default paper;</li>
   * <li>{@link #MODE_PAPER_COLOR} = 2: only launch printer job to print default paper in
   * black and white;</li>
   * <li>{@link #MODE_POSITION} = 3: asks for center of paper
   * and define paper position in active view;</li>
   * <li>{@link #MODE_IMAGE} = 4: only shows a message.</li></ul>
   */
  public PrintCommand(int mode)
  {
    // The third flag is true only for MODE_POSITION, the one mode that takes cursor input through
    // this object as E_Drag.
    super(false, false, mode==MODE_POSITION);
    this.mode = mode;
  }

  /**
   * Starts command.
   * @param desk drawing desk;
   * @param control drawing controller;
   * @param display drawing display for view.
   */
  @Override
  public void start(E_Desk desk, E_Control control, E_Display display)
  {
    // MODE_POSITION and MODE_IMAGE return before display is stored, so print() is reached only in
    // MODE_VIEW, MODE_PAPER and MODE_PAPER_COLOR.
    switch (mode)
    {
      case MODE_POSITION:
            positionPaper(control, display);
            return;
      case MODE_IMAGE:
            JOptionPane.showMessageDialog(control.getParentComponent(),
                                          Messages.getMessage("PRINT_IMAGE"));
            return;
    }
    this.display = display;
    //Cria um objeto trabalho da impress√£o.
    PrinterJob pj = PrinterJob.getPrinterJob();
    //Nome do trabalho de impressao.
    pj.setJobName("ZalsaRo");
    // The view is printed with the printer's default page format. The paper modes build the page
    // from E_Paper instead.
    if (mode==MODE_VIEW)
    {
      pj.setPrintable(this);
    }
    else
    {
      E_Paper paper = this.display.getPaper();
      E_Paper.Unit unit = paper.getUnit();
      double w = paper.getWidth();
      double h = paper.getHeight();
      // java.awt.print.Paper takes sizes in points of 1/72 inch.
      w = unit.convertToPts(w);
      h = unit.convertToPts(h);
      // Paper is always given upright (width not above height), and landscape is set through the
      // orientation. For example, 842 x 595 pt becomes 595 x 842 with LANDSCAPE.
      boolean ls = w>h;
      if (ls)
      {
        double t = w;
        w = h;
        h = t;
      }
      Paper p = new Paper();
      p.setSize(w, h); //Area fisica de impressao (em pontos).

      // A half-inch margin on every side. Each side must exceed 72 pt or the imageable size goes
      // negative. For example, 595 pt wide gives 523 pt imageable.
      double mrg = 36; //Margens em pontos.

      p.setImageableArea(mrg, mrg, w-2*mrg, h-2*mrg);
      PageFormat pf = new PageFormat();
      pf.setPaper(p);
      if (ls) pf.setOrientation(PageFormat.LANDSCAPE);

      pj.setPrintable(this, pf);
    }
    // Nothing is printed when the user closes the printer dialog without confirming.
    if (pj.printDialog())
    {
      try
      {
        pj.print();
      }
      catch (Exception ex)
      {
        JOptionPane.showMessageDialog(control.getParentComponent(), ex.toString(),
                                      getText(), JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Method from Printable class. Draws view to be printed.
   * @param gr graphics;
   * @param pf pageformat;
   * @param pi page index (one page only).
   * @return 0 = success; 1 = no such page.
   * @throws PrinterException on error.
   */
  @Override
  public int print(Graphics gr, PageFormat pf, int pi) throws PrinterException
  {
    // There is always exactly one page; any index above 0 ends the job.
    if (pi>0) return Printable.NO_SUCH_PAGE;
    E_View view;
    boolean ax;
    switch (mode)
    {
      // Only the view mode honours the display's YZ inversion. The paper modes always draw with it
      // off.
      case MODE_VIEW:
            view = new E_Viewport(display.getViewport());
            ax = display.isYZInverted();
            break;
      default:
            view = new E_Paper(display.getPaper(), false);
            ax = false;
    }
    //Modo de cor: 2 = preto e branco, 1 = cores.
    int cm = mode==MODE_PAPER_COLOR ? 2 : 1;
    // The full page size, not the imageable area, is handed to drawView.
    double w = pf.getWidth();
    double h = pf.getHeight();
    E_Display.drawView(gr, true, display, w, h, view, ax, cm);
    return Printable.PAGE_EXISTS;
  }

  /**
   * Positions paper in view.
   * Asks for paper position and draws paper being positioned.
   * @param control drawing controller;
   * @param display drawing display for view.
   */
  private void positionPaper(E_Control control, E_Display display)
  {
    // A working copy used only for the preview. The display's own paper changes only after the
    // input is confirmed.
    E_Paper paper = new E_Paper(display.getPaper(), false);
    E_Viewport vp = display.getViewport();
    E_Vt sz = paper.getSize(new E_Vt());
    // The viewport takes the larger paper side. For example, 297 x 210 gives 297, so the whole
    // sheet can be seen while positioning.
    vp.setSize(sz.getX()>sz.getY() ? sz.getX():sz.getY());
    display.repaint();
    // The same normal is given to the preview and later to the display's paper, so both lie in the
    // current view plane.
    E_Vt n = vp.getNormal(new E_Vt());
    paper.setNormal(n);
    // paperFrame and origin must be set before inputVt, because onDrawCursor reads them while the
    // cursor moves.
    paperFrame = buildPaperOutline(paper, new E_Dwg());
    origin = paper.getOrigin();
    // The default answer is the current origin written as "x, y, z".
    String dft = origin.getX()+", "+origin.getY()+", "+origin.getZ();
    // sz is reused. After a confirmed input it holds the chosen center, which replaces the paper
    // origin.
    boolean ok = control.inputVt(Messages.getMessage("PRINT_CENTER"),
                                 dft, false, true, sz, null, this);
    if (ok)
    {
      paper = display.getPaper();
      paper.getOrigin().setCoordinates(sz);
      paper.setNormal(n);
      display.repaintPaper();
      display.repaint();
    }
  }

  /**
   * Builds paper outline at dwg.
   * @param paper paper;
   * @param dwg to add paper line.
   * @return dwg.
   */
  public static E_Dwg buildPaperOutline(E_Paper paper, E_Dwg dwg)
  {
    E_Vt size = paper.getSize(new E_Vt());
    double sx = size.getX()/2;
    double sy = size.getY()/2;
    E_Vt[] points = new E_Vt[8];
    // Eight points run counterclockwise from the lower-left corner: corners and side midpoints,
    // centred on (0,0,0). For example, 210 x 297 gives corners at +-105, +-148.5.
    points[0] = new E_Vt(-sx, -sy, 0);
    points[1] = new E_Vt(-sx, 0, 0);
    points[2] = new E_Vt(-sx, +sy, 0);
    points[3] = new E_Vt(0, +sy, 0);
    points[4] = new E_Vt(+sx, +sy, 0);
    points[5] = new E_Vt(+sx, 0, 0);
    points[6] = new E_Vt(+sx, -sy, 0);
    points[7] = new E_Vt(0, -sy, 0);
    E_Line line;
    for (int i=0; i<points.length; ++i)
    {
      // The last point wraps to index 0, so the outline is closed with eight lines.
      line = new E_Line(points[i], points[i+1==points.length ? 0:i+1]);
      line.setLinetype(frameLinetype);
      dwg.add(new E_Ntt[]{line});
    }
    // The outline is built about the origin and only then moved into place by the paper's view
    // transformation.
    dwg.transform(paper.getViewTransformation(true, new E_Mt(), false));
    return dwg;
  }

  /**
   * Draws paper being moved on drwing display.
   * @param gr graphics;
   * @param cursor point coordinates of cursor;
   * @param display drawing display for view.
   */
  @Override
  public void onDrawCursor(Graphics gr, E_Vt cursor, E_Display display)
  {
    // Shift = cursor - origin, which moves the frame built at origin under the cursor. For
    // example, origin (10,0,0) and cursor (15,5,0) give (5,5,0).
    E_Vt p = new E_Vt(cursor);
    p.sub(origin);
    E_Mt t = new E_Mt();
    t.setToTranslation(p);
    display.draw(gr, new E_Line(cursor, origin));
    display.draw(gr, paperFrame, t);
  }
}

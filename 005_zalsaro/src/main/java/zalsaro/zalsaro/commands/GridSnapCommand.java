/*
 * Lets the user set the grid or snap spacing, and draws the grid as small crosses. start asks for
 * a point and then a distance from that point. It stores the distance in the display's parameters.
 * drawGrid steps across the screen one grid spacing at a time. It maps each sample into drawing
 * space, snaps it with toSnappedPoint and maps it back. It adds a cross to the supplied drawing
 * when the snapped point is near the sample and on screen.
 */
package zalsaro.zalsaro.commands;

import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * Input values for grid and snap modes.
 */
public class GridSnapCommand extends E_Command {

    // modes
    private int mode;
    public static final int GRID_MODE = 0;
    public static final int SNAP_MODE = 1;

    /**
     * mode selects the branch in start; any value other than GRID_MODE or SNAP_MODE makes start do
     * nothing.
     */
    public GridSnapCommand(int mode) {
        this.mode = mode;
    }

    @Override
    public void start(E_Desk desk, E_Control control, E_Display display) {
        E_Parameters parms = display.getParameters();
        switch (mode) {
            case GRID_MODE: {
                E_Vt p1 = new E_Vt();
                // If the point prompt fails, start returns and the settings stay as they were; the
                // point is then passed as the reference for the distance prompt.
                boolean rc = control.inputVt(Messages.getMessage("FIRST_POINT"), null, false, true, p1, null);
                if (!rc) {
                    return;
                }
                String dftSize = Double.toString(parms.getGridSize());
                // The current size is offered as default text; a null result leaves the parameters
                // unchanged.
                Double d = control.inputDistance(Messages.getMessage("GRID_SIZE"), dftSize, p1);
                if (d == null) {
                    return;
                }
                // Accepting a size also turns the grid on, even when it was off before.
                parms.setGridEnabled(true);
                parms.setGridSize(d);
            }
            break;
            case SNAP_MODE: {
                E_Vt p1 = new E_Vt();
                boolean rc = control.inputVt(Messages.getMessage("FIRST_POINT"), null, false, true, p1, null);
                if (!rc) {
                    return;
                }
                String dftSize = Double.toString(parms.getSnapSize());
                Double d = control.inputDistance(Messages.getMessage("SNAP_SIZE"), dftSize, p1);
                if (d == null) {
                    return;
                }
                parms.setSnapEnabled(true);
                parms.setSnapSize(d);
            }
            break;
        }
    }

    /**
     * The matrix from the false call is used below to go from drawing space to the screen, and the
     * one from the true call to go from the screen into drawing space.
     */
    public static E_Dwg drawGrid(E_Display display, E_Dwg grid) {
        E_Viewport viewport = display.getViewport();
        double size = display.getParameters().getGridSize();
        E_Mt vtTrns = display.getViewTransformation(false, new E_Mt());
        E_Mt wvTrns = display.getViewTransformation(true, new E_Mt());
        return drawGrid(size, viewport, vtTrns, wvTrns, grid);
    }

    public static E_Dwg drawGrid(double size, E_Viewport viewport, E_Mt vtTrns, E_Mt wvTrns, E_Dwg grid) {

        // These bound the on-screen half-size of a cross. Outside them the drawing is returned
        // unchanged. Example: size 10 at scale 2 gives real 0.4 and pix 0.8, so crosses are drawn;
        // at scale 0.05 pix is 0.02 and nothing is added.
        double PIX_MIN = 0.6;
        double PIX_MAX = 16.0;

        // cross half-size is 1/25 of the grid size; no grid when crosses are too small or too big on screen
        double real = size/25;
        double pix = real * viewport.getScale();
        if (pix < PIX_MIN || pix > PIX_MAX) {
            return grid;
        }

        // grid spacing in pixels
        double gap = size * viewport.getScale();
        // The cast binds before the division, so gap 25.6 gives pix5 12. A snapped point further
        // than this from its sample on either axis is skipped, which keeps one cross per grid
        // point.
        int pix5 = (int)gap/2;
        // Screen width and height are taken as twice the viewport centre.
        int scrW = (int)(viewport.getCenterX()*2);
        int scrH = (int)(viewport.getCenterY()*2);
        // Snapping screen point (0,0) gives the grid point nearest the top-left corner. Its
        // rounded screen position starts both loops. It may lie just off screen, where the bounds
        // test rejects it.
        E_Vt vt0 = toSnappedPoint(0, 0, wvTrns, size, new E_Vt());
        E_Vt vt = new E_Vt(vt0);
        vt.transform(vtTrns);
        int ix0 = (int) Math.round(vt.getX());
        int iy0 = (int) Math.round(vt.getY());
        int ix = ix0;
        int i = 0;
        // Each position is recomputed from the start as i*gap, so rounding does not build up.
        // Because pix is at least 0.6, gap is at least 15, so both loops always advance.
        while (ix < scrW) {
            int iy = iy0;
            int j = 0;
            while (iy < scrH) {
                // snap the screen point to the grid and convert it back to screen coordinates
                if (iy > iy0 || ix > ix0) {
                    // The first sample reuses vt0 and vt from above; each later sample overwrites
                    // vt0 in place.
                    toSnappedPoint(ix, iy, wvTrns, size, vt0);
                    vt.setCoordinates(vt0);
                    vt.transform(vtTrns);
                }
                // draw only if not too far from snapped point
                if (!(Math.abs( ix - vt.getX() ) > pix5
                        || (vt.getX() < 0) || (vt.getX() >= scrW)
                        || Math.abs( iy - vt.getY() ) > pix5
                        || (vt.getY() < 0) || (vt.getY() >= scrH))) {
                    // Each cross is a horizontal and a vertical line, each 2*real long, through
                    // the snapped point at its drawing z.
                    double x = vt0.getX();
                    double y = vt0.getY();
                    double z = vt0.getZ();
                    E_Line h = new E_Line(x - real, y, z, x + real, y, z);
                    E_Line v = new E_Line(x, y - real, z, x, y + real, z);
                    grid.add(new E_Ntt[]{h, v});
                }

                j++;
                iy = iy0 + (int) Math.round(j * gap);
            }
            i++;
            ix = ix0 + (int) Math.round(i * gap);
        }
        return grid;
    }

    // build a Vt from screen coords, transform it by the given matrix and snap it to the grid
    private static E_Vt toSnappedPoint(int x, int y, E_Mt wvTrns, double grid, E_Vt v) {
        // z starts at 0, so the result lies wherever wvTrns maps the screen plane; it is then
        // snapped to the grid spacing.
        v.setCoordinates(x, y, 0);
        v.transform(wvTrns);
        v.snap(grid);
        return v;
    }
}

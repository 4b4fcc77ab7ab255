package zalsaro.zalsaro.commands;

import javax.swing.JOptionPane;

import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * Toggles selection of the entities picked in a window, or in finder mode only changes the finder
 * delta of the display.
 */
public class SelectCommand extends E_Command{
    
    //==============================================================================================
    // Instance attributes
    //==============================================================================================
    
    /**
     * Comand mode
     */
    private int mode;
    
    //==============================================================================================
    // Instance constructors
    //==============================================================================================
    
    /**
     * Create command
     * 
     * @param mode Command mode
     */
    public SelectCommand(int mode) {
        super(false, false, false);
        this.mode = mode;
    }
    
    //==============================================================================================
    // Interface functions
    //==============================================================================================
    
    /**
     * Start command
     * 
     * @param desk Working desktop
     * @param control Command parent control
     * @param display Display to take action on
     */
    @Override
    public void start(E_Desk desk, E_Control control, E_Display display) {
        // Finder mode asks for no entities; it only edits the display parameters and ends.
        if (mode==MODE_FINDER) {
            promptFinderDelta(control, display);
            return;
            
        }
        // Get selection window
        E_Dwg selectWindow = new E_Dwg();
        final E_Vt v = new E_Vt();
        // A false return ends the command with no change to selection or view.
        if (!control.inputNtts(false, Messages.getMessage("SELECT_NTTS"), selectWindow, v)) {
            return;
        }
        // A pick that caught no entities pans toward the point picked instead.
        if (selectWindow.isEmpty()) {
            animatePan(desk, display, v);
            return;
            
        }
        // The reported count covers the whole drawing, not just the window.
        int e=toggleSelection(display, display.getDwg(), selectWindow);
        control.setText (Messages.getMessage ("SELECT_COUNT", e));
        
    }
    
    //==============================================================================================
    // Helper functions
    //==============================================================================================

    /**
     * Smoothtly pan to selected center using cosine eased movement
     *
     * @param desk Working desktop
     * @param display Display on which do pan
     * @param v Place where to pan to
     */
    private static void animatePan(E_Desk desk, E_Display display, E_Vt v) {
        // The loop runs steps 1 to 24, so the pan takes about 24 * 30 = 720 ms of sleeping.
        final int TIMES = 25, INTERVAL = 30;
        int panMode = desk.getPanMode();
        // Pan mode 0: no pan, 1: moving origin, 2: moving normal vector
        if (panMode == 0) {
            return;
        }
        E_Viewport vp = display.getViewport();
        E_Vt or = vp.getOrigin();
        double dist = v.distance(or);
        // Already at the target after rounding, so there is nothing to animate.
        if (E_Toolkit.roundOff(dist) == 0.0) {
            return;
        }
        E_Vt ori, dest;
        if (panMode == 1) {
            // Moving vp origin
            ori = new E_Vt(or);
            dest = new E_Vt(v);
        } else {
            // Moving normal vector
            double r = vp.getSize() / 2;
            ori = new E_Vt(vp.getCenterX(), vp.getCenterY(), r * vp.getScale());
            ori.transform(display.getViewTransformation(true, new E_Mt()));
            ori.sub(or);
            
            dest = new E_Vt(ori);
            dest.normalize(0.0);
            dest.mul(r-dist);
            dest.add (v);
            dest.sub (or);
        }
        E_Vt delta = new E_Vt (dest);
        delta.sub(ori);
        E_Vt ve = new E_Vt();
        E_Vt n = null;
        if (panMode == 2) {
            n = new E_Vt();
        }
        // d = 1 - cos(i * PI / 50) rises slowly at first and then faster. For example i=1 gives
        // 0.002, i=12 gives 0.27 and i=24 gives 0.94.
        double in = Math.PI / (TIMES * 2);
        for (int i = 1; i < TIMES; i++) {
            double d = 1.0 - Math.cos(in * i);
            ve.setCoordinates (delta);
            ve.mul(d);
            if (panMode == 1) {
                // Each step restarts from ori and adds the eased offset, so steps never add up.
                or.setCoordinates(ori);
                or.add(ve);
            } else {
                n.setCoordinates(ori);
                n.add(ve);
                display.setNormal(n);
            }
            display.repaint();
            // An interrupted sleep is ignored and the animation goes on.
            try {
                Thread.sleep(INTERVAL);
            } catch (Exception ex) {
            }
            
        }
        // The loop stops short of d=1, so the final position is set exactly to dest.
        if (panMode == 1) {
            or.setCoordinates(dest);
        } else {
            display.setNormal(dest);
        }
        display.repaint();
    }
    
    /**
     * Toggle items of selection window within drawing to display
     * 
     * @param display Display to toggle selection from
     * @param d Drawing to toggle selection within
     * @param selectWindow Window to select
     * 
     * @return Number of selected items
     */
    public static int toggleSelection (E_Display display, E_Dwg d, E_Dwg selectWindow) {
        //Invert selection for all items in selection window
        int k = selectWindow.size();
        // If all items are selected then deselection will occur on admission
        boolean allSelected = k==selectWindow.count(true);
        // If every item in the window is already selected, all of them are deselected. Otherwise
        // only unselected items become selected and selected ones stay as they are. An empty
        // window changes nothing.
        for (int i = 0; i < k; i++) {
            E_Ntt ntt = selectWindow.get(i);
            boolean selected= ntt.isSelected();
            if ((!selected)||allSelected) {
                // Draw order matters: the first call sees the state before the flag flips, the
                // second the state after.
                display.draw(ntt, true, 0);
                ntt.setSelected (!selected);
                display.draw(ntt);
                
            }
        }
        return d.count(true);
        
    }    
    
    /**
     * Ask user for finder delta until a valid value is given or input is cancelled
     *
     * @param control Command parent control
     * @param display Display whose parameters to change
     */
    private static void promptFinderDelta(E_Control control, E_Display display) {
        while (true) {
            // The current delta is offered as the default answer.
            String s=control.inputString(true, Messages.getMessage("SELECT_FINDER"), Integer.toString(display.getParameters().getFinderDelta()));
            // A null answer means the input was cancelled, and the delta stays as it was.
            if (s == null) {
                return;
            }
            byte b;
            try {
                // Text that is not a number in -128..127 is rejected here, and the user is asked
                // again without a message.
                b=Byte.parseByte(s);
            } catch (Exception e) {
                continue;
            }
            // Bytes outside the allowed limits get a range message, then the prompt repeats.
            if ((b<E_Parameters.MIN_FINDER_DELTA)||(b>E_Parameters.MAX_FINDER_DELTA)) {
                JOptionPane.showMessageDialog(control.getParentComponent(), Messages.getMessage("SELECT_FINDER_RANGE", Byte.valueOf(E_Parameters.MIN_FINDER_DELTA), Byte.valueOf(E_Parameters.MAX_FINDER_DELTA)));
                continue;
            }
            display.getParameters().setFinderDelta(b);
            display.repaint();
            // The second figure is the side of the finder square, 2 * delta + 1. For example,
            // delta 3 gives 7.
            control.setText (Messages.getMessage("SELECT_FINDER_SIZE", b, b*2+1));
            return;
            
        }
        
    }

    //==============================================================================================
    // Constants
    //==============================================================================================
    /**
     * Select command
     */
    public static final int MODE_SELECT=0;

    /**
     * Finder command
     */
    public static final int MODE_FINDER=1;


}

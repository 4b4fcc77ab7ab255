package zalsaro.zalsaro.commands;

import java.awt.Color;
import java.awt.Graphics;

import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * This class implements command for making definition of view direction
 */
public class ViewCommand extends E_Command implements E_Drag {
    
    //==========================================================================================
    // Constants
    //==========================================================================================
    
    /**
     * Guide line type
     */
    private static final E_Linetype GUIDE_LINETYPE = new E_Linetype("_", 1, 5.0, false, 1, 1, "0,10");
    
    /**
     * Axis indicator font
     */
    private final static E_TextFont AXIS_FONT = new E_TextFont("_", "SansSerif", 0.4, false, 0);

    /**
     * Axis icon size as fraction of viewport size
     */
    private final static double AXIS_SCALE_RATIO = 0.1;

    //==========================================================================================
    // Instance attributes
    //==========================================================================================

    /**
     * Command mode
     */
    private int mode;

    /**
     * Store of viewport attributes during movement
     */
    private E_Viewport savedViewport;

    /**
     * Store of viewport origin during movement
     * Needed for "relative" movements
     */
    private E_Vt savedOrigin;
    /**
     * Store of viewport normal vector during movement
     * Needed for "relative" movements
     */
    private E_Vt savedNormal;
    /**
     * First defined point
     */
    private E_Vt firstPoint;



    /**
     * Second defined point
     */
    private E_Vt secondPoint;

    //==========================================================================================
    // Constructors
    //==========================================================================================

    /**
     * Construct command
     *
     * @param mode Command mode
     */
    public ViewCommand(int mode) {
        super(false, false, true);
        this.mode = mode;
    }

    //==========================================================================================
    // Interface functions: public
    //==========================================================================================

    /**
     * Start command: here user is asked to define the viewport
     * The command modes differ in the way user defines the viewport
     *
     * @param desk Working desktop
     * @param control Command parent control
     * @param display Display to take action on
     */
    @Override
    public void start(E_Desk desk, E_Control control, E_Display display) {
        // The two rotate modes and any unknown mode fall through to interactive rotation.
        switch(mode) {
            case MODE_DIRECTION:
            case MODE_PLANE:
                defineView(control, display);
                break;
            case MODE_UP:
                E_Viewport vp=display.getViewport();
                E_Vt up=vp.getUp(new E_Vt());
                // The up vector is compared exactly with +Y. When it differs, the user may reset
                // it to +Y. When the user declines, or it is already +Y, the up vector is defined
                // by two points.
                if (!up.equals(0.0, 1.0, 0.0)&&control.inputYesNo(Messages.getMessage("VIEW_VUP_QUESTION"))) {
                    up.setCoordinates(0.0, 1.0, 0.0);
                    vp.setUp(up);
                    display.repaint();
                    break;
                }
                E_Vt or=new E_Vt();
                if (!control.inputVt(Messages.getMessage("BASE_POINT"), null, false, true, or, null)) {
                    break;
                }
                // The up vector is reused to receive the second point. The base point anchors the
                // input.
                if (!control.inputVt(Messages.getMessage("VIEW_VUP_DIRECTION"), null, false, true, up, or)) {
                    break;
                }
                // The up direction runs from the base point to the second point.
                up.sub(or);
                vp.setUp(up);
                display.repaint();
                // The vector is read back so the message shows what the viewport holds.
                vp.getUp(up);
                control.setText(Messages.getMessage("VIEW_VUP")+" "+up.getX()+", "+up.getY()+", "+up.getZ());
                break;
            default:
                rotateView(control, display);
        }

    }

    /**
     * Draw cursor
     * 
     * @param g Graphics context to draw within
     * @param v Where to draw at
     * @param display Display to draw on
     */
    @Override
    public void onDrawCursor(Graphics g, E_Vt v, E_Display display) {
        switch(mode) {
            case MODE_DIRECTION:
            case MODE_PLANE:
                drawPreview(g, v, display);
                break;
            default:
                applyRotation (g, v, display);
        }
    }

    //==========================================================================================
    // Helper functions: private
    //==========================================================================================

    /**
     * Define view by 2 or 3 points
     *
     * @param control Command parent control
     * @param display Viewport to define
     */
    private void defineView(E_Control control, E_Display display) {
        E_Viewport vp=display.getViewport();
        E_Vt or=vp.getOrigin();
        String txt=or.getX()+", "+or.getY()+", "+or.getZ();
        E_Vt v=new E_Vt();
        // Both are cleared so the preview shows no points from an earlier run.
        secondPoint=firstPoint=null;
        if (!control.inputVt(Messages.getMessage(mode== MODE_PLANE? "VIEW_P1": "VIEW_ORIGIN"), txt, false, true, v, null, this)) {
            return;
        }
        // The origin moves at once, so the display shows it before the direction is asked. It
        // stays moved even if a later input is cancelled.
        or.setCoordinates(v);
        display.repaint();
        // Setting firstPoint makes the preview draw a rubber line from it.
        firstPoint=v;

        E_Vt n;
        if (mode== MODE_DIRECTION) {
            n=new E_Vt();
            if (!control.inputVt ((Messages.getMessage("VIEW_DIRECTION")), null, false, true, n, v, this)) {
                return;
            }
            // The normal points from the direction point back to the origin. For example, origin
            // (0,0,0) and direction (0,0,-1) give normal (0,0,1).
            n.sub (v);
            n.invert();
        } else {
            // Mode MODE_PLANE
            // Define second and third points
            // Second point
            E_Line ln=new E_Line(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
            // The line endpoints serve only as holders for the second and third points.
            n=ln.getP1();
            E_Vt s=ln.getP2();
            if (!control.inputVt (Messages.getMessage("VIEW_P2"), null, false, true, n, v, this)) {
                return;
            }
            secondPoint=n;
            // Third point
            if (!control.inputVt(Messages.getMessage("VIEW_P3"), null, false, true, s, n, this)) {
                return;
            }
            // Collinear points, within a tolerance of 1e-7, define no plane, so the normal is left
            // unchanged.
            if (v.isCollinear(n, s, 1e-07)) {
                control.setText (Messages.getMessage("VIEW_INALINE"));
                return;
            }
            n.sub (v);
            s.sub (v);
            n.mulV(s); //n - perpendicular to the plane, defined by 3 point
        }
        or.setCoordinates(v);
        vp.setNormal(n);
        display.repaint();
    }

    /**
     * Draw view preview
     *
     * @param g Graphics context
     * @param v Current mouse location
     * @param display Where to draw
     */
    private void drawPreview(Graphics g, E_Vt v, E_Display display) {
        // Draw polygon
        if (secondPoint!=null) {
            // With two points fixed, the preview draws the triangle they make with the cursor.
            display.draw(g, new E_Line(firstPoint, secondPoint));
            display.draw(g, new E_Line(secondPoint, v));
            display.draw(g, new E_Line(firstPoint, v));
            // Once a point is fixed, the axis icon sits on the first point rather than the cursor.
            v=firstPoint;
        } else if (firstPoint!=null) {
            display.draw(g, new E_Line(firstPoint, v));
            v=firstPoint;
        }
        // Display axis indicator
        E_Dwg dwg=new E_Dwg();
        buildAxisIcon(v, display, dwg);

        display.draw(g, dwg);
    }

    /**
     * Rotate view by interactive dragging
     * 
     * @param control Command parent control
     * @param display Viewport to modify
     */
    private void rotateView(E_Control control, E_Display display) {
        display.setClear(true);
        display.repaint();
        // Dragging works on a copy, so the display's viewport is not touched while the preview
        // runs.
        savedViewport=new E_Viewport(display.getViewport());
        // The starting origin and normal let each cursor position rotate from the start view, so
        // moves do not add up.
        savedOrigin=new E_Vt(savedViewport.getOrigin());
        savedNormal=savedViewport.getNormal(new E_Vt());
        E_Vt v=new E_Vt();
        // A false return marks the input as cancelled, and v becomes null.
        boolean t = control.inputVt(Messages.getMessage( mode== MODE_ROTATE_V? "VIEW_ROTATE_V": "VIEW_ROTATE_H"), null, false, false, v, null, this);
        if (!t) {
            v=null;
        }
        // From here savedViewport is the display's own viewport, so the final call writes the
        // result into it. With v null, that call only restores the start state.
        savedViewport=display.getViewport();
        applyRotation(null, v, display);
        display.setClear(false);
        display.repaint();
    }

    /**
     * Apply rotation to display
     * 
     * @param g Graphics context. Set to null if no drawing must be performed
     * @param v Position cursor (null if no position define)
     * @param display Display whose viewport to modify
     */
    private void applyRotation(Graphics g, E_Vt v, E_Display display) {
        // Every call first restores the saved origin and normal. Results therefore never stack
        // across mouse moves.
        E_Vt or = savedViewport.getOrigin();
        or.setCoordinates(savedOrigin);
        E_Vt n = new E_Vt(savedNormal);
        savedViewport.setNormal(n);

        if (v == null) {
            return;
        }
        E_Viewport vp = display.getViewport();
        double cx = vp.getCenterX();
        double cy = vp.getCenterY();
        // Cursor position in screen coordinates
        E_Vt p = new E_Vt(v);
        E_Mt m=display.getViewTransformation(false, new E_Mt());
        p.transform(m);
        double dx = p.getX() - cx;
        double dy = p.getY() - cy;
        double a = Math.sqrt(dx * dx + dy * dy);
        double scale = vp.getScale();
        // r is the radius of the guide circle in screen units, and minR is a fifth of it. For
        // example, size 400 at scale 1 gives r=200 and minR=40.
        double r = vp.getSize() * scale / 2;
        double minR = r / 5;
        
        E_Vt t = new E_Vt(dx, dy, 0.0);
        // The rotation angle is the cursor's angle around the center, turned by 90 degrees in
        // horizontal mode.
        double angle = t.angle(null);
        if (mode== MODE_ROTATE_H) {
            angle -= Math.PI / 2;
        }
        m.setToTransform (0, 1.0, false, angle);

        //Transformation matrix to draw at screen
        E_Mt m1 = display.getViewTransformation(true, new E_Mt());
        
        // A cursor outside the outer circle applies no rotation. On the final call the view just
        // stays restored.
        boolean e= a > r;
        if (g!=null) {
            E_Dwg di=new E_Dwg();
            if (mode== MODE_ROTATE_V) {
                t.setCoordinates (1.0, 0.0, 0.0);
            } else {
                t.setCoordinates (0.0, 1.0, 0.0);
            }
            E_Vt t1=new E_Vt(t);
            t1.mul (minR);
            E_Vt t2=new E_Vt(t);
            // The guide runs to the cursor distance, clamped to r when the cursor is inside the
            // inner circle or outside the outer one.
            t2.mul ((a<minR)||e? r: a);
            t.setCoordinates (cx, cy, 0.0);
            // The short radial line inside the inner circle shows the current angle.
            if (!e) {
                E_Vt t3=new E_Vt(t1);
                t3.transform (m);
                t3.add (t);
                di.add(new E_Line(t, t3));
            }
            t1.add (t);
            t2.add (t);
            di.add(new E_Line(t1, t2),
                    new E_Ellipse(t, null, minR, minR, 0.0),
                    new E_Ellipse(t, null, r, r, 0.0)
                    );
            int k=di.size();
            for (int i = 0; i < k; i++) {
                E_Ntt ntt=di.get(i);
                ntt.setLinetype(GUIDE_LINETYPE);
            }
            display.draw(g, di, m1);
            if (e) {
                drawRotatedScene(g, p, display, vp);
                return;
            }
        } else if (e) {
            return;
        }

        // The rotation axis is a unit step from the center along screen X (vertical mode) or
        // screen Y (horizontal mode), mapped to world space relative to the origin.
        if (mode== MODE_ROTATE_V) {
            t.setCoordinates(cx + 1, cy, 0.0);
        } else {
            //Parallel rotation but Y axis is affected by z axis coordinate reversal
            if (display.isYZInverted()) {
                t.setCoordinates (cx, cy, 1.0);
            } else {
                t.setCoordinates (cx, cy+1, 0.0);
            }
        }
        t.transform (m1);
        t.sub(or);
        m1.setToAxisTransform(t, m);
        n.transform(m1);
        savedViewport.setNormal(n);

        // Beyond the inner circle the origin also moves along the new normal. For example, a=100,
        // minR=40 and scale 2 move it by 480.
        double l = a - minR;
        if (l > 0.0) {
            //Outer area: viewport center starts moving
            //Reversing Y to avoid affecting it by Z coordinate reversal
            if (display.isYZInverted()) {
                // Y and Z are swapped, with Y negated, so the inversion does not skew the
                // movement.
                n.setCoordinates(n.getX(), -n.getZ(), n.getY());
            }
            n.mul (l*16/scale);
            or.add(n);
        }
        
        if (g!=null) {
            drawRotatedScene(g, p, display, vp);
            
        }
    }

    //Draw axis indicator and drawing on the rotated view
    private void drawRotatedScene(Graphics g, E_Vt v, E_Display display, E_Viewport vp) {

        E_Dwg dd=new E_Dwg();
        // The preview copy takes the current scale and center from the live viewport.
        savedViewport.setScaleAndCenter(vp);
        v.transform(savedViewport.getViewTransformation(true, new E_Mt(), display.isYZInverted()));
        // Show axis
        buildAxisIcon(v, display, dd);
        drawScene(g, dd, display);
        // Show drawing
        drawScene(g, display.getDwg(), display);
    }

    /**
     * Drow drawing on top of rotated view
     *
     * @param g
     * @param di
     * @param display
     */
    private void drawScene(Graphics g, E_Dwg di, E_Display display) {
        E_Parameters params=display.getParameters();
        // The view size passed is twice the center, that is, the full viewport width and height.
        E_Display.drawView(g, false, di, savedViewport.getCenterX()*2, savedViewport.getCenterY()*2, savedViewport, display.isYZInverted(), new Color(params.getBackground()), new Color(params.getForeground()), params);

    }

    /**
     * Append axis indicator to drawing
     *
     * @param v Origin point
     * @param display Diplay to take settings from
     * @param d Where to add objects
     * @return Drawing to which objects have been appended
     */
    private static E_Dwg buildAxisIcon(E_Vt v, E_Display display, E_Dwg d) {
        // The axis arms are 10% of the viewport size. For example, size 500 gives arms of 50.
        double a=display.getViewport().getSize()*AXIS_SCALE_RATIO;
        // X
        E_Vt vf=new E_Vt(v);
        vf.setX(vf.getX()+a);
        E_Line ln=new E_Line(v, vf);
        ln.setNttColor(E_NttColor.RED);
        d.add (ln);
        //Draw X text
        E_Text txt=new E_Text("X", vf, null, 0, 0, 0.0);
        txt.setNttColor(E_NttColor.RED);
        txt.setTextFont(AXIS_FONT);
        // If the scale is rejected, the label keeps its font's default size.
        try {
            txt.setScale (a);
        } catch (IllegalArgumentException e) {
        }
        d.add (txt);
        // Y
        vf.setCoordinates(v);
        vf.setY(vf.getY()+a);
        ln=new E_Line(v, vf);
        ln.setNttColor(E_NttColor.GREEN);
        d.add (ln);
        //Draw Y text
        txt=new E_Text("Y", vf, null, 0, 0, 0.0);
        txt.setNttColor(E_NttColor.GREEN);
        txt.setTextFont(AXIS_FONT);
        try {
            txt.setScale (a);
        } catch (IllegalArgumentException e) {
        }
        d.add(txt);
        // Z
        vf.setCoordinates(v);
        vf.setZ(vf.getZ()+a);
        ln=new E_Line(v, vf);
        ln.setNttColor(E_NttColor.BLUE);
        d.add (ln);
        //Draw Z text
        txt=new E_Text("Z", vf, null, 0, 0, 0.0);
        txt.setNttColor(E_NttColor.BLUE);
        txt.setTextFont(AXIS_FONT);
        try {
            txt.setScale (a);
        } catch (IllegalArgumentException e) {
        }
        d.add (txt);
        return d;
        
    }
    
    //==============================================================================================
    // Constants
    //==============================================================================================
    
    /**
     * Define view using general direction vector
     */
    public static final int MODE_DIRECTION=0;
    /**
     * Define view by 3 points
     */
    public static final int MODE_PLANE=1;
    /**
     * Rotate vertically
     */
    public static final int MODE_ROTATE_V=2;
    /**
     * Rotate horizontally
     */
    public static final int MODE_ROTATE_H=3;
    /**
     * Define view up vector
     */
    public static final int MODE_UP=4;
    

}

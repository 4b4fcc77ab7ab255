/*
 * Displays a drawing in a panel that owns an E_Display built from the desk and control, registers
 * that display on the control, and feeds it mouse input. Presses, releases and wheel turns go to
 * the control, while moves and drags go straight to the display. Painting is delegated to the
 * display while the display's monitor is held.
 */
package zalsaro.zalsaro.gui;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;

import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

/**
 * A canvas that displays a drawing.
 */
public class DeskCanvas extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener
{
//----------------------------------------------------------------------------// 
// Constructor                                                                //
//----------------------------------------------------------------------------// 
    /**
     * Builds an empty canvas.
     */
    DeskCanvas(E_Desk desk, E_Control c)
    {
        // No layout manager, and double buffering turned off for this panel.
        super(null, false);
        control = c;
        display = new E_Display(desk, c);
        registerListeners();
    }

    private void registerListeners()
    {
        // The control gets the display before any listener is added, so no mouse event can reach
        // the control before it knows its display.
        control.setDisplay(display);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        this.addMouseWheelListener(this);
    }
    
// ---------------------------------------------------------------------------//
// Methods                                                                    //
//----------------------------------------------------------------------------//
    /**
     * Gets the canvas display.
     * @return the canvas display
     */
    E_Display getDisplay()
    {
        return display;
    }
    
    protected void paintComponent(Graphics graphics)
    {
        // Holding the display's monitor keeps painting from interleaving with any other code that
        // synchronizes on the same display object.
        synchronized(display)
        {
            super.paintComponent(graphics);
            display.onPaintComponent(graphics);
        }
    }

//----------------------------------------------------------------------------// 
// Listeners                                                                  //
//----------------------------------------------------------------------------//
    public void mouseClicked(MouseEvent event) {}

    public void mousePressed(MouseEvent event)
    {
        control.mousePressed(event);
    }

    public void mouseReleased(MouseEvent event)
    {
        control.mouseReleased(event);
    }

    public void mouseEntered(MouseEvent event) {}

    public void mouseExited(MouseEvent event) {}

    /**
     * Drags are passed on as plain moves, so the display keeps tracking the pointer while a button
     * is held.
     */
    public void mouseDragged(MouseEvent event)
    {
        display.mouseMoved(event);
    }

    public void mouseMoved(MouseEvent event)
    {
        display.mouseMoved(event);
    }

    public void mouseWheelMoved(MouseWheelEvent event)
    {
        control.mouseWheelMoved(event);
    }

//----------------------------------------------------------------------------// 
// Fields                                                                     //
//----------------------------------------------------------------------------// 
    private E_Control control;
    /**
     * Final, so the object used as the paint lock never changes.
     */
    private final E_Display display;
}

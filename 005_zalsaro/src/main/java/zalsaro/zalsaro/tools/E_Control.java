package zalsaro.zalsaro.tools;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import zalsaro.common.util.StringParser;
import zalsaro.zalsaro.commands.SelectCommand;
import zalsaro.zalsaro.commands.ZoomCommand;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.gui.CommandPanel;
import zalsaro.zalsaro.gui.CommandThread;
import zalsaro.zalsaro.messages.Messages;

/**
 * Interface from commands to the command panel, used to input data from mouse or keyboard.
 * 
 * These user interface methods must be called only by commands executed in a command thread, ie not the event
 * handling thread. This is because they "wait" to be woken up by the event handling methods and would lock the 
 * entire application if called in the event handling thread.
 */
public class E_Control implements E_Drag {

    /**
     * All input methods wait on this object's monitor. The event methods set fields and call
     * notify to wake the command thread.
     */
    private CommandPanel window;    // command panel
    private E_Display display;      // the view and rubber band
    
    private E_Command currentCommand;  // current command or null if no command running
    private E_Command previousCommand; // previous command selected so it nay be restored with an "enter"
    private final E_Command defaultCommand; // select command to execute when current command is null 
    
    private Point pressPoint;       // mouse point when the mouse button was pressed
    /**
     * While set, this refers to pressPoint, which is reused for every press. A null value means
     * Enter was pressed or no press is pending.
     */
    private Point mousePoint; 	    // event mouse point for data input, null if no mouse pressed yet
    private Point releasePoint;	    // mouse point when the mouse button was released
    /**
     * While set, this refers to releasePoint. A non-null value ends a waitForInput loop.
     */
    private Point clickPoint;	    // event mouse point when mouse button up occurred, else null
    /**
     * This is 0 for a click or Enter, and the wheel step otherwise.
     */
    private int wheelRotation;      // wheel rotation amount 0, 1 or -1
    private boolean escapePressed;  // true if escape key pressed
    
    private E_Line rubberBandLine;  // the rubber band line
    
    /**
     * This is false only while waitForInput runs with nParse above 0. It is set back to true on
     * every normal exit.
     */
    private boolean inputActive; // false while waiting for a point or value
    private E_Drag dragHandler;     // drag handler drawing the cursor shape or null
    /**
     * While set, this refers to anchorBuffer, so no Point is allocated per press. It is cleared
     * when each wait ends.
     */
    private Point anchor;           // anchor for real time zoom or pan and null when not in progress
    private Point anchorBuffer;     // memory to hold mousePoint for anchor
        
    /**
     * Constructor
     */
    public E_Control(CommandPanel window) {
        this.window = window;
        
        // set current and previous command to null and create default command
        display = null;
        currentCommand = previousCommand = null;
        // This is the command started when a click or wheel event arrives while no command is
        // running.
        defaultCommand = new SelectCommand(0);
        
        pressPoint = new Point();
        releasePoint = new Point();
        anchorBuffer = new Point();
        // Its first end is set to the base point on each input call. Its second end follows the
        // cursor in onDrawCursor.
        rubberBandLine = new E_Line(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        inputActive = true;
        dragHandler = null;
        anchor = null;
    }
    
    /**
     * This method returns the window for drawing output and keyboad input
     */
    CommandPanel getWindow() {
        return window;
    }
    
    /**
     * This methods returns a boolean to indicate whether input is active i.e. whether no point or value 
     * is currently being waited for
     */
    boolean isInputActive() {
        return inputActive;
    }

    /**
     * This methods returns the drag handler for inputVt or null if it is not currently being used
     */
    E_Drag getDragHandler() {
        return dragHandler;
    }
    
    /**
     * This methods returns the anchor for inputVt or null if it is not currently being used
     */
    Point getAnchor() {
        return anchor;
    }
    
    /**
     * Sets the display
     */
    public void setDisplay(E_Display display) {
        this.display = display;
    }
    
    /**
     * returns the parent AWT component so that the caller can display a standard AWT dialog
     */
    public final Component getParentComponent() {
        return window.getOwner();
    }

    /**
     * show message in the statusbar or command panel
     * @param sMsg the message to display
     */
    public void setText(String sMsg) {
        window.setPrompt(null, sMsg);
    }
    
    /**
     * show a progress dialog on the specified component
     * @param ref the component on which the progress dialog is shown
     * @param iMax the maximum value of the progress bar
     * @param message the message in the progress panel
     * @param title the title of the dialog
     */
    public void showProgress(Component ref, int iMax, String message, String title) {
        window.getProgressDialog().show(ref, iMax, message, title);
    }
    
    /**
     * show a progress dialog on the specified component
     * @param ref the component on which the progress dialog is shown
     * @param iMax the maximum value of the progress bar
     * @param message the message in the progress panel
     * @param title the title of the dialog
     * @param cancel the label of the Cancel button
     */
    public void showProgress(Component ref, int iMax, String message, String title, String cancel) {
        window.getProgressDialog().show(ref, iMax, message, title, cancel);
    }

    /**
     * set the progress completion value from 0 to the max iMax
     */
    public void setProgressValue(int percent) {
        window.getProgressDialog().setValue(percent);
    }

    /**
     * set the progress completion count value
     */
    public void setProgressCount(int count) {
        window.getProgressDialog().setCount(count);
    }

    /**
     * set the progress detailed message
     */
    public void setProgressText(String label) {
        window.getProgressDialog().setText(label);
    }

    /**
     * return true if the progress dialog has been closed
     */
    public boolean isProgressClosed() {
        return window.getProgressDialog().isClosed();
    }

    /**
     * close the progress dialog
     */
    public void closeProgress() {
        window.getProgressDialog().close();
    }
    
    /**
     * This methods returns the default command which is executed when no command is currently running
     */
    public E_Command getDefaultCommand() {
        return defaultCommand;
    }
    
    /**
     * This methods returns the current command or null if no command is currently running
     */
    public E_Command getCurrentCommand() {
        return currentCommand;
    }

    /**
     * Set current command.
     * @param cmd the new current command
     */
    public void setCurrentCommand(E_Command cmd) {

        // The default command and commands built with bRestoreAfter false never replace the
        // remembered previous command, so Enter replays the last restorable command.
        if (currentCommand != null && currentCommand != defaultCommand && currentCommand.isRestorable()) {
            previousCommand = currentCommand;
        }
        currentCommand = cmd;
        window.showCommand(cmd);
    }
    
    /**
     * Called when escape is pressed on the keyboard whetehr or not there is currently a command running
     */
    public synchronized void escPressed() {
        // The flag stays set until a waiting loop reads it and clears it.
        escapePressed = true;
        notify();
    }

    /**
     * Called when ENTER is pressed on the keyboard whetehr or not there is currently a command running
     */
    public void enterPressed() {
        // Enter goes through the same path as a click. A null event marks it as Enter.
        handleClick(null, 0);
    }

    /**
     * Called when a mouse button is pressed. The left button saves the pick point into mousePoint,
     * the right button calls {@link #enterPressed()}.
     */
    public void mousePressed(MouseEvent event) {
                
        // Only the left and right buttons are handled. The right button acts as Enter.
        switch (event.getButton()) {
        case MouseEvent.BUTTON1:
            handleClick(event, 0);
            break;
        case MouseEvent.BUTTON3:
            enterPressed();
            break;        
        }
    }
    
    /**
     * Saves the release point of the left button into clickPoint.
     * It is used by inputNtts to pick an item.
     */
    public synchronized void mouseReleased(MouseEvent event) {

        if (event.getButton() == MouseEvent.BUTTON1) {
            // releasePoint is reused. Making clickPoint non-null is what tells a waiting loop that
            // the button was released.
            releasePoint.move(event.getX(), event.getY());
            clickPoint = releasePoint;
            notify();           
        }
    }
    
    /**
     * Called when the mouse wheel is rotated.
     */
    public void mouseWheelMoved(MouseWheelEvent event) {
        // A wheel step is handled like a left click, but carries the rotation value.
        handleClick(event, event.getWheelRotation());
    }
    
    /**
     * handle a mouse click regardless of which button was clicked.
     * @param event null if enterPressed called, else the mouse event
     * @param nRotation 0 if from the mouse, else -1 or 1 if the wheel was rotated.
     */
    private synchronized void handleClick(MouseEvent event, int nRotation) {

        // if the idle command has not started execute it
        if (currentCommand == null) {
                
            // if enter pressed restore the previous command if there was one, else return
            if (event == null) {
                // Enter with no command running replays the previous command in a new thread, or
                // does nothing. A click or wheel step instead starts the default command and then
                // falls through to record the event.
                if (previousCommand != null) {
                    (new CommandThread(previousCommand)).execute(window);
                }
                return;
            }
                
            // else start the idle command
            (new CommandThread(defaultCommand)).execute(window);    
        }

        // we get here if the left button, the wheel or just ENTER was pressed in any mode
        if (event == null) {
            // A null mousePoint tells waitForInput that Enter was pressed and typed text should be
            // parsed.
            mousePoint = null;
        }
        else {
            pressPoint.move(event.getX(), event.getY());
            mousePoint = pressPoint;
        }
        // This is cleared so that a new press is not taken for a release.
        clickPoint = null;
        wheelRotation = nRotation;
        // This wakes the command thread blocked in wait() inside waitForInput, inputString or
        // selectLoop.
        notify(); // set mouse point in a thread
    }

    /**
     * Return the wheel rotation of the last mouse event. Called from and within the thread running the command 
     * so that it does not need to be synchronized.
     */
    public int inputVt_getWheelRotation() {
        return wheelRotation;
    }
    
    /**
     * wait and return the point picked by the user
     * @param prompt the control line prompt text
     * @param bStopOnWheel true if inputVt is to return when the mouse wheel is rotated
     * @param pt retrun the point where the user clicked
     * @param basePt if not null, return rubber band from the base point to the pick point
     * @return true if OK pressed or Enter, or false if cancelled
     */
    public boolean inputVt(String prompt, String sDefault, boolean bStopOnWheel, boolean bEnableDrag, E_Vt pt, E_Vt basePt) {
        return inputVt(prompt, sDefault, bStopOnWheel, bEnableDrag, pt, basePt, null);
    }
    
    /**
     * wait and return the point picked by the user using the specified rubber band
     * @param prompt the control line prompt text
     * @param bStopOnWheel true if inputVt is to return when the mouse wheel is rotated
     * @param pt retrun the point where the user clicked
     * @param basePt if not null, return rubber band from the base point to the pick point
     * @param dragHandler the drag handler to get the cursor shape when a pick point is pending or null to use the default line
     * @return true if OK pressed or Enter, or false if cancelled
     */
    public boolean inputVt(String prompt, String sDefault, boolean bStopOnWheel, boolean bEnableDrag, E_Vt pt, E_Vt basePt, E_Drag dragHandler) {
        
        if (basePt != null && dragHandler == null) {
            rubberBandLine.getP1().setCoordinates(basePt);
            dragHandler = this;
        }
        // nParse 1 lets typed text be parsed as a point: "x,y[,z]", "@dist<deg" or a plain
        // distance.
        int n = waitForInput(prompt, sDefault, bStopOnWheel, bEnableDrag, pt, basePt, dragHandler, 1);
        // A pick (1) and a typed point (-1) both count as success. Escape, interruption or Enter
        // on empty text give 0.
        return (n != 0);
    }
    
    /**
     * wait and return the distance picked or entered by the user, displaying a rubber band line while waiting.
     * @param basePt return rubber band from the base point to the pick point
     * @param prompt the control line prompt text
     * @return distance or null if iput was cancelled
     */
    public Double inputDistance(String prompt, String sDefault, E_Vt basePt) {
        return inputValue(prompt, sDefault, basePt, false, null, null);
    }
    
    /**
     * wait and return the distance picked or entered by the user, displaying a rubber band line while waiting.
     * @param basePt return rubber band from the base point to the pick point
     * @param prompt the control line prompt text
     * @return distance or null if iput was cancelled
     */
    public Double inputDistance(String prompt, String sDefault, E_Vt basePt, E_Drag dragHandler) {
        return inputValue(prompt, sDefault, basePt, false, null, dragHandler);
    }
    
    /**
     * wait and return the scale picked or entered by the user, displaying a rubber band line while waiting.
     * @param prompt the control line prompt text
     * @param basePt return rubber band from the base point to the pick point
     * @param cursor the reference point for the scale
     * @return scale or null if iput was cancelled
     */
    public Double inputScale(String prompt, String sDefault, E_Vt basePt, E_Vt cursor) {
        return inputValue(prompt, sDefault, basePt, false, cursor, null);
    }
    
    /**
     * wait and return the scale picked or entered by the user, displaying a rubber band line while waiting.
     * @param prompt the control line prompt text
     * @param basePt return rubber band from the base point to the pick point
     * @param cursor the reference point for the scale
     * @return scale or null if iput was cancelled
     */
    public Double inputScale(String prompt, String sDefault, E_Vt basePt, E_Vt cursor, E_Drag dragHandler) {
        return inputValue(prompt, sDefault, basePt, false, cursor, dragHandler);
    }

    /**
     * wait and return the angle picked or entered by the user, displaying a rubber band line while waiting.
     * @param prompt the control line prompt text
     * @param basePt return rubber band from the base point to the pick point
     * @return angle or null if iput was cancelled
     */
    public Double inputAngle(String prompt, String sDefault, E_Vt basePt) {
        return inputValue(prompt, sDefault, basePt, true, null, null);
    }

    /**
     * wait and return the angle picked or entered by the user, displaying a rubber band line while waiting.
     * @param prompt the control line prompt text
     * @param basePt return rubber band from the base point to the pick point
     * @param dragHandler the drag class to draw the rubber band
     * @return angle or null if iput was cancelled
     */
    public Double inputAngle(String prompt, String sDefault, E_Vt basePt, E_Drag dragHandler) {
        return inputValue(prompt, sDefault, basePt, true, null, dragHandler);
    }
    
    /**
     * wait and return the distance, scale or angle picked or entered by the user
     * @param prompt the control line prompt text
     * @param basePt return distance from the base point to the pick point
     * @param isAngle true to indicate that we are inputting an angle
     * @param cursor if not null the reference point for inputting a scale
     * @return distance, scale or angle in radians or null if iput was cancelled
     */
    private Double inputValue(String prompt, String sDefault, E_Vt basePt, boolean isAngle, E_Vt cursor, E_Drag dragHandler) {
        
        String s;
    
        if (dragHandler == null) {
            rubberBandLine.getP1().setCoordinates(basePt);
            dragHandler = this;
        }
        E_Vt pt = new E_Vt();
                
        s = "";
        while (true) {
                
            Double doubleRet = null;
            // On a retry, s prepends the invalid-scale message to the prompt. nParse 2 puts a
            // single typed number into pt's x.
            int n = waitForInput(s + prompt, sDefault, false, true, pt, basePt, dragHandler, 2);
            switch (n) {
            case 1:  // picked point or entered its dx dy dz
                if (cursor != null) {
                    // A picked point gives a scale when a cursor reference is given. Without a
                    // cursor reference it gives a distance, and for inputAngle an angle.
                    doubleRet = new Double(pt.scale(basePt, cursor));
                    break; // return with the Scale value
                }
                else if (!isAngle) {
                    doubleRet = new Double(pt.distance(basePt));
                    break; // return with the Distance value
                }                
                // transform basePt from world coordinates to viewport coordinates
                E_Vt cp = new E_Vt(basePt);
                // The angle is measured after both points get the same view transformation, so it
                // follows the screen orientation rather than world axes.
                E_Mt mt = display.getViewTransformation(false, new E_Mt());
                pt.transform(mt);
                cp.transform(mt);
                doubleRet = new Double(pt.angle(cp));
                break; // return with the Angle value
            case -1:  // entered their distance
                // Typed angles are in degrees. For example, 90 becomes about 1.5708 radians. Typed
                // distances and scales are used as they are.
                doubleRet = new Double(isAngle ? Math.toRadians(pt.getX()) : pt.getX()); // in radians
                break;
            }
            // return if we do not want a scale factor or it is good scale factor or the user selected cancel 
            // in which case doubleRet is null
            if (doubleRet == null || cursor == null
                || (doubleRet.doubleValue() > 0.0 && !doubleRet.isInfinite() && !doubleRet.isNaN())) {
                return doubleRet;
            }
            // s is reassigned rather than appended, so the message appears only once however often
            // the input is rejected.
            s = Messages.getMessage("CONTROL_INVALID_SCALE") + " ";
        }
    }
    
    // ============ E_Drag methods for inputDistance and inputAngle ===============================

    /**
     * This method draws the rubber band line.
     */
    @Override
    public void onDrawCursor(Graphics g, E_Vt pt, E_Display display) {
    
        // The first end of the line stays at the base point set by the caller.
        rubberBandLine.getP2().setCoordinates(pt);
        display.draw(g, rubberBandLine);
    }

    // ============ Generic Wait for Point or Coordinates =========================================
    
    /**
     * Wait to input a point in world coordinates 
     * @param prompt null to keep the current prompt, else the prompt for the point
     * @param bStopOnWheel true if caller wants to be stopped  when the mouse wheel is clicked
     * @param basePt if not null, rubber band from the base point to the pick point
     * @return 1 if a point was picked, -1 if Enter was pressed or a value was entered, 0 if cancelled
     */
    private synchronized int waitForInput(String prompt, String sDefault, boolean bStopOnWheel, boolean bStopOnPick, E_Vt pt, E_Vt basePt, E_Drag dragHandler, int nParse) {
                
        int n = 0;
        if (nParse > 0) {
            // With nParse 0 (selectLoop), the other prompt fields stay enabled.
            inputActive = false; // disable other prompt fields
        }
        
        // set the prompt, basePt and dragHandler
        if (prompt != null) {
            window.setPrompt(prompt, sDefault);
        }
        if (basePt != null) {
            display.setReferencePoint(basePt);
        }
        if (dragHandler != null) {
            this.dragHandler = dragHandler;
        }
        // This is only used to zoom on a wheel step when picks end the wait.
        E_Vt ptInternal = (bStopOnPick ? new E_Vt() : null);

        for (;;) {

            // handle the last mouse press or wheel rotation
            if (mousePoint != null) {

                // snap the point unless the wheel was rotated and the caller is not stopped by it
                if (wheelRotation == 0 || bStopOnWheel) {
                    // A press gives a snapped point and n = 1, but the loop keeps waiting until
                    // release, Enter or Escape.
                    display.snapPoint(nParse == 0, mousePoint, pt);
                    n = 1;
                }

                // A press, as opposed to a wheel step, becomes the anchor used by later wheel
                // zooms.
                if (wheelRotation == 0) { // mouse pressed so keep the point as anchor
                    anchor = anchorBuffer;
                    anchor.setLocation(mousePoint);
                }
                else if (bStopOnWheel) { // return what we got if zooming with the mouse wheel
                    // The caller gets n = 1 and the snapped point, and reads the step through
                    // inputVt_getWheelRotation.
                    break;
                }
                else if (bStopOnPick) { // zoom about the mouse point
                    
                    // Zooming is about the last press point when there is one, otherwise about the
                    // wheel position.
                    if (anchor != null) {
                        mousePoint.setLocation(anchor);
                    }
                    display.snapPoint(true, mousePoint, ptInternal);
                    ZoomCommand.zoomAbout(this, display, ptInternal, wheelRotation);
                }
            }

            // wait for a click or mouse move
            try {
                // wait releases the monitor, so the event methods can run and set the fields
                // checked below.
                wait();
            }
            catch (InterruptedException e) {
                // Interruption is treated as a cancel.
                n = 0;
                break;
            }
            
            // clear the cursor
            display.clearCursor();

            // if Escape was pressed cancel the command
            if (escapePressed) {
                // The flag is consumed so that a later wait is not cancelled by the same key.
                escapePressed = false;
                n = 0;
                break;
            }
            
            // return what we got if left button was released
            if (clickPoint != null) {
                // The release ends the wait. n keeps the value set by the press, which is 1 for a
                // plain click.
                break;
            }
            
            // Enter was pressed: return -1 if nothing is to be parsed, else parse what the user entered
            if (mousePoint == null) {
                if (nParse == 0) {
                    // With nothing to parse (nParse 0), Enter returns -1.
                    n = -1;
                    break;
                }
                switch (parseInput(pt, basePt, nParse)) {
                case -1:
                    // Invalid text keeps the prompt open and waits again. mousePoint is still
                    // null, so the top of the loop does nothing.
                    continue;
                case 0:
                    n = 0;
                    break;
                case 1:
                    n = -1;
                    break;
                default:
                    break;
                }
                // This break leaves the for loop. The breaks inside the switch only leave the
                // switch.
                break;
            }
        }
        
        // These are cleared so that the next call does not handle this input again.
        anchor = null;
        mousePoint = null;
        
        // clear the rubber band
        if (dragHandler != null) {
            this.dragHandler = null;
        }
        if (basePt != null) {
            display.setReferencePoint(null);
        }
        if (prompt != null) {
            window.setPrompt(null,null);
        }
        // inputActive is only restored when this call disabled it.
        if (nParse > 0) {
            inputActive = true;
        }
        return n;
    }
    
    /**
     * Convert what the user entered to a point
     * @param nParse 1 to parse a point or distance, 2 to parse a single value into the x coordinate
     * @return 1 if user entered something converted to a point in pt, 0 if nothing was entered, 
     *         else -1 if what the user entered is invalid
     */
    private int parseInput(E_Vt pt, E_Vt ptRef, int nParse) {

        double x;
        // Whitespace-only input counts as empty and returns 0.
        String s = window.getInputText().trim();
        if (s.isEmpty()) {
            return 0;
        }

        switch (nParse) {
        case 1:  // if entered x, y then [z] or @rubber band length<angle degrees
            
            // if entered x,y[,z]
            String[] parts = StringParser.split(s, new char[]{','});
            // For example, "10,20" gives (10,20,0) and "1,2,3" gives (1,2,3). Any unparsable part
            // makes the whole input invalid.
            if (parts.length >= 2) {
                double y;
                double z;
                try {
                    x = Double.parseDouble(parts[0]);
                    y = Double.parseDouble(parts[1]);
                    z = (parts.length >= 3 ? Double.parseDouble(parts[2]) : 0);
                }
                catch(Exception e) {
                    return -1;
                }
                pt.setCoordinates(x, y, z);
                break;
            }
            
            // we wanted an x,y,z
            if (ptRef == null) {
                // The relative forms below need a reference point.
                return -1;
            }
            
            // entered a @distance<degrees
            parts = StringParser.split(s, new char[]{'<'});
            if (parts.length >= 2) {
                // '@' is required, and any text before it is ignored. For example, "@5<90" means
                // distance 5 at 90 degrees.
                int n = parts[0].indexOf("@");
                if (n == -1) {                    
                    return -1;
                }
                parts[0] = parts[0].substring(n + 1);
                double angle;
                try {
                    x = Double.parseDouble(parts[0]);
                    angle = Math.toRadians(Double.parseDouble(parts[1]));
                }
                catch(Exception e) {
                    return -1;
                }
                // from the basePt, find the point at distance x and the given angle CCW in the plane
                // parallel to the viewport
                pt.setCoordinates(0.0, 0.0, 0.0);
                // The polar offset is built about the origin in view-plane coordinates. The
                // transformation then places it relative to ptRef in world coordinates.
                pt.addPolar(angle, x);
                // transform point from rotated viewcoords to world coordinates
                pt.transform(E_Toolkit.getViewTransformation(true, new E_Mt(), ptRef, display.getViewport().getNormal(new E_Vt()), display.getViewport().getUp(new E_Vt()), 1, 0, 0, display.isYZInverted()));
                break;
            }
            
            // there is no comma and no <.  Entered a distance from the cursor and rubber band
           try {
                x = Double.parseDouble(s);
            }
            catch(Exception e) {
                return -1;
            }
            // This gives the point at distance x from ptRef toward the cursor. For example, ptRef
            // (0,0,0), cursor (3,4,0) and x 10 give the direction (0.6,0.8,0), so the point is
            // (6,8,0).
            pt.setCoordinates(display.getCursorVertex());
            pt.sub(ptRef);
            pt.normalize(0);
            pt.mul(x);
            pt.add(ptRef);
            break;
        case 2:  // if entered dx
            try {
                x = Double.parseDouble(s);
            }
            catch(Exception e) {
                return -1;
            }
            // Only x is written. y and z keep whatever pt held.
            pt.setX(x);
            break;
        default:
            break;
        }
        return 1;
    }

    // widget methods ========================================
    
    /**
     * Wait to select set with ENTER or Right Button.
     * @param selection returns the selected items.
     * @return the number of items in the selection
     */
    public int inputNtts(E_Dwg selection) {
        // The user is asked to pick only when the drawing's call returns 0. If that pick is
        // cancelled, the method returns 0.
        if (display.getDwg().select(true, selection) == 0 && 
            !inputNtts(true, Messages.getMessage("SELECT_NTTS"), selection, null)) {
            return 0;
        }
        return selection.size();
    }
    
    /**
     * Wait to add/remove items from selection within the current drawing
     * @param bAdd true to add items to current selection else false to remove 
     * @param prompt the prompt to display
     * @param selection add to or subtract selected elements
     * @param basePt the point used as corner of the selection window, or null
     * @return true if Ok pressed or ENTER, else false if Cancel pressed.
     */
    public boolean inputNtts(boolean bAdd, String prompt, E_Dwg selection, E_Vt basePt) {
        return selectLoop(display.getDwg(), bAdd, prompt, selection, basePt);
    }
    
    /**
     * Wait to add/remove items from selection within the specified drawing
     * @param origdwg the original drawing used for selecting items
     * @param bAdd true to add items to current selection else false to remove 
     * @param prompt the prompt to display
     * @param selection add to or subtract selected elements
     * @param basePt the point used as corner of the selection window, or null
     * @return true if Ok pressed or ENTER, else false if Cancel pressed.
     */
    public boolean inputNtts(E_Dwg origdwg, boolean bAdd, String prompt, E_Dwg selection, E_Vt basePt) {
        boolean selected;
        
        // The overlay drawing is shown only for the duration of the selection and is removed
        // afterwards.
        display.setOverlayDrawing(origdwg);
        display.repaint();
        selected = selectLoop(origdwg, bAdd, prompt, selection, basePt);
        display.setOverlayDrawing(null);
        display.repaint();

        return(selected);
    } 
   
    /**
     * Executes the selection in the original drawing and either adds or subtracts
     * from selection list.
     * @param origdwg the original drawing used for selecting items
     * @param bAdd true to add items to current selection else false to remove 
     * @param prompt the prompt to display
     * @param selection add to or subtract selected elements
     * @param basePt the point used as corner of the selection window, or null
     * @return true if Ok pressed or ENTER, else false if Cancel pressed.
     */
    private synchronized boolean selectLoop(E_Dwg origdwg, boolean bAdd, String prompt, E_Dwg selection, E_Vt basePt) {
        
        int n;
        int count;
        byte delta;
        boolean leftSelection;
        E_Mt vmt;
        E_Mt proj;
        E_Vt pt, pt0;
        E_Viewport vp;
        E_Dwg select2;
        E_Vt emin, emax;
        E_Parameters parameters;
        
        // basePt is the point written by waitForInput, so the press point becomes the first corner
        // of a window selection.
        if (basePt == null) {
            basePt = new E_Vt();
        }
        vmt = new E_Mt();
        proj = new E_Mt();
        pt = new E_Vt();
        pt0 = new E_Vt();
        emin = new E_Vt();
        emax = new E_Vt();
                
        count = 0;
        parameters = display.getParameters();
        vp = display.getViewport();
        while (true) {
        
            // show the selection count before the prompt if count != 0
            window.setPrompt(
                    (count == 0 ? "" : Messages.getMessage("CONTROL_INPUT_DWG_COUNT", count) + " ") + prompt,
                    null);

            // nParse 0 means typed text is not parsed. Enter gives -1, Escape or interruption
            // gives 0, and a click gives 1.
            n = waitForInput(null, null, false, true, basePt, null, null, 0);
            if (n <= 0) {
                window.setPrompt(null, null);
                // On Enter the method returns bAdd, so removal ends with false. Escape always
                // returns false.
                if (n < 0 && bAdd) {
                    origdwg.select(true, selection);
                }
                return (n == 0 ? false :  bAdd);
            }
            
            // convert the clickPoint to world coordinates
            display.snapPoint(true, clickPoint, pt);
            delta = display.getParameters().getFinderDelta();
            n = clickPoint.x - pressPoint.x;
            int m = clickPoint.y - pressPoint.y;
            // Press and release are compared in pixels. For example, with delta 4 a drag of (3,2)
            // is about 3.6, so it counts as a single pick.
            boolean onePickSelection = (Math.sqrt(n*n + m*m) < delta); // select by pick point
                        
            // a window selection is ignored while pan mode is on
            if (!onePickSelection && getWindow().getDesk().getPanMode() > 0) {
                // While pan mode is above 0, a drag is taken as a pan, not as a selection window.
                continue;
            }
            
            // compute range in world coordinates
            display.getViewTransformation(false, vmt);
            display.getProjectionView(proj);
            // In removal mode, items are collected straight into the caller's selection.
            select2 = (bAdd ? new E_Dwg() : selection); // if adding items collect them in a new drawing
            leftSelection = false;
            if (onePickSelection) {
                     
                // switch to projection coordinates
                pt.transform(proj);
                // set the center of the bounding box
                emin.setCoordinates(-delta, -delta, 0);
                // This is a square of side 2·delta around the pick, in projection coordinates.
                emax.setCoordinates(delta, delta, 0);
                emin.add(pt);
                emax.add(pt);
            }
            else {
                        
                // switch to projection coordinates
                pt0.setCoordinates(basePt);
                pt.transform(proj);
                pt0.transform(proj);
                
                emin.setCoordinates(pt.getX() < pt0.getX() ? pt.getX() : pt0.getX(),
                                    pt.getY() < pt0.getY() ? pt.getY() : pt0.getY(), 0);
                     
                emax.setCoordinates(pt.getX() > pt0.getX() ? pt.getX() : pt0.getX(),
                                    pt.getY() > pt0.getY() ? pt.getY() : pt0.getY(), 0);
                     
                // This is true when the press corner is left of the release corner. It is passed
                // on to select.
                leftSelection = (pt0.getX() < pt.getX() ? true : false); // go left or right of the window
            }
                   
            origdwg.select(proj, true, true, false, parameters, vp.getScale(), 
                   emin, emax, leftSelection, select2);           
        
            // filter the selected items by the center of projection
            vp.getCop(vmt, display.isYZInverted(), pt);
            // Selected items are filtered against the z of the center of projection, with no lower
            // bound.
            select2.filter(pt.getZ(), Double.NEGATIVE_INFINITY, vmt, parameters);
                    
            // for a single pick keep only the front item
            if (onePickSelection && select2.size() > 1) {
                // Only the first item is kept, so a single pick selects one item.
                select2.removeRange(1, select2.size());
            }
    
            if (!bAdd) {
                window.setPrompt(null,null);
                // Removal handles one pick or window and then returns.
                return true;
            }

            // The returned count is shown before the prompt on the next pass.
            count = SelectCommand.toggleSelection(display, origdwg, select2);
        }
    }

    /**
     * wait and return the OK or Cancel button selected by the user
     * @param prompt the prompt
     * @return true OK button selected else false if Cancel selected
     */
    public boolean inputOKCancel(String prompt) {
        // Any non-null text, including empty text, counts as OK. Only Escape gives false.
        String s = inputString(false, prompt, null);
        return (s != null);
    }    
    
    /**
     * wait and return the Yes or No button selected by the user
     * @param prompt the prompt
     * @return true OK button selected else false if No selected
     */
    public boolean inputYesNo(String prompt) {
        window.setYesNoLabels(true);
        String s = inputString(false, prompt, null);
        // The labels are reset whatever the answer is.
        window.setYesNoLabels(false);
        return (s != null);
    }

    /**
     * wait and return the string entered by the user
     * @param bIgnoreEmptyAndSetDirty true to ignore enter if the trimmed text is empty, 
     *        else false to take what the user entered
     * @param prompt the prompt
     * @param s the initial value to display in the input field
     * @return the string entered by the user or null is they cancelled
     */
    public synchronized String inputString(boolean bIgnoreEmptyAndSetDirty, String prompt, String s) {
      
        String ret = null;
        window.setPrompt(prompt, s);
        for (;;) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                return null;
            }
            
            // restart if the mouse was pressed else return what got if Enter was pressed
            if (mousePoint != null) {
                // A press during text input is discarded and the wait resumes.
                mousePoint = null;
                continue;
            }
            else if (escapePressed) {
                escapePressed = false; // false on Cancel
                break;            
            }
            else if (clickPoint != null) {
                // A release is ignored, so only Enter or Escape ends text input.
                continue;
            }
            ret = window.getInputText();
            // With the flag set, empty trimmed text keeps waiting and the result is trimmed.
            // Otherwise the raw text is returned, even when empty.
            if (bIgnoreEmptyAndSetDirty) {
                ret = ret.trim();
                if (!ret.isEmpty()) {
                    break;
                }
                ret = null;
            }
            else {
                break;
            }
        }
        window.setPrompt(null, null);
        return ret;
    }
    
    /**
     * Wait for user to select a block
     * @return the selected block, or null if cancel pressed
     */
    public E_Block inputBlock() {
        return (E_Block)inputItem(0);
    }

    /**
     * Wait for user to select an ntt layer
     * @return the selected ntt layer, or null if none selected
     */
    public E_NttLayer inputNttLayer() {
        return (E_NttLayer)inputItem(1);
    }

    /**
     * Wait for user to select an ntt color
     * @return the selected ntt color, or null if none selected
     */
    public E_NttColor inputNttColor() {
        return (E_NttColor)inputItem(2);
    }

    /**
     * Wait for user to select a linetype
     * @return the selected linetype layer, or null if none selected
     */
    public E_Linetype inputLinetype() {
        return (E_Linetype)inputItem(3);
    }

    /**
     * Wait for user to select a filltype
     * @return the selected filltype, or null if none selected
     */
    public E_Filltype inputFilltype() {
        return (E_Filltype)inputItem(4);
    }
    
    /**
     * Wait for user to select a text font
     * @return the selected text font, or null if none selected
     */
    public E_TextFont inputTextFont() {
        return (E_TextFont)inputItem(5);
    }
    
    /**
     * Wait for user to enter a valid name of an item on the control line,
     * or take the item selected in the items list when nothing is entered
     * @param type 0 to input E_Block, 1 to input E_NttLayer, 2 to input E_NttColor, 3 to input E_Linetype, 
     *             4 to input E_Filltype, or 5 to input E_TextFont
     * @return the item entered or selected by the user or null if cancelled
     */
    private Object inputItem(int type) {
     
        // prompt the user until a valid name is entered, the selected item is taken or cancel is pressed

        E_Items itemCoord = window.getDesk().getItems();
        
        Object object = null;
        String name = null;
        String prompt = null;
        String text;        
        // The loop runs until a name resolves. An early return covers cancel and taking the list
        // selection.
        for (int itemCount = 0; object == null; itemCount++) {

          // set prompt to request the type of item to enter or
          // set return obj = the selected item or null
          if (itemCount == 0) {
              // The first pass only builds the prompt for the item type.
              switch (type) {
              case 0: prompt = Messages.getMessage("CONTROL_INPUT_BLK"); break;
              case 1: prompt = Messages.getMessage("CONTROL_INPUT_LAY"); break;
              case 2: prompt = Messages.getMessage("CONTROL_INPUT_CLR"); break;
              case 3: prompt = Messages.getMessage("CONTROL_INPUT_LNT"); break;
              case 4: prompt = Messages.getMessage("CONTROL_INPUT_FLT"); break;
              case 5: prompt = Messages.getMessage("CONTROL_INPUT_FNT"); break;
              }
          }
          else if (name == null) {
              switch (type) {
              // For blocks, a missing list selection asks again with the no-block message. The
              // other types return the list selection even when it is null.
              case 0: object = itemCoord.getSelectedBlock(); if (object != null) return object; break;
              case 1: return itemCoord.getSelectedNttLayer();
              case 2: return itemCoord.getSelectedNttColor();
              case 3: return itemCoord.getSelectedLinetype();
              case 4: return itemCoord.getSelectedFilltype();
              case 5: return itemCoord.getSelectedTextFont();
              }
          }
          
          // use 'name' to input the string with default name
          if (itemCount == 0) {
              text = "";
          }
          else if (name == null) {  // no item is selected, prompt user to select one
              text = Messages.getMessage("CONTROL_INPUT_NO_BLK") + " ";
          }
          else { // 'name' is not found, try again passing name as default value
              // An unknown name is offered again as the default text of the next prompt.
              text = Messages.getMessage("CONTROL_INPUT_OBJ_NOT_FOUND", name) + " ";
          }
          // Escape returns null from the whole method.
          text = inputString(false, text + prompt, name);
          if (text == null) {
              return null; // Cancel was pressed
          }
          
          name = text.trim();
          if (name.isEmpty()) {
              name = null;
          }
          else {
              switch (type) {
              case 0: object = itemCoord.getBlock(name); break;
              case 1: object = itemCoord.getNttLayer(name); break;
              case 2: object = itemCoord.getNttColor(name); break;
              case 3: object = itemCoord.getLinetype(name); break;
              case 4: object = itemCoord.getFilltype(name); break;
              case 5: object = itemCoord.getTextFont(name); break;
              }
          }
        }
        return object;
    }
}

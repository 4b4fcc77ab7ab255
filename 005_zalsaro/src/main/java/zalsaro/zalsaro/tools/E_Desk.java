package zalsaro.zalsaro.tools;

import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.gui.E_FileManager;

/**
 * Desk on which the commands run.
 */
public abstract class E_Desk {

    /**
     * Antialiasing is on by default.
     */
    private boolean antialiasingEnabled = true;
    /**
     * The snap mode starts at 1.
     */
    private int snapMode = 1;
    /**
     * While the pan mode is above 0, E_Control ignores window selections.
     */
    private int panMode = 0;
    private E_Items items;
    private E_FileManager fileManager;
    
    public E_Desk() {
        items = new E_Items();
        // The file manager receives this desk before any subclass constructor body has run.
        fileManager = new E_FileManager(this);
    }
    
    /**
     * returns the cursor/grid snap mode
     * @see #setSnapMode
     */
    public int getSnapMode() {
        return snapMode;
    }

    /**
     * sets the cursor/grid snap mode
     * @see #getSnapMode
     */
    public void setSnapMode(int snapMode) {
        this.snapMode = snapMode;
    }

    public final int getPanMode() {
        return panMode;
    }
    
    public void setPanMode(int mode) {
        panMode = mode;
    }

    /**
     * returns a boolean indicating whether antialiasing is enabled
     */
    public final boolean isAntialiasingEnabled() {
        return antialiasingEnabled;
    }

    /**
     * sets the antialiasing mode
     */
    public void setAntialiasingEnabled(boolean enabled) {
        this.antialiasingEnabled = enabled;
    }
    
    /**
     * returns an {@link zalsaro.zalsaro.drawing.E_Items items} list of blocks, layers, filltypes, colors and text fonts
     */
    public E_Items getItems() {
        return items;
    }
    
    /**
     * returns an {@link zalsaro.zalsaro.gui.E_FileManager fileManager} for the drawing in this desk
     */
    public E_FileManager getFileManager() {
        return fileManager;
    }
}

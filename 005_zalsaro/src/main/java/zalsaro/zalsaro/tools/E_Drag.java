/*
 * Lets a drag handler draw feedback at the cursor's world position.
 */
package zalsaro.zalsaro.tools;

import java.awt.Graphics;

import zalsaro.zalsaro.drawing.E_Vt;

public interface E_Drag {
   public abstract void onDrawCursor(Graphics gph,E_Vt cursor,E_Display display);
}

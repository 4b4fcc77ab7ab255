package zalsaro.zalsaro.swatch;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

import zalsaro.zalsaro.drawing.E_NttColor;

/**
 * Creates a color swatch label.
 */
public class ColorSwatch extends JLabel implements Icon
{
   /** Color. */
   private E_NttColor color;

   /**
    * Create a color swatch label for the passed color.
    * 
    * @param color
    *            color to create a label for
    */
   public ColorSwatch(E_NttColor color)
   {
      this.color = color;
      init();
   }

   /**
    * Initialize the label.
    */
   private void init()
   {
      // The label serves as its own icon, so the text is shown next to a 16x16 square filled by
      // paintIcon.
      setIcon(this);
      setText(color.getName());
      setToolTipText("rgb = " + color.getR() + ", " + color.getG() + ", "
            + color.getB()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
   }

   /**
    * Get the color of this swatch.
    * 
    * @return NttColor the color
    */
   public E_NttColor getColor()
   {
      return color;
   }

   /**
    * Paints the icon with a colored rectangle.
    * 
    * @param comp
    *            component to be drawn in
    * @param g
    *            to draw in
    * @param x
    *            x-coordinate of upper left corner
    * @param y
    *            y-coordinate of upper left corner
    */
   public void paintIcon(Component comp, Graphics g, int x, int y)
   {
      // Fills the whole icon area at the position the label passes in, using this swatch's color;
      // nothing else is drawn.
      g.setColor(color.getColor());
      g.fillRect(x, y, getIconWidth(), getIconHeight());
   }

   /**
    * Return the width.
    * 
    * @return int
    */
   public int getIconWidth()
   {
      return 16;
   }

   /**
    * Get the height.
    * 
    * @return int
    */
   public int getIconHeight()
   {
      return 16;
   }
}

package zalsaro.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * In-line wrapping layout.
 *
 * Components are placed in a row at their preferred size, vertically centered within the row.
 * With VERTICAL_RESIZE the components wrap onto further rows when the container width is exceeded.
 * With HORIZONTAL_RESIZE the width is the total width of the components in a single row.
 * With NO_RESIZE the extra width is shared among the stretchable components.
 */
public class WrapLayout implements LayoutManager
{
  private int     hgap;
  private int     vgap;
  private int     resizeType;

  /**
   * These fields are overwritten by every computeSize call, so one instance should lay out one
   * container.
   */
  private Dimension  size;
  private Insets     insets;
  private int        totalWidth;
  private int        rowHeight;
  private int        stretchCount;

  public final static int NO_RESIZE         = 0;
  public final static int VERTICAL_RESIZE   = 1;
  public final static int HORIZONTAL_RESIZE = 2;

  public WrapLayout(int hgap, int vgap)
  {
    this(hgap,vgap,NO_RESIZE);
  }

  /**
   * @param hgap horizontal gap between components
   * @param vgap the vertical gap between components.
   * @param type NO_RESIZE to stretch the stretchable components over the extra width, VERTICAL_RESIZE to wrap the components onto more rows, HORIZONTAL_RESIZE to size the width on a single row of components.
   */
  public WrapLayout(int hgap, int vgap, int type)
  {
    this.hgap  = hgap;
    this.vgap  = vgap;
    resizeType = type;
  }

  /**
   * Unused LayoutManager methods.
   * 
   * param name unused
   * param comp unused
   */
  public void addLayoutComponent(String name, Component comp) {}

  /**
   * Unused LayoutManager methods.
   * 
   * param comp unused
   */
  public void removeLayoutComponent(Component comp) {}

  /**
   * The size needed by all the visible components at their preferred sizes.
   * param target The container that needs to be layed out
   */
  public Dimension preferredLayoutSize(Container target)
  {
    return computeSize(target,false,false);
  }

  /**
   * The size needed by the first visible component only.
   * param target The container that needs to be layed out
   */
  public Dimension minimumLayoutSize(Container target)
  {
    // Only the first visible component counts: the insets plus two gaps plus its width, by one
    // row.
    return computeSize(target,true,false);
  }

  /**
   * Go through the components setting the x position, the y position, the width, and the height
   * for each component.
   * param target The container that needs to be layed out
   */
  public void layoutContainer(Container container)
  {
    // This fills totalWidth, rowHeight and stretchCount for the steps below. In layout mode, size
    // keeps the container's real size.
    computeSize(container,false,true);

    // Extra width given to each stretchable component.
    int extra = 0;
    if( stretchCount == 0 )
      extra = 0;
    else
    {
      // The extra width is shared equally and any remainder is dropped: 100 px over 3 stretchables
      // gives 33 each. When the row overflows, the surplus is negative and nothing stretches.
      extra = size.width - totalWidth;
      if( extra > 0 )
        extra /= stretchCount;
    }

    int x = hgap;
    int y = vgap;

    // Go through components and position.
    int itemWidth = -1;
    int next = 0;
    int componentCount = container.getComponentCount();
    for( int i = 0; i < componentCount; i++ )
    {
      Component component = container.getComponent(i);
      if( component.isVisible() )
      {
        Dimension dim = component.getPreferredSize();
        // Separators always take the full row height.
        if( component instanceof JSeparator )
          dim.height = rowHeight;
        else
          if( extra > 0 && isStretchable(component) )
            dim.width += extra;
        next = hgap + dim.width;
        // x moves by the previous width plus hgap. The first component stays at hgap.
        if( itemWidth >= 0 )
        {
          x += itemWidth;
          // Wrapping only happens with VERTICAL_RESIZE, and never for the first component placed.
          if( resizeType == VERTICAL_RESIZE && insets.left + insets.right + x + next > size.width )
          {
            x = hgap;
            y += rowHeight + vgap;
          }
        }

        itemWidth = next;
        // Each component is centred vertically in its row.
        component.setBounds(insets.left + x,insets.top + y + (rowHeight - dim.height)/2,dim.width,dim.height);
      }
    }
  }

  /**
   * Compute the size of the container, the row height and the total width of the components.
   * param target The target service container.
   */
  private Dimension computeSize(Container target, boolean minDim, boolean layout)
  {
    // In preferred mode, the width is the container's current width, except with
    // HORIZONTAL_RESIZE, which replaces it with the single-row total.
    size      = target.getSize();
    insets    = target.getInsets();

    // Horizontal insets.
    int space = insets.left + insets.right;
    totalWidth   = space + hgap;
    rowHeight  = 0;
    stretchCount = 0;

    // Go through components adding stuff.
    int count = 0;
    int rows  = 1;
    int componentCount = target.getComponentCount();
    for( int j = 0; j < componentCount; j++ )
    {
      Component component = target.getComponent(j);
      if( component.isVisible() )
      {
        // During layout calculation used to determine if components can stretch to fill any extra space for the row.
        if( layout && resizeType == NO_RESIZE && isStretchable(component) )
          stretchCount++;

        // Calculate the size of the row based on the components preferred size.
        Dimension dim  = component.getPreferredSize();
        int       next = dim.width + hgap;
        totalWidth += next;
        if( rowHeight < dim.height )
          rowHeight = dim.height;

        // When only interested in the minimum size there is no need to do more.
        if( minDim )
          break;

        // Wrap to a new row when the component is not the first one and exceeds the width.
        if( resizeType == VERTICAL_RESIZE )
        {
          count++;
          // This mirrors the wrap in layoutContainer: the new row starts with this component's
          // width.
          if( count > 1  && totalWidth > size.width )
          {
            totalWidth = space + hgap + next;
            rows++;
          }
        }
      }
    }

    // Single row: the width is the total width of the components.
    if( minDim || resizeType == HORIZONTAL_RESIZE )
      size.width = totalWidth;

    // Calculate the height of the container
    int height = insets.top + insets.bottom + rowHeight*rows + vgap*(rows+1);
    // Example: 2 rows of height 20 with vgap 5 and no insets give 40 + 15 = 55. In layout mode,
    // surplus height centres the rows by shifting the top inset.
    if( !layout )
      size.height = height;
    else
      if( height < size.height )
        insets.top += (size.height - height)/2;

    // Return the layout dimensions.
    return size;
  }

  /**
   * Indicates the component should be stretched to fill any extra space on the row.
   * param comp The Component to check
   */
  private static boolean isStretchable(Component component)
  {
    // Does not consider extra space any preffered size has been set.
    if( component.isPreferredSizeSet() )
      return false;

    // A component with an explicit preferred size is never stretched.
    return
      component instanceof JTextField     || component instanceof JComboBox       ||
      component instanceof JSlider        || component instanceof JProgressBar   ||
      component instanceof JPanel         ;
  }
}

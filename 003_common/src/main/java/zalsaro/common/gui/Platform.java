package zalsaro.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import zalsaro.common.util.XArrays;

/**
 * Support functionality for GUI portability.
 */
public class Platform
{
  /**
   * Each ActionEntry links an action id to every component registered for it, so an event source
   * can be traced back to its id.
   */
  private JMenuBar menuBar;
  private ActionListener listener;
  private Object entries[];

  private static Insets buttonMargin = null;

  /**
   * Platform or caller ActionListener.
   * @param menuBar the associated menu-bar
   * @param listener the listener, usually the platform window itself.
   */
  public Platform(JMenuBar menuBar, ActionListener listener)
  {
    this.menuBar  = menuBar;
    this.listener = listener;
    entries       = null;
  }

  ///////////////////////////////////// menu-bar /////////////////////////////////////

  /**
   * Get a sub-menu.
   * @param menu the menu, or null for the menu-bar
   * @param submenu the sub-menu name to find, or create if not exists
   * @return the sub-menu, not null
   */
  public JMenu getMenu(JComponent menu, String submenu)
  {
    JMenu menuFound = null;
    if( menu == null )
      menu = menuBar;

    boolean isJMenu = menu instanceof JMenu;
    // A JMenu lists its children with getMenuComponents, which also includes separators, and a
    // JMenuBar with getSubElements. Any other component type fails the cast.
    Object sub[] = isJMenu ? ((JMenu)menu).getMenuComponents() : ((JMenuBar)menu).getSubElements();
    for( Object subObj: sub )
      if( subObj instanceof JMenu && ((JMenu)subObj).getText().compareTo(submenu) == 0 )
      {
        menuFound = (JMenu)subObj;
        break;
      }
    if( menuFound == null )
    {
      menuFound = new JMenu(submenu);
      if( isJMenu )
        ((JMenu)menu).add(menuFound);
      else
        ((JMenuBar)menu).add(menuFound);
    }
    return menuFound;
  }

  /**
   * Utility accepting both a JMenuItem and a button within the container.
   * @param id the ID of the action
   * @param text the name of the menu
   * @param key the key accelerator or null
   * @param menu the parent menu
   * @param container the parent visible container, usually the tool-bar.
   * @param resourceClass the class from which the path will be obtained
   * @param path the icon path (relative to package root)
   */
  public void addAction(Enum id, String text, String key, JMenu menu, Container container, Class resourceClass, String path)
  {
    // The button's tooltip is the menu text plus its accelerator, e.g. "Open - [Ctrl+O]". Both the
    // item and the button are registered under the same id.
    addButtonAction(id,getText(addMenuItemAction(id,text,key,menu,new JMenuItem())),container,
                    resourceClass,path,null,new JButton());
  }

  ///////////////////////////////////////////////// menu-bar utilities only ///////////////////////////////////////////
  
  public JMenuItem addMenuItemAction(Enum id, String text, String key, JMenu menu, JMenuItem item)
  {
    register(id,item);
    return addMenuItem(text,key,menu,item);
  }

  /**
   * The static version to be used in a loop.
   * @param text the name of the menu
   * @param key the key accelerator or null
   * @param menu the parent menu
   * @param item the item to use for the menu.
   */
  public static JMenuItem addMenuItem(String text, String key, JMenu menu, JMenuItem item)
  {
    item.setText(text);
    if( key != null )
      item.setAccelerator(KeyStroke.getKeyStroke(key));
    return menu.add(item);
  }

  //////////////////////////////////////////////// tool-bars ///////////////////////////////////////////
  
  /**
   * Register the button under the action id and add it to the container.
   * @param id the action ID.
   * @param tip the button tool-tip
   * @param container the parent container, typically a tool-bar, or a panel
   * @param resourceClass the class from which the path will be obtained
   * @param path the icon path (relative to package root)
   * @param pathSelected the selected icon, can be null
   * @param button the caller uses, for example: new JButton(); or new JRadioButton(); or new JToggleButton();
   */
  public AbstractButton addButtonAction(Enum id, String tip, Container container, Class resourceClass, String path, String pathSelected, AbstractButton button)
  {
    register(id,button);
    return addButton(tip,container,resourceClass,path,pathSelected,button);
  }

  /**
   * Add the button within the tool bar.
   * @param tip the button tool-tip
   * @param container the container, typically a tool-bar, or a panel
   * @param resourceClass the class from which the path will be obtained
   * @param path the icon path (relative to package root)
   * @param pathSelected the selected icon, can be null
   * @param button the caller provide either JButton or JRadioButton
   */
  public static AbstractButton addButton(String tip, Container container, Class resourceClass, String path, String pathSelected, AbstractButton button)
  {
    button.setToolTipText(tip);

    ImageIcon selected = null;
    boolean isSel = pathSelected != null;
    ImageIcon icon;
    try
    {
      // Any exception while loading the caller's icons falls back to the package's default button
      // images.
      icon = new ImageIcon(resourceClass.getResource(path));
      if( isSel )
        selected = new ImageIcon(resourceClass.getResource(pathSelected));
    }
    catch(Exception ex)
    {
      icon = new ImageIcon(Platform.class.getResource("button.png"));
      if( isSel )
        selected = new ImageIcon(Platform.class.getResource("button_selected.png"));
    }
    button.setIcon(icon);
    button.setRolloverIcon(icon);
    if( isSel )
      button.setSelectedIcon(selected);

    // No margin around the icon.
    if( buttonMargin == null )
      buttonMargin = new Insets(0,0,0,0);
    button.setMargin(buttonMargin);
    button.setRolloverEnabled(true);

    container.add(button);
    return button;
  }

  ///////////////////////////////// utility /////////////////////////////////////

  public static String getText(JMenuItem item)
  {
    String text = item.getText();
    KeyStroke key = item.getAccelerator();
    if( key == null )
      return text;

    text += " - [";
    int mask = key.getModifiers();
    if( mask > 0 )
      text += KeyEvent.getKeyModifiersText(mask) + '+';

    mask = key.getKeyCode();
    // A key code of 0 means a typed-character stroke, shown by its character instead.
    Object keyDescr = mask != 0 ? KeyEvent.getKeyText(mask) : key.getKeyChar();
    return text + keyDescr + "]";
  }

  private static class ActionEntry
  {
    Enum id;
    Object components[];

    ActionEntry()
    {
      components = null;
    }
  }

  /**
   * A null id is rejected. Components must be combo boxes or buttons, or the cast fails. A
   * component registered twice gets the listener twice and is notified twice.
   */
  private void register(Enum id, Object component)
  {
    if( id == null )
      throw new IllegalArgumentException("id cannot be null");
    ActionEntry e = findEntry(id);
    if( e == null )
    {
      e = new ActionEntry();
      e.id = id;
      entries = XArrays.add(entries,e);
    }

    // Associate the action listener.
    if( component instanceof JComboBox )
      ((JComboBox)component).addActionListener(listener);
    else
      ((AbstractButton)component).addActionListener(listener);

    // Add the new association.
    e.components = XArrays.add(e.components,component);
  }

  private ActionEntry findEntry(Enum id)
  {
    if( entries != null )
      for( int i = 0; i < entries.length; i++)
      {
        ActionEntry e = (ActionEntry)entries[i];
        // Enum constants are singletons, so identity comparison is enough.
        if( e.id == id )
          return e;
      }
    return null;
  }

  /**
   * Returns the id of the first entry holding this exact component, or null.
   */
  public Enum findActionId(Object component)
  {
    if( entries != null )
    {
      for( int i = 0; i < entries.length; i++)
      {
        ActionEntry e = (ActionEntry)entries[i];
        if( e.components != null )
          for( int j = 0; j < e.components.length; j++ )
            if( e.components[j] == component )
              return e.id;
      }
    }
    return null;
  }
  
  /**
   * Only menu items are searched. The first accelerator equal to the stroke wins.
   */
  public JMenuItem findJMenuItem(KeyStroke stroke)
  {
    if( entries != null )
    {
      for( int i = 0; i < entries.length; i++)
      {
        ActionEntry e = (ActionEntry)entries[i];
        if( e.components != null )
          for( int j = 0; j < e.components.length; j++ )
          {
            Object obj = e.components[j];
            if( obj instanceof JMenuItem )
            {
              KeyStroke key = ((JMenuItem)obj).getAccelerator();
              if( key != null && key.equals(stroke) )
                return (JMenuItem)obj;
            }
          }
      }
    }
    return null;
  }

  public static void setLookAndFeel()
  {
    try
    {
      // Any failure is ignored and the current look and feel stays.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception ex){}
  }

  /**
   * Create a JFrame, decorated with the given icon.
   * @param title the name to appear in the title bar
   * @param url resource for the icon, or null for none
   * @return the new JFrame
   */
  public static JFrame createJFrame(String title, URL url)
  {
    JFrame frame = new JFrame(title);
    Dimension appDim = Toolkit.getDefaultToolkit().getScreenSize();
    // The screen is split into sixteenths: the frame takes 14 of them each way, with a 1/16 margin
    // on every side. For example, 1920x1080 gives a 1680x938 frame at (120,67).
    appDim.width  /= 16;
    appDim.height /= 16;

    frame.setSize(appDim.width * 14,appDim.height * 14);
    frame.setLocation(appDim.width,appDim.height);
    if( url != null )
      frame.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
    return frame;
  }

  public static void showExceptionDialog(Component parent, Exception e)
  {
    ByteArrayOutputStream str = new ByteArrayOutputStream();
    PrintStream stream = new PrintStream(str);
    e.printStackTrace(stream);

    JTextArea text = new JTextArea(str.toString());
    text.setEditable(false);

    // The trace text has already been copied into the text area, so closing the stream loses
    // nothing.
    stream.close();

    JDialog dialog = Form.createJDialog(parent,"Untreated Exception");
    dialog.setModal(true);

    // Two thirds of the screen width, one third of its height.
    Dimension appDim = Toolkit.getDefaultToolkit().getScreenSize();
    // Placed one sixth from the left and one third from the top. For example, 1920x1080 gives a
    // 1280x360 dialog at (320,360).
    appDim.width  /= 6;
    appDim.height /= 3;

    dialog.setSize(appDim.width*4,appDim.height);
    dialog.setLocation(appDim.width,appDim.height);

    dialog.add(new JLabel("Debug message",new ImageIcon(Platform.class.getResource("debug.png")),JLabel.CENTER),BorderLayout.NORTH);
    dialog.add(new JScrollPane(text));

    // ESC only hides the dialog. The dispose below runs once the modal show returns.
    Form.setEscapeAction(dialog);

    dialog.setVisible(true);
    dialog.dispose();
  }
}

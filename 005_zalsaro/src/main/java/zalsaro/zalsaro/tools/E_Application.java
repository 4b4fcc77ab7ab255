package zalsaro.zalsaro.tools;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import zalsaro.common.gui.Platform;
import zalsaro.zalsaro.gui.Desk;
import zalsaro.zalsaro.gui.ToolBarToggle;

/**
 * Mediates between the application and the platform.
 */
public abstract class E_Application {

    /**
     * Held as the concrete Desk so that findLayer can be called. It is assigned only by setDesk,
     * and every method below uses it or platform, so setDesk must run before any of them.
     */
    private Desk desk; // reference from the platform
    /**
     * Always taken from the desk in setDesk, so it changes together with desk.
     */
    private Platform platform; // the platform
    
    /**
     * This method is called when the application is loaded. It is used to define all the commands for use in your
     * application.
     */   
    public abstract void onLoad();
    
    /**
     * This method returns the enum class used to identify the commands of your application.
     */
    public abstract Class getIdClass();
    
    /**
     * This method is called every time a menu item is selected or a toolbar button is pressed. It must return an instance 
     * of E_Command or null, depending on the passed strId.
     * @param strId a string identifying the command
     * @return the command object which implements the command requested by strId
     */
    public abstract E_Command onAction(String strId);

    /**
     * This method is used to add a menu item and toolbar button giving them both the same strId and specifying the command to run.
     * @param id the command Enum choosed to identify the command
     * @param text the label for the menu item and the tootip for the toolbar button
     * @param description the description to be displayed in the statusbar when these elements are selected
     * @param e_menu the menu to which this menu item will be added
     * @param sDefaultMenuText the menu to which this menu item will be added if this menu does not already exist
     * @param sToolBar the name of the toolbar
     * @param bLargeIcon if true display large buttons, else small buttons
     * @param cClass the command class to execute if the menu item or toolbar button is selected
     * @param cClassParameters the texts to pass to the instance of the cClass command executed when this menu item or button is selected
     */
    public void addAction(Enum id, String text, String description,
        JMenu e_menu, String sDefaultMenuText, String sToolBar, 
        boolean bLargeIcon,
        Class cClass, String cClassParameters) {
        
        // The menu is found or created by its text, and the toolbar layer is found by name and
        // icon size. Both are passed to one call so that the menu item and the button share the
        // same id and command class.
        platform.addAction(id, text, description,
            platform.getMenu(e_menu, sDefaultMenuText),                                // menu item name
            desk.findLayer(sToolBar, bLargeIcon).getToolBar(),                         // toolbar place
            cClass, cClassParameters);                                                 // command to execute when menu item is selected
    }

    /**
     * Add strId to an existing menu item.
     * @param id the command Enum previously choosed to identify the command
     * @param text the label of the menu item
     * @param description the description to be displayed in the statusbar when this element is selected
     * @param e_menu the menu containing this menu item
     * @param sDefaultMenuText the menu containing this menu item if this menu was not previously existing 
     * @param jmi the menu item to which the strId from id is to be added
     */
    public JMenuItem addMenuItemAction(Enum id, String text, String description,
        JMenu e_menu, String sDefaultMenuText, JMenuItem jmi) {

        // The id is attached to the caller's menu item. Only the menu lookup needs this instance.
        return platform.addMenuItemAction(id, text, description, platform.getMenu(e_menu, sDefaultMenuText), jmi);
        }

    /**
     * Add a menu item without adding a strId to an existing menu.
     * @param text the label of the menu item
     * @param description the description to be displayed in the statusbar when this element is selected
     * @param e_menu the menu to which this menu item is to be added
     * @param sDefaultMenuText the menu to which this menu item will be added if this menu does not already exist
     * @param jmi the menu item to add to the menu
     */
    public JMenuItem addMenuItem(String text, String description,
        JMenu e_menu, String sDefaultMenuText, JMenuItem jmi) {

        // This is a static call, so no id is attached and the item runs no registered command.
        // Only the menu lookup needs the platform instance.
        return Platform.addMenuItem(text, description, platform.getMenu(e_menu, sDefaultMenuText), jmi);
    }

    /**
     * Add a toolbar button giving it a strId and specifying the command to run.
     * @param id the command Enum choosed to identify the command
     * @param name the name of the button
     * @param sToolBar the name of the toolbar
     * @param largeIcon if true display large buttons, else small buttons
     * @param cClass the command class to execute if the toolbar button is selected
     * @param text the label for the menu item and the tootip for the toolbar button
     * @param description the description to be displayed in the statusbar when the button is selected
     * @param jb is a JToggleButton or JButton
     */
    public AbstractButton addButtonAction(Enum id, String name,
        String sToolBar, boolean largeIcon, Class cClass, String text, String description, AbstractButton jb) {

        // The button gets the id and is placed in the toolbar of the named layer, which is found
        // or created for the given icon size.
        return platform.addButtonAction(id, name,
            desk.findLayer(sToolBar, largeIcon).getToolBar(),
            cClass, text, description, jb);
    }

    /**
     * Add a toolbar button without assigning a strId to it
     * @param name the name of the button
     * @param sToolBar the name of the toolbar
     * @param largeIcon if true display large buttons, else small buttons
     * @param cClass the command class to execute if the toolbar button is selected
     * @param text the label for the tootip of the toolbar button
     * @param description the description to be displayed in the statusbar when this element is selected
     * @param jb is a JToggleButton or JButton
     */
    public AbstractButton addButton(String name, String sToolBar, boolean largeIcon, Class cClass, String text, String description, AbstractButton jb) {

        // This is a static call, so the button gets no id. Only the toolbar lookup depends on the
        // desk.
        return Platform.addButton(name, desk.findLayer(sToolBar, largeIcon).getToolBar(), cClass, text, description, jb);
    }

    /**
     * Add a saparator in the specfified menu and the specified toolbar.
     * @param e_menu the menu to which this menu item is to be added
     * @param sDefaultMenuText the menu to which this menu item will be added if this menu does not already exist
     * @param sToolBar the name of the toolbar
     * @param largeIcon if true display large buttons, else small buttons
     */
    public void addSeparator(JMenu e_menu, String sDefaultMenuText, String sToolBar, boolean largeIcon) {

        // The separator goes into both the menu and the toolbar so that the two stay grouped
        // alike.
        platform.getMenu(e_menu, sDefaultMenuText).addSeparator();
        desk.findLayer(sToolBar, largeIcon).getToolBar().addSeparator();
    }
    
    /**
     * Add a checkbox button in the specified toolbar
     * @param sToolBar the name of the toolbar
     * @param largeIcon if true display large buttons, else small buttons
     * @param cClass the command class to execute if the checkbox button is selected or unselected
     * @param text the label for the menu item and the tootip for the toolbar button
     */
    public void addTBCheckBox(String sToolBar, boolean largeIcon, Class cClass, String text) {
        ToolBarToggle ld;
        ld = desk.findLayer(sToolBar, largeIcon);
        // The checkbox button is set on the layer itself, not on its toolbar.
        ld.setButton(cClass, text);
        // The layer's toolbar is hidden right after the checkbox is set, so its buttons are not
        // shown at first.
        ld.getToolBar().setVisible(false);
    }
    
    /**
     * This method finds or creates a menu
     * @param e_menu the menu to find
     * @param sDefaultMenuText the menu to create if it does not already exist
     */    
    public JMenu getMenu(JMenu e_menu, String sDefaultMenuText) {
        return platform.getMenu(e_menu, sDefaultMenuText);
    }

    /**
     * This method finds or create a toolbar
     * @param sToolBar the toolbar to find
     * @param largeIcon TRUE to use large icons, or FALSE to use small icons
     */
    public JToolBar getJToolBar(String sToolBar, boolean largeIcon) {        
        return desk.findLayer(sToolBar, largeIcon).getToolBar();
    }

    // ========== get and set methods =============================================================================
    
    /**
     * This method returns the desk for this application
     */
    public E_Desk getDesk() {
        return desk;
    }

    /**
     * This methods sets the desk for this application
     */
    public void setDesk(E_Desk desk) {
        // This throws ClassCastException if the desk is not a Desk. The platform can only be read
        // after the desk field is assigned, so this order must stay.
        this.desk = (Desk)desk;
        platform = this.desk.getPlatform();
    }
}

/*
 * Builds the File menu entries and matching toolbar buttons, plus an about item in a separate info
 * menu, and routes all of them through one action listener to window operations. buildFileMenu
 * creates menu-item and button pairs for New, Open, Close and Save, where both members of a pair
 * trigger the same action; Save as and Save all are menu items only. addInfoMenu then adds the
 * info menu and, in viewer mode, disables some of those controls. addInfoMenu dereferences fields
 * that buildFileMenu sets, so it must be called afterwards.
 */
package zalsaro.zalsaro.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import zalsaro.common.gui.Platform;
import zalsaro.zalsaro.messages.Messages;

/**
 * Shows the File menu.
 */
class FileMenu implements ActionListener
{
//----------------------------------------------------------------------------// 
// Constructor                                                                //
//----------------------------------------------------------------------------// 
    /**
     * Builds the menu.
     * @param window the frame that shows the document tabs
     */
    FileMenu(DocumentTabs window, Component owner, AboutDialog aboutDialog)
    {
        this.window = window;
        this.owner = owner;
        this.aboutDialog = aboutDialog;
    }
    
    void buildFileMenu(Desk desk)
    {
        final String fileMenuId = "FILE_MENU";
        // Every toolbar icon path is built under this folder, e.g. the New button uses
        // /zalsaro/zalsaro/resources/File_New.png.
        final String resources = "/zalsaro/zalsaro/resources/";
        final String layerName = "File";
        // Despite its name this is FileMenu's own class; it is passed to addButton with each icon
        // path.
        Class windowClass = this.getClass();
        
        JMenu fileMenu = desk.getPlatform().getMenu(null, Messages.getMessage(fileMenuId));
        // The lookup result is used without a null check, so the desk must already hold a layer
        // named File; all File buttons go onto its toolbar.
        JToolBar t = desk.findLayer(layerName, false).getToolBar();
        
        // New
        String newId = "FILE_NEW";
        // The item text comes from the message table and the shortcut is passed as a keystroke
        // string; the button reuses the item's text, so menu and toolbar carry the same label.
        newMenuItem = Platform.addMenuItem(Messages.getMessage(newId), "ctrl N", fileMenu, new JMenuItem());
        newButton = (JButton) Platform.addButton(Platform.getText(newMenuItem), t, windowClass, resources + "File_New.png", null, new JButton());
        newMenuItem.addActionListener(this);
        newButton.addActionListener(this);

        // Open
        String openId = "FILE_OPEN";
        openMenuItem = Platform.addMenuItem(Messages.getMessage(openId), "ctrl O", fileMenu, new JMenuItem());
        String openFileName = "File_Open.png";
        openButton = (JButton) Platform.addButton(Platform.getText(openMenuItem), t, windowClass, resources + openFileName, null, new JButton());
        openMenuItem.addActionListener(this);
        openButton.addActionListener(this);

        // Close
        String closeId = "FILE_CLOSE";
        closeMenuItem = Platform.addMenuItem(Messages.getMessage(closeId), "ctrl F4", fileMenu, new JMenuItem());
        String closeFileName = "File_Close.png";
        closeButton = (JButton) Platform.addButton(Platform.getText(closeMenuItem), t, windowClass, resources + closeFileName, null, new JButton());
        closeMenuItem.addActionListener(this);
        closeButton.addActionListener(this);
        
        // Save
        String saveId = "FILE_SAVE";
        saveMenuItem = Platform.addMenuItem(Messages.getMessage(saveId), "ctrl S", fileMenu, new JMenuItem());
        String saveFileName = "File_Save.png";
        saveButton = (JButton) Platform.addButton(Platform.getText(saveMenuItem), t, windowClass, resources + saveFileName, null, new JButton());
        saveMenuItem.addActionListener(this);
        saveButton.addActionListener(this);
        
        // Save as
        String saveAsId = "FILE_SAVE_AS";
        // Save as gets neither a shortcut nor a toolbar button, so only the menu reaches it; Save
        // all below has a shortcut but no button either.
        saveAsMenuItem = Platform.addMenuItem(Messages.getMessage(saveAsId), null, fileMenu, new JMenuItem());
        saveAsMenuItem.addActionListener(this);
        
        // Save all
        String saveAllId = "FILE_SAVE_ALL";
        saveAllMenuItem = Platform.addMenuItem(Messages.getMessage(saveAllId), "ctrl shift S", fileMenu, new JMenuItem());
        saveAllMenuItem.addActionListener(this);
    }
    
    /**
     * Add the information menu on the right side of the menu bar.
     * @param menuBar The menu bar
     * @param viewer True if the program is running as viewer
     */
    void addInfoMenu(JMenuBar menuBar, boolean viewer)
    {
        final String infoMenuId = "INFO_MENU";
        String menuName = Messages.getMessage(infoMenuId);
        // The same localized name labels both the menu and its single item, which opens the about
        // dialog.
        JMenu infoMenu = menuBar.add(new JMenu(menuName));

        // About
        infoMenuItem = infoMenu.add(new JMenuItem(menuName));
        infoMenuItem.addActionListener(this);
        
        // Viewer mode disables New, Open, Close and Save all, but Save and Save as stay enabled;
        // the fields used here are set by buildFileMenu, so calling this first throws a
        // NullPointerException.
        if(viewer)
        {
            newMenuItem.setEnabled(false);
            newButton.setEnabled(false);
            openMenuItem.setEnabled(false);
            openButton.setEnabled(false);
            closeMenuItem.setEnabled(false);
            closeButton.setEnabled(false);
            saveAllMenuItem.setEnabled(false);
        }
    }
    
//----------------------------------------------------------------------------// 
// Listeners                                                                  //
//----------------------------------------------------------------------------// 
    /**
     * Runs the selected command.
     * @param event A menu item
     */
    public void actionPerformed(ActionEvent event)
    {
        // Sources are compared by identity, so each menu item and its button map to one window
        // call; Save and Save as differ only in the flag passed to saveSelected, and the (File)
        // cast picks the File-typed openFile overload.
        Object o = event.getSource();
        if(o == newMenuItem || o == newButton)
            window.openPrototype();
        else if(o == openMenuItem || o == openButton)
            window.openFile((File) null);
        else if(o == closeMenuItem || o == closeButton)
            window.closeSelected();
        else if(o == saveMenuItem || o == saveButton)
            window.saveSelected(false);
        else if(o == saveAsMenuItem)
            window.saveSelected(true);
        else if (o == saveAllMenuItem)
            window.saveAll();
        else if(o == infoMenuItem)
            aboutDialog.show(owner, true);
    }
    
//----------------------------------------------------------------------------// 
// Fields                                                                     //
//----------------------------------------------------------------------------// 
    private DocumentTabs window;
    /**
     * Passed as owner when the about dialog is shown modally from the info item.
     */
    private Component owner;
    private AboutDialog aboutDialog;
    private JMenuItem newMenuItem, openMenuItem, closeMenuItem;
    private JMenuItem saveMenuItem, saveAsMenuItem, saveAllMenuItem;
    private JButton newButton, openButton, closeButton, saveButton;
    /**
     * Set by addInfoMenu and null until then, so before the info menu exists no event source can
     * match it.
     */
    private JMenuItem infoMenuItem;
}

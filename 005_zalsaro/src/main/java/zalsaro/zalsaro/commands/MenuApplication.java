/*
 * Adds file and view entries to the application's menus and toolbar, and turns a chosen entry back
 * into a command. Each ActionId constant is both the action key and, through toString, its own
 * label, read from Messages by the constant's name. onLoad registers plain items with
 * addMenuItemAction and items with icons with addAction. It groups the view actions under a zoom
 * title and a rotate title. getIdClass returns the enum class. onAction maps an id string, which
 * must be a constant name, to a new command object on every call.
 */
package zalsaro.zalsaro.commands;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Application;
import zalsaro.zalsaro.tools.E_Command;

public class MenuApplication extends E_Application {

    /**
     * Constant names double as message keys and must match exactly the id strings that onAction
     * receives, since valueOf looks them up by name.
     */
    public enum ActionId {

        FILE2_FINDERSIZE,
        FILE2_PRINT_IMAGE,
        FILE2_PRINT_PREVIEW,
        FILE2_PAPER_POSITION,
        FILE2_PAPER_SIZE,
        FILE2_PRINT_COLORS,
        FILE2_PRINT_VIEW,

        VIEW2_GRIDSZ,
        VIEW2_SNAPSZ,
        VIEW2_ZOOMR,
        VIEW2_ZOOMP,
        VIEW2_ZOOMM,
        VIEW2_ZOOMW,
        VIEW2_ZOOME,
        VIEW2_CENTER,
        VIEW2_PLANE,
        VIEW2_ROTATEX,
        VIEW2_ROTATEY,
        VIEW2_UP,
        VIEW2_SETTING;

        @Override
        public String toString() {
            // The label is looked up by name(), so renaming a constant also needs a matching
            // message key.
            return Messages.getMessage(name());
        }
    }

    @Override
    public void onLoad() {
        // klass and image paths under r are passed only with actions that have icons; most icon
        // files are named after their action, such as View2_ZoomP.png for VIEW2_ZOOMP.
        Class klass = this.getClass();
        String r = "/zalsaro/zalsaro/resources/";
        String FILE_MENU = Messages.getMessage("FILE_MENU");
        String X2RES = "File";
        String VIEW_MENU = Messages.getMessage("VIEW_MENU");
        String ZOOM_SUBMENU = Messages.getMessage("VIEW2_ZOOM1");
        String ROTATE_SUBMENU = Messages.getMessage("VIEW2_ZOOM2");
        String VIEW2RES = r + "View2";

        //-----------------------------FILE ITEMS----------------------
        JMenu fileMenu = getMenu(null, FILE_MENU);
        // This separator goes into the File menu before any of the entries added below.
        fileMenu.addSeparator();
        //----------FindersizeMenu----------
        addMenuItemAction(ActionId.FILE2_FINDERSIZE, ActionId.FILE2_FINDERSIZE.toString(), null, null, FILE_MENU, new JMenuItem());
        addSeparator(null, FILE_MENU, X2RES, false);
        addMenuItemAction(ActionId.FILE2_PRINT_IMAGE, ActionId.FILE2_PRINT_IMAGE.toString(), null, null, FILE_MENU, new JMenuItem());
        // Print preview is the only File entry given a shortcut (ctrl P) and an icon; the other
        // File entries are plain items.
        addAction(ActionId.FILE2_PRINT_PREVIEW, ActionId.FILE2_PRINT_PREVIEW.toString(), "ctrl P", null, FILE_MENU, X2RES, false, klass, r + "File_Print.png");
        addMenuItemAction(ActionId.FILE2_PAPER_POSITION, ActionId.FILE2_PAPER_POSITION.toString(), null, null, FILE_MENU, new JMenuItem());
        addMenuItemAction(ActionId.FILE2_PAPER_SIZE, ActionId.FILE2_PAPER_SIZE.toString(), null, null, FILE_MENU, new JMenuItem());
        addMenuItemAction(ActionId.FILE2_PRINT_COLORS, ActionId.FILE2_PRINT_COLORS.toString(), null, null, FILE_MENU, new JMenuItem());
        addMenuItemAction(ActionId.FILE2_PRINT_VIEW, ActionId.FILE2_PRINT_VIEW.toString(), null, null, FILE_MENU, new JMenuItem());
        //-----------------------------VIEW ITEMS----------------------
        JMenu menuV = getMenu(null, VIEW_MENU);
        menuV.addSeparator();
        addMenuItemAction(ActionId.VIEW2_GRIDSZ, ActionId.VIEW2_GRIDSZ.toString(), null, null, VIEW_MENU, new JMenuItem());
        addMenuItemAction(ActionId.VIEW2_SNAPSZ, ActionId.VIEW2_SNAPSZ.toString(), null, null, VIEW_MENU, new JMenuItem());
        menuV.addSeparator();
        // ZOOMR passes a null menu and VIEW_MENU with the F5 shortcut. The zoom and rotate actions
        // after it pass menuV together with a submenu title.
        addAction(ActionId.VIEW2_ZOOMR, ActionId.VIEW2_ZOOMR.toString(), "F5", null, VIEW_MENU, VIEW2RES, false, klass, r + "View2_ZoomR.png");
        addAction(ActionId.VIEW2_ZOOMP, ActionId.VIEW2_ZOOMP.toString(), null, menuV, ZOOM_SUBMENU, VIEW2RES, true, klass, r + "View2_ZoomP.png");
        addAction(ActionId.VIEW2_ZOOMM, ActionId.VIEW2_ZOOMM.toString(), null, menuV, ZOOM_SUBMENU, VIEW2RES, true, klass, r + "View2_ZoomM.png");
        addAction(ActionId.VIEW2_ZOOMW, ActionId.VIEW2_ZOOMW.toString(), null, menuV, ZOOM_SUBMENU, VIEW2RES, true, klass, r + "View2_ZoomW.png");
        addAction(ActionId.VIEW2_ZOOME, ActionId.VIEW2_ZOOME.toString(), null, menuV, ZOOM_SUBMENU, VIEW2RES, false, klass, r + "View2_ZoomE.png");
        addSeparator(null, VIEW_MENU, VIEW2RES, true);
        addAction(ActionId.VIEW2_CENTER, ActionId.VIEW2_CENTER.toString(), null, menuV, ROTATE_SUBMENU, VIEW2RES, false, klass, r + "View2_Center.png");
        addAction(ActionId.VIEW2_PLANE, ActionId.VIEW2_PLANE.toString(), null, menuV, ROTATE_SUBMENU, VIEW2RES, true, klass, r + "View2_Plane.png");
        addAction(ActionId.VIEW2_ROTATEX, ActionId.VIEW2_ROTATEX.toString(), null, menuV, ROTATE_SUBMENU, VIEW2RES, true, klass, r + "View2_RotateX.png");
        addAction(ActionId.VIEW2_ROTATEY, ActionId.VIEW2_ROTATEY.toString(), null, menuV, ROTATE_SUBMENU, VIEW2RES, true, klass, r + "View2_RotateY.png");
        addAction(ActionId.VIEW2_UP, ActionId.VIEW2_UP.toString(), null, menuV, ROTATE_SUBMENU, VIEW2RES, true, klass, r + "View2_Up.png");
        addAction(ActionId.VIEW2_SETTING, ActionId.VIEW2_SETTING.toString(), null, menuV, ROTATE_SUBMENU, VIEW2RES, false, klass, r + "View2_Settings.png");
        // Toolbar
        addTBCheckBox(r + "View2", true, klass, VIEW_MENU);
    }

    @Override
    public Class getIdClass() {
        // Returning the enum class ties the set of valid ids to the ActionId constants.
        return ActionId.class;
    }

    @Override
    public E_Command onAction(String id) {
        // valueOf throws IllegalArgumentException for a string that is not a constant name, so
        // such ids fail here instead of reaching the default branch.
        ActionId actionId = ActionId.valueOf(id);
        switch (actionId) {
            case FILE2_FINDERSIZE:
                return new SelectCommand(SelectCommand.MODE_FINDER);
            case FILE2_PRINT_IMAGE:
                return new PrintCommand(PrintCommand.MODE_IMAGE);
            case FILE2_PRINT_PREVIEW:
                return new PrintDialog();
            case FILE2_PAPER_POSITION:
                return new PrintCommand(PrintCommand.MODE_POSITION);

            case FILE2_PRINT_COLORS:
                return new PrintColorTableCommand();

            case FILE2_PRINT_VIEW:
                return new PrintCommand(PrintCommand.MODE_VIEW);

            case FILE2_PAPER_SIZE:
                return new PrintSizeCommand();

            case VIEW2_GRIDSZ:
                return new GridSnapCommand(GridSnapCommand.GRID_MODE);
            case VIEW2_SNAPSZ:
                return new GridSnapCommand(GridSnapCommand.SNAP_MODE);
            case VIEW2_ZOOMR:
                return new ZoomCommand(ZoomCommand.CLEAR_SELECTION);
            case VIEW2_ZOOMP:
                return new ZoomCommand(ZoomCommand.ZOOM_IN);
            case VIEW2_ZOOMM:
                return new ZoomCommand(ZoomCommand.ZOOM_OUT);
            case VIEW2_ZOOMW:
                return new ZoomCommand(ZoomCommand.ZOOM_WINDOW);
            case VIEW2_ZOOME:
                return new ZoomCommand(ZoomCommand.ZOOM_EXTENT);
            case VIEW2_CENTER:
                return new ViewCommand(ViewCommand.MODE_DIRECTION);
            case VIEW2_PLANE:
                return new ViewCommand(ViewCommand.MODE_PLANE);
            case VIEW2_ROTATEX:
                return new ViewCommand(ViewCommand.MODE_ROTATE_V);
            case VIEW2_ROTATEY:
                return new ViewCommand(ViewCommand.MODE_ROTATE_H);
            case VIEW2_UP:
                return new ViewCommand(ViewCommand.MODE_UP);
            case VIEW2_SETTING:
                return new ViewpointCommand();
            // Every current constant has a case, so null is returned only for a constant added
            // without one.
            default:
                return null;
        }
    }
}

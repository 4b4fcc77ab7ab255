/*
 * Builds the application's File, Edit, Tools, Draw and dimension menus and their toolbars, then
 * turns a chosen action key back into a command object. Every entry is identified by a constant of
 * the private CommandId enum. The constant's localized text is used as the label, and its plain
 * name is the key that onAction receives. onAction parses the key with valueOf and returns a new
 * command instance configured with a mode constant. setContext records the current display,
 * drawing and view, and switches the paste entries on or off. It depends on onLoad having created
 * those entries first.
 */
package zalsaro.commands;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import zalsaro.commands.appearance.BlockInsertCommand;
import zalsaro.commands.appearance.DwgImportCommand;
import zalsaro.commands.appearance.EntityListCommand;
import zalsaro.commands.appearance.InsertCommand;
import zalsaro.commands.appearance.MeasureCommand;
import zalsaro.commands.appearance.PropertyChangeCommand;
import zalsaro.commands.appearance.StyleCommand;
import zalsaro.commands.dimension.DimensionCommand;
import zalsaro.commands.edit.EditCommand;
import zalsaro.commands.edit.HatchEditCommand;
import zalsaro.commands.edit.Stretch;
import zalsaro.commands.edit.Transform;
import zalsaro.commands.messages.Messages;
import zalsaro.commands.shapes.EllipseTool;
import zalsaro.commands.shapes.OutlineTool;
import zalsaro.commands.shapes.PolylineTool;
import zalsaro.commands.shapes.TextCommand;
import zalsaro.common.gui.Platform;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Application;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Display;

/**
 * Application module that owns the drawing commands; the surrounding framework calls onLoad to
 * register entries and onAction to create a command for a key.
 */
public class Commands extends E_Application {

    /**
     * Kept, together with pasteButton, only so that setContext can enable or disable paste later;
     * the other entries are not stored.
     */
    private JMenuItem pasteMenuItem;
    private JButton pasteButton;
    /**
     * Context last passed to setContext; it stays null until a drawing is supplied and is handed
     * out unchanged by the getters.
     */
    private E_Display display;
    private E_Dwg dwg;
    private E_Vt vt;

    /**
     * Registration order matters: each group first fetches or creates its menu, then adds entries,
     * separators and finally a toolbar check box titled with that group's text; the paste entries
     * must exist before setContext runs below.
     */
    @Override
    public void onLoad() {

        // The localized title doubles as the lookup key for the menu, so every entry meant for the
        // same menu must pass exactly this string.
        String menu = Messages.getMessage("FILE_MENU");

        // The returned JMenu is kept so that separators can be inserted directly between groups of
        // entries.
        JMenu groupMenu = getMenu(null, menu);

        groupMenu.addSeparator();

        // File entries are menu-only: each gets a fresh JMenuItem, no key binding and no icon, and
        // only the enum constant and its label identify it.
        addMenuItemAction(CommandId.FILE_FG, CommandId.FILE_FG.toString(), null, null, menu, new JMenuItem());
        addMenuItemAction(CommandId.FILE_BG, CommandId.FILE_BG.toString(), null, null, menu, new JMenuItem());
        addMenuItemAction(CommandId.FILE_BG_WHITE, CommandId.FILE_BG_WHITE.toString(), null, null, menu, new JMenuItem());
        addMenuItemAction(CommandId.FILE_BG_BLACK, CommandId.FILE_BG_BLACK.toString(), null, null, menu, new JMenuItem());

        groupMenu.addSeparator();

        addMenuItemAction(CommandId.FILE_OPENB, CommandId.FILE_OPENB.toString(), null, null, menu, new JMenuItem());
        addMenuItemAction(CommandId.FILE_SAVEB, CommandId.FILE_SAVEB.toString(), null, null, menu, new JMenuItem());

        menu = Messages.getMessage("EDIT_MENU");
        String menu2 = Messages.getMessage("EDIT_TRANSFORM");
        String menu3 = Messages.getMessage("EDIT_STRETCH");
        // Toolbar names and icon paths are built from this prefix, e.g. base + "Edit" names the
        // edit toolbar and base + "Edit_Undo.png" its undo icon.
        String base = "/zalsaro/commands/resources/";
        String edit = base + "Edit";
        String mod = base + "Mod";

        Class clazz = getClass();

        groupMenu = getMenu(null, menu);

        addAction(CommandId.EDIT_UNDO, CommandId.EDIT_UNDO.toString(), "ctrl Z", null, menu, edit, false, clazz, base + "Edit_Undo.png");
        addAction(CommandId.EDIT_REDO, CommandId.EDIT_REDO.toString(), "ctrl Y", null, menu, edit, false, clazz, base + "Edit_Redo.png");

        groupMenu.addSeparator();

        addAction(CommandId.EDIT_CUT, CommandId.EDIT_CUT.toString(), "ctrl X", null, menu, edit, true, clazz, base + "Edit_Cut.png");
        addAction(CommandId.EDIT_COPY, CommandId.EDIT_COPY.toString(), "ctrl C", null, menu, edit, true, clazz, base + "Edit_Copy.png");
        // Paste is registered in two separate calls instead of addAction so that the menu item and
        // the button can be kept in fields.
        String label = CommandId.EDIT_PASTE.toString();
        pasteMenuItem = addMenuItemAction(CommandId.EDIT_PASTE, label, "ctrl V", null, menu, new JMenuItem());
        // The button reuses the menu item's text through Platform.getText, so both show the same
        // label; the cast relies on addButtonAction returning the JButton passed in.
        pasteButton = (JButton) addButtonAction(CommandId.EDIT_PASTE, Platform.getText(pasteMenuItem), edit, true, clazz, base + "Edit_Paste.png", null, new JButton());
        // With a null drawing this disables both paste entries right after they are created, so
        // paste stays off until a drawing is set.
        setContext(null, null, null);

        addAction(CommandId.EDIT_DELETE, CommandId.EDIT_DELETE.toString(), "DELETE", null, menu, edit, true, clazz, base + "Edit_Delete.png");

        // Unlike groupMenu.addSeparator, this helper also takes the toolbar name, so the separator
        // can reach the edit toolbar as well as the menu.
        addSeparator(null, menu, edit, true);

        // These four entries pass the Edit menu as parent and the transform title instead of null
        // and the Edit title, which places them under that title.
        addAction(CommandId.EDIT_MOVE, CommandId.EDIT_MOVE.toString(), null, groupMenu, menu2, edit, true, clazz, base + "Edit_Move.png");
        addAction(CommandId.EDIT_SCALE, CommandId.EDIT_SCALE.toString(), null, groupMenu, menu2, edit, true, clazz, base + "Edit_Scale.png");
        addAction(CommandId.EDIT_ROTATE, CommandId.EDIT_ROTATE.toString(), null, groupMenu, menu2, edit, true, clazz, base + "Edit_Rotate.png");
        addAction(CommandId.EDIT_MIRROR, CommandId.EDIT_MIRROR.toString(), null, groupMenu, menu2, edit, true, clazz, base + "Edit_Mirror.png");

        addTBCheckBox(edit, true, clazz, menu);

        // The Mod toolbar is fetched here so that toolbar-only separators can split its buttons
        // into groups; the menu separators are added independently.
        JToolBar toolBar = getJToolBar(mod, true);

        groupMenu.addSeparator();

        // The Mod entries are added to the Edit menu (menu still holds the Edit title), while
        // their buttons go to the separate Mod toolbar.
        addAction(CommandId.MOD_TRIMLINES, CommandId.MOD_TRIMLINES.toString(), null, null, menu, mod, true, clazz, base + "Mod_TrimLines.png");

        toolBar.addSeparator();

        // Stretch-style entries go under the EDIT_STRETCH title within the Edit menu; only the
        // first one has a key binding.
        addAction(CommandId.MOD_NTT, CommandId.MOD_NTT.toString(), "ctrl F2", groupMenu, menu3, mod, false, clazz, base + "Mod_Ntt.png");
        addAction(CommandId.MOD_ATT, CommandId.MOD_ATT.toString(), null, groupMenu, menu3, mod, true, clazz, base + "Mod_Att.png");
        addAction(CommandId.MOD_BLK, CommandId.MOD_BLK.toString(), null, groupMenu, menu3, mod, true, clazz, base + "Mod_Blk.png");

        toolBar.addSeparator();

        addAction(CommandId.MOD_HATCH, CommandId.MOD_HATCH.toString(), null, null, menu, mod, true, clazz, base + "Mod_Hatch.png");
        addAction(CommandId.MOD_EDIT, CommandId.MOD_EDIT.toString(), "F2", null, menu, mod, true, clazz, base + "Mod_Edit.png");

        // The Mod toolbar's check box is titled with MOD_MENU, even though its entries appear in
        // the Edit menu.
        addTBCheckBox(mod, true, clazz, Messages.getMessage("MOD_MENU"));

        menu = Messages.getMessage("TOOLS_MENU");
        menu2 = Messages.getMessage("TOOLS_CREATEP");
        menu3 = Messages.getMessage("TOOLS_CHANGEP");
        String tools = base + "Tools";
        String prop = base + "Prop";

        // The Tools menu is fetched anew; from here on groupMenu refers to it, not to the Edit
        // menu.
        groupMenu = getMenu(null, menu);

        addAction(CommandId.TOOLS_DISTANCE, CommandId.TOOLS_DISTANCE.toString(), null, null, menu, tools, true, clazz, base + "Tools_Distance.png");
        addAction(CommandId.TOOLS_GONIOMETER, CommandId.TOOLS_GONIOMETER.toString(), null, null, menu, tools, true, clazz, base + "Tools_Goniometer.png");

        addSeparator(null, menu, tools, true);

        addAction(CommandId.TOOLS_BLOCK, CommandId.TOOLS_BLOCK.toString(), null, null, menu, tools, true, clazz, base + "Tools_Block.png");
        addAction(CommandId.TOOLS_INSERT, CommandId.TOOLS_INSERT.toString(), null, null, menu, tools, true, clazz, base + "Tools_Insert.png");
        addAction(CommandId.TOOLS_GROUP, CommandId.TOOLS_GROUP.toString(), null, null, menu, tools, true, clazz, base + "Tools_Group.png");
        addAction(CommandId.TOOLS_EXPLODE, CommandId.TOOLS_EXPLODE.toString(), null, null, menu, tools, true, clazz, base + "Tools_Explode.png");

        addSeparator(null, menu, tools, true);

        // Layer gets both a menu item and a button, whereas colour, line type and font below are
        // registered as menu items only.
        addAction(CommandId.TOOLS_LAYER, CommandId.TOOLS_LAYER.toString(), null, groupMenu, menu2, tools, true, clazz, base + "Tools_Layer.png");
        addMenuItemAction(CommandId.TOOLS_COLOR, CommandId.TOOLS_COLOR.toString(), null, groupMenu, menu2, new JMenuItem());
        addMenuItemAction(CommandId.TOOLS_LINETYPE, CommandId.TOOLS_LINETYPE.toString(), null, groupMenu, menu2, new JMenuItem());
        addMenuItemAction(CommandId.TOOLS_FONT, CommandId.TOOLS_FONT.toString(), null, groupMenu, menu2, new JMenuItem());

        addTBCheckBox(tools, true, clazz, menu);

        // Property entries share the Tools menu but use a toolbar of their own, fetched here so
        // the Tools and property buttons stay on separate bars.
        toolBar = getJToolBar(prop, true);

        groupMenu.addSeparator();

        // The list entry and the DWG entry at the end sit directly in the Tools menu, and the six
        // change entries in between go under the TOOLS_CHANGEP title.
        addAction(CommandId.PROP_LIST, CommandId.PROP_LIST.toString(), "alt ENTER", null, menu, prop, false, clazz, base + "Prop_List.png");
        addAction(CommandId.PROP_BLK, CommandId.PROP_BLK.toString(), null, groupMenu, menu3, prop, true, clazz, base + "Prop_Blk.png");
        addAction(CommandId.PROP_LAY, CommandId.PROP_LAY.toString(), null, groupMenu, menu3, prop, true, clazz, base + "Prop_Lay.png");
        addAction(CommandId.PROP_CLR, CommandId.PROP_CLR.toString(), null, groupMenu, menu3, prop, true, clazz, base + "Prop_Clr.png");
        addAction(CommandId.PROP_LNT, CommandId.PROP_LNT.toString(), null, groupMenu, menu3, prop, true, clazz, base + "Prop_Lnt.png");
        addAction(CommandId.PROP_FLT, CommandId.PROP_FLT.toString(), null, groupMenu, menu3, prop, true, clazz, base + "Prop_Flt.png");
        addAction(CommandId.PROP_FNT, CommandId.PROP_FNT.toString(), null, groupMenu, menu3, prop, true, clazz, base + "Prop_Fnt.png");
        // The icon name Prop_Dwg.png does not follow the id, so the icon file must be named to
        // match this string, not the constant.
        addAction(CommandId.PROP_DWGI, CommandId.PROP_DWGI.toString(), null, null, menu, prop, false, clazz, base + "Prop_Dwg.png");

        addTBCheckBox(prop, true, clazz, Messages.getMessage("PROP_MENU"));

        // Draw entries are passed a null parent with the Draw title, and no JMenu is fetched for
        // them, so this group gets no menu separators.
        menu = Messages.getMessage("DRAW_MENU");
        String draw = base + "Draw";

        addAction(CommandId.DRAW_LINE, CommandId.DRAW_LINE.toString(), null, null, menu, draw, true, clazz, base + "Draw_Line.png");
        addAction(CommandId.DRAW_PLINE, CommandId.DRAW_PLINE.toString(), null, null, menu, draw, true, clazz, base + "Draw_Polyline.png");
        addAction(CommandId.DRAW_PLG, CommandId.DRAW_PLG.toString(), null, null, menu, draw, true, clazz, base + "Draw_Polygon.png");
        addAction(CommandId.DRAW_BEZIER, CommandId.DRAW_BEZIER.toString(), null, null, menu, draw, true, clazz, base + "Draw_Bezier.png");
        addAction(CommandId.DRAW_S, CommandId.DRAW_S.toString(), null, null, menu, draw, true, clazz, base + "Draw_BSpline.png");
        addAction(CommandId.DRAW_SP, CommandId.DRAW_SP.toString(), null, null, menu, draw, true, clazz, base + "Draw_BSplineP.png");
        addAction(CommandId.DRAW_CIRCLE, CommandId.DRAW_CIRCLE.toString(), null, null, menu, draw, true, clazz, base + "Draw_Circle.png");
        addAction(CommandId.DRAW_ELLIPSE, CommandId.DRAW_ELLIPSE.toString(), null, null, menu, draw, true, clazz, base + "Draw_Ellipse.png");
        addAction(CommandId.DRAW_HATCH, CommandId.DRAW_HATCH.toString(), null, null, menu, draw, true, clazz, base + "Draw_Hatch.png");
        addAction(CommandId.DRAW_TEXT, CommandId.DRAW_TEXT.toString(), null, null, menu, draw, true, clazz, base + "Draw_Text.png");
        addAction(CommandId.DRAW_ATTR, CommandId.DRAW_ATTR.toString(), null, null, menu, draw, true, clazz, base + "Draw_Attr.png");

        addTBCheckBox(draw, true, clazz, menu);

        // Only menu2 changes here; menu still holds the Draw title, so the JMenu fetched below is
        // the Draw menu and the dimension entries go under the DIM_MENU title inside it.
        menu2 = Messages.getMessage("DIM_MENU");
        String dim = base + "Dim";

        groupMenu = getMenu(null, menu);

        addAction(CommandId.DIM_ALIGNED, CommandId.DIM_ALIGNED.toString(), null, groupMenu, menu2, dim, true, clazz, base + "Dim_Aligned.png");
        addAction(CommandId.DIM_HORIZONTAL, CommandId.DIM_HORIZONTAL.toString(), null, groupMenu, menu2, dim, true, clazz, base + "Dim_Horizontal.png");
        addAction(CommandId.DIM_VERTICAL, CommandId.DIM_VERTICAL.toString(), null, groupMenu, menu2, dim, true, clazz, base + "Dim_Vertical.png");
        addAction(CommandId.DIM_RADIUS, CommandId.DIM_RADIUS.toString(), null, groupMenu, menu2, dim, true, clazz, base + "Dim_Radius.png");
        addAction(CommandId.DIM_DIAMETER, CommandId.DIM_DIAMETER.toString(), null, groupMenu, menu2, dim, true, clazz, base + "Dim_Diameter.png");
        addAction(CommandId.DIM_ANGULAR, CommandId.DIM_ANGULAR.toString(), null, groupMenu, menu2, dim, true, clazz, base + "Dim_Angular.png");
        addAction(CommandId.DIM_CONTINUOUS, CommandId.DIM_CONTINUOUS.toString(), null, groupMenu, menu2, dim, true, clazz, base + "Dim_Continuous.png");
        addAction(CommandId.DIM_STYLE, CommandId.DIM_STYLE.toString(), null, groupMenu, menu2, dim, true, clazz, base + "Dim_Style.png");

        // The dimension toolbar's check box is titled with the dimension text, not the Draw text.
        addTBCheckBox(dim, true, clazz, menu2);
    }

    /**
     * Supplies the enum whose constant names are the keys accepted by onAction.
     */
    @Override
    public Class getIdClass() {

        return CommandId.class;
    }

    /**
     * Each call creates a new command instance for the key; e.g. "EDIT_ROTATE" becomes new
     * Transform(Transform.MODE_ROTATE).
     */
    @Override
    public E_Command onAction(String key) {

        // valueOf matches the constant's name(), not the localized toString text, so the key must
        // be the raw name such as "DRAW_LINE". An unknown key makes valueOf throw
        // IllegalArgumentException, and a null key makes it throw NullPointerException, before the
        // switch runs.
        CommandId id = CommandId.valueOf(key);

        switch (id) {

            case FILE_FG:

                return new StyleCommand(StyleCommand.FOREGROUND);

            case FILE_BG:

                return new StyleCommand(StyleCommand.BACKGROUND);

            case FILE_BG_WHITE:

                return new StyleCommand(StyleCommand.WHITE_BACKGROUND);

            case FILE_BG_BLACK:

                return new StyleCommand(StyleCommand.BLACK_BACKGROUND);

            // Opening and saving a file use the same InsertCommand class as picking and exploding
            // in Tools, so these ids differ only in the mode constant.
            case FILE_OPENB:

                return new InsertCommand(InsertCommand.MODE_OPEN_FILE);

            case FILE_SAVEB:

                return new InsertCommand(InsertCommand.MODE_SAVE_FILE);

            case EDIT_UNDO:

                return new EditCommand(EditCommand.UNDO);

            case EDIT_REDO:

                return new EditCommand(EditCommand.REDO);

            case EDIT_CUT:

                return new EditCommand(EditCommand.CUT);

            case EDIT_COPY:

                return new EditCommand(EditCommand.COPY);

            case EDIT_PASTE:

                return new EditCommand(EditCommand.PASTE);

            case EDIT_DELETE:

                return new EditCommand(EditCommand.DELETE);

            case EDIT_MOVE:

                return new Transform(Transform.MODE_MOVE);

            case EDIT_SCALE:

                return new Transform(Transform.MODE_SCALE);

            case EDIT_ROTATE:

                return new Transform(Transform.MODE_ROTATE);

            case EDIT_MIRROR:

                return new Transform(Transform.MODE_MIRROR);

            // Trimming is carried out by the polyline tool in its trim mode, not by one of the
            // edit classes.
            case MOD_TRIMLINES:

                return new PolylineTool(PolylineTool.TRIM_MODE);

            case MOD_NTT:

                return new Stretch(Stretch.MODE_NTTS);

            case MOD_ATT:

                return new Stretch(Stretch.MODE_ATTRIBUTES);

            case MOD_BLK:

                return new Stretch(Stretch.MODE_BLOCK);

            case MOD_HATCH:

                return new HatchEditCommand();

            // The F2 edit entry is handled by TextCommand in its EDIT mode, which is the same
            // class the Draw text and attribute entries use.
            case MOD_EDIT:

                return new TextCommand(TextCommand.EDIT);

            case TOOLS_DISTANCE:

                return new MeasureCommand(MeasureCommand.MODE_DISTANCE);

            case TOOLS_GONIOMETER:

                return new MeasureCommand(MeasureCommand.MODE_ANGLE);

            case TOOLS_BLOCK:

                return new BlockInsertCommand(BlockInsertCommand.MODE_DEFINE);

            case TOOLS_INSERT:

                return new InsertCommand(InsertCommand.MODE_PICK);

            case TOOLS_GROUP:

                return new BlockInsertCommand(BlockInsertCommand.MODE_GROUP);

            case TOOLS_EXPLODE:

                return new InsertCommand(InsertCommand.MODE_EXPLODE);

            case TOOLS_LAYER:

                return new StyleCommand(StyleCommand.LAYER);

            case TOOLS_COLOR:

                return new StyleCommand(StyleCommand.COLOR);

            case TOOLS_LINETYPE:

                return new StyleCommand(StyleCommand.LINETYPE);

            case TOOLS_FONT:

                return new StyleCommand(StyleCommand.FONT);

            case PROP_LIST:

                return new EntityListCommand();

            case PROP_BLK:

                return new PropertyChangeCommand(PropertyChangeCommand.KIND_BLOCK);

            case PROP_LAY:

                return new PropertyChangeCommand(PropertyChangeCommand.KIND_LAYER);

            case PROP_CLR:

                return new PropertyChangeCommand(PropertyChangeCommand.KIND_COLOR);

            case PROP_LNT:

                return new PropertyChangeCommand(PropertyChangeCommand.KIND_LINETYPE);

            case PROP_FLT:

                return new PropertyChangeCommand(PropertyChangeCommand.KIND_FILLTYPE);

            case PROP_FNT:

                return new PropertyChangeCommand(PropertyChangeCommand.KIND_TEXT_FONT);

            case PROP_DWGI:

                return new DwgImportCommand();

            case DRAW_LINE:

                return new PolylineTool(PolylineTool.LINE_MODE);

            case DRAW_PLINE:

                return new PolylineTool(PolylineTool.POLYLINE_MODE);

            case DRAW_PLG:

                return new PolylineTool(PolylineTool.POLYGON_MODE);

            case DRAW_BEZIER:

                return new PolylineTool(PolylineTool.BEZIER_MODE);

            case DRAW_S:

                return new PolylineTool(PolylineTool.SPLINE_MODE);

            case DRAW_SP:

                return new PolylineTool(PolylineTool.SPOLYGON_MODE);

            // The circle entry uses EllipseTool's CENTER_MODE, and the ellipse entry below uses
            // its ARC_MODE.
            case DRAW_CIRCLE:

                return new EllipseTool(EllipseTool.CENTER_MODE);

            case DRAW_ELLIPSE:

                return new EllipseTool(EllipseTool.ARC_MODE);

            case DRAW_HATCH:

                return new OutlineTool();

            case DRAW_TEXT:

                return new TextCommand(TextCommand.TEXT);

            case DRAW_ATTR:

                return new TextCommand(TextCommand.ATTRIB);

            case DIM_ALIGNED:

                return new DimensionCommand(DimensionCommand.TYPE_ALIGNED);

            case DIM_HORIZONTAL:

                return new DimensionCommand(DimensionCommand.TYPE_HORIZONTAL);

            case DIM_VERTICAL:

                return new DimensionCommand(DimensionCommand.TYPE_VERTICAL);

            case DIM_RADIUS:

                return new DimensionCommand(DimensionCommand.TYPE_RADIUS);

            case DIM_DIAMETER:

                return new DimensionCommand(DimensionCommand.TYPE_DIAMETER);

            case DIM_ANGULAR:

                return new DimensionCommand(DimensionCommand.TYPE_ANGULAR);

            // Unlike the other dimension entries, continuous and style pass MODE_ constants rather
            // than TYPE_ constants to the same constructor.
            case DIM_CONTINUOUS:

                return new DimensionCommand(DimensionCommand.MODE_EDIT);

            case DIM_STYLE:

                return new DimensionCommand(DimensionCommand.MODE_STYLE);

            // Every enum constant has a case above, so null is returned only if a new constant is
            // added without a matching case.
            default:

                return null;
        }
    }

    // Stores the current view context; paste is only enabled while a drawing is open
    public void setContext(E_Display display, E_Dwg dwg, E_Vt vt) {

        // Nothing in this code checks the three values against each other; the getters later
        // return whatever was stored here.
        this.display = display;
        this.dwg = dwg;
        this.vt = vt;

        // Only the drawing decides the paste state; a null display or view with a non-null drawing
        // still enables paste.
        boolean enable = dwg != null;

        // These fields are assigned in onLoad, so calling setContext before onLoad would fail with
        // a NullPointerException here.
        pasteMenuItem.setEnabled(enable);
        pasteButton.setEnabled(enable);
    }

    /**
     * Returns the display from the last setContext call, which is null after onLoad and until a
     * drawing context is set.
     */
    public E_Display getDisplay() {

        return display;
    }

    /**
     * A non-null result here matches the state in which the paste entries are enabled.
     */
    public E_Dwg getDwg() {

        return dwg;
    }

    public E_Vt getVt() {

        return vt;
    }

    /**
     * Each constant name serves both as the action key passed to onAction and as the message key
     * for its label.
     */
    private enum CommandId {

        FILE_FG, FILE_BG, FILE_BG_WHITE, FILE_BG_BLACK, FILE_OPENB, FILE_SAVEB, EDIT_UNDO, EDIT_REDO, EDIT_CUT, EDIT_COPY,
        EDIT_PASTE, EDIT_DELETE, EDIT_MOVE, EDIT_SCALE, EDIT_ROTATE, EDIT_MIRROR, MOD_TRIMLINES, MOD_NTT, MOD_ATT, MOD_BLK, MOD_HATCH,
        MOD_EDIT, TOOLS_DISTANCE, TOOLS_GONIOMETER, TOOLS_BLOCK, TOOLS_INSERT, TOOLS_GROUP, TOOLS_EXPLODE, TOOLS_LAYER, TOOLS_COLOR,
        TOOLS_LINETYPE, TOOLS_FONT, PROP_LIST, PROP_BLK, PROP_LAY, PROP_CLR, PROP_LNT, PROP_FLT, PROP_FNT, PROP_DWGI,
        DRAW_LINE, DRAW_PLINE, DRAW_PLG, DRAW_BEZIER, DRAW_S, DRAW_SP, DRAW_CIRCLE, DRAW_ELLIPSE,
        DRAW_HATCH, DRAW_TEXT, DRAW_ATTR, DIM_ALIGNED, DIM_HORIZONTAL, DIM_VERTICAL, DIM_RADIUS,
        DIM_DIAMETER, DIM_ANGULAR, DIM_CONTINUOUS, DIM_STYLE;

        /**
         * Overridden so that the toString() labels passed in onLoad are localized text; for
         * example, EDIT_UNDO shows the text of message "EDIT_UNDO".
         */
        @Override
        public String toString() {

            // The message is looked up again on every call rather than cached, so each
            // registration call in onLoad does its own lookup.
            return Messages.getMessage(name());
        }
    }
}

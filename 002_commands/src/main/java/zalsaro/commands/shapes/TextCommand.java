/*
 * Creates a text or attribute entity in the drawing, or edits a selected one, through a Swing
 * dialog that previews every change on the display as it happens. start picks or builds the target
 * entity and asks for a tag and prompt when it is not plain text. An existing entity is edited in
 * a modal dialog through showEditor, which restores a duplicate on cancel. A new entity gets a
 * non-modal dialog while the user places and rotates it with the cursor through onDrawCursor; the
 * dialog state is then copied in, the entity is added to the drawing, and its settings become the
 * defaults for next time. Static fields carry the last value, anchor, alignment, flags, dialog
 * size and location between uses.
 */
package zalsaro.commands.shapes;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import zalsaro.common.gui.ComponentJPanel;
import zalsaro.common.gui.Form;
import zalsaro.common.gui.WrapLayout;
import zalsaro.common.util.XArrays;
import zalsaro.commands.appearance.InsertCommand;
import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_TextStyle;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;
import zalsaro.zalsaro.tools.E_InputDialogs;

/**
 * Listens to its own dialog controls, document, caret and window, and is passed as the drag
 * callback to control.inputVt and control.inputAngle, so the cursor drives the new entity.
 */
public class TextCommand extends E_Command implements ActionListener, ComponentListener,
	CaretListener, DocumentListener, E_Drag {

  /**
   * One of TEXT, ATTRIB or EDIT, fixed at construction and read on each start.
   */
  private int mode;
  /**
   * Every listener writes straight into this entity, so it must be set before buildDialog, which
   * reads its rotation, scale, anchor, alignment and type.
   */
  private E_Text text;
  /**
   * Switches onDrawCursor between moving the position (false, during inputVt) and turning the
   * rotation (true, during inputAngle).
   */
  private boolean rotating;
  /**
   * Set by buildDialog and may be null when showEditor gets a null display, so every repaint
   * checks it first.
   */
  private E_Display display;
  
  private JDialog dialog;
  private JCheckBox boldBox;
  private JCheckBox italicBox;
  private JCheckBox underlineBox;
  private JCheckBox strikeThroughBox;
  private ComponentJPanel rotationPanel;
  private ComponentJPanel scalePanel;
  private JTextPane textPane;
  private StyledDocument document;
  private JButton okButton;
  private JButton cancelButton;
  private JComboBox anchorBox;
  private JComboBox alignmentBox;
  private JCheckBox hiddenBox;  // only for attribute
  private JCheckBox presetBox;  // only for attribute
  /**
   * Becomes true only when OK is pressed; buildDialog resets it to false for modal dialogs, and
   * showEditor reads it after the modal dialog returns.
   */
  private boolean accepted;

  // remember the last user-inputs to be reused as default values
  private static Point lastLocation = null;
  /**
   * A single shared Dimension that componentResized changes in place, so each later dialog opens
   * at the last size.
   */
  private static Dimension lastSize = Form.createDimensionByScreen(15, 4, 10);
  private static String lastValue = "";
  /**
   * Stored from getAnchor after a new entity is committed and used as the anchor of the next one.
   */
  private static byte lastAnchor = 0;
  private static byte lastAlignment = 0;
  private static boolean lastHidden = false;
  private static boolean lastPreset = false;

  /**
   * Modes for the constructor; EDIT works on the selection instead of creating a new entity.
   */
  public static final int TEXT = 0;
  public static final int ATTRIB = 1;
  public static final int EDIT = 2;

  /**
   * Creates a new instance of TextCommand
   */
  public TextCommand ( int mode ) {
    this.mode = mode;
  }

  public void start ( E_Desk desk, E_Control control, E_Display display ) {
    text = null;
    // In EDIT mode plainText starts false and becomes true only when the selection yields a plain
    // text; ATTRIB mode never treats the entity as plain.
    boolean edit = this.mode == EDIT;
    boolean plainText = this.mode == TEXT;
    String tag = null;
    String prompt = null;
    if ( edit ) {
      E_Dwg result = new E_Dwg();
      // The current selection is used first; only when it is empty is the user asked to pick, and
      // cancelling that ends the command.
      if ( display.getDwg().select(true, result) == 0 ) {
        // no object selected
        if ( !control.inputNtts(false, Messages.getMessage("TEXT_SELECT"), result, null) )
          return;
      }
      E_Dwg inserts = new E_Dwg();
      // An entity matched by select with 0, cast to E_Insert, wins over any text in the selection:
      // the attributes of the first one are edited through InsertCommand and the command ends.
      if ( result.select(false, 0, inserts) > 0 ) {
        E_Insert insert = (E_Insert) inserts.get(0);
        // The same collection is reused to gather the insert's attributes, so the insert must be
        // removed first or it would be passed on with them.
        inserts.clear();
        if ( insert.getAttributes().select(false, 1024, inserts) > 0 )
          InsertCommand.editAttributes ( control.getParentComponent(), display, inserts );
        else
          control.setText ( Messages.getMessage("TEXT_NO_ATTRIB") );
        return;
      }
      // Otherwise the first entity matched by 512 is edited as plain text; only if there is none
      // is the first match for 1024 taken as an E_Attrib, and its tag and prompt become the
      // defaults of the prompts below.
      if ( result.select(false, 512, inserts) > 0 ) {
        plainText = true;
        this.text = (E_Text) inserts.get(0);
      } else
      if ( result.select(false, 1024, inserts) > 0 ) {
        this.text = (E_Text) inserts.get(0);
        tag = ((E_Attrib) this.text).getTag();
        prompt = ((E_Attrib) this.text).getPrompt();
      } else {
        control.setText ( Messages.getMessage("TEXT_NOT_FOUND") );
        return;
      }
    }
    if ( !plainText ) {
      // A null from either input means the user cancelled; the values are trimmed only after both
      // inputs succeed.
      tag = control.inputString(true, Messages.getMessage("TEXT_TAG"), tag);
      if ( tag == null )
        return;
      prompt = control.inputString(false, Messages.getMessage("TEXT_PROMPT"), prompt);
      if ( prompt == null )
        return;
      tag = tag.trim();
      prompt = prompt.trim();
    }
    // For an existing attribute, tag and prompt are written before the editor opens, so they stay
    // even if the editor is cancelled, because copyFrom does not restore them.
    if ( this.text != null ) {
      if ( !plainText ) {
        // update tag and prompt
        ((E_Attrib) this.text).setTag ( tag );
        ((E_Attrib) this.text).setPrompt ( prompt );
        display.repaint();
      }
      TextCommand.showEditor ( control.getParentComponent(), this.getText(), display, true, this.text );
    } else {
      // The new entity starts at the origin with the viewport normal and the last used value,
      // anchor and alignment; onDrawCursor fills in the real position during inputVt.
      E_Vt vt = display.getViewport().getNormal(new E_Vt());
      this.text = this.mode == TEXT ?
        new E_Text(lastValue, 0.0, 0.0, 0.0, vt, lastAnchor, lastAlignment, 0.0) :
        new E_Attrib(tag, prompt, lastValue, 0.0, 0.0, 0.0, vt, lastAnchor, lastAlignment, 0.0);
      // The type is checked before each cast to E_Attrib.
      if ( this.text.type == 1024 ) {
        ((E_Attrib) this.text).setHidden ( lastHidden );
        ((E_Attrib) this.text).setPreset ( lastPreset );
      }
      // The non-modal dialog has no OK, Cancel, rotation or scale controls, and setVisible returns
      // at once, so the user can type while placing the entity.
      this.buildDialog(control.getParentComponent(), getText(), false, display, true);
      this.rotating = false;
      // inputVt writes into the entity's own position object and calls onDrawCursor while the
      // cursor moves.
      if ( !control.inputVt(Messages.getMessage("POSITION"),
        null, false, true, this.text.getPosition(), null, this) ) {
        // On cancel the dialog is disposed and the text is never added to the drawing.
        this.dialog.dispose();
        return;
      }
      this.rotating = true;
      // The angle defaults to "0" and is measured around the placed position; null means cancel.
      Double angle = control.inputAngle ( Messages.getMessage("ROTATION"), "0", this.text.getPosition(), this );
      if ( angle == null ) {
        this.dialog.dispose();
        return;
      }
      // The confirmed angle replaces whatever onDrawCursor last previewed.
      this.text.setRotation ( angle );
      // Pulls the final pane text, styles, anchor, alignment and flags into the entity; the
      // rotation and scale panels are null here, so the angle just set stays.
      this.copyFrom((E_Text) null);
      // Layer, color and font come from the current selections on the desk.
      E_Items items = desk.getItems();
      this.text.setNttLayer ( items.getSelectedNttLayer() );
      this.text.setNttColor ( items.getSelectedNttColor() );
      this.text.setTextFont ( items.getSelectedTextFont() );
      display.getDwg().add(new E_Ntt[] { this.text });
      display.draw(this.text);
      this.dialog.dispose();
      // Defaults for the next new entity are taken only after a successful commit.
      lastValue = this.text.getValue();
      lastAnchor = this.text.getAnchor();
      lastAlignment = this.text.getAlignment();
      if ( this.text.type == 1024 ) {
        lastHidden = ((E_Attrib) this.text).isHidden();
        lastPreset = ((E_Attrib) this.text).isPreset();
      }
    }
  }

  /**
   * Opens a modal editor for the given text; returns true if the changes were accepted
   */
  public static boolean showEditor ( Component parent, String title, E_Display display, boolean attributes, E_Text text ) {
    // The duplicate is taken before the dialog opens because the listeners change the entity live;
    // on cancel copyFrom(copy) puts back value, anchor, alignment, rotation, scale, styles and
    // flags.
    E_Text copy = (E_Text) text.duplicate(null);
    // A temporary instance holds the dialog state; the mode value plays no part in the editor
    // path.
    TextCommand textCommand = new TextCommand(TEXT);
    textCommand.text = text;
    // The dialog is modal, so this call blocks until OK or Cancel hides it.
    textCommand.buildDialog ( parent, title, true, display, attributes );
    // On OK the rotation and scale fields and the other dialog state are read into the entity once
    // more.
    textCommand.copyFrom(textCommand.accepted ? null : copy);
    textCommand.dialog.dispose();
    if ( display != null )
      display.repaint();
    return textCommand.accepted;
  }

  private void buildDialog ( Component parent, String title, boolean modal, E_Display display, boolean attributes ) {
    this.display = display;
    
    // flow layout, shared by both panels
    WrapLayout buttonFlow = new WrapLayout(5, 5);
    // north panel
    JPanel north = new JPanel(buttonFlow);
    // bold button
    this.boldBox = (JCheckBox) north.add(new JCheckBox());
    // The tooltip, taken from the style key's name, also selects the icon files, so it must be set
    // before setButtonIcons.
    this.boldBox.setToolTipText(StyleConstants.Bold.toString());
    setButtonIcons ( this.boldBox );
    // italic button
    this.italicBox = (JCheckBox) north.add(new JCheckBox());
    this.italicBox.setToolTipText(StyleConstants.Italic.toString());
    setButtonIcons ( this.italicBox );
    // underline button
    this.underlineBox = (JCheckBox) north.add(new JCheckBox());
    this.underlineBox.setToolTipText(StyleConstants.Underline.toString());
    setButtonIcons ( this.underlineBox );
    // strike Through button
    this.strikeThroughBox = (JCheckBox) north.add(new JCheckBox());
    this.strikeThroughBox.setToolTipText(StyleConstants.StrikeThrough.toString());
    setButtonIcons ( this.strikeThroughBox );
    // Only the modal editor gets rotation and scale panels; a new entity takes them from the
    // cursor instead.
    if ( !modal ) {
      this.scalePanel = null;
      this.rotationPanel = null;
    } else {
      // separator
      north.add(new JSeparator(JSeparator.VERTICAL));
      // rotation field
      JTextField rotationField = new JTextField();
      rotationField.setEditable(false);
      // Rotation is kept in radians but shown in degrees; the field is read-only and changes only
      // through the panel's button, handled in actionPerformed.
      rotationField.setText(Double.toString(E_Toolkit.round(Math.toDegrees(this.text.getRotation()))));
      this.rotationPanel = (ComponentJPanel) north.add(new ComponentJPanel(Messages.getMessage("ROTATION"), rotationField, this));
      // scale field
      JTextField scaleField = new JTextField();
      scaleField.setEditable(false);
      scaleField.setText(Double.toString(this.text.getScale()));
      this.scalePanel = (ComponentJPanel) north.add(new ComponentJPanel(Messages.getMessage("SCALE"), scaleField, this));
    }
    // text area
    this.textPane = new JTextPane();
    this.document = this.textPane.getStyledDocument();
    // south panel
    JPanel south = new JPanel(buttonFlow);
    if ( !modal ) {
      this.cancelButton = null;
      this.okButton = null;
    } else {
      // ok button
      this.okButton = (JButton) south.add(new JButton(Messages.getMessage("OK")));
      this.okButton.addActionListener(this);
      // cancel button
      this.cancelButton = (JButton) south.add(new JButton(Messages.getMessage("CANCEL")));
      this.cancelButton.addActionListener(this);
      // separator
      south.add(new JSeparator(JSeparator.VERTICAL));
    }
    // anchor type combo
    this.anchorBox = (JComboBox) south.add(new JComboBox(new String[] {
        Messages.getMessage("TEXT_ANCHOR_START"),
        Messages.getMessage("TEXT_ANCHOR_MIDDLE"),
        Messages.getMessage("TEXT_ANCHOR_END") }));
    this.anchorBox.setToolTipText(Messages.getMessage("TEXT_ANCHOR"));
    // alignment type combo
    this.alignmentBox = (JComboBox) south.add(new JComboBox(new String[] {
        Messages.getMessage("TEXT_ALIGNMENT_BL"),
        Messages.getMessage("TEXT_ALIGNMENT_BOTTOM"),
        Messages.getMessage("TEXT_ALIGNMENT_MIDDLE"),
        Messages.getMessage("TEXT_ALIGNMENT_TOP") }));
    this.alignmentBox.setToolTipText(Messages.getMessage("TEXT_ALIGNMENT"));
    // The hidden and preset boxes exist only for an entity of a type other than 512 with
    // attributes on; later code uses hiddenBox being non-null as the test before casting to
    // E_Attrib.
    if ( this.text.type == 512 || !attributes ) {
      this.hiddenBox = null;
      this.presetBox = null;
    } else {
      // hidden box
      this.hiddenBox = (JCheckBox) south.add(new JCheckBox(Messages.getMessage("TEXT_ATTRTYPE_HIDDEN")));
      // preset box
      this.presetBox = (JCheckBox) south.add(new JCheckBox(Messages.getMessage("TEXT_ATTRTYPE_PRESET")));
    }

    // generate the dialog
    this.dialog = Form.createJDialog ( parent, title );
    // The text is loaded before the document listener is attached, so loading does not fire
    // insertUpdate or rewrite the entity.
    this.loadTextIntoPane();
    // adding listeners
    this.boldBox.addActionListener(this);
    this.italicBox.addActionListener(this);
    this.underlineBox.addActionListener(this);
    this.strikeThroughBox.addActionListener(this);
    this.document.addDocumentListener(this);
    this.textPane.addCaretListener(this);
    if ( this.cancelButton != null )
      Form.setEscapeButton(this.dialog, this.cancelButton);
    // Each combo's initial index is set before its listener is added, so the initial selection
    // fires no action.
    this.anchorBox.setSelectedIndex(this.text.getAnchor());
    this.anchorBox.addActionListener(this);
    this.alignmentBox.setSelectedIndex(this.text.getAlignment());
    this.alignmentBox.addActionListener(this);
    if ( this.hiddenBox != null ) {
      this.hiddenBox.setSelected(((E_Attrib) this.text).isHidden());
      this.hiddenBox.addActionListener(this);
      this.presetBox.setSelected(((E_Attrib) this.text).isPreset());
      this.presetBox.addActionListener(this);
    }

    // Shares the static Dimension, which componentResized keeps up to date.
    this.dialog.setSize(lastSize);
    if ( lastLocation != null )
      this.dialog.setLocation(lastLocation);
    else
      this.dialog.setLocationRelativeTo(parent);
    this.dialog.addComponentListener(this);
    this.dialog.add(new JScrollPane(this.textPane));
    this.dialog.add(north, "North");
    this.dialog.add(south, "South");
    // A non-modal dialog ignores its close button and ends only through dispose in start.
    if ( !modal )
      this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    else {
      // For a modal dialog the setVisible call below blocks until OK or Cancel.
      this.dialog.setModal(true);
      this.accepted = false;
    }
    this.dialog.setVisible(true);
  }

  /**
   * Both icons are named after the tooltip, so the tooltip must already be set.
   */
  private static void setButtonIcons ( JCheckBox button ) {
    String name = "/zalsaro/commands/draw/";
    String text = button.getToolTipText();
    // For a tooltip T this loads /zalsaro/commands/draw/T.png and T_selected.png.
    button.setIcon(new ImageIcon(TextCommand.class.getResource(name + text + ".png")));
    button.setSelectedIcon(new ImageIcon(TextCommand.class.getResource(name + text + "_selected.png")));
  }

  private void loadTextIntoPane() {
    // The entity's resolved font, or the default font if none is found, gives the pane its family.
    E_TextFont font = (E_TextFont) E_Text.getProperty(E_TextFont.class, null, this.text);
    if ( font == null )
      font = E_TextFont.DEFAULT;
    String fontName = font.getFamily();
    int fontType = font.getStyle();
    // Font style 1 maps to bold, 2 to italic, and any other value to plain.
    int type = fontType == 1 ? Font.BOLD : fontType == 2 ? Font.ITALIC : Font.PLAIN;
    Font fontAux = this.dialog.getFont();
    // The size comes from the dialog's font, or 16 when it has none.
    int size = fontAux != null ? fontAux.getSize() : 16;
    this.textPane.setFont(new Font(fontName, type, size));
    this.textPane.setText(this.text.getValue());
    E_TextStyle[] styles = this.text.getTextStyles();
    if ( styles == null )
      return;
    // The input attribute set is reused as scratch; each style sets all four flags, so nothing
    // carries over from the previous one.
    MutableAttributeSet attributes = this.textPane.getInputAttributes();
    for ( int i = 0; i < styles.length; i++ ) {
      E_TextStyle textStyle = styles[i];
      StyleConstants.setBold(attributes, textStyle.isBold());
      StyleConstants.setItalic(attributes, textStyle.isItalic());
      StyleConstants.setUnderline(attributes, textStyle.isUnderline());
      StyleConstants.setStrikeThrough(attributes, textStyle.isStrikethrough());
      // The length is end minus begin, so begin 2 and end 5 styles characters 2, 3 and 4, merged
      // into the existing attributes.
      this.document.setCharacterAttributes ( textStyle.getBeginIndex(),
        textStyle.getEndIndex() - textStyle.getBeginIndex(), attributes, false );
    }
  }

  /**
   * Works in two directions: a non-null snapshot is copied into the entity, while null pulls the
   * current dialog state into it.
   */
  private void copyFrom ( E_Text text ) {
    if ( text != null ) {
      this.text.setValue(text.getValue());
      this.text.setAnchor(text.getAnchor());
      this.text.setAlignment(text.getAlignment());
      this.text.setRotation(text.getRotation());
      this.text.setScale(text.getScale());
      this.text.setTextStyles(text.getTextStyles());
      if ( this.text.type == 1024 ) {
        ((E_Attrib) this.text).setHidden(((E_Attrib) text).isHidden());
        ((E_Attrib) this.text).setPreset(((E_Attrib) text).isPreset());
      }
    } else {
      if ( this.rotationPanel != null )
        this.applyPanelValue ( null, this.rotationPanel );
      if ( this.scalePanel != null )
        this.applyPanelValue ( null, this.scalePanel );
      // Passing true makes a blank plain text become the placeholder only on this final copy,
      // never while typing.
      this.syncFromPane(true);
      this.text.setAnchor(this.anchorBox.getSelectedIndex());
      this.text.setAlignment(this.alignmentBox.getSelectedIndex());
      if ( this.hiddenBox != null ) {
        ((E_Attrib) this.text).setHidden(this.hiddenBox.isSelected());
        ((E_Attrib) this.text).setPreset(this.presetBox.isSelected());
      }
    }
  }

  /**
   * With a parent, an input dialog prefilled with the field's value asks for a new one, and
   * cancelling leaves both entity and field unchanged. Without a parent the field value is applied
   * as it is. For rotation, a field value of 90.0 becomes setRotation of about 1.5708 radians.
   */
  private void applyPanelValue ( Component parent, ComponentJPanel panel ) {
    JTextField field = (JTextField) panel.getJComponent();
    Double newValue = Double.parseDouble(field.getText());
    if ( parent != null ) {
      newValue = panel == this.rotationPanel
          ? E_InputDialogs.getAngle(parent, panel.getJLabel().getText(), newValue)
          : E_InputDialogs.getScale(parent, panel.getJLabel().getText(), newValue);
      if ( newValue == null )
        return;
    }
    if ( panel == this.scalePanel )
      this.text.setScale(newValue.doubleValue());
    else
      this.text.setRotation(Math.toRadians(newValue.doubleValue()));
    if ( parent != null )
      field.setText(newValue.toString());
  }

  /**
   * Handle styled text
   */
  private void syncFromPane(boolean isText) {
    String str = this.textPane.getText();
    // isText is true only on the final copy from copyFrom; a blank plain text then gets the
    // placeholder value and no styles.
    if ( isText && this.text.type == 512 && str.trim().length() == 0 ) {
      this.text.setValue("[TEXT]");
      this.text.setTextStyles(null);
      return;
    }
    this.text.setValue(str);
    boolean b0 = false, i0 = false, u0 = false, s0 = false;
    E_TextStyle style = null;
    Object[] styles = null;
    int i = 0;
    // i is declared outside the loop so that afterwards it equals the document length and can
    // close the last run.
    for ( int length = this.document.getLength(); i < length; i++ ) {
      Element elem = this.document.getCharacterElement(i);
      // A null element is skipped and the previous flags stay in force.
      if ( elem != null ) {
        AttributeSet atts = elem.getAttributes();
        boolean b1 = StyleConstants.isBold(atts);
        boolean i1 = StyleConstants.isItalic(atts);
        boolean u1 = StyleConstants.isUnderline(atts);
        boolean s1 = StyleConstants.isStrikeThrough(atts);
        if ( b0 != b1 || i0 != i1 || u0 != u1 || s0 != s1 ) {
          if ( style != null ) {
            style.setEndIndex(i);
            styles = XArrays.add(styles, style);
          }
          style = b1 || i1 || u1 || s1
              ? new E_TextStyle(i, b1, i1, u1, s1)
              : null;
          b0 = b1;
          i0 = i1;
          u0 = u1;
          s0 = s1;
        }
      }
    }
    if ( style != null ) {
      style.setEndIndex(i);
      styles = XArrays.add(styles, style);
    }
    // A typed E_TextStyle array is stored, or null when no run had a flag set.
    this.text.setTextStyles(styles != null ? (E_TextStyle[]) XArrays.copyOf(styles, E_TextStyle.class) : null);
  }

  public void onDrawCursor ( Graphics g, E_Vt vt, E_Display display ) {
    // Before rotation the entity's position follows the cursor.
    if ( !this.rotating )
      this.text.getPosition().setCoordinates(vt);
    else {
      // rotation
      E_Vt transformed = new E_Vt(vt);
      E_Vt origin = this.text.getOrigin(new E_Vt());
      // Both points go through the view transformation, so the angle matches what is seen on
      // screen.
      E_Mt view = display.getViewTransformation(false, new E_Mt());
      transformed.transform(view);
      origin.transform(view);
      this.text.setRotation(transformed.angle(origin));
      // A rubber-band line from the position to the cursor shows the rotation.
      display.draw(g, new E_Line(this.text.getPosition(), vt));
    }
    display.draw(g, this.text);
  }

  /**
   * OK and Cancel only hide the dialog, which releases the blocking modal setVisible in
   * buildDialog; accepted records which of the two was pressed.
   */
  public void actionPerformed ( ActionEvent event ) {
    Object source = event.getSource();
    if ( source == this.okButton || source == this.cancelButton ) {
      this.accepted = source == this.okButton;
      this.dialog.setVisible(false);
      return;
    }
    if ( this.rotationPanel != null && source == this.rotationPanel.getJButton() )
      this.applyPanelValue ( this.dialog, this.rotationPanel );
    else
    if ( this.scalePanel != null && source == this.scalePanel.getJButton() )
      this.applyPanelValue ( this.dialog, this.scalePanel );
    else
    if ( source == this.anchorBox )
      this.text.setAnchor(this.anchorBox.getSelectedIndex());
    else
    if ( source == this.alignmentBox )
      this.text.setAlignment(this.alignmentBox.getSelectedIndex());
    else
    if ( source == this.hiddenBox )
      ((E_Attrib) this.text).setHidden(this.hiddenBox.isSelected());
    else
    if ( source == this.presetBox )
      ((E_Attrib) this.text).setPreset(this.presetBox.isSelected());
    else {
      int start = this.textPane.getSelectionStart();
      int end = this.textPane.getSelectionEnd();
      MutableAttributeSet attributes = this.textPane.getInputAttributes();
      StyleConstants.setBold(attributes, this.boldBox.isSelected());
      StyleConstants.setItalic(attributes, this.italicBox.isSelected());
      StyleConstants.setUnderline(attributes, this.underlineBox.isSelected());
      StyleConstants.setStrikeThrough(attributes, this.strikeThroughBox.isSelected());
      this.document.setCharacterAttributes ( start, end - start, attributes, false );
      // Focus goes back to the pane so typing can go on after a style box is clicked.
      this.textPane.requestFocusInWindow();
    }
    // The display is repainted so the changed entity shows at once.
    if ( this.display != null )
      this.display.repaint();
  }

  public void changedUpdate(DocumentEvent event) {
    // Attribute changes also fire here, so restyling a selection is synced into the entity like
    // typed text.
    this.insertUpdate(null);
  }

  public void removeUpdate(DocumentEvent event) {
    this.insertUpdate(null);
  }

  public void insertUpdate(DocumentEvent event) {
    // Passing false keeps blank plain text as typed while editing.
    this.syncFromPane(false);
    if ( this.display != null )
      this.display.repaint();
  }

  /**
   * Mirrors the formatting at the caret into the four style boxes; setSelected fires no action
   * event, so this does not restyle the text.
   */
  public void caretUpdate(CaretEvent event) {
    AttributeSet attributes = this.textPane.getCharacterAttributes();
    if ( attributes == null )
      return;
    this.boldBox.setSelected(StyleConstants.isBold(attributes));
    this.italicBox.setSelected(StyleConstants.isItalic(attributes));
    this.underlineBox.setSelected(StyleConstants.isUnderline(attributes));
    this.strikeThroughBox.setSelected(StyleConstants.isStrikeThrough(attributes));
  }

  public void componentResized ( ComponentEvent event ) {
    Component component = event.getComponent();
    // Changes the shared static Dimension in place, so the next dialog opens at this size.
    lastSize.width = component.getWidth();
    lastSize.height = component.getHeight();
  }

  public void componentMoved ( ComponentEvent event ) {
    // The point is created on first use and then filled in place by getLocation.
    if ( lastLocation == null )
      lastLocation = new Point();
    event.getComponent().getLocation(lastLocation);
  }

  public void componentShown ( ComponentEvent event ) {
    this.textPane.requestFocusInWindow();
  }

  public void componentHidden ( ComponentEvent event ) {
    // do nothing
  }

}

/*
 * Runs an interactive CAD command that either places a new linear, angular, radius or diameter
 * dimension, re-places existing dimensions, or edits the drawing-wide dimension style in a modal
 * dialog. For placement, start chooses a path by dimType, and placeDimension asks for points and
 * angles through E_Control. During each input, onDrawCursor calls applyPoint with the live cursor,
 * so the dimension redraws as the cursor moves. The step field tells applyPoint which property to
 * change, and viewTransform maps points into the dimension's own frame. The style path edits a
 * cloned parameter set shown in StylePreview, and copies the chosen values back only when OK is
 * accepted.
 */
package zalsaro.commands.dimension;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import zalsaro.common.gui.Form;
import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Dim;
import zalsaro.zalsaro.drawing.E_DimStyle;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.gui.E_FileManager;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * Listens to its own dialog widgets and text field, and acts as the E_Drag callback passed to
 * every point and angle input.
 */
public class DimensionCommand extends E_Command implements ActionListener, DocumentListener, E_Drag {

   /** Dimension command types. **/

   private int dimType;

   /** Currently edited dimension. **/

   private E_Dim dim;

   /** Current viewport transformation. **/

   private E_Mt viewTransform;

   /** Current input step. **/

   private int step;

   /* ---- style attributes ---- */

   private JDialog dialog;
   /**
    * Set only when OK is pressed and the text size parses, so closing by Cancel, Escape or the
    * window leaves the display's style unchanged.
    */
   private boolean confirmed;
   private JTextField textSizeField;
   private JCheckBox precisionCheck;
   private JCheckBox anglePrecisionCheck;
   /**
    * Combo index equals the number of fraction digits, because entry i of the fraction list shows
    * i decimals; -1 means no selection.
    */
   private JComboBox precisionCombo;
   private JComboBox anglePrecisionCombo;
   private JComboBox angleUnitCombo;
   private JComboBox arrowTypeCombo;
   private JButton okButton;
   private JButton cancelButton;
   private StylePreview preview;

   /** Aligned dimension. **/

   public static final int TYPE_ALIGNED = 0;

   /** Horizontal dimension. **/

   public static final int TYPE_HORIZONTAL = 1;

   /** Vertical dimension. **/

   public static final int TYPE_VERTICAL = 2;

   /** Radius dimension. **/

   public static final int TYPE_RADIUS = 3;

   /** Diameter dimension. **/

   public static final int TYPE_DIAMETER = 4;

   /** Angular dimension. **/

   public static final int TYPE_ANGULAR = 5;

   /** Dimension editing mode. **/

   public static final int MODE_EDIT = 100;

   /** Dimension style mode. **/

   public static final int MODE_STYLE = 101;

   /*
    * CONSTRUCTOR
    */

   /** Creates dimension command object.
     * @param dimType dimension type. **/

   public DimensionCommand(int dimType) {
      // Holds either a TYPE_ value or a MODE_ value; editDimension overwrites it with the selected
      // dimension's type and puts MODE_EDIT back on exit, so the same object re-enters edit mode
      // next time.
      this.dimType = dimType;
   }

   /*
    * COMMAND
    */

   /** {@inheritDoc} **/

   public void start(E_Desk desk, E_Control control, E_Display display) {
      // Any value that is not one of the two MODE_ values, including the six TYPE_ values, starts
      // placing a new dimension of that type.
      switch (dimType) {
         case MODE_EDIT:
            editDimension(desk, control, display);
            break;
         case MODE_STYLE:
            showStyleDialog(desk, control, display);
            break;
         default:
            placeDimension(desk, control, display, false);
            break;
      }
   }

   /*
    * EDITING
    */

   /** Edits dimension.
     * @param desk application desk object.
     * @param control work area control object.
     * @param display work area display object. **/

   public void editDimension(E_Desk desk, E_Control control, E_Display display) {
      E_Dwg selection;
      E_Ntt dim;
      E_Vt normal;
      E_Vt vt;
      E_Mt mt;
      boolean isAngular;
      boolean isEdited;
      while (true) {
         selection = new E_Dwg();
         // Cancelling the selection ends the command; dimType is restored because the loop below
         // replaced it with the picked dimension's type.
         if (!control.inputNtts(false, Messages.getMessage("DIM_SELECT"), selection, null)) {
            dimType = MODE_EDIT;
            return;
         }
         if (selection.isEmpty()) {
            continue;
         }
         dim = selection.get(0);
         // Only entities whose type field equals 2048 are cast to E_Dim; anything else is ignored
         // and the user is asked to select again.
         if (dim.type != 2048) {
            continue;
         }
         this.dim = (E_Dim)dim;
         dimType = this.dim.getDimType();
         // Radius and diameter dimensions cannot be edited here and are skipped like an unsuitable
         // selection.
         if (dimType == TYPE_RADIUS || dimType == TYPE_DIAMETER) {
            continue;
         }
         normal = display.getViewport().getNormal(new E_Vt());
         isAngular = (dimType == TYPE_ANGULAR);
         mt = (isAngular ? null : new E_Mt());
         // Each pass works on a fresh copy of the last placed dimension, so the user can keep
         // re-placing the same dimension until an input is cancelled.
         while (true) {
            this.dim = new E_Dim(this.dim);
            this.dim.setNormal(normal);
            if (isAngular) {
               // For angular dimensions the rotation advances by the current angle before the
               // angle is asked for again.
               this.dim.setRotation(this.dim.getRotation() + this.dim.getAngle());
            }
            else {
               this.dim.getViewTransformation(true, mt);
               vt = this.dim.getStartPoint();
               vt.setCoordinates(0.0, 0.0, 0.0);
               // Builds the polar offset of the second point from the origin; for example, with
               // rotation 0 and distance 4 the rounded vector is (4, 0), so a vertical dimension's
               // radius drops by 4 and a horizontal one's by 0.
               vt.addPolar(this.dim.getRotation(), this.dim.getDistance());
               vt.round();
               switch (dimType) {
                  case TYPE_HORIZONTAL:
                     this.dim.setRadius(this.dim.getRadius() - vt.getY());
                     break;
                  case TYPE_VERTICAL:
                     this.dim.setRadius(this.dim.getRadius() - vt.getX());
                     break;
               }
               vt.transform(mt);
            }
            // Passing true keeps the copied start point and skips the dimension-line step.
            isEdited = placeDimension(desk, control, display, true);
            if (!isEdited) {
               dimType = MODE_EDIT;
               return;
            }
         }
      }
   }

  /** Inputs start point, angle and base line position.
    * @param desk application desk object.
    * @param control work area controller object.
    * @param display work area display object.
    * @param isPlaced if an existing dimension instance should be taken for placing.
    * @return if a dimension has been placed in the work area. **/

   private boolean placeDimension(E_Desk desk, E_Control control, E_Display display, boolean isPlaced) {
      E_Items items;
      E_Vt vt;
      vt = new E_Vt();
      if (!isPlaced) {
         display.getViewport().getNormal(vt);
         dim = new E_Dim(0.0, 0.0, 0.0, 0.0, 0.0, vt, dimType, 0.0, 0.0);
         // The start point is written straight into the new dimension's start-point vector.
         if (!control.inputVt(Messages.getMessage("DIM_START_POINT"), null, false, true, dim.getStartPoint(), null)) {
            return false;
         }
      }
      // Must be computed after the start point is known, because applyPoint uses it to express
      // every later point in the dimension's frame.
      viewTransform = dim.getViewTransformation(false, new E_Mt());
      // An angular dimension being edited keeps its second point, so it goes straight to the angle
      // input.
      if (!isPlaced || dimType != TYPE_ANGULAR) {
         step = 0;
         if (!control.inputVt(Messages.getMessage("SECOND_POINT"), null, false, true, vt, dim.getStartPoint(), this)) {
            return false;
         }
         applyPoint(vt);
      }
      if (dimType == TYPE_ANGULAR) {
         if (!inputAngle(control)) {
            return false;
         }
      }
      // Only new dimensions ask for the dimension-line position, and radius and diameter
      // dimensions never do.
      if (!isPlaced && dimType != TYPE_RADIUS && dimType != TYPE_DIAMETER) {
         step = 1;
         if (!control.inputVt(Messages.getMessage("DIM_LINE_POSITION"), null, false, true, vt, dim.getStartPoint(), this)) {
            return false;
         }
         applyPoint(vt);
         if (dimType != TYPE_ANGULAR) {
            // A non-zero offset from step 1 triggers an extra angle input for linear dimensions; a
            // zero offset keeps the default angle.
            if (dim.getRadius() != 0.0) {
               if (!inputAngle(control)) {
                  return false;
               }
            }
         }
      }
      // The finished dimension takes the layer, colour and linetype currently selected on the desk
      // before it is added to the drawing and drawn.
      items = desk.getItems();
      dim.setNttLayer(items.getSelectedNttLayer());
      dim.setNttColor(items.getSelectedNttColor());
      dim.setLinetype(items.getSelectedLinetype());
      display.getDwg().add(new E_Ntt[] {dim});
      display.draw(dim);
      return true;
   }

   /** Inputs angle.
     * @param control drawing controller object.
     * @return if an angle has been input. **/

   private boolean inputAngle(E_Control control) {
      String label;
      String preferred;
      Double angle;
      boolean isInput;
      // Linear dimensions show the base angle in degrees as the default answer; angular ones get
      // no default.
      label = ((dimType == TYPE_ANGULAR) ? null : Double.toString(getBaseAngle(true)));
      preferred = Messages.getMessage("ANGLE");
      // Setting step to 2 makes onDrawCursor treat cursor moves during this input as angle
      // changes.
      step = 2;
      angle = control.inputAngle(preferred, label, dim.getStartPoint(), this);
      isInput = (angle != null);
      if (isInput) {
         applyAngle(angle.doubleValue());
      }
      return isInput;
   }

   /** {@inheritDoc} **/

   public void onDrawCursor(Graphics g, E_Vt position, E_Display display) {
      // Changes the live dimension according to the current step, so the preview follows the
      // cursor; the final input is applied again after it returns.
      applyPoint(position);
      display.draw(g, dim);
   }

   /** Applies selected point.
     * @param selection point location. **/

   private void applyPoint(E_Vt selection) {
      E_Vt vt;
      E_Mt mt;
      double z;
      switch (step) {
         case 1:
            switch (dimType) {
               case TYPE_HORIZONTAL:
               case TYPE_VERTICAL:
                  vt = new E_Vt(selection);
                  vt.transform(viewTransform);
                  // Horizontal dimensions take the offset from the frame's y coordinate and
                  // vertical ones from x; for example, a point at view-frame y = 2.5 gives a
                  // horizontal dimension radius 2.5.
                  z = ((dimType == TYPE_HORIZONTAL) ? vt.getY() : vt.getX());
                  break;
               case TYPE_ANGULAR:
                  // For angular dimensions the offset is how far the cursor lies beyond the
                  // measured distance from the start point.
                  z = selection.distance(dim.getStartPoint()) - dim.getDistance();
                  break;
               default:
                  mt = new E_Mt();
                  // Aligned dimensions first undo the dimension's rotation, so the y coordinate
                  // becomes the perpendicular offset from the measured line.
                  mt.setToTransform(0, 1.0, false, - dim.getRotation());
                  vt = new E_Vt(selection);
                  vt.transform(viewTransform);
                  vt.transform(mt);
                  z = vt.getY();
                  break;
            }
            dim.setRadius(z);
            break;
         case 2:
            vt = new E_Vt(selection);
            vt.transform(viewTransform);
            applyAngle(vt.angle(null));
            break;
         default:
            // Step 0 takes the second point: its angle in the dimension frame becomes the rotation
            // and its length the distance, so a frame point (3, 4) gives distance 5 and rotation
            // of about 0.927 rad.
            vt = new E_Vt(selection);
            vt.transform(viewTransform);
            dim.setRotation(vt.angle(null));
            dim.setDistance(vt.distance());
            break;
      }
   }

   /** Sets dimension angle.
     * @param angle end angle. **/

   private void applyAngle(double angle) {
      // The stored angle is relative to the base angle; for a horizontal dimension an input of 2.0
      // rad becomes 2.0 − 1.5708 = 0.4292 before rounding.
      double a = angle - getBaseAngle(false);
      dim.setAngle(E_Toolkit.round(a, 4));
   }

   /** Returns default dimension angle.
     * @param inDegrees if angle is to be returned in degrees.
     * @return angle in radians or degrees. **/

   private double getBaseAngle(boolean inDegrees) {
      double a;
      switch (dimType) {
         case TYPE_HORIZONTAL:
            // A quarter turn in radians, so the default label for a horizontal dimension reads
            // 90.0.
            a = 1.5707963267948966;
            break;
         case TYPE_VERTICAL:
            a = 0.0;
            break;
         default:
            a = dim.getRotation();
            // Aligned dimensions measure from a direction a quarter turn past their rotation; a
            // rotation of 0.5 rad gives about 2.0708 rad, shown as about 118.65 degrees.
            if (dimType == TYPE_ALIGNED) {
               a += 1.5707963267948966;
            }
            break;
      }
      return (inDegrees) ? Math.toDegrees(a) : a;
   }

   /*
    * DIMENSION STYLE
    */

   /** Shows dimension-style dialog.
     * @param desk application desk object.
     * @param control work area control object.
     * @param display work area display object. **/

   private void showStyleDialog(E_Desk desk, E_Control control, E_Display display) {
      Component parent;
      E_Parameters parameters;
      Form form;
      String[] fraction;
      byte digits;
      parent = control.getParentComponent();
      parameters = display.getParameters();
      // The preview clones the display parameters, so dialog changes go to that copy until OK is
      // confirmed.
      preview = new StylePreview(desk.getFileManager(), parent, parameters);
      fraction = new String[] {
         "0",
         "0.0",
         "0.00",
         "0.000",
         "0.0000",
         "0.00000"
      };
      form = new Form();
      // The dialog is modal, so setVisible(true) below blocks until a button handler hides it.
      dialog = form.newJDialog(parent, Messages.getMessage("DIM_TITLE"), null, 71, 26);
      dialog.setModal(true);

      // text size
      form.add(2, 2, 16, 1, new JLabel(Messages.getMessage("DIM_TEXT_SIZE")), -1);
      textSizeField = (JTextField)form.add(19, 2, 12, 1, new JTextField(), -1);

      // precision
      precisionCheck = (JCheckBox)form.add(2, 4, 16, 1, new JCheckBox(Messages.getMessage("DIM_PRECISION")), -1);
      precisionCheck.addActionListener(this);
      precisionCombo = (JComboBox)form.add(19, 4, 12, 1, new JComboBox(fraction), -1);
      precisionCombo.addActionListener(this);

      // angle precision
      anglePrecisionCheck = (JCheckBox)form.add(2, 6, 16, 1, new JCheckBox(Messages.getMessage("DIM_ANGLE_PRECISION")), -1);
      anglePrecisionCheck.addActionListener(this);
      anglePrecisionCombo = (JComboBox)form.add(19, 6, 12, 1, new JComboBox(fraction), -1);
      anglePrecisionCombo.addActionListener(this);

      // angle unit
      form.add(2, 8, 16, 1, new JLabel(Messages.getMessage("DIM_ANGLE_UNIT")), -1);
      angleUnitCombo = (JComboBox)form.add(19, 8, 12, 1, new JComboBox(new String[] {
         Messages.getMessage("DIM_ANGLE_DEG"),
         Messages.getMessage("DIM_ANGLE_AM"),
         Messages.getMessage("DIM_ANGLE_AS"),
         Messages.getMessage("DIM_ANGLE_RAD")
      }), -1);
      angleUnitCombo.addActionListener(this);

      // arrow type
      form.add(2, 10, 16, 1, new JLabel(Messages.getMessage("DIM_ATYPE")), -1);
      arrowTypeCombo = (JComboBox)form.add(19, 10, 12, 1, new JComboBox(new String[] {
         Messages.getMessage("DIM_ATYPE_ARROW"),
         Messages.getMessage("DIM_ATYPE_LINE"),
         Messages.getMessage("DIM_ATYPE_CIRCLE")
      }), -1);
      arrowTypeCombo.addActionListener(this);

      // buttons
      okButton = (JButton)form.add(2, 25, 9, 1, new JButton(Messages.getMessage("OK")), -1);
      okButton.addActionListener(this);
      cancelButton = (JButton)form.add(12, 25, 9, 1, new JButton(Messages.getMessage("CANCEL")), -1);
      cancelButton.addActionListener(this);

      // preview
      form.add(32, 2, 39, 24, preview, -1);

      // register dialog
      Form.setDefaultButton(dialog, okButton);
      Form.setEscapeButton(dialog, cancelButton);

      // show dialog
      textSizeField.setText(Double.toString(preview.dimStyle.getFont().getSize()));
      // The listener is added after the initial text is set, so filling the field does not trigger
      // a parse and refresh.
      textSizeField.getDocument().addDocumentListener(this);
      digits = preview.dimStyle.getMaximumFractionDigits();
      // A stored value of -1 leaves both the checkbox and the combo unselected and disables the
      // combo.
      precisionCombo.setSelectedIndex(digits);
      if (digits != -1) {
         precisionCheck.setSelected(true);
      }
      else {
         precisionCombo.setEnabled(false);
      }
      digits = preview.dimStyle.getAngleMaximumFractionDigits();
      anglePrecisionCombo.setSelectedIndex(digits);
      if (digits != -1) {
         anglePrecisionCheck.setSelected(true);
      }
      else {
         anglePrecisionCombo.setEnabled(false);
      }
      angleUnitCombo.setSelectedIndex(preview.dimStyle.getAngleUnit());
      arrowTypeCombo.setSelectedIndex(preview.dimStyle.getArrowType());
      confirmed = false;
      // Returns only after actionPerformed hides the dialog; dispose then releases it before the
      // result is read.
      dialog.setVisible(true);
      dialog.dispose();

      // update parameters
      if (confirmed) {
         // Each style attribute is copied from the preview's clone into the display's own style,
         // and then the display repaints.
         E_DimStyle dimStyle = parameters.getDimStyle();
         dimStyle.getFont().setSize(preview.dimStyle.getFont().getSize());
         dimStyle.setMaximumFractionDigits(preview.dimStyle.getMaximumFractionDigits());
         dimStyle.setAngleMaximumFractionDigits(preview.dimStyle.getAngleMaximumFractionDigits());
         dimStyle.setAngleUnit(preview.dimStyle.getAngleUnit());
         dimStyle.setArrowType(preview.dimStyle.getArrowType());
         display.repaint();
      }
   }

   /*
    * GUI
    */

   /** {@inheritDoc} **/

   public void actionPerformed(ActionEvent actionEvent) {
      Object src;
      JComboBox combo;
      src = actionEvent.getSource();
      // Unchecking a precision box clears its combo; because the combo is one of this object's
      // action sources, the clearing is handled again by the combo branches below, which store -1
      // in the preview style. Re-checking only enables the combo and keeps -1 until an entry is
      // picked.
      if (src == precisionCheck || src == anglePrecisionCheck) {
         combo = ((src == precisionCheck) ? precisionCombo : anglePrecisionCombo);
         if (((JCheckBox)src).isSelected()) {
            combo.setEnabled(true);
         }
         else {
            combo.setEnabled(false);
            combo.setSelectedIndex(-1);
         }
      }
      else if (src == precisionCombo) {
         preview.dimStyle.setMaximumFractionDigits(precisionCombo.getSelectedIndex());
         preview.refresh();
      }
      else if (src == anglePrecisionCombo) {
         preview.dimStyle.setAngleMaximumFractionDigits(anglePrecisionCombo.getSelectedIndex());
         preview.refresh();
      }
      else if (src == angleUnitCombo) {
         preview.dimStyle.setAngleUnit(angleUnitCombo.getSelectedIndex());
         preview.refresh();
      }
      else if (src == arrowTypeCombo) {
         preview.dimStyle.setArrowType(arrowTypeCombo.getSelectedIndex());
         preview.refresh();
      }
      else if (src == okButton) {
         // An unparsable text size shows an error and keeps the dialog open.
         if (parseTextSize(false)) {
            confirmed = true;
            dialog.setVisible(false);
         }
      }
      else {
         dialog.setVisible(false);
      }
   }

   /** {@inheritDoc} **/

   public void changedUpdate(DocumentEvent documentEvent) {
   }

   /** {@inheritDoc} **/

   public void removeUpdate(DocumentEvent documentEvent) {
      // Deleting text is handled the same way as inserting it: the size is parsed again and the
      // preview is refreshed.
      insertUpdate(null);
   }

   /** {@inheritDoc} **/

   public void insertUpdate(DocumentEvent documentEvent) {
      // Parses quietly while the user types, so partial input such as an empty field just leaves
      // the last valid size in place.
      parseTextSize(true);
      preview.refresh();
   }

   /** Parses text size.
     * @param silent if the method should not show errors.
     * @return if text size has been successfully parsed. **/

   private boolean parseTextSize(boolean silent) {
      String text;
      double d;
      text = textSizeField.getText();
      try {
         d = Double.parseDouble(text);
      }
      catch (Exception e) {
         if (!silent) {
            JOptionPane.showMessageDialog(dialog, Messages.getMessage("DIM_TEXT_SIZE_INVALID"));
            textSizeField.requestFocusInWindow();
         }
         return false;
      }
      // Any value accepted by Double.parseDouble is used, including zero and negative numbers.
      preview.dimStyle.getFont().setSize(d);
      return true;
   }

   /** Preview displaying dimension style. **/

   private static class StylePreview extends JPanel {

      /* attributes */
      E_Dwg drawing;
      E_Parameters parameters;
      E_DimStyle dimStyle;
      E_Viewport viewport;

      /** Creates new object.
        * @param fileManager file manager.
        * @param parent parent component.
        * @param parameters drawing parameters. **/

      @SuppressWarnings("OverridableMethodCallInConstructor")
      StylePreview(E_FileManager fileManager, Component parent, E_Parameters parameters) {
         // Uses no layout manager and turns double buffering off.
         super(null, false);
         setBackground(Color.white);
         setForeground(Color.darkGray);
         this.parameters = (E_Parameters)parameters.clone();
         dimStyle = this.parameters.getDimStyle();
         drawing = new E_Dwg();
         // Loads a sample drawing from a classpath resource, which the panel redraws with the
         // style being edited.
         fileManager.open(parent, getClass(), "/zalsaro/commands/dim/DimStylePreview.ntt", drawing);
         viewport = new E_Viewport();
         updatePreview();
      }

      /** Refreshes preview. **/

      void refresh() {
         updatePreview();
         repaint();
      }

      /** Updates drawing data before drawing **/

      private void updatePreview() {
         // Recomputes the sample drawing against the cloned parameters and the viewport; refresh
         // calls this before every repaint so style changes appear in the preview.
         drawing.findExtension(false, 0, null, parameters, viewport);
      }

      /*
       * PAINTING
       */

      /** {@inheritDoc} **/

      @Override
      protected void paintComponent(Graphics g) {
         super.paintComponent(g);
         // Draws the whole sample drawing at the panel's current size with its white background
         // and dark grey foreground.
         E_Display.drawView(g, true, drawing, getWidth(), getHeight(), viewport, false, getBackground(), getForeground(), parameters);
      }
   }
}

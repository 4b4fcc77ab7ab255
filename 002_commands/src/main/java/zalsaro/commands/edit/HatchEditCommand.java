/*
 * Edits an existing hatch in a modal dialog and then replaces it in the drawing. start picks one
 * hatch and editHatch builds the dialog and loops: the Shift button hides it so pickPosition can
 * take a point in the drawing, then shows it again, until another button closes it. The boundary
 * list holds the hatch outline and each extra boundary as HatchBoundary rows that can be reordered
 * or excluded. HatchBoundary.hatchFrom rebuilds a hatch from these rows for the preview panel, the
 * drag cursor and the final result. The rotation and scale text fields hold the values applied to
 * the final hatch, and the dialog size and position persist in static fields.
 */
package zalsaro.commands.edit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import zalsaro.common.gui.ComponentJPanel;
import zalsaro.common.gui.Form;
import zalsaro.common.gui.WrapLayout;
import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_Path;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;
import zalsaro.zalsaro.tools.E_InputDialogs;

public class HatchEditCommand extends E_Command implements
        ActionListener, ComponentListener, E_Drag {

    /**
     * Hatch being edited; it supplies layer, linetype, filltype and colour and is looked up by
     * index when replaced.
     */
    private E_Hatch hatch;
    /**
     * viewTransform and worldTransform are read from the hatch in editHatch and used only by
     * projectPoint.
     */
    private E_Mt viewTransform;
    private E_Mt worldTransform;
    /**
     * Passed as the normal of every hatch built by createHatch; the preview passes null instead.
     */
    private E_Vt normal;

    /**
     * Position of the built hatch: the hatch's own position after reset, the projected picked
     * point after pickPosition.
     */
    private E_Vt basePoint;
    /**
     * Picked point in the frame given by worldTransform with z forced to 0; passed to hatchFrom as
     * its scale argument and shown in the shift field.
     */
    private E_Vt offset;

    private JDialog dialog;
    /**
     * Source of the last action event; after the modal dialog returns it tells which button closed
     * it, or stays null if none fired.
     */
    private Object result;
    private JButton okButton;
    private JButton cancelButton;
    private JButton restoreButton;
    private JButton upButton;
    private JButton downButton;
    private ComponentJPanel shiftField;
    private ComponentJPanel rotationField;
    private ComponentJPanel scaleField;
    private JCheckBox removeCheckBox;
    private PreviewPanel preview;
    private JList boundaryList;
    private BoundaryListModel boundaryModel;

    /**
     * One row of the boundary list: index 0 is the hatch outline and index k is the hatch's
     * boundary k-1, a number kept after rows are reordered.
     */
    private static class HatchBoundary {

        int index;
        E_Path path;
        /**
         * selected mirrors the list selection for highlighting; excluded leaves the row out of
         * rebuilt hatches.
         */
        boolean selected;
        boolean excluded;

        HatchBoundary(E_Hatch hatch, int index) {
            this.index = index;
            this.path = index == 0
                    ? hatch.createPath()
                    : hatch.createBoundaryPath(index - 1);
            this.excluded = false;
            this.selected = false;
        }

        @Override
        public String toString() {
            String str = Integer.toString(index) + ": ";
            switch (index) {
                case 0:
                    str = str + Messages.getMessage("HATCH_OUTLINE");
                    break;
                default:
                    str = str + Messages.getMessage("HATCH_AREA");
                    break;
            }
            if (excluded) {
                str = str + " (X)";
            }
            return str;
        }

        /**
         * Builds a hatch from the rows in array order, skipping excluded ones: the first kept row
         * becomes the main path and later rows are added as boundaries, so reordering changes
         * which path leads. Returns null when every row is excluded. The X and Y of the scale
         * argument go to both the constructor and addBoundary.
         */
        static E_Hatch hatchFrom(HatchBoundary[] boundaries,
                E_Hatch srcHatch, E_Vt normal, E_Vt position, E_Vt scale) {
            E_Hatch hatch = null;
            for (HatchBoundary b : boundaries) {
                if (b.excluded) {
                    continue;
                }
                if (hatch == null) {
                    hatch = new E_Hatch(position, normal,
                            scale.getX(), scale.getY(), b.path);
                } else {
                    hatch.addBoundary(scale.getX(), scale.getY(), b.path);
                }
            }
            if (hatch != null) {
                // Layer, linetype and filltype come from the source hatch. Colour is not copied
                // here; createHatch sets it.
                hatch.setNttLayer(srcHatch.getNttLayer());
                hatch.setLinetype(srcHatch.getLinetype());
                hatch.setFilltype(srcHatch.getFilltype());
            }
            return hatch;
        }

        /**
         * Refills dwg with the segments of every selected row, blue for kept rows and red for
         * excluded ones, drawn with boundaryLinetype as the preview overlay.
         */
        static void explodeSelected(HatchBoundary[] boundaries, E_Dwg dwg) {
            dwg.clear();

            E_Dwg objects = null;
            for (HatchBoundary b : boundaries) {
                if (b.selected) {
                    // One scratch drawing is created at the first selected row and cleared before
                    // each later explode.
                    if (objects == null) {
                        objects = new E_Dwg();
                    } else {
                        objects.clear();
                    }
                    b.path.explode(objects);
                    int count = objects.size();
                    for (int k = 0; k < count; k++) {
                        E_Ntt ntt = objects.get(k);
                        ntt.setNttColor(b.excluded
                                ? E_NttColor.RED : E_NttColor.BLUE);
                        ntt.setLinetype(boundaryLinetype);
                    }
                    dwg.add(objects);
                }
            }
        }
    }

    /**
     * hatchDwg holds the rebuilt hatch at index 0 followed by a green guide line, and boundaryDwg
     * the highlighted boundaries; both are drawn in one viewport fitted to hatchDwg.
     */
    private static class PreviewPanel extends JPanel {

        E_Dwg hatchDwg;
        E_Dwg boundaryDwg;
        E_Viewport viewport;

        PreviewPanel() {
            super(null, false);
            setBackground(Color.BLACK);
            setForeground(Color.LIGHT_GRAY);

            hatchDwg = new E_Dwg();
            boundaryDwg = new E_Dwg();
            viewport = new E_Viewport();
        }

        E_Hatch currentHatch() {
            // Relies on updatePreview adding the hatch first; empty means every row was excluded.
            return hatchDwg.isEmpty() ? null : (E_Hatch) hatchDwg.get(0);
        }

        void updatePreview(HatchBoundary[] boundaries,
                E_Hatch hatch, E_Vt offset, E_Hatch target) {
            // The offset serves as both the position and the scale argument, and no normal is
            // given.
            E_Hatch newHatch = HatchBoundary.hatchFrom(boundaries, hatch, null, offset, offset);
            if (newHatch == null) {
                // With every row excluded the preview stays empty, so currentHatch returns null
                // and applyValue does nothing.
                hatchDwg.clear();
                return;
            }

            // A null target keeps the rotation and scale of the hatch shown so far; it must be
            // read before the clear below discards it.
            if (target == null) {
                target = currentHatch();
            }
            hatchDwg.clear();
            hatchDwg.add(newHatch);

            // Both ends of the guide line are the offset.
            E_Line position = new E_Line(offset, offset);
            position.setNttColor(E_NttColor.GREEN);
            position.setLinetype(guideLinetype);
            hatchDwg.add(position);

            // initialize viewport
            hatchDwg.findExtension(false, 1, null, null, viewport);

            // copy rotation/scale from the given or current hatch
            if (target != null) {
                // applyValue sets rotation and scale directly on the preview hatch, so they are
                // carried over to each rebuild here.
                newHatch.setRotation(target.getRotation());
                newHatch.setScale(target.getScale());
            }
        }

        void updateBoundaries(HatchBoundary[] boundaries) {
            HatchBoundary.explodeSelected(boundaries, boundaryDwg);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            int width = getWidth();
            int height = getHeight();
            E_Display.drawView(g, true, hatchDwg, width, height, viewport, false, null, null, null);
            if (!boundaryDwg.isEmpty()) {
                // Boundaries are drawn second so they appear over the hatch.
                E_Display.drawView(g, true, boundaryDwg, width, height, viewport, false, null, null, null);
            }
        }

    }

    /**
     * Inner list model that also handles the Up, Down and Remove controls, reading and changing
     * the enclosing command's fields.
     */
    private class BoundaryListModel extends AbstractListModel
            implements ActionListener, ListSelectionListener {

        HatchBoundary[] boundaries;

        void setHatch(E_Hatch hatch) {
            // One row for the outline plus one per boundary; e.g. a hatch with 2 boundaries gives
            // rows 0, 1 and 2.
            int count = 1 + hatch.getBoundariesCount();
            boundaries = new HatchBoundary[count];
            boundaries[0] = new HatchBoundary(hatch, 0);
            for (int i = 1; i < count; i++) {
                boundaries[i] = new HatchBoundary(hatch, i);
            }
            // The edited hatch supplies layer and types, while the copy passed in supplies the
            // starting rotation and scale.
            preview.updatePreview(boundaries, HatchEditCommand.this.hatch, offset, hatch);
        }

        void refresh() {
            // Called after reset replaced the array; the selection is cleared first so flags and
            // buttons refresh, then every row is redrawn.
            boundaryList.clearSelection();
            fireContentsChanged(this, 0, boundaries.length - 1);
        }

        @Override
        public int getSize() {
            return boundaries.length;
        }

        @Override
        public Object getElementAt(int i) {
            return boundaries[i];
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Acts only once the selection has settled.
            if (!e.getValueIsAdjusting()) {
                for (int i = 0; i < boundaries.length; i++) {
                    boundaries[i].selected = boundaryList.isSelectedIndex(i);
                }
                preview.updateBoundaries(boundaries);
                preview.repaint();

                // getSelectedIndex gives the lowest selected row or -1; Up is off for the first
                // row and Down for the last, which keeps the swap in actionPerformed in range.
                int i = boundaryList.getSelectedIndex();
                upButton.setEnabled(i > 0);
                downButton.setEnabled(i >= 0 && i < boundaries.length - 1);
                removeCheckBox.setEnabled(i >= 0);
                removeCheckBox.setSelected(i < 0
                        ? false : boundaries[i].excluded);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The row moved or toggled is the lowest selected one; the controls are disabled while
            // nothing is selected.
            int i = boundaryList.getSelectedIndex();
            Object source = e.getSource();
            if (source == removeCheckBox) {
                boundaries[i].excluded = removeCheckBox.isSelected();
                preview.updateBoundaries(boundaries);
                fireContentsChanged(this, i, i);
            } else {
                int target;
                int a;
                int b;
                // a and b are the lower and upper swapped rows; e.g. Up on row 2 swaps rows 1 and
                // 2 and moves the selection to 1.
                if (source == upButton) {
                    target = i - 1;
                    a = target;
                    b = i;
                } else {
                    target = i + 1;
                    a = i;
                    b = target;
                }
                HatchBoundary hb = boundaries[a];
                boundaries[a] = boundaries[b];
                boundaries[b] = hb;
                fireContentsChanged(this, a, b);
                // Selecting the moved row fires valueChanged, which refreshes flags, highlights
                // and buttons.
                boundaryList.setSelectionInterval(target, target);
                boundaryList.scrollRectToVisible(boundaryList.getCellBounds(target, target));
            }
            // Passing null keeps the rotation and scale already set on the preview hatch.
            preview.updatePreview(boundaries, hatch, offset, null);
            preview.repaint();
        }

    }

    /**
     * Shared by all instances and updated by the component listener, so the next dialog opens
     * where and as large as the last was left; dialogSize is changed in place.
     */
    private static Point lastLocation = null;
    private static Dimension dialogSize = Form.createDimensionByScreen(9, 7, 7);

    @Override
    public void start(E_Desk desk, E_Control control, E_Display dsp) {
        E_Dwg dwg = dsp.getDwg();

        // select single hatch
        E_Dwg sel = new E_Dwg();
        // An existing selection is used first; the user is asked to select only when it is empty.
        int selCount = dwg.select(true, sel);
        if (selCount == 0 && !control.inputNtts(false,
                Messages.getMessage("HATCH_SELECT"), sel, null)) {
            return;
        }
        E_Dwg tmp = new E_Dwg();
        // A second select with these arguments fills tmp; if it yields nothing the command ends,
        // otherwise its first entity is taken as the hatch.
        if (sel.select(false, 256, tmp) == 0) {
            return;
        }
        E_Hatch srcHatch = (E_Hatch) tmp.get(0);

        if (!editHatch(control, getText(), srcHatch)) {
            return;
        }
        // Reached only when the dialog closed with OK.
        E_Hatch newHatch = buildHatch();

        // replace hatch object in drawing
        int index = dwg.indexOf(hatch);
        // With every row excluded there is no new hatch and the original is removed; otherwise the
        // new hatch takes its slot in the drawing order.
        if (newHatch == null) {
            dwg.remove(index);
        } else {
            dwg.set(index, newHatch);
        }
        // The old hatch goes through the same draw call that deleteSelection uses for removed
        // entities, then the new one is drawn.
        dsp.draw(hatch, true, 0);
        if (newHatch != null) {
            dsp.draw(newHatch);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="hatch editor">
    public E_Hatch buildHatch() {
        // Combines what the dialog left: basePoint as position, offset as shift, and the rotation
        // and scale texts applied in createHatch.
        return createHatch(basePoint, offset);
    }

    public boolean editHatch(E_Control control, String title, E_Hatch hatch) {
        this.hatch = hatch;
        this.worldTransform = hatch.getViewTransformation(false, new E_Mt());
        this.viewTransform = hatch.getViewTransformation(true, new E_Mt());
        this.normal = hatch.getNormal(new E_Vt());

        // Fresh vectors on each call; reset fills them.
        basePoint = new E_Vt();
        offset = new E_Vt();

        WrapLayout layout = new WrapLayout(5, 5);

        // dialog buttons
        JPanel buttonPanel = new JPanel(layout);
        okButton = (JButton) buttonPanel.add(new JButton(Messages.getMessage("OK")));
        okButton.addActionListener(this);
        cancelButton = (JButton) buttonPanel.add(new JButton(Messages.getMessage("CANCEL")));
        cancelButton.addActionListener(this);
        restoreButton = (JButton) buttonPanel.add(new JButton(Messages.getMessage("RESTORE")));
        restoreButton.addActionListener(this);
        buttonPanel.add(new JSeparator(JSeparator.VERTICAL));

        // shift text and button
        JTextField shiftTextField = new JTextField();
        shiftTextField.setEditable(false);
        shiftField = (ComponentJPanel) buttonPanel.add(new ComponentJPanel(
                Messages.getMessage("SHIFT"), shiftTextField, this));

        // panel for Filltype parameters
        E_Filltype filltype = hatch.getFilltype();
        JPanel fillPanel = null;
        // Rotation and scale controls exist only for a non-solid filltype; otherwise their fields
        // stay null and each use checks for that.
        if (filltype != null && !filltype.isSolidFill()) {
            fillPanel = new JPanel(layout);

            // rotation text and button
            JTextField rotationTextField = new JTextField();
            rotationTextField.setEditable(false);
            rotationField = (ComponentJPanel) fillPanel.add(new ComponentJPanel(
                    Messages.getMessage("ROTATION"), rotationTextField, this));

            // scale text and button
            JTextField scaleTextField = new JTextField();
            scaleTextField.setEditable(false);
            scaleField = (ComponentJPanel) fillPanel.add(new ComponentJPanel(
                    Messages.getMessage("SCALE"), scaleTextField, this));
        } else {
            fillPanel = null;
            scaleField = rotationField = null;
        }

        // preview panel (graphics)
        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.setBorder(new TitledBorder(Messages.getMessage("PREVIEW")));
        preview = new PreviewPanel();
        previewPanel.add(preview);

        // boundary list
        JPanel boundaryPanel = new JPanel(new BorderLayout());
        boundaryPanel.setBorder(new TitledBorder(Messages.getMessage("HATCH_BOUNDARIES")));
        boundaryModel = new BoundaryListModel();
        boundaryList = new JList(boundaryModel);
        // The model listens to its own list to mirror the selection into the rows.
        boundaryList.addListSelectionListener(boundaryModel);
        boundaryPanel.add(new JScrollPane(boundaryList));

        // boundary list buttons
        JPanel boundaryButtonPanel = new JPanel();
        upButton = (JButton) boundaryButtonPanel.add(
                new JButton(Messages.getMessage("UP")));
        upButton.addActionListener(boundaryModel);
        downButton = (JButton) boundaryButtonPanel.add(
                new JButton(Messages.getMessage("DOWN")));
        downButton.addActionListener(boundaryModel);
        removeCheckBox = (JCheckBox) boundaryButtonPanel.add(
                new JCheckBox(Messages.getMessage("REMOVE")));
        removeCheckBox.addActionListener(boundaryModel);

        // Enabled only once a row is selected, by valueChanged.
        upButton.setEnabled(false);
        downButton.setEnabled(false);
        removeCheckBox.setEnabled(false);
        boundaryPanel.add(boundaryButtonPanel, BorderLayout.SOUTH);

        // reset all fields
        reset();

        Component parentComponent = control.getParentComponent();
        dialog = Form.createJDialog(parentComponent, title);
        Form.setDefaultButton(dialog, okButton);
        Form.setEscapeButton(dialog, cancelButton);
        dialog.setSize(dialogSize);
        // Reuses the last recorded position when there is one, else centres on the parent.
        if (lastLocation != null) {
            dialog.setLocation(lastLocation);
        } else {
            dialog.setLocationRelativeTo(parentComponent);
        }
        dialog.addComponentListener(this);

        if (fillPanel != null) {
            dialog.add(fillPanel, BorderLayout.NORTH);
        }
        dialog.add(previewPanel);
        dialog.add(boundaryPanel, BorderLayout.EAST);
        dialog.add(buttonPanel, BorderLayout.SOUTH);
        // Modal, so setVisible(true) below blocks until the dialog is hidden.
        dialog.setModal(true);

        // Closing with the Shift button hides the dialog for a point pick in the drawing and then
        // shows it again; any other close ends the loop.
        while (true) {
            result = null;
            dialog.setVisible(true);
            if (result != shiftField.getJButton()) {
                break;
            }
            pickPosition(control);
        }

        dialog.dispose();
        // Only OK accepts; any other outcome returns false and start leaves the drawing unchanged.
        return (result == okButton);
    }

    private void reset() {
        // Working on a copy leaves the edited hatch untouched; the copy's position, rotation and
        // scale seed the fields.
        E_Hatch t = new E_Hatch(hatch);
        basePoint.setCoordinates(t.getPosition());
        offset.setCoordinates(0.0, 0.0, 0.0);

        if (rotationField != null) {
            // Rotation is held in radians and shown in degrees, rounded by E_Toolkit.round.
            double angle = E_Toolkit.round(Math.toDegrees(t.getRotation()));
            ((JTextField) rotationField.getJComponent()).setText(Double.toString(angle));
            ((JTextField) scaleField.getJComponent()).setText(Double.toString(t.getScale()));
        }
        ((JTextField) shiftField.getJComponent()).setText("0, 0");

        // Rebuilds all rows, dropping any reordering or exclusion, and the preview with them.
        boundaryModel.setHatch(t);
    }

    private void pickPosition(E_Control control) {
        E_Vt t = new E_Vt();
        // The hatch position goes with the prompt and this command draws the cursor while picking;
        // cancelling leaves basePoint and offset unchanged.
        if (!control.inputVt(Messages.getMessage("POSITION"),
                null, false, true, t, hatch.getPosition(), this)) {
            return;
        }
        // basePoint receives the projected point and offset the flattened shift.
        projectPoint(t, basePoint, offset);

        preview.updatePreview(boundaryModel.boundaries, hatch, offset, null);

        ((JTextField) shiftField.getJComponent()).setText(
                Double.toString(offset.getX()) + ", "
                + Double.toString(offset.getY()) + ", "
                + Double.toString(offset.getZ()));
    }

    /**
     * Shows the hatch that would result at the projected cursor point, plus a line from the
     * hatch's current position to that point.
     */
    @Override
    public void onDrawCursor(Graphics g, E_Vt p, E_Display dsp) {
        // line to insert point
        E_Vt t = new E_Vt();
        E_Vt shift = new E_Vt();
        projectPoint(p, t, shift);
        E_Line line = new E_Line(hatch.getPosition(), t);

        // drawing
        E_Dwg dwg = new E_Dwg(2);
        E_Hatch cursorHatch = createHatch(t, shift);
        // Null when every row is excluded; then only the line is drawn.
        if (cursorHatch != null) {
            dwg.add(cursorHatch);
        }
        dwg.add(line);
        dsp.draw(g, dwg);
    }

    /**
     * Maps vt_in with worldTransform and zeroes z to give vt_shift, then maps that with
     * viewTransform to give vt_out, so vt_shift always has z equal to 0.
     */
    private void projectPoint(E_Vt vt_in, E_Vt vt_out, E_Vt vt_shift) {
        vt_shift.setCoordinates(vt_in);
        vt_shift.transform(worldTransform);
        vt_shift.setZ(0.0);
        vt_out.setCoordinates(vt_shift);
        vt_out.transform(viewTransform);
    }

    /**
     * Used for both the cursor image and the final hatch, so both get the rotation and scale held
     * in the text fields.
     */
    public E_Hatch createHatch(E_Vt position, E_Vt shift) {
        E_Hatch newHatch = HatchBoundary.hatchFrom(
                boundaryModel.boundaries, hatch, normal, position, shift);
        if (newHatch == null) {
            return null;
        }

        newHatch.setNttColor(hatch.getNttColor());

        if (rotationField != null) {
            // With a hatch passed in, applyValue only parses the field and sets the value, without
            // prompting.
            applyValue(rotationField, newHatch);
        }
        if (scaleField != null) {
            applyValue(scaleField, newHatch);
        }

        return newHatch;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every dialog button lands here; Restore, Rotation and Scale keep the dialog open, any
        // other source hides it and editHatch's loop reads result.
        result = e.getSource();
        if (result == restoreButton) {
            reset();
            // reset replaced the rows, so the list is redrawn with its selection cleared.
            boundaryModel.refresh();
            preview.repaint();
        } else if (rotationField != null && result == rotationField.getJButton()) {
            applyValue(rotationField, null);
        } else if (scaleField != null && result == scaleField.getJButton()) {
            applyValue(scaleField, null);
        } else {
            dialog.setVisible(false);
        }
    }

    // without a hatch the value is asked from the user and applied to the preview
    private void applyValue(ComponentJPanel cp, E_Hatch halfbuiltHatch) {
        // A null hatch means a button press: the value is asked for and applied to the preview
        // hatch, which must exist.
        boolean autoApply = halfbuiltHatch == null;
        if (autoApply) {
            halfbuiltHatch = preview.currentHatch();
            if (halfbuiltHatch == null) {
                return;
            }
        }
        JTextField tf = (JTextField) cp.getJComponent();
        // The field is not editable and is filled only by this class, always with a number.
        Double value = Double.parseDouble(tf.getText());

        if (autoApply) {
            value = cp == rotationField
                    ? E_InputDialogs.getAngle(dialog, cp.getJLabel().getText(), value)
                    : E_InputDialogs.getScale(dialog, cp.getJLabel().getText(), value);
            // Cancelling the input dialog returns null and changes nothing.
            if (value == null) {
                return;
            }
        }

        // set property and refresh view
        if (cp == scaleField) {
            halfbuiltHatch.setScale(value);
        } else {
            // The field holds degrees; e.g. 90 becomes about 1.5708 radians.
            halfbuiltHatch.setRotation(Math.toRadians(value));
        }
        if (autoApply) {
            // Writing the accepted value back makes createHatch use it for the cursor and the
            // final hatch.
            tf.setText(value.toString());
            preview.repaint();
        }
    }

    @Override
    public void componentResized(ComponentEvent e) {
        Component c = e.getComponent();
        // Stored into the shared dialogSize so later dialogs open at this size.
        dialogSize.width = c.getWidth();
        dialogSize.height = c.getHeight();
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        // Created on the first move; until then dialogs are centred on the parent component.
        if (lastLocation == null) {
            lastLocation = new Point();
        }
        e.getComponent().getLocation(lastLocation);
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="static fields">
    private static final E_Linetype boundaryLinetype
            = new E_Linetype("_", 1, 3.0, false, 0, 0);
    /**
     * guideLinetype draws the preview's guide line; boundaryLinetype above draws the exploded
     * boundary segments.
     */
    private static final E_Linetype guideLinetype
            = new E_Linetype("_", 1, 9.0, false, 1, 0);
    //</editor-fold>

}

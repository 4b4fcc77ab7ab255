/*
 * Edits the paper width, height, print scale and unit in a modal dialog, and writes them to the
 * display only on OK. start builds the form, copies the display's paper into a working copy, fills
 * the fields and blocks until the dialog is hidden. Field listeners apply each valid edit to that
 * copy silently and refresh the size display. actionPerformed handles the buttons and the unit
 * combo and records which one fired. After OK passes validation, start copies the working values
 * into the display's paper and resizes the viewport. The Page Setup choice is held in a static
 * field, so later runs of this command reuse it.
 */
package zalsaro.zalsaro.commands;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import zalsaro.common.gui.Form;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_InputDialogs;

/**
 * Defines paper size, etc.
 */
class PrintSizeCommand extends E_Command implements ActionListener {

    private JDialog dialog;
    private JButton sizeButton;
    private JButton scaleButton;
    private JButton okButton;
    private JButton cancelButton;
    private JTextField widthField;
    private JTextField heightField;
    private JTextField scaleField;
    private JTextField inverseScaleField;
    private JTextField sizeDisplayField;
    private JComboBox unitCombo;
    /**
     * start applies changes only if this equals okButton once the dialog closes; a failed check or
     * any other way of closing discards the edits.
     */
    private Object lastSource;
    // working copy of paper
    private E_Paper paper;
    // last page format chosen in the Page Setup dialog
    private static PageFormat pageFormat = null;

    public PrintSizeCommand() {
        super(false, false, true);
    }

    @Override
    public void start(E_Desk desk, E_Control control, E_Display display) {
        Form form = new Form();
        dialog = form.newJDialog(control.getParentComponent(), getText(), null, 61, 18);
        // Because the dialog is modal, setVisible(true) below does not return until the dialog is
        // hidden or closed.
        dialog.setModal(true);
        sizeButton = (JButton) form.add(2, 2, 15, 1, new JButton(Messages.getMessage("PRINT_SIZE_DLG")), -1);
        JLabel widthLabel = (JLabel) form.add(18, 2, 11, 1, new JLabel(Messages.getMessage("PRINT_SIZE_WIDTH")), -1);
        widthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        JLabel heightLabel = (JLabel) form.add(40, 2, 11, 1, new JLabel(Messages.getMessage("PRINT_SIZE_HEIGHT")), -1);
        heightLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        widthField = (JTextField) form.add(30, 2, 9, 1, new JTextField(), -1);
        heightField = (JTextField) form.add(52, 2, 9, 1, new JTextField(), -1);

        form.addBox(2, +4, 59, 9, new TitledBorder(Messages.getMessage("PRINT_SIZE_UNIT")), -1);

        JLabel scaleLabel = (JLabel) form.add(3, 6, 14, 1, new JLabel(Messages.getMessage("PRINT_SIZE_SCALE")), -1);
        scaleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        scaleField = (JTextField) form.add(18, 6, 13, 1, new JTextField(), -1);
        // The scale itself is read-only here; it changes only through inverseScaleField, which
        // holds 1/scale, or through the button next to it.
        scaleField.setEditable(false);
        scaleButton = (JButton) form.add(31, 6, 3, 1, new JButton("..."), -1);
        inverseScaleField = (JTextField) form.add(3, 8, 13, 1, new JTextField(), -1);
        JLabel styleLabel = (JLabel) form.add(17, 8, 12, 1, new JLabel(Messages.getMessage("PRINT_SIZE_DUNITS")), -1);
        JLabel imageLabel = (JLabel) form.add(30, 8, 3, 1, new JLabel("= 1"), -1);
        imageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        unitCombo = (JComboBox) form.add(34, 8, 26, 1, new JComboBox(E_Paper.Unit.values()), -1);
        styleLabel = (JLabel) form.add(34, 10, 26, 1, new JLabel(Messages.getMessage("PRINT_SIZE_PUNIT")), -1);
        JLabel sizeLabel = (JLabel) form.add(2, 14, 29, 1, new JLabel(Messages.getMessage("PRINT_SIZE_SZ")), -1);
        sizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        sizeDisplayField = (JTextField) form.add(32, 14, 29, 1, new JTextField(), -1);
        sizeDisplayField.setEditable(false);
        okButton = (JButton) form.add(22, 17, 9, 1, new JButton(Messages.getMessage("OK")), -1);
        cancelButton = (JButton) form.add(32, 17, 9, 1, new JButton(Messages.getMessage("CANCEL")), -1);
        // get the paper.
        paper = new E_Paper(display.getPaper(), false);
        // init. fields
        updateWidthHeightFields();
        updateSizeDisplay();
        double scale = paper.getPrintScale();
        scaleField.setText(Double.toString(scale));
        // Example: a print scale of 0.01 shows as 100.0 here.
        inverseScaleField.setText(Double.toString(1f / scale));
        //
        widthField.getDocument().addDocumentListener(new FieldChangeListener(widthField));
        heightField.getDocument().addDocumentListener(new FieldChangeListener(heightField));
        inverseScaleField.getDocument().addDocumentListener(new FieldChangeListener(inverseScaleField));

        // The item is selected before the action listener is added, so this does not reach
        // actionPerformed or set lastSource.
        unitCombo.setSelectedItem(paper.getUnit());
        sizeButton.addActionListener(this);
        scaleButton.addActionListener(this);
        unitCombo.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        Form.setDefaultButton(dialog, okButton);
        Form.setEscapeButton(dialog, cancelButton);
        // Cleared before showing, so only an OK click during this showing can trigger the apply
        // step.
        lastSource = null;
        dialog.setVisible(true);
        dialog.dispose();
        if (lastSource == okButton) {
            // apply
            E_Viewport viewport = display.getViewport();
            // The viewport takes the paper's origin and a size equal to the larger of the two
            // extents from getSize; for example, 210 by 297 gives 297.
            viewport.getOrigin().setCoordinates(paper.getOrigin());
            E_Vt siz = paper.getSize(new E_Vt());
            viewport.setSize(siz.getX() > siz.getY() ? siz.getX() : siz.getY());

            // This local shadows the field. Values are copied from the working copy (this.paper)
            // into the display's own paper one by one.
            E_Paper paper = display.getPaper();
            paper.setWidth(this.paper.getWidth());
            paper.setHeight(this.paper.getHeight());
            paper.setPrintScale(this.paper.getPrintScale());
            paper.setUnit(this.paper.getUnit());
 
            display.repaintPaper();
            display.repaint();
        }

    }

    // called on dialog item state change
    @Override
    public void actionPerformed(ActionEvent e) {

        // Stored before branching so that start can tell, after the dialog closes, whether OK
        // ended it.
        lastSource = e.getSource();

        if (lastSource == sizeButton) {
            showPageSetup();
        } else if (lastSource == scaleButton) {
            String title = Messages.getMessage("PRINT_SIZE_SCALE");
            // Setting inverseScaleField fires its listener, which stores 1/(1/value) as the print
            // scale and updates scaleField.
            Double value = E_InputDialogs.getScale(dialog, title, paper.getPrintScale());
            if (value != null) {
                inverseScaleField.setText(Double.toString(1d / value));
            }
        } else if (lastSource == unitCombo) {
            paper.setUnit((E_Paper.Unit) unitCombo.getSelectedItem());
        } else if (lastSource == okButton)
        {
            // && stops at the first invalid field, which shows the message and takes focus.
            // lastSource is then reset to null, so closing the window afterwards does not apply
            // anything.
            if (applyField(false, widthField) && applyField(false, heightField) && applyField(false, inverseScaleField)) {
                dialog.setVisible(false);
            } else {
                lastSource = null;
            }
        } else {// cancel
            // Any other source, in practice the cancel button, only hides the dialog; the working
            // copy is discarded.
            dialog.setVisible(false);
        }
    }

    // extract a value from a field and, if correct update paper
    // if not silent, show a message when the value is not correct
    // returns false if value not correct
    private boolean applyField(boolean silent, JTextField field) {
        // Text that fails to parse leaves value at 0, so empty or non-numeric input is rejected in
        // the same way as zero and negative numbers.
        double value = 0;
        String sVal = field.getText();
        try {
            value = Double.parseDouble(sVal);
        } catch (Exception ex) {
        }
        if (value <= 0) {
            if (!silent) {
                JOptionPane.showMessageDialog(dialog, Messages.getMessage("VALUE_NOT_VALID"));
                field.requestFocusInWindow();
            }
            return false;
        }
        // apply value
        if (field == widthField) {
            paper.setWidth(value);
        } else if (field == heightField) {
            paper.setHeight(value);
        } else {
            // inverseScaleField
            paper.setPrintScale(1 / value);
            // Example: entering 50 stores a print scale of 0.02 and shows 0.02 in scaleField.
            scaleField.setText(Double.toString(paper.getPrintScale()));
        }
        return true;
    }

    private void showPageSetup() {
        PrinterJob pj = PrinterJob.getPrinterJob();
        if (pageFormat == null) {
            pageFormat = pj.defaultPage();
        }
        // pageDialog returns the same object it was given when the user cancels, so an identity
        // check detects the cancel.
        PageFormat pf = pj.pageDialog(pageFormat);
        if (pf == pageFormat) {
            // User cancelled, so don't do anything
            return;
        }
        // user has made a choice, so save it
        pageFormat = pf;
        E_Paper.Unit unit = paper.getUnit();
        // PageFormat sizes are in points (1/72 inch); they are converted to the paper's current
        // unit and rounded before they are stored.
        double val = unit.convertFromPts(pf.getWidth());
        paper.setWidth(E_Toolkit.round(val));
        val = unit.convertFromPts(pf.getHeight());
        paper.setHeight(E_Toolkit.round(val));
        // Rewriting the fields fires their listeners, which re-apply the same values silently.
        updateWidthHeightFields();
        updateSizeDisplay();
    }

    private void updateWidthHeightFields() {
        widthField.setText(Double.toString(paper.getWidth()));
        heightField.setText(Double.toString(paper.getHeight()));
    }

    private void updateSizeDisplay() {
        E_Vt siz = paper.getSize(new E_Vt());
        // %g prints six significant digits, so 210 and 297 appear as 210.000 X 297.000.
        sizeDisplayField.setText(String.format("%g X %g", siz.getX(), siz.getY()));
    }

    /**
     * Keeps the working paper in step with typing: each insertion or removal re-parses the whole
     * field silently and refreshes the size display.
     */
    private class FieldChangeListener implements DocumentListener {

        JTextField textField;

        FieldChangeListener(JTextField textField) {
            this.textField = textField;
        }

        /**
         * Attribute changes do not alter the text, so nothing is applied.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            // setText fires a removal and then an insertion. During the removal the field may be
            // empty; that is rejected silently, so the paper keeps its value until the insertion
            // arrives.
            insertUpdate(e);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            applyField(true, textField);
            updateSizeDisplay();
        }
    }

}

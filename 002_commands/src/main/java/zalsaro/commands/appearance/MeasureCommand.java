/*
 * Measures between points the user picks. After each new point, distance mode shows the segment
 * length and the running total, while angle mode shows the point's absolute angle about the first
 * point and its angle since the previous point. After every point a modal dialog with Close and
 * Continue buttons is shown. actionPerformed records which button was pressed and hides the
 * dialog, which returns control to the loop in measurePoints. The dialog size and position are
 * static and shared across instances, and they are kept current by the component listener
 * callbacks.
 */
package zalsaro.commands.appearance;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import zalsaro.common.gui.Form;
import zalsaro.commands.messages.Messages;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

public class MeasureCommand extends E_Command implements ActionListener, ComponentListener {

    /**
     * Either MODE_DISTANCE or MODE_ANGLE; with any other value start does nothing.
     */
    private int mode;
    /**
     * Created on the first measured point and reused for every later point. actionPerformed hides
     * it, and measurePoints disposes of it at the end.
     */
    private JDialog dialog;
    /**
     * Reset to null before each show. Closing the window any other way than with a button leaves
     * it null, which the loop treats as Close.
     */
    private Object clickedSource;
    private static Point lastLocation = null;
    private static Dimension dialogSize
            = Form.createDimensionByScreen(9, 3, 6);
    public static final int MODE_DISTANCE = 0;
    public static final int MODE_ANGLE = 1;


    public MeasureCommand(int mode) {
        super(false, false, true);
        this.mode = mode;
    }


    public void start(E_Desk desk, E_Control control, E_Display display) {
        switch (mode) {
            case MeasureCommand.MODE_DISTANCE:
                measurePoints(control, false);
                break;
            case MeasureCommand.MODE_ANGLE:
                measurePoints(control, true);
                break;
            default:
                break;
        }
    }


    /**
     * Asks for points and shows distances, or angles around the first point when rule is true.
     */
    private void measurePoints(E_Control control, boolean rule) {
        E_Vt vtACenter = new E_Vt();
        // Serves two purposes. In angle mode it holds the previous point's absolute angle,
        // starting at 0, so the first B equals A+B. In distance mode it accumulates the total
        // length.
        double rotationAngle = 0.0;

        // Cancelling the first point ends the command before any dialog exists.
        if (!control.inputVt(Messages.getMessage("FIRST_POINT"), null, false, true, vtACenter, null)) {
            return;
        }

        dialog = null;
        E_Vt vtA = new E_Vt();
        JTextArea txtArea = null;
        JButton btnContinue = null;
        JButton btnClose;

        // The loop ends when the user cancels the next-point prompt, presses Close, or closes the
        // window.
        while (control.inputVt(Messages.getMessage("NEXT_POINT"), null, false, true, vtA, vtACenter)) {
            // The dialog, buttons and a header row naming the reference point are built only once,
            // on the first pass.
            if (dialog == null) {
                txtArea = new JTextArea();
                dialog = this.createDialog(control.getParentComponent(), txtArea);
                JPanel panel = new JPanel();
                btnClose = (JButton) panel.add(new JButton(Messages.getMessage("CLOSE")));
                btnClose.addActionListener(this);
                Form.setEscapeButton(dialog, btnClose);
                btnContinue = (JButton) panel.add(new JButton(Messages.getMessage("CONTINUE")));
                btnContinue.addActionListener(this);
                Form.setDefaultButton(dialog, btnContinue);
                dialog.add(panel, BorderLayout.SOUTH);

                txtArea.append(Messages.getMessage(rule ? "RULE_CENTER" : "RULE_FROM"));
                txtArea.append(
                        "\t" + vtACenter.getX() + ", " + vtACenter.getY() + ", " + vtACenter.getZ() + "\n\n");
            }

            txtArea.append(Messages.getMessage(rule ? "RULE_POINT" : "RULE_TO"));
            txtArea.append("\t" + vtA.getX() + ", " + vtA.getY() + ", " + vtA.getZ());

            if (rule) {
                // B is the change in absolute angle since the previous point, wrapped by
                // E_Toolkit.zeroTo2pi. The absolute angle then becomes the baseline for the next
                // point.
                double temp = E_Toolkit.zeroTo2pi(vtA.angle(vtACenter) - rotationAngle);
                rotationAngle = vtA.angle(vtACenter);
                txtArea.append("\nA+B:\t" + Math.toDegrees(rotationAngle)
                        + "° (" + rotationAngle + " rad)");
                txtArea.append("\nB:  \t" + Math.toDegrees(temp)
                        + "° (" + temp + " rad)");
            } else {
                // Points (0,0), (3,4) and (3,10) give a segment of 5.0 with total 5.0, then 6.0
                // with total 11.0. The later segments start at the previous point because the
                // start point is moved forward after Continue.
                double temp = vtA.distance(vtACenter);
                rotationAngle += temp;
                txtArea.append("\n" + Messages.getMessage("RULE_DISTANCE") + "\t" + temp);
                txtArea.append("\n" + Messages.getMessage("RULE_TOTAL") + "\t" + rotationAngle);
            }

            txtArea.append("\n\n");
            // Moving the caret to the end makes the scroll pane show the newest result.
            txtArea.setCaretPosition(txtArea.getDocument().getLength());
            clickedSource = null;
            // Blocks until actionPerformed hides the dialog or the user closes it.
            dialog.setVisible(true);

            if ((JButton) clickedSource != btnContinue) {
                break;
            }

            // In angle mode the centre stays fixed; in distance mode the next segment starts at
            // the point just measured.
            if (!rule) {
                vtACenter.setCoordinates(vtA);
            }
        }

        // The dialog is still null if the user never entered a second point.
        if (dialog != null) {
            dialog.dispose();
        }
    }


    private JDialog createDialog(Component parent, JTextArea txtArea) {
        JDialog dialog = Form.createJDialog(parent, this.getText());
        dialog.setModal(true);
        dialog.setSize(MeasureCommand.dialogSize);

        if (MeasureCommand.lastLocation != null) {
            dialog.setLocation(MeasureCommand.lastLocation);
        } else {
            dialog.setLocationRelativeTo(parent);
        }

        dialog.addComponentListener(this);

        txtArea.setEditable(false);
        dialog.add(new JScrollPane(txtArea));

        return dialog;
    }


    @Override
    public void componentResized(ComponentEvent event) {
        Component component = event.getComponent();
        MeasureCommand.dialogSize.width = component.getWidth();
        MeasureCommand.dialogSize.height = component.getHeight();
    }


    @Override
    public void componentMoved(ComponentEvent event) {
        if (MeasureCommand.lastLocation == null) {
            MeasureCommand.lastLocation = new Point();
        }

        event.getComponent().getLocation(MeasureCommand.lastLocation);
    }


    @Override
    public void componentShown(ComponentEvent event) {
        // no implementation
    }


    @Override
    public void componentHidden(ComponentEvent event) {
        // no implementation
    }


    /**
     * Hiding a modal dialog ends the blocking setVisible(true) call in measurePoints, which then
     * inspects clickedSource.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        clickedSource = event.getSource();
        dialog.setVisible(false);
    }
}

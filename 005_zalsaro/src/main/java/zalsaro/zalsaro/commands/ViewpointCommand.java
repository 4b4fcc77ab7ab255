/*
 * Runs a modal dialog that sets the current viewport's viewing direction and projection, and shows
 * each change on the display as soon as it is made. start saves the viewport's state, builds a
 * side tab and a projection tab, and then shows the dialog in a loop. The listener methods write
 * straight into the viewport and record in result which button closed the dialog. When the pick
 * button closes it, start asks for an entity, derives a normal from it and shows the dialog again.
 * Cancel restores the saved state, while static fields keep the dialog's size, position and last
 * tab for the next run.
 */
package zalsaro.zalsaro.commands;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import zalsaro.common.gui.ComponentJPanel;
import zalsaro.common.gui.Form;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_PlanarNtt;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

public class ViewpointCommand extends E_Command implements ActionListener,
		ComponentListener, ChangeListener, ListSelectionListener {
	private JDialog dialog;

	// 0: cancel, 1: OK, 2: pick the normal from an entity
	private int result;

	private E_Display display;

	private JList sideList;
	private JTextField normalField;
	private JButton pickButton;
	private JCheckBox perspectiveCheckBox;
	private JSlider perspectiveSlider;
	private JComboBox projectionCombo;
	private JButton okButton;
	private JButton cancelButton;

	/**
	 * Null until the dialog is first moved; until then start centres the dialog on the parent
	 * instead.
	 */
	private static Point dialogLocation = null;

	/**
	 * One shared instance that componentResized updates in place, so each later dialog opens at
	 * the last size.
	 */
	private static Dimension dialogSize = Form.createDimensionByScreen(16, 7, 8);

	/**
	 * Index of the tab that was open when the last dialog closed; -1 before any dialog has closed.
	 */
	private static int selectedTab = -1;

	public ViewpointCommand() {
		super(false, false, true);
	}

	public void start(E_Desk desk, E_Control control, E_Display display) {
		E_Viewport v = display.getViewport();

		// Saved before any listener runs, because every control applies its change to the viewport
		// at once and only this copy lets a cancel undo them.
		E_Vt savedNormal = v.getNormal(new E_Vt());
		boolean savedPerspective = v.isPerspectiveEnabled();
		byte savedPerspectiveSlider = v.getPerspective();
		E_Vt savedParallel = new E_Vt(v.getParallel());

		JTabbedPane tabPane = new JTabbedPane();
		tabPane.addTab(Messages.getMessage("SIDE"), createSideTab(savedNormal));
		tabPane.addTab(Messages.getMessage("PROJECTION"),
				createProjectionTab(savedPerspective, savedPerspectiveSlider,
						savedParallel));
		if (selectedTab != -1)
			tabPane.setSelectedIndex(selectedTab);

		JPanel buttonPanel = new JPanel();
		okButton = (JButton) buttonPanel.add(new JButton(Messages.getMessage("OK")));
		okButton.addActionListener(this);
		cancelButton = (JButton) buttonPanel.add(new JButton(Messages.getMessage("CANCEL")));
		cancelButton.addActionListener(this);

		Component parent = control.getParentComponent();
		dialog = Form.createJDialog(parent, getText());
		dialog.setModal(true);
		dialog.setSize(dialogSize);
		if (dialogLocation != null)
			dialog.setLocation(dialogLocation);
		else
			dialog.setLocationRelativeTo(parent);
		dialog.addComponentListener(this);
		dialog.add(tabPane);
		dialog.add(buttonPanel, BorderLayout.SOUTH);
		Form.setDefaultButton(dialog, okButton);
		Form.setEscapeButton(dialog, cancelButton);

		this.display = display;
		// Each pass resets result, so closing the dialog without a button counts as cancel. The
		// modal setVisible blocks until a handler hides the dialog.
		for (;;) {
			result = 0;
			dialog.setVisible(true);
			if (result != 2)
				break;
			E_Dwg nttDwg = new E_Dwg();
			control.inputNtts(false, Messages.getMessage("SELECT_NTT"), nttDwg, null);
			// If nothing was picked, the dialog reappears with its current state.
			if (nttDwg.isEmpty())
				continue;
			// Clearing the list fires valueChanged with index -1, which it ignores, so no side
			// overwrites the picked normal.
			sideList.clearSelection();
			// Kept as +Z for entities that are neither planar nor polylines of at least three
			// vertices.
			E_Vt normal = new E_Vt(0.0, 0.0, 1.0);
			E_Ntt ntt = nttDwg.get(0);
			if (ntt instanceof E_PlanarNtt)
				((E_PlanarNtt) ntt).getNormal(normal);
			else if (ntt instanceof E_Polyline && ((E_Polyline) ntt).getVts().length >= 3) {
				E_Vt[] vts = ((E_Polyline) ntt).getVts();
				E_Vt point2 = new E_Vt(vts[2]);
				normal.setCoordinates(vts[0]);
				normal.sub(vts[1]);
				point2.sub(vts[1]);
				normal.mulV(point2);
			}
			v.setNormal(normal);
			this.display.repaint();
			normalField.setText(normal.getX() + ", " + normal.getY() + ", "
					+ normal.getZ());
		}
		selectedTab = tabPane.getSelectedIndex();

		dialog.dispose();
		// Only a cancel, or a close without a button, restores the saved state; OK keeps what the
		// viewport already shows.
		if (result == 0) {
			v.setNormal(savedNormal);
			v.setPerspectiveEnabled(savedPerspective);
			v.setPerspective(savedPerspectiveSlider);
			v.getParallel().setCoordinates(savedParallel);
			display.repaint();
		}
	}

	private Component createSideTab(E_Vt normal) {
		final String sides[] = { Messages.getMessage("SIDE_HIGH"), Messages.getMessage(
				"SIDE_LOW"), Messages.getMessage("SIDE_FRONT"), Messages.getMessage(
				"SIDE_REAR"), Messages.getMessage("SIDE_LEFT"), Messages.getMessage("SIDE_RIGHT") };
		sideList = new JList<String>(sides);
		sideList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselects the side whose axis exactly equals the current normal, in the same index
		// order that valueChanged passes to setNormal. A normal that is not on an axis leaves the
		// list unselected.
		for (int i = 0; i < sides.length; i++) {
			boolean eq = false;
			switch (i) {
			case 0:
				eq = normal.equals(0.0, 0.0, 1.0);
				break;
			case 1:
				eq = normal.equals(0.0, 0.0, -1.0);
				break;
			case 2:
				eq = normal.equals(0.0, -1.0, 0.0);
				break;
			case 3:
				eq = normal.equals(0.0, 1.0, 0.0);
				break;
			case 4:
				eq = normal.equals(-1.0, 0.0, 0.0);
				break;
			case 5:
				eq = normal.equals(1.0, 0.0, 0.0);
				break;
			}
			if (eq) {
				sideList.setSelectedIndex(i);
				break;
			}
		}
		// Added after the preselection, so building the tab does not fire valueChanged and change
		// the viewport.
		sideList.addListSelectionListener(this);
		JPanel sidePanel = new JPanel(new BorderLayout());
		sidePanel.add(new JScrollPane(sideList));
		normalField = new JTextField(normal.getX() + ", " + normal.getY() + ", " + normal.getZ());
		normalField.setEditable(false);
		// pickButton is taken from this panel, and actionPerformed recognises its presses by
		// identity.
		ComponentJPanel cjp = new ComponentJPanel(Messages.getMessage("SIDE_NORMAL"), normalField, this);
		sidePanel.add(cjp, BorderLayout.SOUTH);
		pickButton = cjp.getJButton();
		return sidePanel;
	}

	private Component createProjectionTab(boolean savedPerspective,
			byte savedPerspectiveSlider, E_Vt savedParallel) {
		JPanel projectionTab = new JPanel();
		Form f = new Form();
		f.initJPanel(31, 11, projectionTab);
		perspectiveCheckBox = new JCheckBox(Messages.getMessage("PROJECTION_PERSPECTIVE"),
				savedPerspective);
		// Values run 1 to 9. The slider is enabled only while perspective is on.
		perspectiveSlider = new JSlider(JSlider.HORIZONTAL, 1, 9,
				savedPerspectiveSlider);
		perspectiveSlider.setMajorTickSpacing(1);
		perspectiveSlider.setPaintTicks(true);
		perspectiveSlider.setPaintLabels(true);
		perspectiveSlider.setSnapToTicks(true);
		perspectiveSlider.setEnabled(savedPerspective);
		// Each option is itself an E_Vt holding the parallel-projection vector, so actionPerformed
		// can cast the selected item straight to E_Vt. The zero vector is the none option.
		projectionCombo = new JComboBox<E_Vt>(new E_Vt[] {
				new ProjectionOption(Messages.getMessage("PROJECTION_NONE"), new E_Vt(0.0, 0.0, 0.0)),
				new ProjectionOption(Messages.getMessage("PROJECTION_ISOMETRIC"), new E_Vt(1.0, 1.0, 1.0)),
				new ProjectionOption(Messages.getMessage("PROJECTION_CAVALIER"),
						new E_Vt(Math.cos(Math.PI / 4.0), Math.sin(Math.PI / 4.0), 1.0)),
				new ProjectionOption(Messages.getMessage("PROJECTION_CABINET"),
						new E_Vt(Math.cos(Math.PI / 4.0), Math.sin(Math.PI / 4.0), 2.0)) });
		// A non-editable JComboBox selects only a model entry equal to the given object, so a
		// preset is chosen only when E_Vt equality matches the saved vector.
		projectionCombo.setSelectedItem(new ProjectionOption(savedParallel.getX()
				+ ", " + savedParallel.getY() + ", " + savedParallel.getZ(),
				savedParallel));
		// The parallel presets and the perspective slider are never enabled together;
		// actionPerformed keeps swapping them whenever the check box changes.
		projectionCombo.setEnabled(!savedPerspective);
		((JCheckBox) f.add(2, 2, 19, 1, perspectiveCheckBox, -1))
				.addActionListener(this);
		((JSlider) f.add(12, 4, 19, 3, perspectiveSlider, -1))
				.addChangeListener(this);
		f.add(2, 8, 19, 1, new JLabel(Messages.getMessage("PROJECTION_PARALLEL")), -1);
		((JComboBox) f.add(2, 10, 29, 1, projectionCombo, -1))
				.addActionListener(this);
		return new JScrollPane(projectionTab);
	}

	/**
	 * Dispatches on the source component. Any source not matched earlier is treated as OK or
	 * Cancel, and only okButton sets result to 1.
	 */
	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source == perspectiveCheckBox) {
			boolean flag = perspectiveCheckBox.isSelected();
			perspectiveSlider.setEnabled(flag);
			projectionCombo.setEnabled(!flag);
			display.getViewport().setPerspectiveEnabled(flag);
			display.repaint();
		} else if (source == projectionCombo) {
			display.getViewport().getParallel().setCoordinates(
					(E_Vt) projectionCombo.getSelectedItem());
			display.repaint();
		} else if (source == pickButton) {
			// Hides the dialog rather than disposing it, so setVisible in start returns and the
			// loop can ask for an entity and then reopen the same dialog.
			result = 2;
			dialog.setVisible(false);
		} else {
			result = (source == okButton ? 1 : 0);
			dialog.setVisible(false);
		}
	}

	/**
	 * Writes into the shared static Dimension, so the next run of start opens at this size.
	 */
	public void componentResized(ComponentEvent ce) {
		Component c = ce.getComponent();
		dialogSize.width = c.getWidth();
		dialogSize.height = c.getHeight();
	}

	/**
	 * Copies the location into one reused Point, which start applies to the next dialog.
	 */
	public void componentMoved(ComponentEvent ce) {
		if (dialogLocation == null)
			dialogLocation = new Point();
		ce.getComponent().getLocation(dialogLocation);
	}

	public void componentShown(ComponentEvent ce) {
	}

	public void componentHidden(ComponentEvent ce) {
	}

	public void valueChanged(ListSelectionEvent lse) {
		// Skips intermediate events and the -1 selection caused by clearSelection during a pick.
		if (lse.getValueIsAdjusting())
			return;
		int index = sideList.getSelectedIndex();
		if (index == -1)
			return;
		E_Viewport v = display.getViewport();
		v.setNormal(index);
		display.repaint();
		// Reads the normal back from the viewport, so the field shows what setNormal(index)
		// stored.
		E_Vt normal = v.getNormal(new E_Vt());
		normalField.setText(normal.getX() + ", " + normal.getY() + ", "
				+ normal.getZ());
	}

	public void stateChanged(ChangeEvent ce) {
		display.getViewport().setPerspective(perspectiveSlider.getValue());
		display.repaint();
	}

	/**
	 * An E_Vt that carries a label; toString gives the text that JComboBox shows for the entry.
	 */
	private static class ProjectionOption extends E_Vt {
		String label;

		ProjectionOption(String label, E_Vt parallel) {
			super(parallel);
			this.label = label;
		}

		public String toString() {
			return label;
		}
	}
}

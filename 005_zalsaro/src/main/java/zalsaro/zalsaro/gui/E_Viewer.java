/*
 * Standalone viewer desk: main opens a frame whose panel loads a sample file located relative to
 * this class. Each panel pairs a wrapping toolbar of view controls with a command panel below it,
 * and one listener owns all the controls. A click either changes the desk's pan mode and resyncs
 * both pan boxes, flips the display's Y/Z inversion, or builds a zoom, view, viewpoint or print
 * command that runs on a command thread against the command panel.
 */
package zalsaro.zalsaro.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import zalsaro.common.gui.Platform;
import zalsaro.common.gui.WrapLayout;
import zalsaro.zalsaro.commands.MenuApplication;
import zalsaro.zalsaro.commands.PrintDialog;
import zalsaro.zalsaro.commands.ViewCommand;
import zalsaro.zalsaro.commands.ViewpointCommand;
import zalsaro.zalsaro.commands.ZoomCommand;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

public class E_Viewer extends E_Desk {

	public static void main(final String[] args) {
		JFrame frame = Platform.createJFrame("ZalsaRo", null);
		frame.add(new E_Viewer().createJPanel(frame, false, E_Viewer.class,
				"sample.ntt"));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
	public E_Viewer() {
		// Items are bound to this desk at construction, before any panel is built.
		initItems();
	}
	private void initItems() {
		getItems().init(this);
	}
	public JPanel createJPanel(Component parent, boolean preview, File file) {
		return buildPanel(parent, preview, file, null, null);
	}
	public JPanel createJPanel(Component parent, boolean preview,
			Class rootClass, String fileName) {
		return buildPanel(parent, preview, null, rootClass, fileName);
	}
	public JPanel createJPanel(Component parent,
			boolean preview, String fileName) {
		return buildPanel(parent, preview, null, null, fileName);
	}
	private JPanel buildPanel(Component parent, boolean preview,
			File file, Class rootClass, String fileName) {
		JPanel panel = new JPanel(new WrapLayout(2, 5));
		ViewerActionListener handler = new ViewerActionListener(this,
				panel, preview);
		// deskPanel is assigned right after the listener is built and before the panel is
		// returned, so clicks always find it set.
		handler.deskPanel = new CommandPanel(parent, null, this, file);
		handler.deskPanel.runCommand(rootClass, fileName);
		JPanel outerPanel = new JPanel(new BorderLayout());
		outerPanel.add(panel, BorderLayout.NORTH);
		// Added without a constraint, so BorderLayout puts the command panel in the center, under
		// the toolbar.
		outerPanel.add(handler.deskPanel);
		return outerPanel;
	}
	/**
	 * Holds the desk, the command panel and every control so actionPerformed can tell the clicked
	 * control by identity.
	 */
	private static class ViewerActionListener implements ActionListener {
		E_Desk desk;
		CommandPanel deskPanel;
		JCheckBox panCheck, pan3dCheck, yzCheck;
		JButton zoomRightButton, zoomPlusButton, zoomMinusButton,
				zoomWindowButton, zoomExtentsButton,
				centerButton, rotateXButton, rotateYButton, settingsButton,
				printPreviewButton;
		ViewerActionListener(E_Desk desk, JPanel parentPanel,
				boolean preview) {
			this.desk = desk;
			initControls(parentPanel, preview);
		}
		private void initControls(JPanel parentPanel, boolean preview) {
			panCheck = (JCheckBox) addButton(Messages.getMessage("VIEW_PAN"),
					parentPanel, "View_Pan.png",
					"View_Pan_selected.png", new JCheckBox());
			pan3dCheck = (JCheckBox) addButton(Messages.getMessage("VIEW_PAN3D"),
					parentPanel, "View_Pan3D.png",
					"View_Pan3D_selected.png", new JCheckBox());
			// Null matches neither box, so both are set from the desk's current pan mode.
			syncPanMode(null);
			parentPanel.add(new JSeparator(SwingConstants.VERTICAL));
			// The tooltip text doubles as the command's text when the button is clicked.
			zoomRightButton = (JButton)addButton(MenuApplication.ActionId.
				VIEW2_ZOOMR.toString(), parentPanel, "View2_ZoomR.png", null,
				new JButton());
			zoomPlusButton = (JButton)addButton(MenuApplication.ActionId.
				VIEW2_ZOOMP.toString(), parentPanel, "View2_ZoomP.png", null,
				new JButton());
			zoomMinusButton = (JButton)addButton(MenuApplication.ActionId.
				VIEW2_ZOOMM.toString(), parentPanel, "View2_ZoomM.png", null,
				new JButton());
			zoomWindowButton = (JButton)addButton(MenuApplication.ActionId.
				VIEW2_ZOOMW.toString(), parentPanel, "View2_ZoomW.png", null,
				new JButton());
			zoomExtentsButton = (JButton)addButton(MenuApplication.ActionId.
				VIEW2_ZOOME.toString(), parentPanel, "View2_ZoomE.png", null,
				new JButton());
			parentPanel.add(new JSeparator(SwingConstants.VERTICAL));
			centerButton = (JButton)addButton(MenuApplication.ActionId.
				VIEW2_CENTER.toString(), parentPanel, "View2_Center.png",
				null, new JButton());
			rotateXButton = (JButton)addButton(MenuApplication.ActionId.
				VIEW2_ROTATEX.toString(), parentPanel, "View2_RotateX.png", null,
				new JButton());
			rotateYButton = (JButton)addButton(MenuApplication.ActionId.
				VIEW2_ROTATEY.toString(), parentPanel, "View2_RotateY.png", null,
				new JButton());
			settingsButton = (JButton)addButton(MenuApplication.ActionId.
				VIEW2_SETTING.toString(), parentPanel, "View2_Settings.png",
				null, new JButton());
			parentPanel.add(new JSeparator(SwingConstants.VERTICAL));
			yzCheck = (JCheckBox) addButton(Messages.getMessage("VIEW_INVYZ"),
					parentPanel, "View_YZ.png",
					"View_YZ_selected.png", new JCheckBox());
			// Without preview the field stays null; an event source is never null, so the print
			// branch cannot fire.
			printPreviewButton = preview ? (JButton)addButton(MenuApplication.ActionId.
				FILE2_PRINT_PREVIEW.toString(), parentPanel, "File_Print.png", null,
				new JButton()) : null;
		}
		AbstractButton addButton(String tooltip, Container parent,
				String icon, String selectedIcon, AbstractButton button) {
			// Icon names become paths under the resource folder; a null selected icon stays null.
			if (selectedIcon != null)
				selectedIcon = "/zalsaro/zalsaro/resources/" + selectedIcon;
			Platform.addButton(tooltip, parent, getClass(),
					"/zalsaro/zalsaro/resources/" + icon, selectedIcon, button);
			// This one listener is registered on every control it creates.
			button.addActionListener(this);
			return button;
		}
		@Override
		public void actionPerformed(ActionEvent ev) {
			Object source = ev.getSource();
			E_Command command = null;

			// Pan mode 1 is plain pan and 2 is 3D pan; unchecking either sets 0. E.g. with plain
			// pan on, checking 3D pan sets mode 2 and syncPanMode unticks the plain box.
			if (source == panCheck) {
				desk.setPanMode(panCheck.isSelected() ? 1 : 0);
				syncPanMode(source);
			} else
			if (source == pan3dCheck) {
				desk.setPanMode(pan3dCheck.isSelected() ? 2 : 0);
				syncPanMode(source);
			} else
			if (source == zoomRightButton) {
				command = new ZoomCommand(0);
			} else
			if (source == zoomPlusButton) {
				command = new ZoomCommand(1);
			} else
			if (source == zoomMinusButton) {
				command = new ZoomCommand(2);
			} else
			if (source == zoomWindowButton) {
				command = new ZoomCommand(3);
			} else
			if (source == zoomExtentsButton) {
				command = new ZoomCommand(4);
			} else
			if (source == centerButton) {
				command = new ViewCommand(0);
			} else
			if (source == rotateXButton) {
				command = new ViewCommand(2);
			} else
			if (source == rotateYButton) {
				command = new ViewCommand(3);
			} else
			if (source == settingsButton) {
				command = new ViewpointCommand();
			} else
			if (source == yzCheck) {
				// The Y/Z inversion acts on the display directly and repaints, without building a
				// command.
				E_Display display = deskPanel.getCanvas().getDisplay();
				display.setYZInverted(yzCheck.isSelected());
				display.repaint();
			} else
			if (source == printPreviewButton) {
				command = new PrintDialog();
			}

			// Only command branches reach here; after the command thread is started, focusInput is
			// called on the command panel.
			if (command != null) {
				command.setText(((JComponent)source).getToolTipText());
				new CommandThread(command).execute(deskPanel);
				deskPanel.focusInput();
					}
			}
		/**
		 * The box that fired keeps the state the user gave it, while the other is set from the
		 * mode the desk reports after the change.
		 */
		void syncPanMode(Object source) {
			int panMode = this.desk.getPanMode();
			boolean b = panMode == 1;
			if (source != panCheck)
				panCheck.setSelected(b);
			b = panMode == 2;
			if (source != pan3dCheck)
				pan3dCheck.setSelected(b);
		}
	}
}

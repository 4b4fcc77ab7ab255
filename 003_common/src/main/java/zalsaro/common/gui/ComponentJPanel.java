package zalsaro.common.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A class to encapsulate a JComponent in a JPanel with a label and a button.
 */
public class ComponentJPanel extends JPanel
{
  /**
   * The label beside the component.
   */
  private JLabel label;

  /**
   * The button.
   */
  private JButton button;

  /**
   * The encapsulated component.
   */
  private JComponent component;

  /**
   * Panel with a text label.
   * @param text the label text to put to the north of the component
   * @param component the component to use
   * @param action the listener to the button
   */
  public ComponentJPanel(String text, JComponent component, ActionListener action)
  {
    init(false, new JLabel(text), component, action );
  }

  /**
   * Panel with an icon label.
   * @param icon the icon to put to the west of the component
   * @param component the component to use
   * @param action the listener to the button
   */
  public ComponentJPanel(Icon icon, JComponent component, ActionListener action)
  {
    init(true, new JLabel(icon ), component, action );
  }

  /**
   * Text labels go North above the component and icon labels go West beside it. The component
   * fills the centre and the "..." button sits East. Only the button receives the listener.
   */
  private void init(boolean west, JLabel label, JComponent component, ActionListener action)
  {
    setLayout(new BorderLayout());
    this.label = label;
    add(label, west ? "West" : "North");

    this.component = component;
    // Added without a constraint, BorderLayout puts the component in the centre, so it takes
    // whatever space the label and button leave.
    add(component );

    button = new JButton("...");
    button.addActionListener(action );
    add(button, "East");
  }

  /**
   * @return the label
   */
  public JLabel getJLabel()
  {
    return label;
  }

  /**
   * @return the button
   */
  public JButton getJButton()
  {
    return button;
  }

  /**
   * @return the component
   */
  public JComponent getJComponent()
  {
    return component;
  }
}

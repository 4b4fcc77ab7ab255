/*
 * Static helpers that ask for a scale factor or an angle through an editable combo box. The prompt
 * repeats with an error message until the text parses, and the helpers return null if the dialog
 * is cancelled. The last accepted value of each kind is kept in a static field and shown as the
 * default when the caller passes null.
 */
package zalsaro.zalsaro.tools;

import java.awt.Component;

import javax.swing.JOptionPane;

import zalsaro.common.gui.InputDialog;
import zalsaro.zalsaro.messages.Messages;

public class E_InputDialogs {

  /**
   * Shared by every call; updated only when a value is accepted.
   */
  private static double lastScale = 1;
  private static double lastAngle = 0;

  public static Double getScale(Component parent, String title, Double scale) {
    InputDialog dialog = new InputDialog(title,
        Messages.getMessage("OK"),
        Messages.getMessage("CANCEL"));
    // Entries may carry a ratio after a space, which is cut off before parsing.
    dialog.setComboBox(true, new String[] {
        "0.0001 (1:10000)",
        "0.0005 (1:2000)",
        "0.001 (1:1000)",
        "0.002 (1:500)",
        "0.005 (1:200)",
        "0.01 (1:100)",
        "0.02 (1:50)",
        "0.04 (1:25)",
        "0.05 (1:20)",
        "0.1 (1:10)",
        "0.2 (1:5)",
        "0.4 (1:2.5)",
        "0.5 (1:2)",
        "0.8 (1:1.25)",
        "1 (1:1)",
        "1.25",
        "2",
        "2.5",
        "5",
        "10",
        "20",
        "25",
        "50",
        "100",
        "200",
        "500",
        "1000",
        "2000",
        "10000"
    });
    Double value = null;
    double defaultScale = (scale != null) ? scale : lastScale;
    String str = Double.toString(defaultScale);
    while (true) {
      // On a retry the dialog reopens with the rejected text, already cut at its first space.
      str = (String) dialog.show(parent, str);
      if (str == null) {
        // value is null on every pass that reaches here, since a rejected value is reset before
        // looping, so a cancel returns null.
        return value;
      }
      // Example: "0.01 (1:100)" keeps "0.01"; text with no space, or that starts with one, is
      // parsed whole.
      int index = str.indexOf(" ");
      if (index > 0) {
        str = str.substring(0, index);
      }
      try {
        value = Double.parseDouble(str);
        // Scales below 1e-07, which includes zero and negatives, are rejected just like unparsable
        // text.
        if (value < 1e-07) {
          value = null;
        }
      } catch (NumberFormatException e) {
        value = null;
      }
      if (value != null) {
        break;
      }
      JOptionPane.showMessageDialog(parent, Messages.getMessage("VALUE_NOT_VALID"));
    }
    lastScale = value;
    return value;
  }

  public static Double getAngle(Component parent, String title, Double angle) {
    InputDialog dialog = new InputDialog(title,
        Messages.getMessage("OK"),
        Messages.getMessage("CANCEL"));
    dialog.setComboBox(true, new String[] {
        "0",
        "30",
        "-30",
        "45",
        "-45",
        "60",
        "-60",
        "90",
        "-90",
        "120",
        "-120",
        "135",
        "-135",
        "150",
        "-150",
        "180"
    });
    Double value = null;
    double defaultAngle = (angle != null) ? angle : lastAngle;
    String str = Double.toString(defaultAngle);
    while (true) {
      str = (String) dialog.show(parent, str);
      if (str == null) {
        return value;
      }
      try {
        // Any parseable number is accepted, with no range check or wrapping.
        value = Double.parseDouble(str);
      } catch (NumberFormatException e) {
        value = null;
      }
      if (value != null) {
        break;
      }
      JOptionPane.showMessageDialog(parent, Messages.getMessage("VALUE_NOT_VALID"));
    }
    lastAngle = value;
    return value;
  }
}

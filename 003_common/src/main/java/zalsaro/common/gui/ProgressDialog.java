package zalsaro.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A progress dialog.
 */
public class ProgressDialog implements ActionListener
{
  /**
   * The dialog.
   */
  private JDialog dialog = null;

  /**
   * The dialog is not modal: the caller's own loop updates it and polls isClosed, as main shows.
   */
  private JProgressBar progress;

  /**
   * The label over the progress bar.
   */
  private JLabel       label;

  public static void main(String[] args)
  {
    final int c = 100;
    ProgressDialog dlg = new ProgressDialog();
    dlg.show(null,c,"Running...","Esempio","Stop");
    int i;
    for( i = 0; i < c; i++ )
    {
      if( dlg.isClosed() )
        break;
      try{ Thread.sleep(50); }catch( Exception e ){ System.out.println(e);}
      dlg.setValue(i);
      dlg.setText("Item " + i);
    }

    if( i < c )
      JOptionPane.showMessageDialog(null,"Chiuso a " + i);
    dlg.close();
  }

  /**
   * Show the dialog, as long as demanded.
   * @param parent the parent JFrame of JDialog
   * @param count the number of steps to configure the progress bar
   * @param message the message to prompt together to the progress bar
   * @param title the title of the dialog
   */
  public void show(Component parent, int count, String message, String title)
  {
    show(parent,count,message,title,null);
  }

  /**
   * @param parent the parent JFrame of JDialog
   * @param count the number of steps to configure the progress bar
   * @param message the message to prompt together to the progress bar
   * @param title the title of the dialog
   * @param cancel the label of the Cancel button
   */
  public void show(Component parent, int count, String message, String title, String cancel)
  {
    // Showing again discards any previous dialog.
    if( dialog != null )
    {
      dialog.dispose();
    }

    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

    // A third of the screen width, a thirtieth of its height
    dim.width /= 3;
    dim.height /= 30;

    // Values run from 0 to count-1, so setValue(count-1) fills the bar. A count of 0 or less gives
    // the range 0..0.
    progress = new JProgressBar(0,count > 0 ? count - 1 : 0);
    progress.setPreferredSize(dim);

    label = new JLabel(message);
    label.setPreferredSize(dim);

    dialog = Form.createJDialog(parent,title);
    // The window's close button is ignored: only Cancel or close() ends the dialog.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dialog.setResizable(false);

    dialog.add(progress);
    dialog.add(label,BorderLayout.NORTH);
    if( cancel != null )
    {
      JButton button = new JButton(cancel);
      button.addActionListener(this);
      JPanel panel1 = new JPanel();
      panel1.add(button);
      dialog.add(panel1,BorderLayout.SOUTH);
    }

    // pack sizes the dialog to the preferred sizes of the bar and label, which are a third of the
    // screen width wide.
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }

  public void setValue(int value)
  {
    if( !isClosed() )
      progress.setValue(value);
  }

  public void setCount(int count)
  {
    // Uses the same count-1 maximum as show().
    if( !isClosed() )
      progress.setMaximum(count - 1);
  }

  public void setText(String text)
  {
    if( !isClosed() )
      label.setText(text);
  }

  /**
   * Has the user clicked on the <i>cancel</i> button?
   * @return true if the dialog has been closed.
   */
  public boolean isClosed()
  {
    if( dialog == null )
      return true;

    // Warning!!! Give the change of watching the event if closed by the user.
    Thread.yield();

    // Closed means not showing, after Cancel or close(). From then on the setters do nothing.
    return dialog.isShowing() == false;
  }

  public void close()
  {
    if( dialog == null )
      return;
    // The field is kept, so isClosed reports true afterwards because the disposed dialog no longer
    // shows.
    dialog.dispose();
  }

  public void actionPerformed(ActionEvent ev)
  {
    // Cancel button.
    dialog.dispose();
  }
}

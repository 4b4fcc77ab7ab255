package zalsaro.zalsaro.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import zalsaro.common.gui.Form;
import zalsaro.common.gui.Platform;
import zalsaro.common.gui.ProgressDialog;
import zalsaro.common.gui.WrapLayout;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;

/**
 * A panel that wraps a desk canvas with a command bar and a status bar.
 */
public class CommandPanel extends JPanel implements ActionListener, KeyListener
{
//----------------------------------------------------------------------------// 
// Constructor                                                                //
//----------------------------------------------------------------------------// 
    /**
     * Builds an empty panel that displays a desk.
     * @param desk A desk.
     */    
    CommandPanel(Component parent, DocumentTabs window, E_Desk desk, File source)
    {
        // Uses a BorderLayout and no double buffering.
        super(new BorderLayout(), false);
        this.parent = parent;
        this.desk = desk;
        // platform is null unless the desk is a Desk. The key listener below is added only in that
        // case, because keyPressed uses platform without a check.
        platform = desk instanceof Desk ? ((Desk) this.desk).getPlatform() : null;
        this.window = window;
        file = source;
        // A new panel starts as saved, so its title shows no pending changes.
        saved = true;
        buildUi();
    }

//----------------------------------------------------------------------------// 
// Ui                                                                         //
//----------------------------------------------------------------------------// 
    private void buildUi()
    {
        // left side
        control = new E_Control(this);
        canvas = new DeskCanvas(desk, control);
        // The display created by the canvas is initialised before any other part of the panel uses
        // it.
        canvas.getDisplay().init();
        
        // progress dialog
        progressDialog = new ProgressDialog();
        
        // right side
        promptLabel = new JLabel();
        inputField = new JTextField();
        if(platform != null)
            inputField.addKeyListener(this);
        okButton = new JButton();
        cancelButton = new JButton();
        setYesNoLabels(false);
        repeatButton = new JButton(Messages.getMessage("CONTROL_REPEAT"));
        okButton.setToolTipText(Messages.getMessage("CONTROL_ENTER_TOOLTIP"));
        cancelButton.setToolTipText(Messages.getMessage("CONTROL_ESC_TOOLTIP"));
        repeatButton.setToolTipText(Messages.getMessage("CONTROL_REPEAT_TOOLTIP"));
        // OK and Cancel stay disabled until setPrompt shows a non-null prompt.
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        repeatButton.addActionListener(this);
        
        // bottom
        positionField = new JTextField();
        positionField.setEditable(false);
        counterField = new JTextField();
        counterField.setEditable(false);
        commandField = new JTextField();
        commandField.setEditable(false);
        Form.setColsRows(counterField, 18, 1);
        Form.setColsRows(commandField, 27, 1);
        
        // layout
        WrapLayout toolBarLayout = new WrapLayout(0, 0);
        // Both bars share the same left-aligned wrap layout instance.
        JPanel topContainer = new JPanel(toolBarLayout);
        topContainer.add(promptLabel);
        topContainer.add(inputField);
        topContainer.add(okButton);
        topContainer.add(cancelButton);
        topContainer.add(repeatButton);
        this.add(topContainer, BorderLayout.NORTH);

        JPanel bottomContainer = new JPanel(toolBarLayout);
        // A desk that is not a Desk is treated as local-only.
        bottomContainer.add(new LinkLabel(!(desk instanceof Desk) || ((Desk) desk).getSettings().getLocalOnly()));
        bottomContainer.add(positionField);
        bottomContainer.add(counterField);
        bottomContainer.add(commandField);
        this.add(bottomContainer, BorderLayout.SOUTH);
        
        // esc and enter listeners
	InputMap inputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
	ActionMap actionMap = getActionMap();

        AbstractAction a = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent event)
            {
                control.enterPressed();
            }
	};
        // The class name of each anonymous action is its key. Every anonymous class gets its own
        // name, so the Enter and Escape entries never collide.
        String enter = a.getClass().getName();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enter);
        actionMap.put(enter, a);

        a = new AbstractAction() 
	{
            public void actionPerformed(ActionEvent event)
            {
                control.escPressed();
            }
	};
        String esc = a.getClass().getName();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), esc);
        actionMap.put(esc, a);
    }

//----------------------------------------------------------------------------// 
// Methods                                                                    //
//----------------------------------------------------------------------------//
    /**
     * Runs a command.
     * @param cc the command class
     * @param fileName a file name
     */
    void runCommand(Class cc, String fileName)
    {
        FileOpenTask.start(parent, window, this, desk, file, cc, fileName, canvas.getDisplay());
    }

    /**
     * Gets the file (if saved).
     * @return the file
     */
    File getFile()
    {
        return file;
    }

    /**
     * Sets the file.
     * @param file a file
     */
    void setFile(File file)
    {
        this.file = file;
        // Assigning a file marks the panel unsaved and refreshes the tab title.
        saved = false;
        window.updateTitle(this);
    }

    /**
     * Checks if the panel is saved.
     * @return true if saved
     */
    boolean isSaved()
    {
        return saved;
    }
    
    /**
     * Sets the saved flag of the panel.
     * @param saved true if the file does not need to be saved
     */
    void setSaved(boolean saved)
    {
        // Without a window the saved flag is never changed.
        if(window == null)
            return;
        // The title is refreshed only on an actual change.
        if(this.saved != saved)
        {
            this.saved = saved;
            window.updateTitle(this);
        }
    }
    
    /**
     * Checks if the file is loading.
     * @return true of false
     */
    boolean isLoading()
    {
        return loading;
    }

    /**
     * Set the loading flag.
     * @param loading true if the file is loading
     */
    void setLoading(boolean loading)
    {
        // true shows the loading label in the centre. false removes it and puts the canvas there,
        // which is the only place the canvas is added to the panel.
        if(loading)
        {
            loadingLabel = new JLabel(Messages.getMessage("CONTROL_LOADING"));
            loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
            add(loadingLabel);
        } 
        else
        {
            remove(loadingLabel);
            add(canvas);
        }
        // validate is needed after adding or removing children of a visible container.
        validate();
        repaint();
        this.loading = loading;
    }
    
    /**
     * Checks if the file is waiting for confirmation.
     * @return true of false
     */
    boolean isConfirming()
    {
        return confirming;
    }

    /**
     * Set the confirming flag.
     * @param confirm true if the file is waiting for confirmation
     */
    void setConfirming(boolean confirm)
    {
        confirming = confirm;
    }
    
    /**
     * Gets the owner.
     * @return the owner
     */
    public Component getOwner()
    {
        return parent;
    }
    
    /**
     * Gets the drawing.
     * @return the drawing
     */
    public E_Desk getDesk()
    {
        return desk;
    }

    /**
     * Gets the command manager.
     * @return the command manager
     */
    E_Control getControl()
    {
        return control;
    }

    /**
     * Gets the canvas.
     * @return the canvas
     */
    public DeskCanvas getCanvas()
    {
        return canvas;
    }

    /**
     * Gets the progress dialog.
     * @return the progress dialog
     */
    public ProgressDialog getProgressDialog()
    {
        return progressDialog;
    }

    /**
     * Gets the text in the input field.
     * @return the text in the input field
     */
    public String getInputText()
    {
        return inputField.getText();
    }

    /**
     * Shows the current position.
     * @param p a point
     */
    public void showPosition(E_Vt p)
    {
        // Shown as "x, y, z", for example "1.0, 2.5, 0.0".
        positionField.setText(p.getX() + ", " + p.getY() + ", " + p.getZ());
    }

   /**
    * Shows the counter in the bottom bar.
    * @param toDraw the first counter value
    * @param drawn the second counter value
    */
    public void showCounter(int toDraw, int drawn)
    {
        // For example, showCounter(120, 80) displays "120/80 ntts".
        counterField.setText(toDraw + "/" + drawn + " ntts");
    }
   
    /**
    * Shows the current command in the bottom bar.
    * @param c the command
    */
    public void showCommand(E_Command c)
    {
        commandField.setText(c != null ? c.getText() : "");
    }
    
    /**
     * Sets the prompt label.
     * @param text the text of the prompt label
     * @param input the text in the text input
     */
    public void setPrompt(String text, String input)
    {
        promptLabel.setText(text);
        inputField.setText(input);
        // A null prompt means no command is waiting for input: caret reset, OK and Cancel off,
        // Repeat on. A non-null prompt focuses the input and reverses the buttons.
        boolean b = text == null;
        if(b)
            inputField.setCaretPosition(0);
        else
            focusInput();
        okButton.setEnabled(!b);
        cancelButton.setEnabled(!b);
        repeatButton.setEnabled(b);
    }

    /**
     * Asks for focus on the input field.
     */
    void focusInput()
    {
        // Both requests are made, so the field asks for focus in two ways.
        inputField.requestFocus();
        inputField.requestFocusInWindow();
    }

    /**
     * Set if the buttons should be Y/N or OK/CANCEL.
     * @param b true uses Y/N, false uses OK/CANCEL
     */
    public void setYesNoLabels(boolean b)
    {
        if(b)
        {
            okButton.setText(Messages.getMessage("YES"));
            cancelButton.setText(Messages.getMessage("NO"));
        }
        else
        {
            okButton.setText(Messages.getMessage("OK"));
            cancelButton.setText(Messages.getMessage("CANCEL"));
        }
    }
    
//----------------------------------------------------------------------------//
// Methods                                                                    //
//----------------------------------------------------------------------------// 
    public void actionPerformed(ActionEvent event)
    {
        // the command manager is triggered in order to have all the possible
        // commands handled, the OK can be pressed or Enter...
        if(event.getSource() == cancelButton)
            control.escPressed();
        else
            control.enterPressed();
    }

    public void keyTyped(KeyEvent event) {}

    public void keyReleased(KeyEvent event) {}

    public void keyPressed(KeyEvent event)
    {
        // Only Delete and Ctrl+C, Ctrl+V and Ctrl+X are forwarded to menu shortcuts. Every other
        // key stays with the text field.
        switch(event.getKeyCode())
        {
            case KeyEvent.VK_DELETE:
                break;
            case KeyEvent.VK_C:
            case KeyEvent.VK_V:
            case KeyEvent.VK_X:
                if(!event.isControlDown())
                    return;
                break;
            default:
                return;
        }
        E_Command command = control.getCurrentCommand();
        // Shortcuts fire only when no command or only the default command is active, so they don't
        // cut into a command in progress.
        if((command != null) && (command != control.getDefaultCommand()))
            return;
        KeyStroke ks = KeyStroke.getKeyStrokeForEvent(event);
        // platform is non-null here, because this listener is registered only when platform
        // exists.
        JMenuItem item = platform.findJMenuItem(ks);
        
        if(item != null)
        {
            // Consuming the event stops the text field from also acting on the key.
            event.consume();
            item.doClick();
        }
    }

//----------------------------------------------------------------------------// 
// Fields                                                                     //
//----------------------------------------------------------------------------// 
    private Component parent;
    private E_Desk desk;
    private Platform platform;
    private DocumentTabs window;
    private File file;
    private boolean saved;
    private boolean loading;
    private boolean confirming;
    private E_Control control;
    private DeskCanvas canvas;
    private ProgressDialog progressDialog;
    private JLabel promptLabel, loadingLabel;
    private JTextField inputField, positionField, counterField, commandField;
    private JButton okButton, cancelButton, repeatButton;
}

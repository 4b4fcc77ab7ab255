package zalsaro.zalsaro.tools;

/**
 * Base class for commands.
 */
public abstract class E_Command {

    /**
     * These three flags are fixed at construction and have no setters.
     */
    private boolean transparent;    // TRUE if transparent command
    private boolean canChange;      // TRUE if drawing can change while the command is running
    private boolean restoreAfter;   // TRUE if the command may be restored as the previous command
    
    /**
     * This is null until setApplication is called.
     */
    private E_Application application;

    private String text;            // the prompt text for the command
    /**
     * This is null until setThread is called.
     */
    private Thread thread;          // the thread running the command
    
   /**
     * Constructor called by all commands
     * @param bTransparent true is command is transparent
     * @param bCanChange true if this command can change the drawing, else false
     * @param bRestoreAfter true if this command may be restored as the previous command
     */
    public E_Command(boolean bTransparent, boolean bCanChange, boolean bRestoreAfter) {
        transparent = bTransparent;
        canChange = bCanChange;
        restoreAfter = bRestoreAfter;
        application = null;
        // The text starts empty rather than null, so it can be shown in the status bar straight
        // away.
        text = "";
    }
    
    /**
     * Constructor called by most commands
     */
    public E_Command() {
        // Defaults: not transparent, may change the drawing, and may be restored as the previous
        // command.
        this(false, true, true);
    }

    /**
     * This methods returns the application that created this command
     */
    public E_Application getApplication() {
        return application;
    }
    
    /**
     * This methods sets the application that created this command
     */
    public void setApplication(E_Application application) {
        this.application = application;
    }

    /**
     * The command text is displayed in the statuc bar
     */
    public String getText() {
        return text;
    }

    /**
     * The command text is displayed in the statuc bar
     * @param text the new command text to display in the statusbar
     */
    public void setText(String text) {
        this.text = text;
    }
    
    /**
     * This methods returns boolean indicating whether the command is transparent
     */
    public boolean isTransparent() {
        return transparent;
    }

    /**
     * This methods returns boolean indicating whether the command can change the drawing
     */
    public boolean isCanChange() {
        return canChange;
    }

    /**
     * This methods returns boolean indicating whether this command may be kept as the previous command
     * so that it can be restored later
     */
    boolean isRestorable() {
        // E_Control keeps a command as the previous command, to replay it on Enter, only when this
        // is true.
        return restoreAfter;
    }

    /**
     * This method returns the runnable thread for this command
     */
    public Thread getThread() {
        return thread;
    }
    
    /**
     * This method sets the runnable thread for this command
     * @param thread the runnable thread for this command
     */
    public void setThread(Thread thread) {
        this.thread = thread;
    }

    /**
     * Execute the command
     * @param desk the desk on which this command is to run
     * @param ctl the control used for user input
     * @param display the current view of the drawing
     */
    public abstract void start(E_Desk desk, E_Control ctl, E_Display display);
}

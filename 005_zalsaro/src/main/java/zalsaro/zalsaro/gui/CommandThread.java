package zalsaro.zalsaro.gui;

import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_History;

/**
 * A command running in a separate thread.
 */
public class CommandThread implements Runnable
{
//----------------------------------------------------------------------------// 
// Constructor                                                                //
//----------------------------------------------------------------------------// 
    public CommandThread(E_Command command)
    {
        this.command = command;
    }

//----------------------------------------------------------------------------// 
// Methods                                                                    //
//----------------------------------------------------------------------------// 
    /**
     * Start the command in a separate thread.
     * @param panel a reference to the command panel
     */
    public void execute(CommandPanel panel)
    {
        // check if the new command interrupts a non-transparent command
        if(!command.isTransparent())
        {
            // get the control and the command on the control
            E_Control control = panel.getControl();
            // Only non-transparent commands replace the current one. Transparent commands start
            // alongside it and leave the current-command field untouched.
            E_Command c = control.getCurrentCommand();
            if(c != null)
            {
                // interrupt
                int i = 0;
                // 30 rounds of a 100 ms join give a wait of up to 3 seconds.
                int n = 30; // 3 seconds
                while(i < n)
                {
                    // Escape is sent again on every round until the current command becomes null.
                    control.escPressed();
                    try
                    {
                        c.getThread().join(100);
                    } 
                    catch(InterruptedException ex) {}
                    
                    // check if it has been interrupted
                    if(control.getCurrentCommand() == null)
                        break;
                    i++;
                    // Prints ">1", ">2", ">3" after each full second of waiting.
                    if((i % 10) == 0)
                        System.out.print(">" + (i / 10));
                }
                if(i > 0)
                {
                    // Reaching n means the old command never cleared. The new command is then
                    // dropped and never started.
                    if(i < n)
                        System.out.println(">");
                    else
                    {
                        System.out.println(".");
                        return;
                    }
                }
            }
            
            // update the current command field
            control.setCurrentCommand(command);
        }

        // create a new thread and bind the execute to it
        Thread thread = new Thread(this);
        // The thread is attached before starting, so a later execute can join it while
        // interrupting this command.
        command.setThread(thread);
        
        // run the command in the new thread
        this.panel = panel;
        thread.start();
    }

    /**
     * Runs the command in a new thread, ensures that the running command is the active command.
     */
    public void run()
    {
        // set panel modified
        if(command.isCanChange()) 
            panel.setSaved(false);
        
        // get the control and the display
        E_Control control = panel.getControl();
        E_Display display = panel.getCanvas().getDisplay();
        
        // run the command
        try 
        {
            // Exceptions are printed and swallowed, so the history step and the clearing below
            // still happen after a failed command.
            command.start(panel.getDesk(), control, display);
        } 
        catch(SecurityException e) 
        { 
            e.printStackTrace();
        } 
        catch(Exception e) 
        { 
            e.printStackTrace(); 
        }
        
        // add a step to history, set the current command to null.
        if(!command.isTransparent()) 
        {
            E_History history = display.getHistory();
            if(history != null) 
                history.addStep();
            // Clearing the field is what lets the wait loop in a later execute see null and stop
            // waiting.
            control.setCurrentCommand(null);
        }
    }

//----------------------------------------------------------------------------// 
// Fields                                                                     //
//----------------------------------------------------------------------------// 
    private E_Command command; // the command to be executed
    private CommandPanel panel; // the receiver of the command
}

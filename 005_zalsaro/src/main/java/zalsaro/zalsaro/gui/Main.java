/*
 * Starts the drawing program as a standalone window, a Web Start launch or from an applet; every
 * entry point builds a fresh Main and goes through createWindow. createWindow loads a formats
 * class reflectively, reads or writes a properties file, builds the frame, menus, toolbars and
 * items panel, and loads the applications listed in the properties. It then opens a chosen file,
 * the command-line files or a new document. Menu and toolbar actions come back to actionPerformed,
 * which hands each one to the application whose identifier enum matches. Closing the window asks
 * DocumentTabs to close every document, then disposes the frame and ends the session or the JVM.
 */
package zalsaro.zalsaro.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import zalsaro.common.gui.Platform;
import zalsaro.common.gui.WrapLayout;
import zalsaro.common.util.StringParser;
import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.commands.MenuApplication;
import zalsaro.zalsaro.tools.E_Application;
import zalsaro.zalsaro.tools.E_Command;

// ---------------------------------------------------------------------------
// Main
// ---------------------------------------------------------------------------

public class Main implements ActionListener, WindowListener
{
	/**
	 * Non-null only when opened from an applet; windowClosed uses it to choose between cancelling
	 * the session and exiting the JVM.
	 */
	private JApplet 	  applet;
	private Component     frame;
	private RegistrationTimer session;
	private Platform      platform;
	private DocumentTabs  controller;
	/**
	 * Holds MenuApplication first, then every class from the properties that loaded;
	 * actionPerformed searches it in this order.
	 */
	private Object[] 	  applications;
	
	/**
	 * Cached across all Main instances once getUserDataDir has run.
	 */
	private static String userDataDir = null;

	public static void main(String[] args)		{ new Main().createWindow(args, false, null, false); }
	public static void main_ws(String[] args)	{ new Main().createWindow(args, true,  null, false); }

	// called by JApplet
    public static JFrame open(JApplet applet, boolean withFileChooser)
    {
        return new Main().createWindow(null, false, applet, withFileChooser);
    }

	private static final String APPLICATIONS_KEY = "applications";

	/**
	 * Returns null only when an applet user cancels the file chooser, and in that case no frame is
	 * built.
	 */
	private JFrame createWindow(String[] args, boolean isWebStart, JApplet applet, boolean withFileChooser)
	{
        this.applet = applet;
		boolean isJApplet = applet!=null;
		
		if (!isJApplet)
			Platform.setLookAndFeel();
   
   	E_Application application;
      Desk desk = new Desk();
   
   	try {
   		// Failure here is only printed, and startup continues; this instance is not put in the
   		// applications array, so it never receives actions.
   		application = (E_Application)Class.forName("zalsaro.formats.Formats").newInstance();
         application.setDesk(desk);
   		application.onLoad();
   	}
   	catch (Exception e) {
   		System.out.println(e);
   	}
   	
   	File chosen = null;
   	if (isJApplet && withFileChooser)
   	{
   		chosen = desk.getFileManager().choose(applet, false);
   		// The early return comes before any frame exists, so nothing has to be disposed.
   		if (chosen == null)
   			return null;
   	}
   	
   	JMenuBar mainMenuBar = new JMenuBar();
   	// The frame ignores the close button by itself; windowClosing decides whether it really
   	// closes.
   	frame = Platform.createJFrame("ZalsaRo", getClass().getResource("/zalsaro/zalsaro/resources/zalsaro.png"));
      ((JFrame)frame).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      ((JFrame)frame).addWindowListener(this);
      ((JFrame)frame).setJMenuBar(mainMenuBar);
   	Container contentPane = ((JFrame)frame).getContentPane();
   
      // only a standalone application reads and writes a local properties file
   	File propertiesFile = !isWebStart && !isJApplet ? new File("zalsaro.properties") : null;

      // The key "applications" defaults to the single class zalsaro.commands.Commands.
      Properties props = loadProperties(frame, propertiesFile, "ZalsaRo Properties",
                                        APPLICATIONS_KEY, "zalsaro.commands.Commands");
   
   	// Every later path depends on this session: the About dialog, the desk settings and both
   	// window-closing handlers.
   	session = new RegistrationTimer(frame, isWebStart, isJApplet, applet);
      AboutDialog aboutDialog = new AboutDialog(session);
   
   	// The frame is shown early with the About dialog only in a plain launch without files;
   	// otherwise it first appears once the GUI is built.
   	if (isJApplet || (args!=null && args.length!=0))
      	;
   	else
   	{
   		frame.setVisible(true);
		    aboutDialog.show(frame, false);
   	}
   
   	// build GUI
   
   	JPanel horizontalToolBars  = new JPanel(new WrapLayout(0, 0, WrapLayout.VERTICAL_RESIZE));
   	JPanel verticalToolBars    = new JPanel(new WrapLayout(0, 0, WrapLayout.HORIZONTAL_RESIZE));
   	JPanel horizontalDocuments = new JPanel(new WrapLayout(2, 0));
   
      // Platform receives this object as listener, so every menu and toolbar action it creates is
      // routed to actionPerformed.
      platform   = new Platform(mainMenuBar, this);
      desk.setPlatform(platform);
   	desk.setSettings(session);

   	controller = new DocumentTabs(frame, desk);
   	FileMenu fileMenuController = new FileMenu(controller, frame, aboutDialog);
   	fileMenuController.buildFileMenu(desk);
   
   	ViewMenuController viewMenuController = new ViewMenuController(desk, controller);
   	viewMenuController.build();
   
   	ItemsActions itemsActions = new ItemsActions();
   	// The items toolbar is placed in the panel that ends up at the bottom of the window.
   	itemsActions.createComponents(frame, desk, controller, horizontalDocuments);
   
   	// there's always at least one application
      applications = new E_Application[] { new MenuApplication() };

      // the user can add more applications to the Properties file
      String[] moreApplications = StringParser.split(props.getProperty(APPLICATIONS_KEY));
   	// Each non-empty name is instantiated by reflection and appended; a class that fails is
   	// reported in a dialog and skipped, so the remaining ones still load.
   	for (int i=0; i<moreApplications.length; i++)
      {
      	if (moreApplications[i].length() > 0)
      	{
            try {
               applications = XArrays.add(applications, Class.forName(moreApplications[i]).newInstance());
            }
            catch (Exception e) {
               e.printStackTrace();
               JOptionPane.showMessageDialog(frame, e, "Error loading application:", JOptionPane.ERROR_MESSAGE);
            }
      	}
      }

      // setDesk() tells application which desk to operate on
   	for (int i=0; i<applications.length; i++)
      {
         // An application whose onLoad throws is reported but stays in the array, so it can still
         // be offered actions.
         application = (E_Application)applications[i];
         application.setDesk(desk);
         try {
   			application.onLoad();
   		}
   		catch (Exception e)
   		{
            e.printStackTrace();
   			Platform.showExceptionDialog(frame, e);
   		}
      }
   
      JToolBar applicationToolBar = new JToolBar(JToolBar.VERTICAL);
      applicationToolBar.setFloatable(false);
      // Every desk entry is cast to ToolBarToggle; its own toolbar goes to the right-hand or top
      // panel according to its orientation, and its toggle goes into the shared vertical
      // application toolbar.
      Object[] containers = desk.getEntries();
   	for (int i=0; i<containers.length; i++)
   	{
         ToolBarToggle tbt = (ToolBarToggle)containers[i];
   
         if (tbt.getVertical())
   			verticalToolBars  .add(tbt.getToolBar());
   		else
   			horizontalToolBars.add(tbt.getToolBar());
   
         tbt.addToContainer(applicationToolBar);
   	}
   	verticalToolBars.add(applicationToolBar);
   
      // Added only after the applications have loaded, so the Tools menu already exists.
      itemsActions.addToolsMenuItem();
      fileMenuController.addInfoMenu(mainMenuBar, isJApplet);
   
   	contentPane.add(horizontalToolBars,"North");
   	contentPane.add(verticalToolBars,  "East");
   	contentPane.add(horizontalDocuments,"South");

      // Called after the three toolbar panels are in place, before the frame is shown.
      controller.attachTo(contentPane);
   
   	frame.setVisible(true);
   
   	// open the chosen file, the given files or a new document
   	
      if (chosen != null)
         controller.openFile(chosen);
   	else if (args!=null && args.length!=0)
         for (String arg: args)
      		controller.openFile(new File(arg));
   	else
         controller.openPrototype();
   
      // Returned so the applet caller can hold on to the window.
      return (JFrame)frame;
   }
   
   // implements WindowListener

   public void windowOpened(WindowEvent e)		{}
   public void windowIconified(WindowEvent e)	{}
   public void windowDeiconified(WindowEvent e)	{}
   public void windowActivated(WindowEvent e)	{}
   public void windowDeactivated(WindowEvent e)	{}

   public void windowClosing(WindowEvent e)
   {
      // If closeAll returns false the frame stays open; dispose then leads to windowClosed.
      if (controller.closeAll())
         ((Window)frame).dispose();
   }

   // calls System.exit(0) unless running in an applet
   public void windowClosed(WindowEvent e)
   {
   	// Under an applet the JVM belongs to the browser, so only the session is cancelled.
   	if (applet != null)
   	{
   		session.cancel();
   		return;
   	}
   	session.showThanks();
      System.exit(0);
   }

   //--------------------------------------------------------------------
   public void actionPerformed(ActionEvent event)
   {
      Object source = event.getSource();
      // The action id is an enum; its class picks the application and its name picks the command.
      Enum   id     = platform.findActionId(source);
      Class  cls    = id.getClass();
      String name   = id.name();
      
      E_Application application = null;
      E_Command command = null;
      // The search stops at the first application whose id class matches and whose onAction
      // returns a command; a match that returns null lets the search continue.
      for (int i=0; i<applications.length && command==null; i++)
      {
         application = (E_Application)applications[i];
         if (application.getIdClass()==cls)
            command = application.onAction(name);
      }

      if (command==null)
         JOptionPane.showMessageDialog(frame, id, "Invalid action identifier:", JOptionPane.ERROR_MESSAGE);
      else
         command.setApplication(application);

   	if (command!=null)
   	{
   		// The command's text is the menu item's label, or the tooltip for any other component such
   		// as a toolbar button.
   		if (source instanceof JMenuItem)
   			command.setText((((JMenuItem)source).getText()));
   		else
   			command.setText((((JComponent)source).getToolTipText()));

         controller.runCommand(command);
   	}
   }
   
   /**
    * The result is cached for the JVM and always ends with a separator, as in /home/u becoming
    * /home/u/.zalsaro/. The result of mkdirs is ignored.
    */
   static String getUserDataDir()
   {
      if (userDataDir!=null)
   		return userDataDir;
   	
   	String fileSeparator = System.getProperty("file.separator");
   	String homeFolder    = System.getProperty("user.home");
   	// Adds a separator only when missing, so a home of / gives /.zalsaro/ rather than //.zalsaro/.
   	if (!homeFolder.endsWith(fileSeparator))
   		homeFolder += fileSeparator;
   	userDataDir = homeFolder + ".zalsaro" + fileSeparator;
   	// in case directory doesn't exist yet:
   	(new File(userDataDir)).mkdirs();
   	return userDataDir;
   }
   
   // ---------------------------------------------------------------------------
   // loadProperties(...)
   // ---------------------------------------------------------------------------
   
   public static Properties loadProperties(Component parent, File propertyFile, String propertyFileTitle, String... keysAndDefaults)
   {
      Properties properties = new Properties();
      
      if (propertyFile==null)
      {
         setDefaultProperties(properties, keysAndDefaults);
         return properties;
      }
   
      InputStream in = null;
   
      try {
         in = new FileInputStream(propertyFile);
         properties.load(in);
         
         if (!hasAllProperties(properties, keysAndDefaults))
         {
            properties.clear();
            setDefaultProperties(properties, keysAndDefaults);
            saveProperties(parent, propertyFile, properties, propertyFileTitle);
         }
      }
   
      catch (FileNotFoundException e)
      {
         setDefaultProperties(properties, keysAndDefaults);
         saveProperties(parent, propertyFile, properties, propertyFileTitle);
      }
   
      catch (IOException e)
      {
         e.printStackTrace();
         JOptionPane.showMessageDialog(parent, "Error reading file:\n:\n" + propertyFile.getPath() + "\n\n" + e.getMessage());
      }
   
      finally { try { if (in!=null) in.close(); } catch (IOException e) { /* do nothing */ } }

      return properties;
   }
   
   private static void setDefaultProperties(Properties properties, String... keysAndDefaults)
   {
      String key, def;
   	// Steps two at a time: each even index is a key and the following odd index its default.
   	for (int i=0; i<keysAndDefaults.length; i+=2)
   	{
         key = keysAndDefaults[i];
         def = keysAndDefaults[i+1];
         
         properties.setProperty(key, def);
   	}
   }
   
   /**
    * Only presence matters; an empty value still counts as present.
    */
   private static boolean hasAllProperties(Properties properties, String... keysAndDefaults)
   {
   	for (int i=0; i<keysAndDefaults.length; i+=2)
         if (properties.getProperty(keysAndDefaults[i])==null)
         	return false;

   	return true;
   }
   
   /**
    * Write errors are shown in a dialog and not passed to the caller, so the loaded properties are
    * used either way.
    */
   private static void saveProperties(Component parent, File propertyFile, Properties properties, String propertyFileTitle)
   {
      OutputStream out = null;
      
      try {
         out = new FileOutputStream(propertyFile);
         properties.store(out, propertyFileTitle);
      }
      
      catch (Exception e)
      {
         e.printStackTrace();
         JOptionPane.showMessageDialog(parent, "Error writing file:\n" + propertyFile.getPath() + "\n\n" + e.getMessage()); 
      }
   
      finally { try { if (out!=null) out.close(); } catch (IOException e) { /* do nothing */ } }
   }
}

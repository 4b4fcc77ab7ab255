package zalsaro.zalsaro.gui;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Display;

//########################################################################
/**
 * The tab container for open files.
 */
//########################################################################
public class DocumentTabs  implements ChangeListener
 {
 // The variables...
private Component TheOwner ;
private Desk TheDesk ;
private Container TheParent ;
private JTabbedPane Tabs ;
private JPanel SpacePanel ;
/**
 * Whatever sits directly in the parent. It is the tabbed pane when no tab or two or more tabs are
 * open. When exactly one tab is open it is that lone CommandPanel, and tab 0 then holds SpacePanel
 * as a placeholder.
 */
private Component TheCentralComponent ;
 
//========================================================================
/**
 * The constructor.
 */

DocumentTabs( Component Owner , Desk Desk1 )
 {
 TheOwner = Owner ;
 TheDesk = Desk1 ;
 Initialize() ;
 } // End of the constructor

//========================================================================
/**
 * Initialize the tabbed pane and associating components.
 */

private void Initialize()
 {
 TheParent = null ;
 // Scroll layout keeps the tabs on one row however many files are open.
 Tabs = new JTabbedPane ( SwingConstants.TOP , JTabbedPane.SCROLL_TAB_LAYOUT ) ;
 Tabs.addChangeListener ( this ) ;
 SpacePanel = new JPanel() ;
 } // End of Initialize

//========================================================================
/**
 * Add tabbed pane to the specified parent.
 */

void attachTo ( Container Parent )
 {
 // Must run before any tab is opened, since WatchTabs removes from and adds to this parent.
 TheParent = Parent ;
 TheCentralComponent = Tabs ;
 TheParent.add ( TheCentralComponent ) ;
 } // End of AttachTo

//========================================================================
/**
 * Manage the display of the tabbed pane.
 */

private void WatchTabs( boolean Removing )
 {
 // NTabs is counted after the tab was added or removed. When adding, 1 lifts the first panel out
 // of the pane, 2 puts the lifted panel back into tab 0 and shows the pane again, and 3 or more
 // changes nothing. When removing, 0 shows the empty pane, 1 lifts the remaining panel out, and 2
 // or more changes nothing.
 int NTabs = Tabs.getTabCount() ;
 if ( Removing )
  {
  if ( NTabs > 1 )return ; // no need
     
  TheParent.remove ( TheCentralComponent ) ;
     
  if ( NTabs == 0 ) TheCentralComponent = Tabs ;
  else
   {
   // Tab 0 must be read before it is replaced by SpacePanel; afterwards index 0 returns the
   // placeholder.
   TheCentralComponent  = (CommandPanel) Tabs.getComponentAt( 0 ) ;
   Tabs.setComponentAt( 0 , SpacePanel ) ;
   } // end inner else
  } // end if we are removing
 else
  {
  if ( NTabs > 2 )return ; // no need
     
  TheParent.remove ( TheCentralComponent ) ;
     
  if ( NTabs == 2 )
   {
   // The panel held outside while one tab was open goes back in place of SpacePanel before the
   // pane is shown again.
   Tabs.setComponentAt( 0 , TheCentralComponent ) ;
   TheCentralComponent = Tabs ;
   }
  else
   {
   TheCentralComponent  = (CommandPanel) Tabs.getComponentAt( 0 ) ;
   Tabs.setComponentAt( 0 , SpacePanel ) ;
   } // end inner else
  } // end else
     
 // The parent's children changed after layout, so it must be validated and repainted.
 TheParent.add ( TheCentralComponent ) ;
 TheParent.validate() ;
 TheParent.repaint() ;
 } // End of WatchTabs

//========================================================================
/**
 * Get a tab at the specified index.
 * @param TabIndex
 * @return 
 */

private CommandPanel TabAt( int TabIndex )
 {
 // While one tab is open, index 0 holds the placeholder and the real panel is the central
 // component.
 Component C = Tabs.getComponentAt( TabIndex ) ;
 if ( C == SpacePanel )C = TheCentralComponent ;
 return (CommandPanel) C ;
 } // End of TabAt

//========================================================================
/**
 * Run a command on the current command panel.
 * @param TheCommand
 */

void runCommand( E_Command TheCommand )
 {
 int TabNumber = Tabs.getSelectedIndex() ;
 if ( TabNumber < 0 )return ; // no tab
     
 // get panel:
 CommandPanel P = TheTab( TabNumber ) ;
 // TheTab shows a wait message and gives null while the panel is loading or confirming, so no
 // command runs then.
 if ( P == null )return ; // no panel is valid now
     
 new CommandThread( TheCommand ).execute( P ) ;
 P.focusInput() ;
 } // End of RunCommand

//========================================================================
/**
 * Open prototype file.
 */

void openPrototype()
 {
 E_FileManager F = TheDesk.getFileManager() ;
 String S = System.getProperty ( "user.dir" ) ;
 // The working directory is tried first. Without a prototype there, the file manager's current
 // directory is used whether or not the file exists in it.
 File FD = new File ( new File ( S ) , "prototype.ntt" ) ;
 if ( ! FD.exists() )
  {
  FD = new File ( F.getCurrentDirectory() , "prototype.ntt" ) ;
  }
 F.setSelectedFile ( FD ) ;
 // PreRun true skips the search for an open copy, so each call opens a new prototype tab.
 OpenTab( true , FD ) ;
 } // End of OpenPrototype

//========================================================================
/**
 * Open a drawing file.
 * @param FD
 */

void openFile( File FD )
 {
 if ( FD == null )
  {
  if ( TheDesk.getSettings().getForeignHost() )return ;
     
  // choose a file:
  E_FileManager F = TheDesk.getFileManager() ;
  FD = F.choose ( TheOwner , false ) ;
  if ( FD == null )return ; // no file selected
  }
 else
  {
  // An absolute path lets the File.equals check in OpenTab match a file opened earlier under
  // another relative path. If this fails, the given File is kept.
  try { FD = new File( FD.getAbsolutePath() ) ; }
  catch ( Exception X ) {}
  TheDesk.getFileManager().setSelectedFile ( FD ) ;
  }
    
 OpenTab( false , FD ) ;
 } // End of OpenFile

//========================================================================
/**
 * Open in a tab.
 * @param PreRun
 * @param FD
 */

private void OpenTab( boolean PreRun , File FD )
 {
 if ( ! PreRun )
  {
  // we must search for the same file in the tab list:
  int NTabs = Tabs.getTabCount() ;
  int j ;
  for ( j = 0 ; j < NTabs ; j ++ )
   {
   CommandPanel P = TabAt( j ) ;
     
   if ( P.getFile().equals( FD ) )
    {
    Tabs.setSelectedIndex( j ) ; // make this tab the current
    return ;
    }
   } // end for
    
  // the file is not opened yet.
  // so prepare a tab with the file.
  } // end if not prerun

 // prepare a new tab:
 CommandPanel P = new CommandPanel
 ( TheOwner , this , TheDesk , FD ) ;

 // The tab is added and selected before WatchTabs, which counts it. Selecting it first also lets
 // UpdateTitle refresh the window title.
 Tabs.add ( P ) ;
 Tabs.setSelectedIndex(Tabs.getTabCount()-1) ;	  
 updateTitle(P) ;
 WatchTabs( false ) ;
 P.runCommand( null , null ) ;
 } // End OpenTab 

//========================================================================
/**
 * Save the current drawing.
 * @param SaveAs
 */

void saveSelected( boolean SaveAs )
 {
 if ( TheDesk.getSettings().getForeignHost() )return ;
 // TabsBusy shows the wait message itself when it returns true.
 if ( anyBusy() )return ;
     
 int N = Tabs.getSelectedIndex() ;
 if ( N >= 0 )SaveTab( SaveAs , TabAt( N ) ) ;
 } // End of SaveCurrent

//========================================================================
/**
 * Save all of the opened tabs.
 */

void saveAll()
 {
 if ( TheDesk.getSettings().getForeignHost() )return ;
 if ( anyBusy() )return ;
 int NTabs = Tabs.getTabCount() ;
 int i ;
 // Each tab goes through SaveTab, so the prototype or a non-.ntt file asks for a name per tab.
 // Cancelling that dialog skips only that tab.
 for ( i = 0 ; i < NTabs ; i ++ ) SaveTab ( false , TabAt( i ) ) ;
 } // End of SaveAll

//========================================================================
/**
 * Close all of the opened tabs.
 * @return 
 */

boolean closeAll()
 {
 // Each pass closes the selected tab, whichever it is. The loop stops at the first tab that stays
 // open. The result is true only when every tab closed, which includes having no tabs at all.
 int NTabs = Tabs.getTabCount() ;
 for ( ; NTabs > 0 ; NTabs -- )
  {
  if ( ! closeSelected() )break ;
  } // end loop on tabs
 return NTabs == 0 ;
 } // End of CloseAll

//========================================================================
/**
 * Close the current tab.
 * @return 
 */

boolean closeSelected()
 {
 boolean ToBeClosed = false ;
     
 int NTab = Tabs.getSelectedIndex() ;
 if ( NTab < 0 )return ToBeClosed ;
    
 // get panel:
 CommandPanel P = TheTab( NTab ) ;
 if ( P == null )return false ; // no panel is valid now
 // In read-only mode, or when the panel is saved, the tab closes without asking.
 ToBeClosed = TheDesk.getSettings().getForeignHost() ;
 if ( ! ToBeClosed )ToBeClosed = P.isSaved() ;
 if ( ! ToBeClosed )
  {
  String S = Messages.getMessage ( "FILE_SAVE_QUESTION" ) ;
  // Closing the dialog without a choice returns CLOSED_OPTION, which matches no case, so the tab
  // stays open as on cancel.
  switch ( JOptionPane.showConfirmDialog
   ( TheOwner , S , Tabs.getTitleAt ( NTab ),JOptionPane.YES_NO_CANCEL_OPTION ) )
   {
   case JOptionPane.YES_OPTION : SaveTab( false , P ) ;
                                 break ;
   case JOptionPane.NO_OPTION  : ToBeClosed = true ;
                                 break ;
   case JOptionPane.CANCEL_OPTION : break ;
   } // end switch
  } // end if we must act
 if ( ToBeClosed )
  {
  // WatchTabs must follow the removal, since it works from the new tab count.
  Tabs.removeTabAt ( NTab ) ;
  WatchTabs( true ) ;
  }
 return ToBeClosed ;
 } // End of CloseCurrent

//========================================================================
/**
 * Save a tab.
 * @param NeedName
 * @param P
 */

private void SaveTab( boolean NeedName , CommandPanel P )
 {
 File FD = P.getFile() ;
 if ( ! NeedName )
  {
  // we must check if the file is ntt:
  String S = FD.getName().toLowerCase() ;
  // The prototype and any name not ending in .ntt always go through the save dialog, so a plain
  // save never writes to the prototype file.
  NeedName = S.compareToIgnoreCase ( "prototype.ntt" ) == 0 ;
  if ( ! NeedName )NeedName = ! S.endsWith ( ".ntt".toLowerCase() ) ;
  } // end if it is not in the correct format
 if ( NeedName )
  {
  // need a new name for the current file:
  E_FileManager F = TheDesk.getFileManager() ;
  F.setSelectedFile ( FD ) ;
  FD = F.choose ( TheOwner , true ) ;
  // Cancelling leaves the panel's file unchanged and nothing is saved.
  if ( FD == null )return ; // this is terminal
  P.setFile( FD ) ;
  } // end if a new name is required

 // Nothing is written for a panel that reports itself saved.
 if ( ! P.isSaved() )FileSaveTask.start ( TheOwner , P , TheDesk , FD ) ;
 } // End of SaveTab

//========================================================================
/**
 * Get the command panel at the specified index.
 * @param Index
 * @return 
 */

private CommandPanel TheTab( int Index )
 {
 CommandPanel P = null ;
 P = TabAt ( Index ) ;
 // Unlike TabAt, this refuses a busy panel and tells the user to wait.
 if ( P.isLoading() || P.isConfirming() )
  {
  JOptionPane.showMessageDialog
  ( TheOwner , Messages.getMessage ( "PLEASE_WAIT" ) ) ;
  return null ;
  }
 return P ;
 } // End of TheTab

//========================================================================
/**
 * Tell if any of the tabs is busy.
 * @return 
 */

boolean anyBusy()
 {
 int i ;
 int NTabs = Tabs.getTabCount() ;
 for ( i = 0 ; i < NTabs ; i ++ )
  {
  CommandPanel P = TabAt( i ) ;
  // The loop stops at the first busy panel. So i < NTabs means some tab is busy, and only one
  // message is shown.
  if ( P.isLoading() || P.isConfirming() )break ;
  } // end for
 boolean Busy = i < NTabs ;
 if ( Busy )JOptionPane.showMessageDialog
  ( TheOwner , Messages.getMessage ( "PLEASE_WAIT" ) ) ;

 return Busy ;
 } // End of TabsBusy

//========================================================================
/**
 * Refresh the display.
 */

void RefreshCurrent()
 {
 int TabNumber = Tabs.getSelectedIndex() ;
 if ( TabNumber < 0 )return ; // no more
 TabAt( TabNumber ).focusInput() ;
 } // End of RefreshCurrent

 //########################################################################

//========================================================================
/**
 * Get the current display.
 * @return 
 */
 
 E_Display TheCurrentDisplay()
  {
  int TabNumber = Tabs.getSelectedIndex() ;
  if ( TabNumber < 0 )return null ; // no more
  return TabAt( TabNumber ).getCanvas().getDisplay() ;
  } // End of TheCurrentDisplay
 
//========================================================================
/**
 * for provide the list of the currently opened displays to 
 * anybody who needs it.
 * @return 
 */

public E_Display[] getDisplays()
 {
 int NDisplays = Tabs.getTabCount() ;
 // Holds one display per open tab in tab order; the array is empty when no tab is open.
 E_Display ED[] = new E_Display[ NDisplays ] ;
 int i ;
 for ( i = 0 ; i < NDisplays ; i ++ )
  {
  ED[ i ] = TabAt( i ).getCanvas().getDisplay() ;
  }
 return ED ;
 } // End TheDisplays

//###########################################################################

// the block for title updating:

//========================================================================
/**
 * Acting when the tab is switched.
 * @param Ec - Ec
 */

public void stateChanged( ChangeEvent Ec )
 {
 int N = Tabs.getSelectedIndex() ;
 // When no tab is selected, e.g. after the last one closed, the window title falls back to the
 // fixed application name.
 if ( N < 0 )
  {
  if ( TheOwner instanceof JFrame )((JFrame) TheOwner ).setTitle
  ( "ZalsaRo" ) ;
  return ; // no more
  } // end if
     
 // advise the current tab:
 CommandPanel P = TabAt ( N ) ;
    
 // show title:
 UpdateWindowTitle( P ) ;
    
 // show correctness of buttons:
 DeskCanvas C = P.getCanvas() ;
 // Syncs the view menu and buttons with the newly selected tab's display settings.
 TheDesk.getModeHandler().bindView ( C ) ;
 } // End of stateChanged

//========================================================================
/**
 * Display an edited title in the current tab.
 * @param P
 */

void updateTitle ( CommandPanel P )
 {
 int i , N ;
 N = Tabs.getTabCount() ;
 // Finds P's index by identity. TabAt maps the placeholder, so a lone lifted panel is found at
 // index 0. If P is not a tab, the method returns without changes.
 for ( i = 0 ; i < N && ( P != TabAt( i ) ) ; i++ ) ;
 if ( i >= N ) return ; // not found
     
 // update the title:
 File FD = P.getFile() ;
 String S = FD.getName() ;
 // A leading star marks unsaved changes, e.g. "*part.ntt".
 if ( ! P.isSaved() )S = "*" + S ;
 Tabs.setTitleAt ( i , S ) ;
     
 // act on the title of the window:
 if ( i == Tabs.getSelectedIndex() ) UpdateWindowTitle( P ) ;
 } // End of UpdateTitle

//========================================================================
/**
 * Display a title in the current tab.
 * @param P
 */

private void UpdateWindowTitle( CommandPanel P )
 {
 if ( ! ( TheOwner instanceof JFrame ) )return ;
 String OldTitle = ((JFrame) TheOwner ).getTitle() ;
 String DashMark = " - " ;
 // Everything from the last " - " is kept as the suffix, and the file part before it is replaced.
 // For example, "a.ntt (/d) - Tool" becomes "*b.ntt (/e) - Tool" for an unsaved b.ntt in /e. A
 // title without " - " keeps " - " plus the whole old title as its suffix.
 int i = OldTitle.lastIndexOf ( DashMark ) ;
 String S = i < 0 ? DashMark + OldTitle : OldTitle.substring ( i ) ;
 String S1 = P.isSaved() ? "" : "*" ;
 File FD = P.getFile() ;
 S = S1 + FD.getName() + " (" + FD.getParent() + ")" + S ;
 ((JFrame) TheOwner ).setTitle ( S ) ;
 } // End of UpdateWindowTitle
 
//########################################################################
} // End of DocumentTabs

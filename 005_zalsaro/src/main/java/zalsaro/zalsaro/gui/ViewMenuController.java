/*
 * Builds the view menu and its matching toolbar controls, and keeps them in step with the desk's
 * snap, pan and antialiasing modes and with the grid, snap, ortho and YZ settings of the display
 * in the selected tab. Each user toggle reaches actionPerformed, which records the firing
 * component in TheSource, pushes the new value into the desk or the current display, then clears
 * TheSource and returns focus to the current tab. The Update and set...Selected methods copy state
 * back into menu items and buttons, skipping the component held in TheSource so the control just
 * clicked is not rewritten. build must run before any other method, since it creates every
 * component they touch and registers this object as the desk's mode handler, which DocumentTabs
 * uses to call bindView on each tab switch.
 */
package zalsaro.zalsaro.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;

import zalsaro.common.gui.Form;
import zalsaro.common.gui.Platform;
import zalsaro.zalsaro.commands.GridSnapCommand;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

//########################################################################
/**
 * The controller for view menu.
 */
//########################################################################
public class ViewMenuController  implements ActionListener
 {
 // The variables...
 
private Desk TheDesk  ;
/**
 * Used to find the display of the selected tab, which every grid, snap, ortho and YZ action
 * targets; when no tab is selected that display is null and those actions do nothing.
 */
private DocumentTabs TheTabs  ;
/**
 * Holds the component whose event is being handled, and is null at every other time. Update
 * methods compare against it to leave the firing control alone, and IsDisplayCurrent treats any
 * non-null value as proof that the change came from this controller.
 */
private Object TheSource  ;
/**
 * Each setting has a menu item and a toolbar checkbox that must show the same state; both fire
 * actionPerformed and are handled as one case.
 */
private JCheckBoxMenuItem GridMenu , SnapMenu , OrthoMenu ;
private JCheckBoxMenuItem YZMenu ;
private JCheckBoxMenuItem AntialiasingMenu  ;
private JCheckBox GridButton , SnapButton , OrthoButton ;
private JCheckBox YZButton ;
private JMenu SnapModeMenu ;
private JRadioButtonMenuItem SnapNormal , SnapObject , SnapExt , SnapNear ;
private JComboBox SnapModeCombo  ;
private JCheckBoxMenuItem PanMenu , Pan3DMenu ;
private JCheckBox PanButton , Pan3DButton ;
  
//========================================================================
/**
 * The constructor.
 * @param TheOwner
 * @param TheTabs
 */

ViewMenuController( Desk TheOwner , DocumentTabs TheTabs )
 {
 TheDesk = TheOwner ;
 this.TheTabs = TheTabs ;
 } // End of the constructor

//========================================================================
/**
 * Build the view menu and its tool bar buttons.
 */

void build()
 {
 // Registering first lets the desk route mode changes and tab switches here; bindView is reached
 // through this handler from DocumentTabs.
 TheDesk.setModeHandler ( this ) ;
     
 // With no source recorded, the update calls made during building set every control, none skipped.
 TheSource = null ;
  
 String S = Messages.getMessage ( "VIEW_MENU" ) ;
 String LayerName = "View1" ;
     
 String ImagePath = "/zalsaro/zalsaro/resources/" ;

 Class C = this.getClass() ;
     
 JMenu Menu = TheDesk.getPlatform().getMenu( null , S ) ;
 // The toolbar comes from the layer named View1; all toolbar buttons and the snap mode combo below
 // are added to it.
 JToolBar T = TheDesk.findLayer( LayerName , false ).getToolBar() ;
    
 // grid:
 JCheckBoxMenuItem MI = new JCheckBoxMenuItem() ;
 GridMenu = ( JCheckBoxMenuItem )
 Platform.addMenuItem ( Messages.getMessage ( "VIEW_GRID" ) , "F7" , Menu , MI ) ;
 // The button takes its label from the menu item's text, so menu and toolbar read the same.
 GridButton = ( JCheckBox ) Platform.addButton
 ( Platform.getText ( GridMenu ) , T ,
   C , ImagePath + "View_Grid.png" ,
   ImagePath + "View_Grid_selected.png" , new JCheckBox() ) ;
 GridMenu.addActionListener ( this ) ;
 GridButton.addActionListener ( this ) ;
    
 // snap:
 MI = new JCheckBoxMenuItem() ;
 SnapMenu = ( JCheckBoxMenuItem )
 Platform.addMenuItem ( Messages.getMessage ( "VIEW_SNAP" ) , "F9" , Menu , MI ) ;
 SnapButton = ( JCheckBox ) Platform.addButton
 ( Platform.getText ( SnapMenu ) , T ,
   C , ImagePath + "View_Snap.png" ,
   ImagePath + "View_Snap_selected.png" , new JCheckBox() ) ;
 SnapMenu.addActionListener ( this ) ;
 SnapButton.addActionListener ( this ) ;
    
 // snap mode:
 S = Messages.getMessage ( "VIEW_SNAP_MODE" ) ;
 // The four radio items are added in the order of the desk's snap mode numbers 0 to 3, which
 // UpdateSnapMode and actionPerformed rely on.
 SnapModeMenu = ( JMenu ) Menu.add ( new JMenu ( S ) ) ;
    
 SnapNormal = ( JRadioButtonMenuItem ) SnapModeMenu.add
 ( new JRadioButtonMenuItem
 ( Messages.getMessage ( "VIEW_SNAP_NORMAL" ) ) ) ;
  
 SnapObject = ( JRadioButtonMenuItem ) SnapModeMenu.add
 ( new JRadioButtonMenuItem
 ( Messages.getMessage ( "VIEW_SNAP_OBJ" ) ) ) ;
  
 SnapExt = ( JRadioButtonMenuItem ) SnapModeMenu.add
 ( new JRadioButtonMenuItem
 ( Messages.getMessage ( "VIEW_SNAP_EXT" ) ) ) ;
    
 SnapNear = ( JRadioButtonMenuItem ) SnapModeMenu.add
 ( new JRadioButtonMenuItem
 ( Messages.getMessage ( "VIEW_SNAP_NEAR" ) ) ) ;
    
 // The button group makes the radio items exclusive, so selecting one deselects the others without
 // extra code.
 ButtonGroup G = new ButtonGroup () ;
 G.add ( SnapNormal ) ;
 G.add ( SnapObject ) ;
 G.add ( SnapExt ) ;
 G.add ( SnapNear ) ;
    
 // The icon order must match the radio item order, because the combo's selected index is used
 // directly as the snap mode number.
 SnapModeCombo = new JComboBox<Icon>
  ( new DefaultComboBoxModel<Icon>
  ( new ImageIcon[] {
  new ImageIcon ( C.getResource ( ImagePath + "View_Snap0.png" ) ) ,
  new ImageIcon ( C.getResource ( ImagePath + "View_Snap1.png" ) ) ,
  new ImageIcon ( C.getResource ( ImagePath + "View_Snap2.png" ) ) ,
  new ImageIcon ( C.getResource ( ImagePath + "View_Snap3.png" ) )
  } ) ) ;
 SnapModeCombo.setToolTipText( S ) ;
 Form.setDimension( SnapModeCombo , 48 , 24 ) ;
 T.add ( SnapModeCombo ) ;
    
 SnapNormal.addActionListener ( this ) ;
 SnapObject.addActionListener ( this ) ;
 SnapExt.addActionListener ( this ) ;
 SnapNear.addActionListener ( this ) ;
 // Run before the combo's listener is attached, because setSelectedIndex fires an action event;
 // attaching first would call setSnapMode during building.
 UpdateSnapMode() ;
 SnapModeCombo.addActionListener ( this ) ;
 
 // ortho mode:
 MI = new JCheckBoxMenuItem() ;
 OrthoMenu = ( JCheckBoxMenuItem )
 Platform.addMenuItem ( Messages.getMessage ( "VIEW_SNAP_ORTHO" ) ,
     "F8" , Menu , MI ) ;
 OrthoButton = ( JCheckBox ) Platform.addButton
 ( Platform.getText ( OrthoMenu ) , T ,
   C , ImagePath + "View_Ortho.png" ,
   ImagePath + "View_Ortho_selected.png" , new JCheckBox() ) ;
 OrthoMenu.addActionListener ( this ) ;
 OrthoButton.addActionListener ( this ) ;
    
 // YZ inversion:
 S = Messages.getMessage ( "VIEW_INVYZ" ) ;
 MI = new JCheckBoxMenuItem() ;
 YZMenu = ( JCheckBoxMenuItem ) Platform.addMenuItem ( S , null , Menu , MI ) ;
 YZButton = ( JCheckBox ) Platform.addButton
 ( S , T , C , ImagePath + "View_YZ.png" ,
   ImagePath + "View_YZ_selected.png" , new JCheckBox() ) ;
 YZMenu.addActionListener ( this ) ;
 YZButton.addActionListener ( this ) ;
    
 T.addSeparator() ;

 S = Messages.getMessage ( "VIEW_PAN_MODE" ) ;
 JMenu PanModeMenu = ( JMenu ) Menu.add ( new JMenu ( S ) ) ;

 S = Messages.getMessage ( "VIEW_PAN" ) ;
 // The pan items sit in their own submenu and are not grouped; UpdatePanMode keeps at most one
 // pair selected from the single pan mode value.
 PanMenu = ( JCheckBoxMenuItem ) PanModeMenu.add ( new JCheckBoxMenuItem ( S ) ) ;
 PanButton = ( JCheckBox ) Platform.addButton
 ( S , T , C , ImagePath + "View_Pan.png" ,
 ImagePath + "View_Pan_selected.png" , new JCheckBox() ) ;
 PanMenu.addActionListener ( this ) ;
 PanButton.addActionListener ( this ) ;
    
 S = Messages.getMessage ( "VIEW_PAN3D" ) ;
 Pan3DMenu = ( JCheckBoxMenuItem ) PanModeMenu.add ( new JCheckBoxMenuItem ( S ) ) ;
 Pan3DButton = ( JCheckBox ) Platform.addButton
 ( S , T , C , ImagePath + "View_Pan3D.png" ,
 ImagePath + "View_Pan3D_selected.png" , new JCheckBox() ) ;
 Pan3DMenu.addActionListener ( this ) ;
 Pan3DButton.addActionListener ( this ) ;
    
 UpdatePanMode() ;
    
 // antialiasing mode:
 S = "Anti-Aliasing" ;
 MI = new JCheckBoxMenuItem() ;
 AntialiasingMenu = ( JCheckBoxMenuItem ) Platform.addMenuItem ( S , null , Menu , MI ) ;
 AntialiasingMenu.addActionListener ( this ) ;
 // Sets the item from the desk's current antialiasing flag and repaints the current display, if
 // any.
 UpdateAntialias() ;
 } // End of build

//========================================================================
/**
 * Update the snap menu mode.
 */

void UpdateSnapMode()
 {
 // Expects 0 to 3. A value outside that range selects no radio item, and the combo rejects any
 // index other than -1 and 0 to 3.
 int SM = TheDesk.getSnapMode() ;
 switch ( SM )
  {
  case 0 :
        if ( TheSource != SnapNormal ) SnapNormal.setSelected ( true ) ;
        break ;
  case 1 :
        if ( TheSource != SnapObject ) SnapObject.setSelected ( true ) ;
        break ;
  case 2 :
        if ( TheSource != SnapExt ) SnapExt.setSelected ( true ) ;
        break ;
  case 3 :
        if ( TheSource != SnapNear ) SnapNear.setSelected ( true ) ;
        break ;
  } // end switch
 // When the combo itself fired the change it already shows the new index, so it is skipped.
 if ( TheSource != SnapModeCombo ) SnapModeCombo.setSelectedIndex( SM ) ;
 } // End of UpdateSnapMode
 
//========================================================================
/**
 * Update the pan mode selection.
 */

void UpdatePanMode()
 {
 int PanMode = TheDesk.getPanMode() ;

 // Pan mode 1 means plain pan and 2 means 3D pan; for example mode 2 clears the pan pair and
 // selects the 3D pair, while mode 0 clears both.
 boolean Act = PanMode == 1 ;
 if ( TheSource != PanMenu ) PanMenu.setSelected ( Act ) ;
 if ( TheSource != PanButton ) PanButton.setSelected ( Act ) ;

 Act = PanMode == 2 ;
 if ( TheSource != Pan3DMenu ) Pan3DMenu.setSelected ( Act ) ;
 if ( TheSource != Pan3DButton ) Pan3DButton.setSelected ( Act ) ;
 }
 
//========================================================================
/**
 * Update the antialiasing mode.
 */

void UpdateAntialias()
 {
 if ( TheSource != AntialiasingMenu )
  {
  AntialiasingMenu.setSelected ( TheDesk.isAntialiasingEnabled() ) ;
  }
 // Repainted so a change in the antialiasing flag shows at once.
 E_Display D = TheTabs.TheCurrentDisplay() ;
 if ( D != null ) D.repaint() ;
 }

//========================================================================
/**
 * Acting on menu choice.
 * @param e
 */

@Override
public void actionPerformed(ActionEvent e) 
 {	
 TheSource = e.getSource();
 if ( TheSource == GridMenu || TheSource == GridButton )
  {
  E_Display E = TheTabs.TheCurrentDisplay() ;
  // The new state is read from whichever control fired, menu item or button, since both are
  // AbstractButtons.
  if ( E != null )E.getParameters().setGridEnabled
   ( ( ( AbstractButton ) TheSource ).isSelected() ) ;
  } // end grid
 else if ( TheSource == SnapMenu || TheSource == SnapButton )
  {
  E_Display E = TheTabs.TheCurrentDisplay() ;
  if ( E != null )E.getParameters().setSnapEnabled
   ( ( ( AbstractButton ) TheSource ).isSelected() ) ;
  } // end snap
 
 // snap modes:
 else if ( TheSource == SnapNormal ) TheDesk.setSnapMode( 0 ) ;
 else if ( TheSource == SnapObject ) TheDesk.setSnapMode( 1 ) ;
 else if ( TheSource == SnapExt ) TheDesk.setSnapMode( 2 ) ;
 else if ( TheSource == SnapNear ) TheDesk.setSnapMode( 3 ) ;
 else if ( TheSource == SnapModeCombo )
  {
  // The combo's index is the snap mode number directly, from 0 to 3.
  int ID = SnapModeCombo.getSelectedIndex() ;

  TheDesk.setSnapMode( ID ) ;
  } // end snapmode combo
    
 else if ( TheSource == OrthoMenu || TheSource == OrthoButton )
  {
  E_Display D = TheTabs.TheCurrentDisplay() ;
  if ( D != null )
   {
   D.setOrthoEnabled ( (( AbstractButton )
   TheSource ).isSelected() ) ;
   // Reads the value back from the display and sets both controls, so the partner control follows
   // the one clicked.
   setOrthoSelected( D ) ;
   } // end if display avaialble
  } // end ortho button
  
 else if ( TheSource == YZMenu || TheSource == YZButton )
  {
  E_Display D = TheTabs.TheCurrentDisplay() ;
  if ( D != null )
   {
   D.setYZInverted ( (( AbstractButton )
   TheSource ).isSelected() ) ;
   setYZSelected( D ) ;
   D.repaint() ;
   } // end if display available
  } // end YZ button
  
 else if ( TheSource == PanMenu || TheSource == PanButton )
  {
  // Unticking either pan control sets mode 0, so turning off plain pan while 3D pan is active also
  // ends 3D pan.
  TheDesk.setPanMode( (( AbstractButton )
      TheSource ).isSelected() ? 1 : 0 ) ;
  } // end PanMode

 else if ( TheSource == Pan3DMenu || TheSource == Pan3DButton )
  {
  TheDesk.setPanMode( (( AbstractButton )
      TheSource ).isSelected() ? 2 : 0 ) ;
  } // end Pan3DMode

 else if ( TheSource == AntialiasingMenu )
  {
  boolean Enabled = (( AbstractButton )
      TheSource ).isSelected() ;
  TheDesk.setAntialiasingEnabled( Enabled ) ;
  } // end Antialiasing
 
 // Must be cleared before leaving, otherwise later updates would keep skipping this control and
 // IsDisplayCurrent would accept parameters from any display.
 TheSource = null ;
 TheTabs.RefreshCurrent() ;
 } // End of actionPerformed

 //########################################################################
 //========================================================================
 // advising displays:
    
 //========================================================================
    /**
     * Update the grid state for the given view parameters.
     * @param V
     * @param TheCanvas
     */
    
    public void onViewParameters( E_Parameters V , DeskCanvas TheCanvas ) 
     {
     // Parameter changes of a display in a background tab are ignored, so the controls keep
     // showing the selected tab.
     if ( ! IsDisplayCurrent( V ) )return ;
     
     // we must advise the buttons to show correct values:
     setGridSelected( V.isGridEnabled() ) ;
     
     // we must manage the grid:
     if ( TheCanvas.isValid() )
      {
      E_Display E = TheCanvas.getDisplay() ;
      // The grid is redrawn only while the canvas reports itself valid.
      E.draw ( GridSnapCommand.drawGrid ( E , new E_Dwg() ) , false , 1 ) ;
      }
     } // End of onViewParameters
 
    
  //========================================================================
    /**
     * Update grid selection in the menu and the button.
     * @param B
     */
    
    private void setGridSelected( boolean B )
     {
     if ( TheSource != GridMenu ) GridMenu.setSelected( B ) ;
     if ( TheSource != GridButton ) GridButton.setSelected( B ) ;
     } // End of setGridSelected
  
  //========================================================================
    /**
     * Update the snap state for the given view parameters.
     * @param V
     */
    
    public void onSnapParameters( E_Parameters V )
     {
     if ( ! IsDisplayCurrent( V ) )return ;
    
     // minor actions:
     setSnapSelected( V.isSnapEnabled() ) ;
     } // End of onSnapParameters
  
  //========================================================================
    /**
     * Update the snap menu item.
     * @param B
     */
    
    private void setSnapSelected ( boolean B )
     {
     if ( TheSource != SnapMenu ) SnapMenu.setSelected( B ) ;
     if ( TheSource != SnapButton ) SnapButton.setSelected( B ) ;
     // With snap off, the snap mode menu and combo are disabled, so a mode can only be picked
     // while snapping is on.
     SnapModeMenu.setEnabled( B ) ;
     SnapModeCombo.setEnabled( B ) ;
     } // End of setSnapSelected
  
  //========================================================================
    /**
     * Tell if we should manage a display.
     * @param V
     * @return 
     */
    
    private boolean IsDisplayCurrent( E_Parameters V )
     {
     // A non-null source means the change started in actionPerformed, which already aimed at the
     // current display, so no lookup is needed.
     if ( TheSource != null ) return true ;
     E_Display D = TheTabs.TheCurrentDisplay() ;
     // Compares by identity: the parameters must be the very object held by the selected tab's
     // display.
     return D != null && V == D.getParameters() ;
     } // End of IsDisplayCurrent
  
  //========================================================================
    /**
     * Update ortho mode selection in the current display.
     * @param D
     */
    
    private void setOrthoSelected( E_Display D )
     {
     // Not guarded by TheSource; both controls are always set from the display, so they show what
     // the display accepted.
     boolean B = D.isOrthoEnabled() ;
     OrthoMenu.setSelected( B ) ;
     OrthoButton.setSelected( B ) ;
     } // End of setOrthoSelected

  //========================================================================
    /**
     * Update YZinversion mode selection in the current display.
     * @param D
     */
    
    private void setYZSelected( E_Display D )
     {
     boolean B = D.isYZInverted() ;
     YZMenu.setSelected( B ) ;
     YZButton.setSelected( B ) ;
     } // End of setYZSelected
 
//========================================================================
 
  //========================================================================
    /**
     * Show the view settings of the canvas in the menu and the buttons.
     * @param C
     */
    
    void bindView( DeskCanvas C )
     {
     // Copies the four per-display settings of the newly selected canvas into the controls,
     // leaving snap, pan and antialiasing modes, which belong to the desk, as they are.
     E_Display D = C.getDisplay() ;
     E_Parameters P = D.getParameters() ;
     setGridSelected( P.isGridEnabled() ) ;
     setSnapSelected( P.isSnapEnabled() ) ;
     setOrthoSelected( D ) ;
     setYZSelected( D ) ;
     } // End of bindView
 
  //########################################################################
   
  //########################################################################
  } // End of ViewMenuController
 
 //########################################################################

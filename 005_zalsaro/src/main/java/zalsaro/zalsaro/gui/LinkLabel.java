package zalsaro.zalsaro.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import zalsaro.common.gui.Form;

//---------------------------------------------
/**
 * URL container label.
 */
//---------------------------------------------
public class LinkLabel  extends JPanel implements MouseListener 
 {
 private int SpaceWidth ;
 private int Base ;
 private ImageIcon Icon ;
 private java.awt.Color Color0 , Color1 ;
 
 private static URI Site = null ;
 private static String SiteName = null ;
 private static String Shown = null ;	    
 
//---------------------------------------------
/**
 * The constructor.
 * @param IconResource - IconResource
 * @param AddAction - AddAction
 */

 LinkLabel( String IconResource , boolean AddAction )
  {
  // The panel has no layout manager and no double buffering; everything shown comes from
  // paintComponent.
  super ( null , false ) ;
  Icon = new ImageIcon ( this.getClass().getResource( IconResource ) ) ;
  // Color0 is the normal text colour, and Color1 is used while the mouse is over the label.
  Color0 = new java.awt.Color( 191 , 255 , 63 ) ;
  Color1 = new java.awt.Color( 255 , 191 , 63 ) ;
  Setting( AddAction ) ;
  String S =
  "   e   n   t   i   t   y   c   a   d   " ;
  setToolTipText( S ) ;
  } // End of the constructor
    
//---------------------------------------------
/**
 * The constructor without an image.
 * @param AddAction
 */

 LinkLabel( boolean AddAction )
  {
  super ( null , false ) ;
  Icon = null ;
  Color0 = new java.awt.Color( 0 , 0 , 255 ) ;
  Color1 = new java.awt.Color( 191 , 63 , 255 ) ;
  Setting( AddAction ) ;
  } // End of the constructor
    
//---------------------------------------------------------------------------------
/**
 * Settings for the constructors.
 * @param AddAction - AddAction
 */

 private void Setting( boolean AddAction )
  {
  setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) ) ;
  setBackground( Icon == null ? Color.white : Color.black ) ;
  setForeground( Color0 ) ;
  Font F = getFont() ;

  // we set it "underline" somehow
  // for hyper-link look:
  java.util.Map Attributes  = F.getAttributes() ;
  Attributes.put( java.awt.font.TextAttribute.UNDERLINE ,
  java.awt.font.TextAttribute.UNDERLINE_ON ) ;
  setFont( F.deriveFont( Attributes ) ) ;
    
  // Metrics come from the font before underlining; the underline adds no width or height.
  FontMetrics FM = getFontMetrics( F ) ;
  SpaceWidth = FM.charWidth( ' ' ) ;
  // The text baseline, measured from the top edge, is leading plus ascent.
  Base = FM.getLeading() + FM.getAscent() ;
	    
  // mouse actions:
  if ( AddAction )addMouseListener( this ) ;
  // Only the text-only label sizes itself: text width plus one space on each side, one line high.
  // An icon label keeps whatever size it is given. Without AddAction there is no hover colour and
  // no browsing on release.
  if ( Icon == null )
   Form.setDimension( this , FM.stringWidth( getDisplayText() ) +
  SpaceWidth * 2 , FM.getHeight() ) ;
  } // End of Setting
    
//---------------------------------------------------------------------------------
/**
 * Mouse action.
 * @param e
 */

@Override
 public void mouseClicked( MouseEvent e ){}
    
//---------------------------------------------------------------------------------
/**
 * Mouse action.
 * @param e
 */

@Override
 public void mousePressed( MouseEvent e ){}

//---------------------------------------------------------------------------------
/**
 * Mouse action for displaying the web-site.
 * @param e
 */

@Override
 public void mouseReleased( MouseEvent e ){ AboutDialog.browse
  ( this , getUri() ) ; }

//---------------------------------------------------------------------------------
/**
 * Mouse action.
 * @param e
 */

@Override
 public void mouseEntered( MouseEvent e ){ setForeground( Color1 ) ; }

//---------------------------------------------------------------------------------
/**
 * Mouse action.
 * @param e
 */

@Override
 public void mouseExited( MouseEvent e ){ setForeground( Color0 ) ; }

//---------------------------------------------------------------------------------
/**
 * Overridden component rendering.
 * @param g - g
 */

 @Override
 protected void paintComponent( Graphics g )
  {
  super.paintComponent ( g ) ;
  // The text starts one space in, matching the padding set in Setting.
  if ( Icon == null )g.drawString( getDisplayText() , SpaceWidth , Base ) ;
  else
   {
   // The icon is centred in the label, and the text starts at the icon's left edge just below it.
   // For example, a 100x80 label with a 32x32 icon puts the icon at (34, 24) and the baseline at
   // Base + 57.
   int X = getWidth() / 2 ;
   int Y = getHeight() / 2 ;
   int H = Icon.getIconHeight() / 2 ;
   int X0 = X - Icon.getIconWidth() / 2 ;
   Icon.paintIcon( this , g , X0 , Y - H ) ;
   g.drawString( getDisplayText() , X0 , Base + Y + H + 1 ) ;
   } // end else there is an icon

  } // End of paintComponent

//---------------------------------------------------------------------------------
/**
 * Provide the address of the site.
 */

 static URI getUri(){ if ( Site == null )Site = URI.create( buildText( 0 ) );
  // Built once and cached. URI.create throws IllegalArgumentException if the text is not a valid
  // URI.
  return Site ; }
   
//---------------------------------------------------------------------------------
/**
 * Provide the text to be displayed.
 * @return 
 */

  public static String getDisplayText()
   {
   // Cached after the first call, as in getUri.
   if ( Shown == null )Shown = buildText( 7 ) ;
   return Shown ;
   } // End of getDisplayText
 
 
//---------------------------------------------------------------------------------
/**
 * Provide the site name.
 * @return 
 */

 static String getSiteName()
  {
  if ( SiteName == null )SiteName = buildText( 11 ) ;
  return SiteName ;
  } // End static getSiteName
    
//---------------------------------------------------------------------------------
/**
 * Build necessary URL-related text.
 * @param K
 * @return 
 */

  private static String buildText( int K )
   {
   // The three getters share one character table and differ only in the start index K. Each result
   // runs from K to the end of the table, so 0 gives all 28 characters, 7 gives the last 21 and 11
   // gives the last 17.
   StringBuilder S = new StringBuilder() ;
   for ( ; ; )
    {
    char c = 0 ;
    switch ( K )
     {
     case 0 : c = 'h' ; break ;
     case 1 : c = 't' ; break ;
     case 2 : c = 't' ; break ;
     case 3 : c = 'p' ; break ;
     case 4 : c = ':' ; break ;
     case 5 : c = '/' ; break ;
     case 6 : c = '/' ; break ;
     case 7 : c = 'w' ; break ;
     case 8 : c = 'w' ; break ;
     case 9 : c = 'w' ; break ;
     case 10 : c = '.' ; break ;
     case 11 : c = 'd' ; break ;
     case 12 : c = 'e' ; break ;
     case 13 : c = 'm' ; break ;
     case 14 : c = 'o' ; break ;
     case 15 : c = '-' ; break ;
     case 16 : c = 'h' ; break ;
     case 17 : c = 'o' ; break ;
     case 18 : c = 's' ; break ;
     case 19 : c = 't' ; break ;
     case 20 : c = '.' ; break ;
     case 21 : c = 'e' ; break ;
     case 22 : c = 'x' ; break ;
     case 23 : c = 'a' ; break ;
     case 24 : c = 'm' ; break ;
     case 25 : c = 'p' ; break ;
     case 26 : c = 'l' ; break ;
     case 27 : c = 'e' ; break ;
     default : return S.toString() ;
     }
    S.append( c ) ;
    ++ K ;
    }
   } // End of buildText
    
//---------------------------------------------------------------------------------
  } // End of LinkLabel

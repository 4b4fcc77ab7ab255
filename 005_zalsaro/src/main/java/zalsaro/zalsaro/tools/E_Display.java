/*
 * Draws a drawing onto the desk canvas and keeps an XOR cursor on top of it. onPaintComponent
 * refreshes the view, world and projection matrices, then renders the main drawing, any overlay,
 * the paper outline, the grid and finally the cursor. mouseMoved erases the cursor with the
 * previous state, converts the mouse point to world coordinates, snaps it and applies any ortho
 * constraint, and then draws the cursor again. Because cursor, pan line and rubber band are drawn
 * in XOR mode, drawing them twice with the same state removes them. Every render goes through
 * renderDrawing, which queues the visible entities, may depth-sort them and restores the pen
 * afterwards. init must run once the window's canvas exists.
 */
package zalsaro.zalsaro.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

import zalsaro.zalsaro.commands.GridSnapCommand;
import zalsaro.zalsaro.commands.PrintCommand;
import zalsaro.zalsaro.extents.ClipChecker;
import zalsaro.zalsaro.extents.DepthSorter;
import zalsaro.zalsaro.extents.EntityFinder;
import zalsaro.zalsaro.extents.NttRenderer;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_View;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.gui.Desk;
import zalsaro.zalsaro.gui.DeskCanvas;
import zalsaro.zalsaro.gui.E_Viewer;

public class E_Display {
   private DeskCanvas canvas;
   private E_Desk desk;
   private E_Control control;
   private E_Paper paper;
   private E_Viewport viewport;
   private E_Parameters parameters;
   private boolean orthoEnabled;
   private boolean yzInverted;
   private E_History history;
   private Dimension size;
   /**
    * viewTransform maps world to view coordinates, whose y runs up from the canvas bottom, and
    * worldTransform maps the other way; onPaintComponent recomputes both on every paint.
    */
   private E_Mt viewTransform, worldTransform;
   private E_Mt projectionView;
   /**
    * Serves both as the main drawing and as the snap finder whose hits are highlighted around the
    * cursor.
    */
   private EntityFinder drawing;
   /**
    * paperDrawing caches the paper outline and is rebuilt only while empty; overlayDrawing is
    * drawn only when non-null.
    */
   private E_Dwg overlayDrawing, paperDrawing;
   /**
    * tempDrawing is reused as the render queue, and scratchDrawing wraps single entities so they
    * can be drawn as a drawing.
    */
   private E_Dwg tempDrawing, scratchDrawing;
   /**
    * When true, painting shows only cursor and drag feedback, and snapping is skipped.
    */
   private boolean clear;
   private Point mousePoint;
   /**
    * Null means no cursor is shown, so drawCursor returns at once; after mouseMoved it is the same
    * object as mousePoint.
    */
   private Point cursorPoint;
   private Point panStart;
   /**
    * Holds the unsnapped mouse location, which is the centre of the finder box.
    */
   private Point anchorPoint;
   private Point[] rubberBand;
   private E_Vt cursorVertex;
   private E_Vt referencePoint;
   /**
    * These three are captured on each mouse move so that the next XOR erase repeats exactly the
    * drawing that was made.
    */
   private boolean snapActive;
   private boolean panning;
   private E_Drag dragger;
   private Point dragPoint;
   public static final int HIDE_DRAW_MODE=0;
   public static final int XOR_DRAW_MODE=1;
   public static final int SCREEN_MEDIA=0,COLOR_PRINT_MEDIA=1,MONOCHROME_PRINT_MEDIA=2;
   
   /**
    * Sets defaults; the history stays null until reset(true), and the four rubber-band corners are
    * allocated once so cursor drawing never allocates them.
    */
   public E_Display(E_Desk desk,E_Control control) {
      this.desk=desk;
      this.control=control;
      paper=new E_Paper(0,0,0,120,180);
      viewport=new E_Viewport(0,0,0,200);
      parameters=new E_Parameters();
      orthoEnabled=false;
      yzInverted=false;
      history=null;
      size=new Dimension();
      viewTransform=new E_Mt();
      worldTransform=new E_Mt();
      projectionView=new E_Mt();
      drawing= new EntityFinder();
      overlayDrawing=null;
      paperDrawing=new E_Dwg();
      tempDrawing=new E_Dwg();
      scratchDrawing=new E_Dwg();
      clear=false;
      mousePoint=new Point();
      dragPoint=null;
      cursorPoint=null;
      panStart=new Point();
      anchorPoint=new Point();
      cursorVertex=new E_Vt();
      referencePoint=null;
      rubberBand=new Point[4];
      rubberBand[0]=new Point();
      rubberBand[1]=new Point();
      rubberBand[2]=new Point();
      rubberBand[3]=new Point();
   }
   // After the canvas has been assigned...
   public void init() {
      canvas=control.getWindow().getCanvas();
      // The mode handler is only handed to the parameters when the desk is a Desk; any other desk
      // attaches null.
      if(desk instanceof Desk)
          parameters.attach(((Desk)desk).getModeHandler(),canvas);
      else
          parameters.attach(null,canvas);
   }
   void setOverlayDrawing(E_Dwg overlayDrawing) {
      this.overlayDrawing=overlayDrawing;
   }
   E_Vt getCursorVertex() {
      return cursorVertex;
   }
   void setReferencePoint(E_Vt referencePoint) {
      this.referencePoint=referencePoint;
   }
   public Color getBgColor() {
      return canvas.getBackground();
   }
   public Color getFgColor() {
      return canvas.getForeground();
   }
   public E_Paper getPaper() {
      return paper;
   }
   public E_Viewport getViewport() {
      return viewport;
   }
   public E_Parameters getParameters() {
      return parameters;
   }
   public boolean isOrthoEnabled() {
      return orthoEnabled;
   }
   public void setOrthoEnabled(boolean enabled) {
      orthoEnabled=enabled;
   }
   public boolean isYZInverted() {
      return yzInverted;
   }
   public void setYZInverted(boolean inverted) {
      yzInverted=inverted;
   }
   /**
    * With yzInverted, a copy is rotated from (x,y,z) to (x,z,-y), so the caller's vector stays
    * unchanged; getNormal undoes this, e.g. (0,1,0) is stored as (0,0,-1) and read back as
    * (0,1,0).
    */
   public void setNormal(E_Vt direction) {
      if(yzInverted) {
         direction=new E_Vt(direction);
         direction.setCoordinates(direction.getX(),direction.getZ(),-direction.getY());
      }
      viewport.setNormal(direction);
   }
   public E_Vt getNormal(E_Vt direction) {
      // Unlike setNormal, this converts in place the vector the viewport returns.
      direction=viewport.getNormal(direction);
      if(yzInverted)
          direction.setCoordinates(direction.getX(),-direction.getZ(),direction.getY());
      return direction;
   }
   public E_Mt getViewTransformation(boolean world,E_Mt elems) {
      // Copies into the caller's matrix, so the internal matrices are never handed out.
      elems.setElems(world ? worldTransform : viewTransform);
      return elems;
   }
   public E_Mt getProjectionView(E_Mt elems) {
      elems.setElems(projectionView);
      return elems;
   }
   public E_History getHistory() {
      return history;
   }
   public void reset(boolean resetHistory) {
      // true resets the existing history or creates one, except on an E_Viewer, which never gets a
      // history; false resets only the dimension style.
      if(resetHistory) {
         if(history!=null)
             history.reset();
         else
             if(!(desk instanceof E_Viewer))
                 history=new E_History(this,desk.getItems());
      }
      else
          parameters.getDimStyle().reset();
   }
   public E_Dwg getDwg() {
      return drawing;
   }
   public synchronized void mouseMoved(MouseEvent event) {
      // 1)  Remove old cursor.
      Graphics graphics=createDrawGraphics(false);
      // The erase uses the state from the previous move; updating snapActive, panning, dragger or
      // cursorPoint first would leave the old cursor on screen.
      graphics.setXORMode(getBgColor());
      drawCursor(graphics,false,false);
      // 2)  Fetch current state of input handler.
      snapActive=parameters.isSnapEnabled();
      panning=control.isInputActive();
      dragger=control.getDragHandler();
      // 3)  Save anchor for potential panning operation.
      if(dragPoint!=control.getAnchor()) {
         dragPoint=control.getAnchor();
         if(dragPoint!=null&&desk.getPanMode()>0)
             panStart.setLocation(dragPoint);
      }
      // 4)  Save mouse location in logical form.
      mousePoint.move(event.getX(),event.getY());
      // cursorPoint aliases mousePoint, so snapPoint moves the mouse point itself to the snapped
      // screen position.
      cursorPoint=mousePoint;
      anchorPoint.setLocation(cursorPoint);
      // 5)  Save cursor position in control.
      snapPoint(panning,cursorPoint,cursorVertex);
      control.getWindow().showPosition(cursorVertex);
      // 6)  Draw new cursor.
      drawCursor(graphics,false,true);
      graphics.dispose();
   }
   // Converts a screen point to world coordinates.
   private E_Vt screenToVertex(Point point,E_Vt vertex) {
      // Screen y grows downward, so it is flipped first: with a height of 400, y=100 becomes 100
      // view units above the bottom, i.e. 300.
      vertex.setCoordinates(point.x,size.height-point.y,0);
      vertex.transform(worldTransform);
      return vertex;
   }
   /**
    * Writes world coordinates into cursor and, when snapping or ortho changed them, moves point to
    * the matching screen pixel; in pan mode or while clear only the plain conversion is done.
    */
   void snapPoint(boolean panMode,Point point,E_Vt cursor) {
      // 1)  Store resulting point in same object as original.
      screenToVertex(point,cursor);
      if(panMode||clear)
          return;
      // 2)  Snap to a found entity or to the grid.
      boolean snapped=parameters.isSnapEnabled();
      if(snapped) {
         int mode=desk.getSnapMode();
         // The primary search runs only for the live cursor point (checked by identity); any other
         // point uses findSecondary.
         boolean found=mode>0&&(point==cursorPoint
            ? drawing.find(mode,this,cursor,referencePoint)
            : drawing.findSecondary(mode,this,cursor,referencePoint));
         // Without an entity hit, the position falls to the nearest grid step of the snap size.
         if(!found) {
            cursor.snap(parameters.getSnapSize());
            cursor.round();
         }
      }
      // 3)  Apply any ortho constraint, saving new position in cursor.
      E_Vt cursorView=null;
      // Ortho works in view coordinates against the reference point: with the reference at (0,0),
      // a cursor at (10,3) is about 17 degrees off and becomes (10,0), while (10,8) is about 39
      // degrees off, has x>y and becomes (10,10).
      if(referencePoint!=null&&orthoEnabled) {
         cursorView=new E_Vt(referencePoint);
         E_Vt xyz=new E_Vt(cursor);
         cursorView.transform(viewTransform);
         xyz.transform(viewTransform);
         double dx=xyz.getX()-cursorView.getX();
         double x=Math.abs(dx);
         double dy=xyz.getY()-cursorView.getY();
         double y=Math.abs(dy);
         double angle=Math.atan2(y,x);
         if(angle<Math.PI/6.0)     // Within 30 degrees of horizontal?
             xyz.setY(cursorView.getY());
         else if(angle>Math.PI/3.0)  // Within 30 degrees of vertical?
             xyz.setX(cursorView.getX());
         else if(x>y)   // Snap to the diagonal, keeping the sign of the y difference.
             xyz.setY(cursorView.getY()+(dy<0 ? -x : x));
         else if(x<y)   // Snap to the diagonal, keeping the sign of the x difference.
             xyz.setX(cursorView.getX()+(dx<0 ? -y : y));
         else
             cursorView=null;  // 45 degrees: do nothing.
         if(cursorView!=null) {
            cursor.setCoordinates(xyz);
            // The constrained view position is brought back to world coordinates before rounding.
            cursor.transform(worldTransform);
            cursor.round();
         }
      }
      // 4)  Convert back to the screen point.
      if(snapped||cursorView!=null) {
         if(cursorView==null)
             cursorView=new E_Vt(cursor);
         else
             cursorView.setCoordinates(cursor);
         cursorView.transform(viewTransform);
         point.x=(int)Math.round(cursorView.getX());
         point.y=(int)Math.round(size.height-cursorView.getY());
      }
   }
   public void draw(E_Ntt entity,boolean usePicture,int drawMode) {
      scratchDrawing.clear();
      scratchDrawing.add(new E_Ntt[]{entity});
      draw(scratchDrawing,usePicture,drawMode);
   }
   public void draw(E_Dwg drawing,boolean usePicture,int drawMode) {
      // HIDE_DRAW_MODE paints in the background colour with a monochrome renderer, which erases
      // the entity; XOR_DRAW_MODE toggles it; other values paint normally.
      boolean monochrome=drawMode==HIDE_DRAW_MODE;
      // 1)  Prepare.
      Color bgColor=getBgColor();
      Graphics graphics=createDrawGraphics(monochrome);
      if(drawMode==XOR_DRAW_MODE)
          graphics.setXORMode(bgColor);
      // 2)  Draw.
      renderDrawing(new NttRenderer(graphics,((Graphics2D)graphics)
          .getFontRenderContext(),size.height,bgColor,getFgColor(),
          parameters,monochrome,viewport),usePicture,desk.isAntialiasingEnabled(),
          drawing,size.width,viewport,yzInverted,parameters,null,true,
          viewTransform,viewTransform,projectionView,tempDrawing);
      // 3)  Finish.
      graphics.dispose();
   }
   public void draw(E_Ntt entity) {
      scratchDrawing.clear();
      scratchDrawing.add(new E_Ntt[]{entity});
      draw(scratchDrawing);
   }
   public void draw(E_Dwg drawing) {
      // Uses a fresh canvas Graphics, which is disposed once the drawing is done.
      Graphics graphics=createDrawGraphics(false);
      draw(graphics,drawing,null);
      graphics.dispose();
   }
   public synchronized void draw(Graphics gph,E_Ntt graphic) {
      draw(gph,graphic,null);
   }
   public synchronized void draw(Graphics gph,E_Ntt graphic,E_Mt transform) {
      scratchDrawing.clear();
      scratchDrawing.add(new E_Ntt[]{graphic});
      draw(gph,scratchDrawing,transform);
   }
   public synchronized void draw(Graphics gph,E_Dwg drawing) {
      draw(gph,drawing,null);
   }
   // A non-null transform is applied before the view transformation.
   public synchronized void draw(Graphics graphics,E_Dwg dwg,E_Mt transform) {
      // 1)  Prepare.
      Color bgColor=getBgColor();
      // Without a drag handler the cursor is erased before rendering and redrawn after it, so new
      // strokes do not break the XOR cursor.
      boolean snapping=dragger==null;
      // 2)  Mask off old cursor.
      if(snapping) {
         graphics.setXORMode(bgColor);
         drawCursor(graphics,false,false);
         graphics.setPaintMode();
      }
      E_Mt viewMt,projMt;
      if(transform==null) {
         viewMt=viewTransform;
         projMt=projectionView;
      }
      else {
         // 3)  Account for the extra transformation.
         viewMt=new E_Mt(transform);
         projMt=new E_Mt(transform);
         viewMt.multiply(viewTransform);
         projMt.multiply(projectionView);
      }
      // 4)  Draw.
      renderDrawing(new NttRenderer(graphics,((Graphics2D)graphics)
          .getFontRenderContext(),size.height,bgColor,getFgColor(),
          parameters,false,viewport),snapping,desk.isAntialiasingEnabled(),
          dwg,size.width,viewport,yzInverted,parameters,null,true,
          viewTransform,viewMt,projMt,tempDrawing);
      // 5)  Draw new cursor.
      if(snapping) {
         graphics.setXORMode(bgColor);
         drawCursor(graphics,false,false);
      }
   }
   /**
    * doClear marks a full repaint, on which drag feedback is drawn even while clear; doUpdate
    * marks a mouse move, on which a pan step is applied.
    */
   private void drawCursor(Graphics graphics,boolean doClear,boolean doUpdate) {
      // 1)  Bail if point isn't active.
      if(cursorPoint==null)
          return;
      // 2)  Draw any panning line, else finder window if needed.
      if(panning) {
         int mode=desk.getPanMode();
         boolean panActive=dragPoint!=null;  // Anchor point set?
         if(mode>0&&panActive) {
            // While not updating, the pan line from the anchor to the cursor is drawn in XOR, once
            // to show it and once to erase it.
            if(!doUpdate)
                graphics.drawLine(dragPoint.x,dragPoint.y,
                    cursorPoint.x,cursorPoint.y);
            else {
               E_Vt start=screenToVertex(panStart,new E_Vt());
               E_Vt end=screenToVertex(cursorPoint,new E_Vt());
               // panStart follows the cursor, so every update applies only the motion since the
               // previous move.
               panStart.setLocation(cursorPoint);
               end.sub(start);
               // Mode 1 shifts the viewport origin against the world motion; any other positive
               // mode rotates instead, scaling the normal by the viewport size, subtracting the
               // motion and storing the result as the new normal.
               if(mode==1)
                   viewport.getOrigin().sub(end);
               else {
                   getNormal(start);
                   start.mul(viewport.getSize());
                   start.sub(end);
                   setNormal(start);
               }
               canvas.repaint();
            }
         }
         else {  // Not panning -- dragging window or no anchor set.
            Stroke stroke=null;
            if(panActive) {
               // A drag to the left switches to the first preset stroke, and the previous stroke
               // is restored after the box is drawn.
               if(dragPoint.x>=cursorPoint.x)  // Dragging left.
                   stroke=((Graphics2D)graphics).getStroke();
               if(stroke!=null)
                   ((Graphics2D)graphics).setStroke(NttRenderer.presetStrokes[0]);
               rubberBand[0].setLocation(dragPoint);
               rubberBand[1].move(dragPoint.x,cursorPoint.y);
               rubberBand[2].setLocation(cursorPoint);
               rubberBand[3].move(cursorPoint.x,dragPoint.y);
            }
            else {  // No anchor set.
               stroke=null;
               // Without an anchor, the box becomes a square of the finder delta around the mouse.
               drawRubberBand(null,parameters.getFinderDelta());
            }
            drawRubberBand(graphics,0);
            if(stroke!=null)
                ((Graphics2D)graphics).setStroke(stroke);
         }
         return;
      }
      if(!clear) {
         // 3)  Draw crosshair.
         byte delta=0;
         // While the finder has a hit, the crosshair and finder box are left out and only the hits
         // are highlighted.
         boolean drawBand=!drawing.isFound();
         if(drawBand) {
            delta=parameters.getFinderDelta();
            // The four arms run to the canvas edges and leave a gap of the finder delta around the
            // cursor.
            graphics.drawLine(cursorPoint.x-delta,cursorPoint.y,
                0,cursorPoint.y);
            graphics.drawLine(cursorPoint.x+delta,cursorPoint.y,
                size.width-1,cursorPoint.y);
            graphics.drawLine(cursorPoint.x,cursorPoint.y-delta,
                cursorPoint.x,0);
            graphics.drawLine(cursorPoint.x,cursorPoint.y+delta,
                cursorPoint.x,size.height-1);
         }
         // 4)  Draw any finder highlight(s).
         if(snapActive) {
            if(drawBand) {
               drawRubberBand(null,delta);
               drawRubberBand(graphics,0);
            }
            // Finder hits are drawn through the view without depth sorting.
            renderDrawing(new NttRenderer(graphics,((Graphics2D)graphics)
                .getFontRenderContext(),size.height,getBgColor(),getFgColor(),parameters,
                false,viewport),true,desk.isAntialiasingEnabled(),
                drawing.getHits(),size.width,viewport,yzInverted,parameters,
                null,false,viewTransform,viewTransform,projectionView,tempDrawing);
         }
      }
      // 5)  Ask DragHandler to draw graphical feedback.
      if(dragger==null)
          return;
      // On a mouse move while clear, the canvas is repainted instead, and the feedback is drawn by
      // the paint's doClear pass.
      if(!clear||doClear)
          dragger.onDrawCursor(graphics,cursorVertex,this);
      else if(doUpdate)
          canvas.repaint();
   }
   /**
    * With null graphics the corners of a square around anchorPoint are set; otherwise the four
    * stored corners are joined; e.g. anchor (50,50), delta 3 gives (47,47), (47,53), (53,53),
    * (53,47).
    */
   private void drawRubberBand(Graphics graphics,int delta) {
      if(graphics==null) {
         rubberBand[0].move(anchorPoint.x-delta,anchorPoint.y-delta);
         rubberBand[1].move(anchorPoint.x-delta,anchorPoint.y+delta);
         rubberBand[2].move(anchorPoint.x+delta,anchorPoint.y+delta);
         rubberBand[3].move(anchorPoint.x+delta,anchorPoint.y-delta);
      }
      else {
         graphics.drawLine(rubberBand[0].x,rubberBand[0].y,
             rubberBand[1].x,rubberBand[1].y);
         graphics.drawLine(rubberBand[1].x,rubberBand[1].y,
             rubberBand[2].x,rubberBand[2].y);
         graphics.drawLine(rubberBand[2].x,rubberBand[2].y,
             rubberBand[3].x,rubberBand[3].y);
         graphics.drawLine(rubberBand[3].x,rubberBand[3].y,
             rubberBand[0].x,rubberBand[0].y);
      }
   }
   /**
    * After the XOR erase cursorPoint is null, so nothing is drawn or erased until the next mouse
    * move.
    */
   synchronized void clearCursor() {
      Graphics graphics=createDrawGraphics(false);
      graphics.setXORMode(getBgColor());
      drawCursor(graphics,false,false);
      graphics.dispose();
      cursorPoint=null;
   }
   private Graphics createDrawGraphics(boolean invertColor) {
      // Each call gets a new Graphics from the canvas, which the caller must dispose.
      Graphics graphics=canvas.getGraphics();
      graphics.setColor(invertColor ? getBgColor() : getFgColor());
      return graphics;
   }
   public void repaint() {
      canvas.repaint();
   }
   public void repaintPaper() {
      // Only empties the cache; the outline is rebuilt on the next paint.
      paperDrawing.clear();
   }
   public boolean isClear() {
      return clear;
   } 
   public void setClear(boolean clear) {
      this.clear=clear;
   }
   public void onPaintComponent(Graphics graphics) {
      // 1)  Prepare view transformation.
      canvas.getSize(size);
      if(!viewport.setScaleAndCenter(size.width,size.height))  // Bail on 0.
          return;
      // The projection is derived from viewTransform, so it has to be computed after it.
      viewport.getViewTransformation(false,viewTransform,yzInverted);
      viewport.getViewTransformation(true,worldTransform,yzInverted);
      viewport.getProjectionView(viewTransform,projectionView,yzInverted);
      // 2)  Clear display and finish if requested.
      if(clear) {
         // doClear true lets a drag handler still show its feedback on a cleared display.
         drawCursor(graphics,true,false);
         return;
      }
      // 3)  Prepare drawing components.
      Color bgColor=getBgColor();
      NttRenderer renderer=new NttRenderer(graphics,
          ((Graphics2D)graphics).getFontRenderContext(),size.height,bgColor,
          getFgColor(),parameters,false,viewport);
      // 4)  Draw.
      boolean antialias=desk.isAntialiasingEnabled();
      E_Vt eye=viewport.getCop(viewTransform,yzInverted,new E_Vt());
      int objectCount=renderDrawing(renderer,true,antialias,drawing,
          size.width,viewport,yzInverted,parameters,eye,true,
          viewTransform,viewTransform,projectionView,tempDrawing);
      // Shows how many entities passed the visibility selection against the size of the whole
      // drawing.
      control.getWindow().showCounter(objectCount,drawing.size());
      if(overlayDrawing!=null)
          renderDrawing(renderer,true,antialias,overlayDrawing,size.width,
              viewport,yzInverted,parameters,eye,true,viewTransform,
              viewTransform,projectionView,tempDrawing);
      // 5)  Draw paper outline.
      if(paperDrawing.isEmpty())
          PrintCommand.buildPaperOutline(paper,paperDrawing);
      renderDrawing(renderer,true,true,paperDrawing,size.width,
          viewport,yzInverted,parameters,eye,false,viewTransform,
          viewTransform,projectionView,tempDrawing);
      // 6)  Draw grid.
      graphics.setXORMode(bgColor);
      if(parameters.isGridEnabled()) {
         scratchDrawing.clear();
         GridSnapCommand.drawGrid(parameters.getGridSize(),viewport,
             viewTransform,worldTransform,scratchDrawing);
         // The grid is drawn without lighting and without depth sorting.
         renderer.setLightDirection((E_Vt)null);
         renderer.setPreparer((DepthSorter)null);  // No depth sorting.
         renderer.drawNtts(scratchDrawing,viewTransform,projectionView,
             null,false,false);
      }
      // 7)  Draw any on-screen input graphics on top of the drawing.
      drawCursor(graphics,true,false);
   }
   // Draws a drawing through the given view.
   public static int drawView(Graphics graphics,boolean usePicture,E_Dwg drawing,
         double width,double height,E_View view,boolean flipYZ,
         Color bgColor,Color fgColor,E_Parameters attr) {
      // 1)  Prepare view transformation.
      fitView(width,height,view);
      // 2)  Draw.
      return renderDrawing(new NttRenderer(graphics,((Graphics2D)graphics)
          .getFontRenderContext(),height,bgColor,fgColor,attr,
          false,view),true,usePicture,
          drawing,width,view,flipYZ,attr,null,true,null,null,null,null);
   }
   /**
    * Uses the display's drawing, parameters and colours; only MONOCHROME_PRINT_MEDIA gives a
    * monochrome renderer, and the output mode is passed on to the renderer.
    */
   public static int drawView(Graphics graphics,boolean usePicture,
         E_Display display,double width,double height,E_View view,
         boolean flipYZ,int outputMode) {
      // 1)  Prepare view transformation.
      fitView(width,height,view);
      // 2)  Draw.
      NttRenderer renderer=new NttRenderer(graphics,((Graphics2D)graphics)
          .getFontRenderContext(),height,display.getBgColor(),display.getFgColor(),
          display.parameters,outputMode==MONOCHROME_PRINT_MEDIA,view);
      renderer.setMode(outputMode);
      return renderDrawing(renderer,true,usePicture,display.drawing,
          width,view,flipYZ,display.parameters,null,true,null,null,null,null);
   }
   /**
    * Any view that is not an E_Viewport is cast to E_Paper, so only these two kinds are accepted.
    */
   private static void fitView(double width,double height,E_View view) {
      if(view instanceof E_Viewport)
          ((E_Viewport)view).setScaleAndCenter(width,height);
      else
          ((E_Paper)view).setScaleAndCenter(width,height);
   }
   /**
    * drawTraits sets the default linetype stroke and, with setupMask, antialiasing, and both are
    * restored afterwards; setupSort allows depth sorting; queue is reused when given; the result
    * is the number of visible entities.
    */
   private static int renderDrawing(NttRenderer renderer,boolean drawTraits,
         boolean setupMask,E_Dwg drawing,double width,E_View view,
         boolean flipYZ,E_Parameters parameters,E_Vt centerOfProjection,
         boolean setupSort,E_Mt viewMt,E_Mt viewMtMask,E_Mt projMask,
         E_Dwg queue) {
      // 1)  Prepare transformations from the view if none were given.
      if(viewMtMask==null) {
         // With no matrices given, all of them and the centre of projection come from the view,
         // replacing any centre passed in.
         viewMtMask=view.getViewTransformation(false,new E_Mt(),flipYZ);
         projMask=view.getProjectionView(viewMtMask,new E_Mt(),flipYZ);
         centerOfProjection=view.getCop(viewMtMask,flipYZ,new E_Vt());
         viewMt=viewMtMask;
      }
      // 2)  Prepare buffer.
      if(queue==null)
          queue=new E_Dwg();
      else
          queue.clear();
      // 3)  Select visibles.
      drawing.select(projMask,drawTraits,false,true,
          parameters,null,new E_Vt(0,0,0),new E_Vt(width,renderer.getHeight(),0),
          false,queue);
      // 4)  Turn visibility sorting on or off.
      if(centerOfProjection==null)
          centerOfProjection=view.getCop(viewMt,flipYZ,new E_Vt());
      boolean noClip=ClipChecker.isClear(centerOfProjection.getZ(),Double
          .NEGATIVE_INFINITY,viewMtMask,parameters,queue);
      // A DepthSorter is made only when setupSort is true and ClipChecker.isClear reports true for
      // the eye's z and the queue.
      DepthSorter preparer=!setupSort||!noClip ? null : new DepthSorter(
          centerOfProjection,parameters);
      // 5)  Sort depth.
      if(preparer!=null)
          preparer.sortDrawing(viewMtMask,queue);
      // 6)  Set pen attributes.
      Object oldMode=null;
      Stroke oldStyle=null;
      if(drawTraits) {
         Graphics gph=renderer.getGraphics();
         if(setupMask) {
            oldMode=((Graphics2D)gph).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            ((Graphics2D)gph).setRenderingHint(RenderingHints.KEY_ANTIALIASING
                ,RenderingHints.VALUE_ANTIALIAS_ON);
         }
         oldStyle=((Graphics2D)gph).getStroke();
         Stroke style=E_Linetype.DEFAULT.getStroke(null);
         ((Graphics2D)gph).setStroke(style);
      }
      renderer.setLightDirection(centerOfProjection);
      renderer.setPreparer(preparer);
      // 7)  Render.
      renderer.drawNtts(queue,viewMtMask,projMask,null,false,false);
      // 8)  Set pen attributes back.
      if(drawTraits) {
         Graphics gph=renderer.getGraphics();
         ((Graphics2D)gph).setStroke(oldStyle);
         // The earlier antialiasing hint is restored only if one was read.
         if(oldMode!=null)
             ((Graphics2D)gph).setRenderingHint(RenderingHints.KEY_ANTIALIASING,oldMode);
      }
      // 9)  Return count of visible objects.
      return queue.size();
   }
}

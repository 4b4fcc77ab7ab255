/*
 * Runs the zoom view commands, chosen by a mode constant: clearing the selection, stepping the
 * viewport size in or out, fitting the drawing's extent, or zooming to a window that the user
 * drags. Step and wheel zooming share scaleViewport, which multiplies the viewport size, and
 * zoomAbout also shifts the origin around a given point. Window zoom asks for two points and
 * previews the region through onDrawCursor on a copy of the viewport. fitWindow then rewrites the
 * size and origin of the real viewport.
 */
package zalsaro.zalsaro.commands;

import java.awt.Graphics;

import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Drag;

public class ZoomCommand extends E_Command implements E_Drag {
	private int mode;

	private E_Vt firstPoint;

	private E_Viewport windowViewport;

	public static final int CLEAR_SELECTION = 0;
	public static final int ZOOM_IN = 1;
	public static final int ZOOM_OUT = 2;
	public static final int ZOOM_WINDOW = 3;
	public static final int ZOOM_EXTENT = 4;

	public ZoomCommand(int mode) {
		super(mode == ZOOM_IN || mode == ZOOM_OUT || mode == ZOOM_EXTENT,
				mode != CLEAR_SELECTION, mode == ZOOM_WINDOW);
		this.mode = mode;
	}

	public void start(E_Desk desk, E_Control control, E_Display display) {
		switch (mode) {
		case CLEAR_SELECTION:
			control.setText(null);
			display.getDwg().setSelected(false);
			display.repaint();
			break;
		case ZOOM_IN:
			// -1 with cursor set gives factor 1/1.2, shrinking the size by about 17%; ZOOM_OUT's 1
			// gives 1.2.
			scaleViewport(display.getViewport(), -1, true);
			display.repaint();
			break;
		case ZOOM_OUT:
			scaleViewport(display.getViewport(), 1, true);
			display.repaint();
			break;
		case ZOOM_WINDOW:
			zoomWindow(control, display);
			break;
		case ZOOM_EXTENT:
			display.getDwg().findExtension(true, 0, display,
					display.getParameters(), display.getViewport());
			display.repaint();
			break;
		}
	}

	/**
	 * Moves the origin so that o ends up scale times farther from it. With origin 0, o at 10 and
	 * scale 1.25, 10·1.25 − 10 = 2.5 is inverted and added, leaving the origin at −2.5, which is
	 * 12.5 from o.
	 */
	public static void zoomAbout(E_Control control, E_Display display, E_Vt o,
			int wheel) {
		E_Viewport v = display.getViewport();
		double scale = scaleViewport(v, wheel, false);
		E_Vt vo = v.getOrigin(); 
		E_Vt tOrigin = new E_Vt(o);
		tOrigin.sub(vo);
		E_Vt cOrigin = new E_Vt(tOrigin);
		tOrigin.mul(scale);
		tOrigin.sub(cOrigin);
		tOrigin.invert();
		tOrigin.add(vo);
		vo.setCoordinates(tOrigin);
		display.repaint();
	}

	/**
	 * A zero wheel leaves the size unchanged. The factor grows linearly with the wheel count:
	 * wheel 2 without cursor gives 2.5, and wheel −2 gives 1/2.4. Negative counts always use 1.2,
	 * positive ones use 1.25 unless cursor is set.
	 */
	private static double scaleViewport(E_Viewport v, int wheel, boolean cursor) {
		if (wheel == 0)
			return 1.0;
		boolean inverse = wheel < 0;
		double factor = Math.abs(wheel * (inverse || cursor ? 1.2 : 1.25));
		if (inverse)
			factor = 1.0 / factor;
		v.setSize(v.getSize() * factor);
		return factor;
	}

	private void zoomWindow(E_Control control, E_Display display) {
		firstPoint = new E_Vt();
		if (!control.inputVt(Messages.getMessage("FIRST_POINT"), null, false, true,
				firstPoint, null))
			return;
		// A copy, so the preview in onDrawCursor can be fitted again and again without changing
		// the visible viewport.
		windowViewport = new E_Viewport(display.getViewport());
		E_Vt secondPoint = new E_Vt();
		if (!control.inputVt(Messages.getMessage("NEXT_POINT"), null, false, true,
				secondPoint, null, this))
			return;
		// Two equal points would give a zero size, so the view is left as it is.
		if (firstPoint.equals(secondPoint))
			return;
		// Makes the display's own viewport the target of the final fit.
		windowViewport = display.getViewport();
		fitWindow(secondPoint, display);
		display.repaint();
	}

	public void onDrawCursor(Graphics gr, E_Vt c, E_Display display) {
		// Draws the square that the fitted copy would show: its side equals the new size and it is
		// centred on the copy's origin.
		double halfSize = fitWindow(c, display) / 2.0;
		E_Vt[] vertices = new E_Vt[4];
		vertices[0] = new E_Vt(-halfSize, -halfSize, 0.0);
		vertices[1] = new E_Vt(-halfSize, halfSize, 0.0);
		vertices[2] = new E_Vt(halfSize, halfSize, 0.0);
		vertices[3] = new E_Vt(halfSize, -halfSize, 0.0);
		display.draw(gr, new E_Polygon(vertices), windowViewport
				.getViewTransformation(true, new E_Mt(), display.isYZInverted()));
	}

	/**
	 * Works in the display's view space. The window becomes a square whose side is the larger of
	 * the drag's width and height, anchored at the smaller x and y. For example, points (0,0) and
	 * (4,2) give side 4 and centre (2,2). The side divided by the viewport scale becomes the new
	 * size, which is also returned.
	 */
	private double fitWindow(E_Vt newPoint, E_Display display) {
		E_Mt mStart = display.getViewTransformation(false, new E_Mt());
		E_Vt p1 = new E_Vt(firstPoint);
		p1.transform(mStart);
		E_Vt p2 = new E_Vt(newPoint);
		p2.transform(mStart);
		double w = Math.abs(p1.getX() - p2.getX());
		double h = Math.abs(p1.getY() - p2.getY());
		double maxLength = w > h ? w : h;
		double size = maxLength / display.getViewport().getScale();
		windowViewport.setSize(size);
		double minX = p1.getX() > p2.getX() ? p2.getX() : p1.getX();
		double minY = p1.getY() > p2.getY() ? p2.getY() : p1.getY();
		double halfLength = maxLength / 2.0;
		E_Vt o = windowViewport.getOrigin();
		// The origin keeps its own view-space depth; only x and y are replaced before it is
		// transformed back.
		o.transform(mStart);
		o.setX(minX + halfLength);
		o.setY(minY + halfLength);
		o.transform(display.getViewTransformation(true, mStart));
		return size;
	}
}

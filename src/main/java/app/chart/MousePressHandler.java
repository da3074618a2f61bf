/*
 * Receives mouse presses and passes each event, along with the canvas stored at construction, to a
 * static Canvas method.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouse presses to the canvas.
 */
final class MousePressHandler extends MouseAdapter {
	private Canvas cd;

	MousePressHandler( Canvas cd ) {
		super();
		this.cd = cd;
	}
	
	@Override
	public final void mousePressed( MouseEvent evt ) {
		Canvas.access$6300(cd, evt);
	}
}

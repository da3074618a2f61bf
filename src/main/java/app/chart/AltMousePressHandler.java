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
final class AltMousePressHandler extends MouseAdapter {
	private Canvas cd;

	AltMousePressHandler( Canvas cd ) {
		super();
		this.cd = cd;
	}
	
	@Override
	public final void mousePressed( MouseEvent evt ) {
		Canvas.access$6200(cd, evt);
	}
}

/*
 * Passes each mouse press it receives, unchanged, to the owning Canvas's handleMousePress method.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MousePressRelay extends MouseAdapter {

    private Canvas owner;

    MousePressRelay(Canvas o) {
        owner = o;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
        owner.handleMousePress(event);
    }

}

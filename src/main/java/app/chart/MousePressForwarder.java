/*
 * Forwards each mouse press it receives, unchanged, to the owning Canvas's holdMouse method.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MousePressForwarder extends MouseAdapter {

    private Canvas owner;

    MousePressForwarder(Canvas o) {
        owner = o;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
        owner.holdMouse(event);
    }

}

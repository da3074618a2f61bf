/*
 * Forwards each mouse press, with the owning Canvas, to the static Canvas.access$3300 method;
 * other mouse events do nothing.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MousePressRelayY extends MouseAdapter {
    private Canvas owner;

    MousePressRelayY(Canvas owner) {
        this.owner = owner;
    }

    @Override
    public final void mousePressed(MouseEvent evt) {
        Canvas.access$3300(owner, evt);
    }
}

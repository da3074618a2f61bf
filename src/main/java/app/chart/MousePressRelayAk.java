/*
 * Forwards each mouse press, with the owning Canvas, to the static Canvas.access$1200 method;
 * other mouse events do nothing.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MousePressRelayAk extends MouseAdapter {
    private Canvas owner;

    MousePressRelayAk(Canvas owner) {
        this.owner = owner;
    }

    @Override
    public final void mousePressed(MouseEvent evt) {
        Canvas.access$1200(owner, evt);
    }
}

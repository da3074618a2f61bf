/*
 * Forwards each mouse press, with the owning Canvas, to the static Canvas.access$900 method; other
 * mouse events do nothing.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MousePressRelayAo extends MouseAdapter {
    private Canvas owner;

    MousePressRelayAo(Canvas owner) {
        this.owner = owner;
    }

    @Override
    public final void mousePressed(MouseEvent evt) {
        Canvas.access$900(owner, evt);
    }
}

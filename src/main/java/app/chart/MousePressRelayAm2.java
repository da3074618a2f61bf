/*
 * Forwards each mouse press, with the owning Canvas, to the static Canvas.access$1900 method;
 * other mouse events do nothing.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MousePressRelayAm2 extends MouseAdapter {
    private Canvas owner;

    MousePressRelayAm2(Canvas owner) {
        this.owner = owner;
    }

    @Override
    public final void mousePressed(MouseEvent evt) {
        Canvas.access$1900(owner, evt);
    }
}

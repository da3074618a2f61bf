/*
 * Forwards each mouse press, with the owning Canvas, to the static Canvas.access$2000 method;
 * other mouse events do nothing.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MousePressRelayAn2 extends MouseAdapter {
    private Canvas owner;

    MousePressRelayAn2(Canvas owner) {
        this.owner = owner;
    }

    @Override
    public final void mousePressed(MouseEvent evt) {
        Canvas.access$2000(owner, evt);
    }
}

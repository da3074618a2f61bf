/*
 * Forwards each key press, with the owning Canvas, to the static Canvas.access$4100 method.
 */
package app.chart;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyPressRelayW extends KeyAdapter {
    private Canvas owner;

    KeyPressRelayW(Canvas owner) {
        this.owner = owner;
    }

    @Override
    public final void keyPressed(KeyEvent evt) {
        Canvas.access$4100(owner, evt);
    }
}

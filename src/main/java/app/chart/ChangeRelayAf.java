/*
 * Forwards each Swing change event, with the owning Canvas, to the static Canvas.access$1100
 * method for processing.
 */
package app.chart;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ChangeRelayAf implements ChangeListener {
    private Canvas owner;

    ChangeRelayAf(Canvas owner) {
        this.owner = owner;
    }

    public final void stateChanged(ChangeEvent evt) {
        Canvas.access$1100(owner, evt);
    }
}

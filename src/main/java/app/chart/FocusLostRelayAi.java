/*
 * Forwards each focus loss, with the owning Canvas, to the static Canvas.access$700 method; focus
 * gain does nothing.
 */
package app.chart;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusLostRelayAi extends FocusAdapter {
    private Canvas owner;

    FocusLostRelayAi(Canvas owner) {
        this.owner = owner;
    }

    @Override
    public final void focusLost(FocusEvent evt) {
        Canvas.access$700(owner, evt);
    }
}

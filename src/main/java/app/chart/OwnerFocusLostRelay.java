/*
 * Focus listener that forwards each loss of focus, together with its Canvas, to the static
 * Canvas.onOwnerFocusLost handler.
 */
package app.chart;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class OwnerFocusLostRelay extends FocusAdapter {
    private Canvas owner;

    OwnerFocusLostRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void focusLost(FocusEvent event) { Canvas.onOwnerFocusLost(owner, event); }
}

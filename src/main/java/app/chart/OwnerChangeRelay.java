/*
 * Change listener that forwards each state change, together with its Canvas, to the static
 * Canvas.onOwnerChange handler.
 */
package app.chart;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class OwnerChangeRelay implements ChangeListener {
    private Canvas owner;

    OwnerChangeRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void stateChanged(ChangeEvent event) { Canvas.onOwnerChange(owner, event); }
}

/*
 * Change listener that forwards each spinner state change, together with its Canvas, to the static
 * Canvas.onSpinnerChange handler.
 */
package app.chart;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SpinnerChangeRelay implements ChangeListener {
    private Canvas owner;

    SpinnerChangeRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void stateChanged(ChangeEvent event) { Canvas.onSpinnerChange(owner, event); }
}

/*
 * Change listener that forwards each slider state change, together with its Canvas, to the static
 * Canvas.onSliderChange handler.
 */
package app.chart;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SliderChangeRelay implements ChangeListener {
    private Canvas owner;

    SliderChangeRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void stateChanged(ChangeEvent event) { Canvas.onSliderChange(owner, event); }
}

package app.chart;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Forwards wheel events to Canvas.onWheelMoved, passing the Canvas given at construction.
 */
final class WheelRelay implements MouseWheelListener {
    private Canvas owner;

    WheelRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent event) { Canvas.onWheelMoved(owner, event); }
}

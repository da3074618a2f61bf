/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onStatusPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class StatusPressRelay extends MouseAdapter {
    private Canvas owner;

    StatusPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onStatusPress(owner, event); }
}

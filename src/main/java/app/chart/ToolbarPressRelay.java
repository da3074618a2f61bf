/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onToolbarPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ToolbarPressRelay extends MouseAdapter {
    private Canvas owner;

    ToolbarPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onToolbarPress(owner, event); }
}

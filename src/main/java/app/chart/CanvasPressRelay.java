/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onCanvasPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CanvasPressRelay extends MouseAdapter {
    private Canvas owner;

    CanvasPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onCanvasPress(owner, event); }
}

/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onSlidePress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SlidePressRelay extends MouseAdapter {
    private Canvas owner;

    SlidePressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onSlidePress(owner, event); }
}

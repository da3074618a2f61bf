/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onSplitPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SplitPressRelay extends MouseAdapter {
    private Canvas owner;

    SplitPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onSplitPress(owner, event); }
}

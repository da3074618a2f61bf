/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onListPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ListPressRelay extends MouseAdapter {
    private Canvas owner;

    ListPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onListPress(owner, event); }
}

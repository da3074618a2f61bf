/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onTablePress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TablePressRelay extends MouseAdapter {
    private Canvas owner;

    TablePressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onTablePress(owner, event); }
}

/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onOwnerPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class OwnerPressRelay extends MouseAdapter {
    private Canvas owner;

    OwnerPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onOwnerPress(owner, event); }
}

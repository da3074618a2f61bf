/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onMenuPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MenuPressRelay extends MouseAdapter {
    private Canvas owner;

    MenuPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onMenuPress(owner, event); }
}

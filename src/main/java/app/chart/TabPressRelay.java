/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onTabPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TabPressRelay extends MouseAdapter {
    private Canvas owner;

    TabPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onTabPress(owner, event); }
}

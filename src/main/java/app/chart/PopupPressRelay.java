/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onPopupPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PopupPressRelay extends MouseAdapter {
    private Canvas owner;

    PopupPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onPopupPress(owner, event); }
}

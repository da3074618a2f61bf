/*
 * Mouse listener that routes three events to separate static Canvas handlers, each receiving the
 * stored Canvas. Entering calls onCanvasHoverEnter, exiting calls onCanvasHoverExit, and pressing
 * calls onCanvasHoverPress.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseHoverPressRelay extends MouseAdapter {
    private Canvas owner;

    MouseHoverPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mouseEntered(MouseEvent event) { Canvas.onCanvasHoverEnter(owner, event); }

    @Override
    public final void mouseExited(MouseEvent event) { Canvas.onCanvasHoverExit(owner, event); }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onCanvasHoverPress(owner, event); }
}

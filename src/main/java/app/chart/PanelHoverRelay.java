/*
 * Mouse listener that routes three events to separate static Canvas handlers, each receiving the
 * stored Canvas. Entering calls onPanelHoverEnter, exiting calls onPanelHoverExit, and pressing
 * calls onPanelHoverPress.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PanelHoverRelay extends MouseAdapter {
    private Canvas owner;

    PanelHoverRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mouseEntered(MouseEvent event) { Canvas.onPanelHoverEnter(owner, event); }

    @Override
    public final void mouseExited(MouseEvent event) { Canvas.onPanelHoverExit(owner, event); }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onPanelHoverPress(owner, event); }
}

/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onComboPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ComboPressRelay extends MouseAdapter {
    private Canvas owner;

    ComboPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onComboPress(owner, event); }
}

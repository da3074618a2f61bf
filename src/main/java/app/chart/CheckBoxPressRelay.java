/*
 * Mouse listener that forwards every press on the check box, with its Canvas, to the static
 * Canvas.onCheckBoxPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CheckBoxPressRelay extends MouseAdapter {
    private Canvas owner;

    CheckBoxPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onCheckBoxPress(owner, event); }
}

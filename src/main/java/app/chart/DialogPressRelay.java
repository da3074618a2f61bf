/*
 * Mouse listener that forwards every press, along with the Canvas given at construction, to the
 * static Canvas.onDialogPress handler.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DialogPressRelay extends MouseAdapter {
    private Canvas owner;

    DialogPressRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { Canvas.onDialogPress(owner, event); }
}

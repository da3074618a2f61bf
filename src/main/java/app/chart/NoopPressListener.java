/*
 * Mouse listener with an empty press handler; other mouse events keep the adapter's empty
 * defaults.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class NoopPressListener extends MouseAdapter {
    private Canvas owner;

    NoopPressListener(Canvas owner) { this.owner = owner; }

    @Override
    public final void mousePressed(MouseEvent event) { }
}

/*
 * Mouse adapter with an empty press handler; like the inherited handlers, it ignores each event.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class NoOpMouseAdapterAj extends MouseAdapter {
    private Canvas owner;

    NoOpMouseAdapterAj(Canvas owner) {
        this.owner = owner;
    }

    @Override
    public final void mousePressed(MouseEvent evt) {

    }
}

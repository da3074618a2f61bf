/*
 * Mouse adapter with an empty press handler; like the inherited handlers, it ignores events.
 */
package app.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class NoOpMouseAdapterX extends MouseAdapter {
    private Canvas owner;

    NoOpMouseAdapterX(Canvas owner) {
        this.owner = owner;
    }

    @Override
    public final void mousePressed(MouseEvent evt) {

    }
}

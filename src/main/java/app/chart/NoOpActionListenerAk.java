/*
 * Action listener with an empty handler, so each action event it receives is simply ignored.
 */
package app.chart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NoOpActionListenerAk implements ActionListener {
    private Canvas owner;

    NoOpActionListenerAk(Canvas owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent evt) {
    }
}

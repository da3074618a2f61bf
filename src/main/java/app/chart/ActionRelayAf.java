package app.chart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event from its component to the owning Canvas.
 */
final class ActionRelayAf implements ActionListener {
    private Canvas owner;

    ActionRelayAf(Canvas owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent evt) {
        Canvas.access$7300(owner, evt);
    }
}

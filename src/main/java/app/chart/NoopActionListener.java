/*
 * Action listener whose handler does nothing, so registering it adds no response to action events.
 */
package app.chart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NoopActionListener implements ActionListener {
    private Canvas owner;

    NoopActionListener(Canvas owner) { this.owner = owner; }

    @Override
    public final void actionPerformed(ActionEvent event) { }
}

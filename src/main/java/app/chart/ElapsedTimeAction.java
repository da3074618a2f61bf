/*
 * Swing timer action that writes the seconds since the start time, formatted by
 * Canvas.formatElapsed, into the owner's elapsed label.
 */
package app.chart;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ElapsedTimeAction extends AbstractAction {
    private long startTime;
    private ClusterRunTask parent;

    ElapsedTimeAction(ClusterRunTask parent, long start) {
        this.parent = parent;
        this.startTime = start;
    }

    public final void actionPerformed(ActionEvent evt) {
        long now = System.currentTimeMillis();
        // Integer division truncates: 3999 ms elapsed gives 3 seconds.
        long diff = (now - startTime) / 1000;
        parent.owner.elapsedLabel.setText(Canvas.formatElapsed(parent.owner, diff));
    }
}

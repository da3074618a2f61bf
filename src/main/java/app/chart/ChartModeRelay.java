/*
 * Forwards each action event, with the owning Canvas, to the static Canvas.onChartModeChange
 * handler for processing.
 */
package app.chart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ChartModeRelay implements ActionListener {
    private Canvas owner;

    ChartModeRelay(Canvas owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent evt) {
        Canvas.onChartModeChange(owner, evt);
    }
}

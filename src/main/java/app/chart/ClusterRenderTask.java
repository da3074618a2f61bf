/*
 * Draws one chart from a fixed set of rows into a fresh ChartRenderer sized to the owner's scroll
 * pane, then installs it in the owner's chart view and keeps its image in owner.chartImage.
 * owner.chartMode picks text, heatmap or line drawing, and every option is read from the owner's
 * current checkboxes and fields. Chart renders record the active thread count in
 * owner.threadCount, which a later task compares against to skip sets of 1000 or more rows.
 */
package app.chart;

import clustering.DataRow;

/**
 * Draws the given rows in the owner's current chart mode and shows the result.
 */
final class ClusterRenderTask implements Runnable {
    final Canvas owner;
    /**
     * Set true after a completed render; while it stays true, further run calls on this instance
     * draw nothing.
     */
    boolean done;

    private DataRow[] rows;

    public ClusterRenderTask(Canvas owner, DataRow[] rows) {
        this.owner = owner;
        done = false;
        this.rows = rows;
    }

    public final void run() {
        try {
            //skip large sets while more threads are active than after the last render
            if (Thread.activeCount() > owner.threadCount && rows.length >= 1000) {
                //ignore
            } else {
                // Reached when the skip test fails; e.g. with threadCount 5 and 6 active threads,
                // 1500 rows are skipped but 999 rows are drawn.
                while (!done) {
                    //create chartRenderer instance with existing chartsettings
                    final ChartRenderer renderer = new ChartRenderer(owner.settings);
                    // Leaves a 20-pixel margin: a 600 by 400 scroll pane gives a 580 by 380 chart.
                    renderer.setFixedSize(owner.chartScroll.getWidth() - 20, owner.chartScroll.getHeight() - 20);

                    // Modes 2, 3, 4 and 9 draw heatmaps, 5 and 7 line charts, 1 the row names; any
                    // other mode installs the renderer with nothing drawn.
                    switch (owner.chartMode) {
                        case 1:
                            String[] rowNames = new String[rows.length];

                            for (int i = 0; i < rowNames.length; i++) {
                                rowNames[i] = rows[i].getName();
                            }

                            renderer.renderText(rowNames, false);
                            break;
                        case 2:
                            // Throws NumberFormatException on a non-numeric min or max; the catch
                            // below reports it and nothing is shown.
                            renderer.drawHeatmap(rows, owner.chartMode, owner.scale, !owner.hideAssignmentsCheck.isSelected(), true, owner.commonScaleCheck.isSelected(), owner.reorderCheck.isSelected(), null, owner.minMaxCheck.isSelected(), Float.valueOf(owner.minField.getText()), Float.valueOf(owner.maxField.getText()));
                            break;
                        case 3:
                            renderer.drawHeatmap(rows, owner.chartMode, owner.scale, !owner.hideAssignmentsCheck.isSelected(), true, owner.commonScaleCheck.isSelected(), owner.reorderCheck.isSelected(), null, owner.minMaxCheck.isSelected(), Float.valueOf(owner.minField.getText()), Float.valueOf(owner.maxField.getText()));
                            break;
                        case 4:
                            renderer.drawHeatmap(rows, owner.chartMode, owner.scale, !owner.hideAssignmentsCheck.isSelected(), true, owner.commonScaleCheck.isSelected(), owner.reorderCheck.isSelected(), null, owner.minMaxCheck.isSelected(), Float.valueOf(owner.minField.getText()), Float.valueOf(owner.maxField.getText()));
                            break;
                        // Modes 5 and 7 differ only in the third argument, true for 5 and false
                        // for 7.
                        case 5:
                            renderer.drawLineChart(rows, owner.scale, true, owner.yAxisCheck.isSelected(), owner.axisLabels, owner.axisLabelSize, owner.averageLineCheck.isSelected(), owner.commonScaleCheck.isSelected());
                            break;
                        case 7:
                            renderer.drawLineChart(rows, owner.scale, false, owner.yAxisCheck.isSelected(), owner.axisLabels, owner.axisLabelSize, owner.averageLineCheck.isSelected(), owner.commonScaleCheck.isSelected());
                            break;
                        case 9:
                            // Only mode 9 passes markedRow; the other heatmaps pass null.
                            renderer.drawHeatmap(rows, owner.chartMode, owner.scale, !owner.hideAssignmentsCheck.isSelected(), true, owner.commonScaleCheck.isSelected(), owner.reorderCheck.isSelected(), owner.markedRow, owner.minMaxCheck.isSelected(), Float.valueOf(owner.minField.getText()), Float.valueOf(owner.maxField.getText()));
                            break;
                    }

                    //update number of threads
                    if (owner.chartMode != 1) {
                        // Text renders leave the count unchanged, so only chart renders move the
                        // baseline of the skip test.
                        owner.threadCount = Thread.activeCount();
                    }

                    owner.chartView.setChart(renderer);
                    owner.chartView.repaint();
                    owner.chartScroll.repaint();
                    owner.chartScroll.setViewportView(owner.chartView);
                    owner.chartScroll.repaint();

                    // Kept on the owner so the latest rendered image stays reachable after this
                    // task ends.
                    owner.chartImage = renderer.image;
                    done = true;
                }
            }
        } catch (Exception e) {
            // Any failure before setChart leaves the previous chart on screen; the message goes to
            // standard error only.
            System.err.println("Could not draw the chart: " + e);
        }
    }
}

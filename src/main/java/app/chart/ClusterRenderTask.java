package app.chart;

import clustering.DataRow;
import launch.ChartSettings;

/**
 * Draws the given clusters in the owner's current chart mode and shows the result.
 */
final class ClusterRenderTask implements Runnable {
    final Canvas owner;
    boolean done;

    private DataRow[] clusters;

    public ClusterRenderTask(Canvas owner, DataRow[] clusters) {
        this.owner = owner;
        done = false;
        this.clusters = clusters;
    }

    public final void run() {
        try {
            //skip large sets while more threads are active than after the last render
            if (Thread.activeCount() > owner.threadCount && clusters.length >= 1000) {
                //ignore
            } else {
                // Runs once, since done is set at the end of the first pass.
                while (!done) {
                    //create chartRenderer instance with existing chartsettings
                    final ChartRenderer renderer;
                    final ChartSettings chartSettings = owner.settings;
                    (renderer = new ChartRenderer(chartSettings)).setFixedSize(owner.chartScroll.getWidth() - 20, owner.chartScroll.getHeight() - 20);

                    // Mode 1 is text, 2-4 and 9 heatmaps, 5 and 7 line charts; other modes draw
                    // nothing but still install the renderer.
                    switch (owner.chartMode) {
                        case 1:
                            String[] tsv_clusters = new String[clusters.length];

                            for (int i = 0; i < tsv_clusters.length; i++) {
                                tsv_clusters[i] = clusters[i].getName();
                            }

                            renderer.renderText(tsv_clusters, false);
                            break;
                        case 2:
                            // Throws NumberFormatException on a non-numeric min or max; the catch
                            // below reports it and nothing is shown.
                            renderer.drawHeatmap(clusters, owner.chartMode, owner.scale, !owner.heatmapToggleCheck.isSelected(), true, owner.commonOptionCheck.isSelected(), owner.heatmapOptionCheck.isSelected(), null, owner.heatmapExtraCheck.isSelected(), Float.valueOf(owner.minField.getText()), Float.valueOf(owner.maxField.getText()));
                            break;
                        case 3:
                            renderer.drawHeatmap(clusters, owner.chartMode, owner.scale, !owner.heatmapToggleCheck.isSelected(), true, owner.commonOptionCheck.isSelected(), owner.heatmapOptionCheck.isSelected(), null, owner.heatmapExtraCheck.isSelected(), Float.valueOf(owner.minField.getText()), Float.valueOf(owner.maxField.getText()));
                            break;
                        case 4:
                            renderer.drawHeatmap(clusters, owner.chartMode, owner.scale, !owner.heatmapToggleCheck.isSelected(), true, owner.commonOptionCheck.isSelected(), owner.heatmapOptionCheck.isSelected(), null, owner.heatmapExtraCheck.isSelected(), Float.valueOf(owner.minField.getText()), Float.valueOf(owner.maxField.getText()));
                            break;
                        case 5:
                            // Modes 5 and 7 differ only in the third argument, true for 5 and
                            // false for 7.
                            renderer.drawLineChart(clusters, owner.scale, true, owner.lineOptionCheck.isSelected(), owner.s, owner.t, owner.lineExtraCheck.isSelected(), owner.commonOptionCheck.isSelected());
                            break;
                        case 7:
                            renderer.drawLineChart(clusters, owner.scale, false, owner.lineOptionCheck.isSelected(), owner.s, owner.t, owner.lineExtraCheck.isSelected(), owner.commonOptionCheck.isSelected());
                            break;
                        case 9:
                            // Only mode 9 passes optionalData; the other heatmaps pass null.
                            renderer.drawHeatmap(clusters, owner.chartMode, owner.scale, !owner.heatmapToggleCheck.isSelected(), true, owner.commonOptionCheck.isSelected(), owner.heatmapOptionCheck.isSelected(), owner.optionalData, owner.heatmapExtraCheck.isSelected(), Float.valueOf(owner.minField.getText()), Float.valueOf(owner.maxField.getText()));
                            break;
                    }

                    //update number of threads
                    if (owner.chartMode != 1) {
                        // Text mode does not update the count, so it does not change the skip
                        // threshold.
                        owner.threadCount = Thread.activeCount();
                    }

                    owner.chartView.setChart(renderer);
                    owner.chartView.repaint();
                    owner.chartScroll.repaint();
                    // The view is set again so the scroll pane picks up the new renderer's size.
                    owner.chartScroll.setViewportView(owner.chartView);
                    owner.chartScroll.repaint();

                    owner.chartImage = renderer.image;
                    // Only a render that reaches this point marks the task done.
                    done = true;
                }
            }
        } catch (Exception e) {
            System.err.println("Could not draw the chart: " + e);
        }
    }
}

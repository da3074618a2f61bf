/*
 * Runs one clustering pass and loads its results into the owning Canvas. run replaces
 * owner.settings, starts a one-second timer that shows elapsed time, copies the data file, output
 * folder and score option into the settings and calls Run.cluster. On success it fills the bounds,
 * tree, name list, output table and scale controls; otherwise it resets the owner.
 */
package app.chart;

import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.Timer;

import clustering.Clustering;
import launch.ChartSettings;
import launch.Run;

final class ClusterRunTask implements Runnable {
    final Canvas owner;
    Run runner;

    private Canvas frame;

    public ClusterRunTask(Canvas owner, Canvas frame) {
        this.owner = owner;
        this.frame = frame;
    }

    public final void run() {
        //cluster. capture settings
        owner.settings = new ChartSettings();
        owner.elapsedLabel.setText("00:00:00");

        //start elapsed timer
        final long start = System.currentTimeMillis();
        ElapsedTimeAction taskPerformer = new ElapsedTimeAction(this, start);

        // Fires every 1000 ms; each tick shows the whole seconds since start in the elapsed label.
        owner.timer = new Timer(1000, taskPerformer);
        owner.timer.start();

        owner.elapsedTitle.setEnabled(true);
        owner.statusButton.setEnabled(true);
        owner.statusButton.setText("Clustering");
        owner.progressTitle.setEnabled(true);

        runner = new Run();
        Canvas.clearRun(owner, owner.settings);

        //run clustering
        owner.settings.firstInput = owner.dataFileField.getText();
        owner.settings.secondInput = owner.outputFolderField.getText();
        owner.settings.optionSelected = owner.scoreCheck.isSelected();
        final Clustering result;

        // Both must be non-null: the block reads result.clusters and indexes settings.dataRows.
        if ((result = runner.cluster(owner.settings, true, frame)) != null && owner.settings.dataRows != null) {
            owner.clusters = result.clusters;
            owner.minField.setText(String.valueOf(frame.settings.minBound));
            owner.maxField.setText(String.valueOf(frame.settings.maxBound));
            frame.chartControls.setEnabled(true);
            frame.outputControls.setEnabled(true);

            Canvas.buildTree(frame, owner.clusters);
            String[] rowNames = new String[owner.settings.dataRows.length];

            for (int i = 0; i < owner.settings.dataRows.length; i++) {
                rowNames[i] = owner.settings.dataRows[i].getName();
            }

            // Sorted before filtering, so the combo lists names alphabetically; empty names sort
            // first and are skipped.
            Arrays.sort(rowNames);
            owner.nameCombo.removeAllItems();

            for (int i = 0; i < rowNames.length; i++) {
                //prevent adding a blank
                if (rowNames[i].length() > 0) {
                    owner.nameCombo.addItem(rowNames[i]);
                }
            }

            final JTree tree = new JTree(owner.treeRoot);
            frame.clusterTree.setModel(tree.getModel());

            owner.refreshView();

            // Width taken before refreshPanels so the frame can grow by the widening it causes;
            // e.g. maxWidth 800, panel 500 then 560, frame 700 gives width max(800 + 60, 700) =
            // 860.
            owner.previousPanelWidth = owner.contentPanel.getWidth();
            //force panels to refresh
            owner.refreshPanels();

            //resize cluster frame if required
            frame.setSize(Math.max(owner.maxWidth + Math.max(0, owner.contentPanel.getWidth() - owner.previousPanelWidth), frame.getWidth()), frame.getHeight());

            //store current max width
            if (owner.maxWidth < frame.getWidth()) {
                owner.maxWidth = frame.getWidth();
            }

            owner.reset();
            owner.tabs.setSelectedIndex(1);
            // Pixels per column, at least 1: a 600-pixel pane and 20 values give 600 / 25 = 24;
            // 200 values give 600 / 205 = 2.
            owner.scale = Math.max(1, owner.chartScroll.getWidth() / (5 + owner.settings.dataRows[0].getVector().length));
            owner.viewPanel.repaint();
            owner.chartScroll.repaint();
            // Rows 0 to 2 are filled on every success; rows 3 and 4 name graph files only when
            // graphCheck is selected, else they are blanked.
            owner.outputTable.getModel().setValueAt("Summary", 0, 0);
            owner.outputTable.getModel().setValueAt("html", 0, 1);
            owner.outputTable.getModel().setValueAt("Clusters", 1, 0);
            owner.outputTable.getModel().setValueAt("html", 1, 1);
            owner.outputTable.getModel().setValueAt("Clusters", 2, 0);
            owner.outputTable.getModel().setValueAt("text", 2, 1);

            if (Canvas.graphCheck.isSelected()) {
                owner.outputTable.getModel().setValueAt("Edges", 3, 0);
                owner.outputTable.getModel().setValueAt("text", 3, 1);
                owner.outputTable.getModel().setValueAt("Nodes", 4, 0);
                owner.outputTable.getModel().setValueAt("text", 4, 1);
            } else {
                owner.outputTable.getModel().setValueAt("", 3, 0);
                owner.outputTable.getModel().setValueAt("", 3, 1);
                owner.outputTable.getModel().setValueAt("", 4, 0);
                owner.outputTable.getModel().setValueAt("", 4, 1);
            }

            //refresh layout
            owner.outputTable.doLayout();

            //scale slider defaults to 1.0 with graph output, 0.5 without
            if (Canvas.graphCheck.isSelected()) {
                // Only the defaults 50 and 100 are swapped; any other slider value the user chose
                // is kept.
                if (owner.scaleSlider.getModel().getValue() == 50) {
                    owner.scaleSlider.setValue(100);
                    owner.scaleField.setText("1.0");
                }
            } else if (owner.scaleSlider.getModel().getValue() == 100) {
                owner.scaleSlider.setValue(50);
                owner.scaleField.setText("0.5");
            }
            // yScale is static, so this parsed value applies to every renderer drawn afterwards.
            ChartRenderer.yScale = Double.valueOf(owner.scaleField.getText());
        } else {
            // No result or no data rows: controls reset and the label shows zero time again.
            owner.reset();
            owner.elapsedLabel.setText("00:00:00");
        }
    }
}

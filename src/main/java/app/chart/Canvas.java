/*
 * Builds the clustering window's three tabs and sends each control's event through a relay, handed
 * the window, to a static handler that takes the window as its owner. Most chart controls end in
 * refreshView, which gathers the rows of the clusters selected in the tree, or every loaded row,
 * and renders them on a new thread. The fields settings, clusters, treeRoot, chartMode and
 * markedRow are the state these handlers and the tasks share; settings and clusters stay null
 * until a run fills them, and refreshView draws nothing before then. The chart and output panels
 * start disabled.
 */
package app.chart;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import clustering.Cluster;
import clustering.DataRow;
import launch.ChartSettings;

/**
 * The main window: a data file is clustered on the Input tab, its clusters are browsed as charts
 * on the Clusters tab, and the Output tab lists the files a run writes.
 */
public final class Canvas extends JFrame {

    /** The chart modes of the mode combo, in its order. */
    private static final int[] CHART_MODES = {1, 2, 3, 4, 5, 7, 9};

    /** Read by Run when it writes the outputs, so it exists before any window does. */
    public static JCheckBox graphCheck = new JCheckBox("graph output");

    /**
     * The run's settings; refreshView reads dataRows from it and indexes them by each cluster
     * member's number.
     */
    ChartSettings settings;
    /**
     * Cluster i matches the tree root's child at index i, because buildTree adds one child per
     * cluster in array order; refreshView relies on that to map a selected node back to its
     * cluster.
     */
    Cluster[] clusters;
    /**
     * buildTree only replaces this field, while clearRun also installs the new root as the tree's
     * model.
     */
    DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode("Clusters");
    /**
     * Null until something assigns a timer; reset stops it only when it is set.
     */
    Timer timer;
    /**
     * CanvasTest waits for this reference to change to know that a render has finished.
     */
    BufferedImage chartImage;
    /**
     * The name chosen in nameCombo; only chart mode 9 uses it, so a new choice redraws only in
     * that mode.
     */
    String markedRow;
    /**
     * chartMode starts at 2, which is CHART_MODES[1], the same heatmap entry the constructor
     * selects in the combo; in the heatmap the test expects a height of rows times scale times
     * yScale, plus one scale for the header.
     */
    int chartMode = 2, scale = 10, axisLabels = 5, axisLabelSize = 6;
    // high enough that the first render of a large set is not skipped
    int threadCount = Integer.MAX_VALUE;
    int maxWidth, previousPanelWidth;

    /**
     * Tab indices follow the order the constructor adds them: 0 Input, 1 Clusters, 2 Output; the
     * test expects 1 selected after a run.
     */
    final JTabbedPane tabs = new JTabbedPane();

    // Input tab
    final JTextField dataFileField = new JTextField(30);
    final JTextField outputFolderField = new JTextField(30);
    final JCheckBox scoreCheck = new JCheckBox("score against class labels");
    /**
     * reset sets it to Ready and disables it, including once at construction.
     */
    final JButton statusButton = new JButton("Ready");
    /**
     * Range 0 to 100; clearRun zeroes it at the start of each run.
     */
    public final JProgressBar progress = new JProgressBar(0, 100);
    final JLabel elapsedLabel = new JLabel("00:00:00");
    final JLabel elapsedTitle = new JLabel("Elapsed");
    final JLabel progressTitle = new JLabel("Progress");

    // Clusters tab
    final JPanel contentPanel = new JPanel(new BorderLayout());
    /**
     * Several clusters may be selected at once, and refreshView draws the rows of all of them
     * together.
     */
    final JTree clusterTree = new JTree(treeRoot);
    final JPanel viewPanel = new JPanel(new BorderLayout());
    final JPanel chartControls = new ControlPanel();
    /**
     * Its seven entries line up index for index with the seven CHART_MODES, so a new entry needs a
     * matching mode there or onChartModeChange indexes past the array.
     */
    final JComboBox chartModeCombo = new JComboBox(new String[] {"text", "heatmap", "grayscale heatmap",
        "white to blue heatmap", "red lines", "coloured lines", "heatmap marking the chosen row"});
    final JComboBox nameCombo = new JComboBox();
    final JCheckBox hideAssignmentsCheck = new JCheckBox("hide assignments");
    final JCheckBox commonScaleCheck = new JCheckBox("common scale");
    final JCheckBox reorderCheck = new JCheckBox("reorder rows");
    final JCheckBox minMaxCheck = new JCheckBox("use min/max");
    final JCheckBox yAxisCheck = new JCheckBox("y axis");
    final JCheckBox averageLineCheck = new JCheckBox("average line");
    final JTextField minField = new JTextField("0", 5);
    final JTextField maxField = new JTextField("1", 5);
    /**
     * The slider holds the y scale times 100 in 1 to 200; its start of 50 matches scaleField's
     * 0.5.
     */
    final JSlider scaleSlider = new JSlider(1, 200, 50);
    final JTextField scaleField = new JTextField("0.5", 4);
    final ChartPanel chartView;
    final JScrollPane chartScroll;

    // Output tab
    final JPanel outputControls = new ControlPanel();
    /**
     * Five rows by two columns: column 0 names an output and column 1 its format, and the test
     * expects unused rows to hold an empty name.
     */
    final JTable outputTable = new JTable(new NonEditableTableModel(this, new Object[5][2], new Object[] {"Output", "Format"}));

    public Canvas() {
        super("Clustering");
        // The 1 by 1 blank image gives chartView something to show before any run has rendered.
        ChartRenderer blank = new ChartRenderer();
        blank.image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        chartView = new ChartPanel(blank);
        chartScroll = new JScrollPane(chartView);

        JPanel fields = new JPanel(new GridLayout(0, 2));
        fields.add(new JLabel("Data file"));
        fields.add(dataFileField);
        fields.add(new JLabel("Output folder (may be empty)"));
        fields.add(outputFolderField);
        fields.add(scoreCheck);
        fields.add(graphCheck);
        JButton clusterButton = new JButton("Cluster");
        fields.add(clusterButton);
        JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT));
        status.add(statusButton);
        status.add(progressTitle);
        status.add(progress);
        status.add(elapsedTitle);
        status.add(elapsedLabel);
        JPanel input = new JPanel(new BorderLayout());
        input.add(fields, BorderLayout.NORTH);
        input.add(status, BorderLayout.SOUTH);

        // Two rows with as many columns as needed, so the fourteen controls added below lay out
        // seven to a row.
        chartControls.setLayout(new GridLayout(2, 0));
        chartControls.add(chartModeCombo);
        chartControls.add(hideAssignmentsCheck);
        chartControls.add(commonScaleCheck);
        chartControls.add(reorderCheck);
        chartControls.add(minMaxCheck);
        chartControls.add(yAxisCheck);
        chartControls.add(averageLineCheck);
        chartControls.add(nameCombo);
        chartControls.add(new JLabel("min"));
        chartControls.add(minField);
        chartControls.add(new JLabel("max"));
        chartControls.add(maxField);
        chartControls.add(scaleSlider);
        chartControls.add(scaleField);
        viewPanel.add(chartControls, BorderLayout.NORTH);
        viewPanel.add(chartScroll, BorderLayout.CENTER);
        contentPanel.add(new JScrollPane(clusterTree), BorderLayout.WEST);
        contentPanel.add(viewPanel, BorderLayout.CENTER);

        outputControls.setLayout(new BorderLayout());
        // the table and its header sit in the panel itself, so that they follow its enabled state
        outputControls.add(outputTable.getTableHeader(), BorderLayout.NORTH);
        outputControls.add(outputTable, BorderLayout.CENTER);

        tabs.addTab("Input", input);
        tabs.addTab("Clusters", contentPanel);
        tabs.addTab("Output", outputControls);
        getContentPane().add(tabs);

        // Done before the listeners are added, so it triggers no redraw; index 1 agrees with
        // chartMode's starting value of 2.
        chartModeCombo.setSelectedIndex(1);
        clusterButton.addActionListener(new ClusterButtonRelay(this));
        chartModeCombo.addActionListener(new ChartModeRelay(this));
        nameCombo.addActionListener(new NameChoiceRelay(this));
        hideAssignmentsCheck.addActionListener(new HideAssignmentsRelay(this));
        commonScaleCheck.addActionListener(new CommonScaleRelay(this));
        reorderCheck.addActionListener(new ReorderRowsRelay(this));
        minMaxCheck.addActionListener(new UseMinMaxRelay(this));
        yAxisCheck.addActionListener(new YAxisRelay(this));
        averageLineCheck.addActionListener(new AverageLineRelay(this));
        minField.addActionListener(new MinFieldRelay(this));
        maxField.addActionListener(new MaxFieldRelay(this));
        scaleField.addActionListener(new ScaleFieldRelay(this));
        scaleSlider.addChangeListener(new SliderChangeRelay(this));
        clusterTree.addTreeSelectionListener(new TreeSelectionGuard(this));

        // ControlPanel passes the state to every child, so all chart and output controls start
        // disabled.
        chartControls.setEnabled(false);
        outputControls.setEnabled(false);
        // No timer exists yet, so this only puts the status controls into their idle state.
        reset();
        setSize(1000, 700);
    }

    public static void main(String[] args) {
        // The window is built and shown on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Canvas canvas = new Canvas();
                canvas.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                canvas.setVisible(true);
            }
        });
    }

    /** Ends a run: stops the elapsed timer and disables the running controls. */
    final void reset() {
        if (timer != null) {
            timer.stop();
        }
        statusButton.setText("Ready");
        statusButton.setEnabled(false);
        elapsedTitle.setEnabled(false);
        progressTitle.setEnabled(false);
    }

    /** Draws the rows of the clusters selected in the tree, or all rows when none is. */
    final void refreshView() {
        // Nothing can be drawn before a run has loaded rows and produced clusters.
        if (settings == null || settings.dataRows == null || clusters == null) {
            return;
        }
        ArrayList rows = new ArrayList();
        TreePath[] paths = clusterTree.getSelectionPaths();
        for (int i = 0; paths != null && i < paths.length; i++) {
            // getIndex returns -1 for a node that is not a child of the current root, such as the
            // root itself, and the loop below then adds no rows for that path.
            int index = treeRoot.getIndex((DefaultMutableTreeNode) paths[i].getLastPathComponent());
            for (int m = 0; index >= 0 && m < clusters[index].members.size(); m++) {
                // Each member's text is a row index, so a member printing as 12 adds dataRows[12].
                rows.add(settings.dataRows[Integer.valueOf(clusters[index].members.get(m).toString())]);
            }
        }
        // Selecting nothing or only the root leaves the list empty, and then every row is drawn.
        DataRow[] chartRows = rows.isEmpty() ? settings.dataRows : (DataRow[]) rows.toArray(new DataRow[rows.size()]);
        // Each call starts its own render thread, so quick successive changes can have several
        // renders running at once.
        new Thread(new ClusterRenderTask(this, chartRows)).start();
    }

    final void refreshPanels() {
        // Both panels are revalidated after their children change; repainting the outer one
        // repaints the inner one with it.
        contentPanel.revalidate();
        viewPanel.revalidate();
        contentPanel.repaint();
    }

    /** Seconds as HH:MM:SS. */
    static String formatElapsed(Canvas owner, long seconds) {
        // Integer division gives each part, e.g. 3725 seconds: 3725 / 3600 = 1, 3725 / 60 = 62 and
        // 62 % 60 = 2, 3725 % 60 = 5, so 01:02:05; hours past 99 simply print more digits.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Clears the previous run's tree, names and progress. */
    static void clearRun(Canvas owner, ChartSettings settings) {
        owner.treeRoot = new DefaultMutableTreeNode("Clusters");
        owner.clusterTree.setModel(new DefaultTreeModel(owner.treeRoot));
        owner.nameCombo.removeAllItems();
        owner.progress.setValue(0);
    }

    /** Builds the tree: one child of the root for each cluster. */
    static void buildTree(Canvas owner, Cluster[] clusters) {
        owner.treeRoot = new DefaultMutableTreeNode("Clusters");
        for (int i = 0; i < clusters.length; i++) {
            // Labels count from one while child indices count from zero, e.g. clusters[0] with 12
            // members becomes child 0 labelled "Cluster 1 (12 rows)".
            owner.treeRoot.add(new DefaultMutableTreeNode("Cluster " + (i + 1) + " (" + clusters[i].members.size() + " rows)"));
        }
    }

    static void onTreeSelection(Canvas owner, TreePath[] paths) {
        owner.refreshView();
    }

    static void onSliderChange(Canvas owner, ChangeEvent event) {
        // The slider's integer is divided by 100, e.g. 75 becomes 0.75, both for the text field
        // and for ChartRenderer.yScale, a static field and so one value for every renderer.
        owner.scaleField.setText(String.valueOf(owner.scaleSlider.getValue() / 100.0));
        ChartRenderer.yScale = owner.scaleSlider.getValue() / 100.0;
        owner.refreshView();
    }

    // the Cluster button
    static void onClusterButton(Canvas owner, ActionEvent event) {
        // The run gets its own thread so that the event thread is not blocked while clustering.
        new Thread(new ClusterRunTask(owner, owner)).start();
    }

    // the chart-mode combo
    static void onChartModeChange(Canvas owner, ActionEvent event) {
        // The combo index picks the mode, e.g. index 5, coloured lines, gives mode 7.
        owner.chartMode = CHART_MODES[owner.chartModeCombo.getSelectedIndex()];
        owner.refreshView();
    }

    // the name list, whose row mode 9 marks
    static void onNameChoice(Canvas owner, ActionEvent event) {
        owner.markedRow = (String) owner.nameCombo.getSelectedItem();
        if (owner.chartMode == 9) {
            owner.refreshView();
        }
    }

    // the scale field: the slider takes its value and redraws
    static void onScaleEnter(Canvas owner, ActionEvent event) {
        // Rounds to hundredths, e.g. 0.456 becomes 46, and the slider's model clamps to 1 to 200,
        // so 3.5 gives 200; text that is not a number throws NumberFormatException and the slider
        // keeps its value.
        owner.scaleSlider.setValue((int) Math.round(Double.parseDouble(owner.scaleField.getText()) * 100));
    }

    // the six chart checks and Enter in the min and max fields redraw
    static void onHideAssignments(Canvas owner, ActionEvent event) { owner.refreshView(); }
    static void onCommonScale(Canvas owner, ActionEvent event) { owner.refreshView(); }
    static void onReorderRows(Canvas owner, ActionEvent event) { owner.refreshView(); }
    static void onUseMinMax(Canvas owner, ActionEvent event) { owner.refreshView(); }
    static void onYAxis(Canvas owner, ActionEvent event) { owner.refreshView(); }
    static void onAverageLine(Canvas owner, ActionEvent event) { owner.refreshView(); }
    static void onMinEnter(Canvas owner, ActionEvent event) { owner.refreshView(); }
    static void onMaxEnter(Canvas owner, ActionEvent event) { owner.refreshView(); }

    // Relays that no control of this window raises: declared so that they compile, and not
    // registered on any control.
    static void access$700(Canvas owner, EventObject event) { }
    static void access$800(Canvas owner, EventObject event) { }
    static void access$900(Canvas owner, EventObject event) { }
    static void access$1000(Canvas owner, EventObject event) { }
    static void access$1100(Canvas owner, EventObject event) { }
    static void access$1200(Canvas owner, EventObject event) { }
    static void access$1400(Canvas owner, EventObject event) { }
    static void access$1900(Canvas owner, EventObject event) { }
    static void access$2000(Canvas owner, EventObject event) { }
    static void access$3000(Canvas owner, EventObject event) { }
    static void access$3300(Canvas owner, EventObject event) { }
    static void access$3400(Canvas owner, EventObject event) { }
    static void access$3500(Canvas owner, EventObject event) { }
    static void access$3600(Canvas owner, EventObject event) { }
    static void access$3700(Canvas owner, EventObject event) { }
    static void access$3800(Canvas owner, EventObject event) { }
    static void access$3900(Canvas owner, EventObject event) { }
    static void access$4000(Canvas owner, EventObject event) { }
    static void access$4100(Canvas owner, EventObject event) { }
    static void access$5500(Canvas owner, EventObject event) { }
    static void access$5600(Canvas owner, EventObject event) { }
    static void access$5700(Canvas owner, EventObject event) { }
    static void access$6000(Canvas owner, EventObject event) { }
    static void access$6100(Canvas owner, EventObject event) { }
    static void access$6200(Canvas owner, EventObject event) { }
    static void access$6300(Canvas owner, EventObject event) { }
    static void access$6700(Canvas owner, EventObject event) { }
    static void access$6900(Canvas owner, EventObject event) { }
    static void access$7400(Canvas owner, EventObject event) { }
    static void access$7500(Canvas owner, EventObject event) { }
    static void access$7600(Canvas owner, EventObject event) { }
    static void access$7700(Canvas owner, EventObject event) { }
    static void onCanvasHoverEnter(Canvas owner, EventObject event) { }
    static void onCanvasHoverExit(Canvas owner, EventObject event) { }
    static void onCanvasHoverPress(Canvas owner, EventObject event) { }
    static void onCanvasPress(Canvas owner, EventObject event) { }
    static void onCheckBoxPress(Canvas owner, EventObject event) { }
    static void onComboPress(Canvas owner, EventObject event) { }
    static void onDialogPress(Canvas owner, EventObject event) { }
    static void onEditorFocusLost(Canvas owner, EventObject event) { }
    static void onListPress(Canvas owner, EventObject event) { }
    static void onMenuPress(Canvas owner, EventObject event) { }
    static void onOwnerChange(Canvas owner, EventObject event) { }
    static void onOwnerFocusLost(Canvas owner, EventObject event) { }
    static void onOwnerPress(Canvas owner, EventObject event) { }
    static void onPanelHoverEnter(Canvas owner, EventObject event) { }
    static void onPanelHoverExit(Canvas owner, EventObject event) { }
    static void onPanelHoverPress(Canvas owner, EventObject event) { }
    static void onPopupPress(Canvas owner, EventObject event) { }
    static void onScrollHoverEnter(Canvas owner, EventObject event) { }
    static void onScrollHoverExit(Canvas owner, EventObject event) { }
    static void onScrollHoverPress(Canvas owner, EventObject event) { }
    static void onSlidePress(Canvas owner, EventObject event) { }
    static void onSpinnerChange(Canvas owner, EventObject event) { }
    static void onSplitPress(Canvas owner, EventObject event) { }
    static void onStatusPress(Canvas owner, EventObject event) { }
    static void onTabPress(Canvas owner, EventObject event) { }
    static void onTablePress(Canvas owner, EventObject event) { }
    static void onToolbarPress(Canvas owner, EventObject event) { }
    static void onWheelMoved(Canvas owner, EventObject event) { }
    final void handleMousePress(EventObject event) { }
    final void holdMouse(EventObject event) { }

    /** A panel whose children follow it when it is enabled or disabled. */
    private static final class ControlPanel extends JPanel {
        @Override
        public final void setEnabled(boolean enabled) {
            // Only direct children are changed; a nested panel passes the state on only if it
            // overrides setEnabled as well.
            super.setEnabled(enabled);
            for (Component child : getComponents()) {
                child.setEnabled(enabled);
            }
        }
    }
}

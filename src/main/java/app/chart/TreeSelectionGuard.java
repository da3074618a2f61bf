/*
 * Filters selection events from the Canvas cluster tree before they reach Canvas.onTreeSelection,
 * which receives all selected paths at once. Each early return silently drops the event.
 */
package app.chart;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

// Forwards the selection only when a non-root node directly under the model root is selected.
final class TreeSelectionGuard implements TreeSelectionListener {
    private Canvas owner;

    TreeSelectionGuard(Canvas owner) { this.owner = owner; }

    @Override
    public final void valueChanged(TreeSelectionEvent event) {
        // The cast assumes the tree is built from DefaultMutableTreeNode instances; a cleared
        // selection yields null.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) owner.clusterTree.getLastSelectedPathComponent();
        if (selectedNode == null) return;
        if (selectedNode.isRoot()) return;

        DefaultTreeModel model = (DefaultTreeModel) owner.clusterTree.getModel();
        TreePath[] paths;
        // Selection paths are fetched again because the handler needs every selected path, not
        // only the last one.
        if ((paths = owner.clusterTree.getSelectionPaths()) == null) return;

        // Only the first selected path's parent is compared with the root, so later paths pass
        // through unchecked.
        TreeNode parent = (TreeNode) paths[0].getParentPath().getLastPathComponent();
        if (model.getRoot() != parent) return;

        Canvas.onTreeSelection(owner, paths);
    }
}

/*
 * Table model over the given rows and column names; isCellEditable reads a two-entry all-false
 * array, so no cell accepts edits.
 */
package app.chart;

import javax.swing.table.DefaultTableModel;

final class NonEditableTableModel extends DefaultTableModel {
    private boolean[] editable = {
        false, false
    };

    NonEditableTableModel(Canvas owner, Object[][] rows, Object[] columns) {
        super(rows, columns);
    }

    @Override
    public final boolean isCellEditable(int row, int column) {
        return editable[column];
    }
}

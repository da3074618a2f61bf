/*
 * Table model built from given rows and column names whose cells all refuse editing. Columns 0 and
 * 1 both map to false.
 */
package app.chart;

import javax.swing.table.DefaultTableModel;

final class EditableColumnTableModel extends DefaultTableModel {
    private boolean[] editableColumns;

    EditableColumnTableModel(Canvas owner, Object[][] rows, Object[] columnNames) {
        super(rows, columnNames);
        // One flag per column, so the array only covers a two-column table.
        editableColumns = new boolean[]{false, false};
    }

    @Override
    public final boolean isCellEditable(int row, int column) {
        return editableColumns[column];
    }
}

/*
 * Focus listener that forwards each loss of focus, together with its Canvas, to the static
 * Canvas.onEditorFocusLost handler.
 */
package app.chart;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class EditorFocusLostRelay extends FocusAdapter {
    private Canvas owner;

    EditorFocusLostRelay(Canvas owner) { this.owner = owner; }

    @Override
    public final void focusLost(FocusEvent event) { Canvas.onEditorFocusLost(owner, event); }
}

/*
 * Key listener whose keyPressed handler is empty, so key presses produce no response here.
 */
package app.chart;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class NoopKeyListener extends KeyAdapter {
    private Canvas owner;

    NoopKeyListener(Canvas owner) { this.owner = owner; }

    @Override
    public final void keyPressed(KeyEvent event) { }
}

package app.chart;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A JPanel that shows the image of a ChartRenderer.
 */
public final class ChartPanel extends JPanel {
    /**
     * The chart's image must be rendered before the panel is built or reset, because its size is
     * read at once.
     */
    private ChartRenderer chart;

    /**
     * Create a new panel showing the given chart's image.
     */
    public ChartPanel(ChartRenderer chart) {
        super();
        this.chart = chart;
        setPreferredSize( new Dimension( chart.image.getWidth(), chart.image.getHeight() ) );
        setDoubleBuffered(true);
        repaint();
    }

    /**
     * Called by Swing when the panel is painted.
     */
    @Override
    public final void paintComponent( Graphics g ) {
        // Only the current image is drawn, at the top left; a new rendering appears after a
        // repaint.
        g.drawImage(chart.image, 0, 0, this );
    }

    public final void setChart( ChartRenderer chart ){
    	this.chart = chart;
    	setPreferredSize( new Dimension( chart.image.getWidth(), chart.image.getHeight() ) );
    	repaint();
    }
    
}

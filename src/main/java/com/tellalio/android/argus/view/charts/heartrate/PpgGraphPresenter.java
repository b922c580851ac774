/*
 * Sets up the GraphView found in a given view to show a sampled waveform. The constructor finds
 * the graph, then fixes the x-axis to 0–100 with scrolling but no zooming, lets the y-axis bounds
 * adjust to the data, and hides labels and grid. Each addSeries call trims the sample list and
 * adds it to that graph as a white line.
 */
package com.tellalio.android.argus.view.charts.heartrate;

import android.graphics.Color;
import android.view.View;

import com.tellalio.android.argus.R;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.List;

public class PpgGraphPresenter {

    private GraphView graph;


    public PpgGraphPresenter(View view) {
        graph = (GraphView) view.findViewById(R.id.graph_view);

        initViewPort();
        initGrid();
    }

    private void initViewPort() {
        Viewport graphViewport = graph.getViewport();
        
        graphViewport.setScrollable(true);
		graphViewport.setScalable(false);
		graphViewport.setXAxisBoundsManual(true);
        graphViewport.setMinX(0);
        graphViewport.setMaxX(100);

        graphViewport.setYAxisBoundsManual(true);
        graphViewport.setYAxisBoundsStatus(Viewport.AxisBoundsStatus.AUTO_ADJUSTED);

    }

    private void initGrid() {
        GridLabelRenderer gridLabelRenderer = graph.getGridLabelRenderer();

        gridLabelRenderer.setHorizontalLabelsVisible(false);
        gridLabelRenderer.setVerticalLabelsVisible(false);

        gridLabelRenderer.setGridStyle(GridLabelRenderer.GridStyle.NONE);
    }

    /**
     * Returns how many leading samples to plot: the index of the first sample with magnitude above
     * 5.0, minus 15. A result under 60 falls back to the full size, and so does an early index
     * that would give a negative count. Example: a first bad sample at 100 gives 85, but one at 70
     * gives 55, so the full list is kept.
     */
    private int sizeOfUsableWaveform(List<Number> waveform) {
        int length = waveform.size();
        for (int i = 0; i < length; i++) {
            double yVal = waveform.get(i).doubleValue();
            // cut the waveform shortly before the first out-of-range sample,
            // unless too little would be left
            if (Math.abs(yVal) > 5.0) {
                length = (i - 15);
                if (length < 60)
                    length = waveform.size();
                break;
            }
        }
        return length;
    }

    /**
     * Samples are placed at x = index × 0.5357, so the fixed 0–100 window first shows about 187
     * samples, and the rest are reached by scrolling.
     */
    public void addSeries(List<Number> waveformY) {
        final double waveformScale = 0.5357;
        int length = sizeOfUsableWaveform(waveformY);
        DataPoint[] generateData = new DataPoint[length];

        for (int i = 0; i < generateData.length; i++) {
            generateData[i] = new DataPoint(i * waveformScale, waveformY.get(i).doubleValue());
        }
        LineGraphSeries<DataPoint> series = new LineGraphSeries<>(generateData);
        series.setColor(Color.WHITE);

        graph.addSeries(series);
    }
}

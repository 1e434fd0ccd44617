/*
 * Stand-in for the MPAndroidChart renderer (not served): only what Summary calls. The chart views
 * keep the data they are given and draw nothing.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
    }
}

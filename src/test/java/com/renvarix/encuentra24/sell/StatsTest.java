/*
 * Opens the car price statistics from the categories tab. A search without a make must be refused
 * with an error on the make spinner. After a make is picked, the first point of the price chart
 * must carry the expected price.
 */
package com.renvarix.encuentra24.sell;

import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.testing.LoggedInTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Market price statistics of cars, from the category browser. */
public class StatsTest extends LoggedInTestCase {

    @Test
    public void carPricesNeedAMakeAndShowTheirChart() {
        startLoggedIn();
        host.tapText("Categorias");
        host.tapText("Autos");
        host.tapText("Title stats autos");
        Spinner make = host.top().findViewById(R.id.sp_units);
        host.tapText("Buscar");
        // The error sits on the spinner's selected view, which is read as a TextView.
        assertEquals("Error field required: Marca", ((android.widget.TextView) make.getSelectedView()).getError().toString());

        // Position 1 is the first entry after position 0; here it selects Toyota.
        make.setSelection(1);
        host.settle();
        host.tapText("Buscar");
        LineChart chart = host.top().findViewById(R.id.chart_stats);
        // The chart has no data until the search answers, so the wait is on getData.
        host.waitFor("the chart", () -> chart.getData() != null);
        assertTrue(shows("Toyota"));
        assertEquals(14500f, chart.getData().getDataSets().get(0).getEntries().get(0).getY(), 0f);
    }
}

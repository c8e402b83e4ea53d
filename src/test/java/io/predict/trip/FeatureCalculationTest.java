/*
 * Checks the summary statistics that ResultCalculations produces for each feature: min, max, mean,
 * quartiles, median, count and sample standard deviation. stats puts the values under one feature
 * name in the order given and returns that feature's JSON object from calculateResult.
 */
package io.predict.trip;

import org.json.JSONObject;
import org.junit.Test;

import io.predict.SdkTestCase;
import io.predict.sdk.detection.feature_calculation.ResultCalculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FeatureCalculationTest extends SdkTestCase {

    private static JSONObject stats(String feature, Double... values) throws Exception {
        ResultCalculations calculations = new ResultCalculations();
        for (Double value : values) calculations.put(feature, value);
        return calculations.calculateResult().getJSONObject(feature);
    }

    @Test
    public void statisticsOfAnUnorderedSampleInterpolateBetweenRanks() throws Exception {
        // Sorted, the sample is 1, 2, 4, 8 with a mean of 15 / 4 = 3.75. The 25 % rank is 0.25 × 3
        // = 0.75, giving 1 + 0.75 × 1 = 1.75. The 50 % rank is 1.5, giving 3. The 75 % rank is
        // 2.25, giving 4 + 0.25 × 4 = 5.
        JSONObject x = stats("x", 8.0, 2.0, 1.0, 4.0);
        assertEquals(1.0, x.getDouble("min"), 1e-9);
        assertEquals(8.0, x.getDouble("max"), 1e-9);
        assertEquals(3.75, x.getDouble("mean"), 1e-9);
        assertEquals(1.75, x.getDouble("25%"), 1e-9);
        assertEquals(3.0, x.getDouble("50%"), 1e-9);
        assertEquals(5.0, x.getDouble("75%"), 1e-9);
        assertEquals(3.0, x.getDouble("median"), 1e-9);
        assertEquals(4, x.getInt("count"));
        // The squared deviations from 3.75 are 7.5625, 3.0625, 0.0625 and 18.0625, which add up to
        // 28.75.
        assertEquals(Math.sqrt(28.75 / 3), x.getDouble("std"), 1e-9); // sample deviation, n - 1
    }

    @Test
    public void smallSamples() throws Exception {
        // An odd sample is sorted and its middle value, 2, is taken.
        assertEquals(2.0, stats("odd", 3.0, 1.0, 2.0).getDouble("median"), 1e-9);

        JSONObject one = stats("one", 7.0);
        assertEquals(7.0, one.getDouble("median"), 1e-9);
        assertEquals(7.0, one.getDouble("mean"), 1e-9);
        assertEquals(7.0, one.getDouble("25%"), 1e-9); // no neighbour rank: the value itself

        JSONObject none = stats("none", (Double) null); // a sensor registered, no reading yet
        // The null value is not counted, so count is 0 and the statistics come out as JSON null.
        assertEquals(0, none.getInt("count"));
        assertTrue(none.isNull("min") && none.isNull("mean") && none.isNull("median") && none.isNull("75%"));
    }
}

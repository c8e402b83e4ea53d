/*
 * Groups values by header string into FeatureCalculation objects and turns them into a JSON object
 * that maps each header to an object of statistic keys. put registers a header even for a null
 * value, so a header that has no values still shows up, with null for each statistic and 0 for
 * count. calculateResult builds a new resultJson on each call and sorts each feature before
 * querying it. isEqual compares two such results, statistic by statistic, within a fixed
 * tolerance.
 */
package io.predict.sdk.detection.feature_calculation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCalculations {

    private JSONObject resultJson;
    private static final double TOLERANCE = 0.0000001;

    /**
     * Sets both which statistics are computed and which ones isEqual compares.
     */
    private static Calculation[] calculations = {
            Calculation.MAX, Calculation.MIN, Calculation.MEAN, Calculation.PERCENTILE_25, Calculation.PERCENTILE_75, Calculation.PERCENTILE_50, Calculation.MEDIAN, Calculation.COUNT, Calculation.STD,
    };

    HashMap<String, FeatureCalculation> mHashData ;


    public ResultCalculations(){
        mHashData = new HashMap<String, FeatureCalculation>();
    }

    /**
     * The headers only size the map; no entry is created until put is called.
     */
    ResultCalculations(ArrayList<String> headers){
        mHashData = new HashMap<String, FeatureCalculation>(headers.size());
    }

    public void put(String header, Double value){
        if( !mHashData.containsKey(header) ) mHashData.put(header, new FeatureCalculation());
        if(value != null) mHashData.get(header).put(value);
    }

    /**
     * Sorting here is what makes the order-based statistics in FeatureCalculation valid.
     */
    public synchronized JSONObject calculateResult(){
        resultJson =  new JSONObject();

        for (Map.Entry<String, FeatureCalculation> entry : mHashData.entrySet()) {
            FeatureCalculation featureCalculation = entry.getValue();
            featureCalculation.sort();
            for (Calculation calculation : calculations) {
                putValue(entry.getKey(), calculation, featureCalculation.get(calculation));
            }
        }
        return resultJson;
    }

    /**
     * Merges into the header's existing object, so all statistics end up under one key; a null
     * value is stored as JSONObject.NULL so the key is still present.
     */
    private synchronized void putValue(String header, Calculation calculated,  Double value){
        JSONObject headerObject = resultJson.optJSONObject(header);

        if(headerObject == null)
            headerObject = new JSONObject();

        try {
            headerObject.put(calculated.key(), ( value != null ) ? value : JSONObject.NULL );
            resultJson.put( header, headerObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads resultJson, so it needs calculateResult to have run; a missing header or key gives
     * NaN.
     */
    private synchronized double getValue(String header, Calculation calculated){

        JSONObject headerObject = resultJson.optJSONObject(header);
        Double defaultValue = Double.NaN;
        if( headerObject == null){
            return defaultValue;
        }
        return headerObject.optDouble(calculated.key(), defaultValue);
    }

    /**
     * Skips the "time" header, headers missing on either side, and statistics whose expected value
     * is NaN, since optDouble gives NaN when a key is missing or not numeric. An expected 2.0
     * accepts results strictly between 1.9999999 and 2.0000001, and a NaN result fails both
     * comparisons. With nothing left to compare it returns true.
     */
    public static boolean isEqual(JSONObject expectedResult, JSONObject resultJson, ArrayList<String> header) {
        boolean isEqual = false;
        for(String head : header){
            if(head.equals("time")){
                continue;
            }
            JSONObject resultHeadDetail = resultJson.optJSONObject(head);
            JSONObject expectedHeadDetail = expectedResult.optJSONObject(head);
            if(resultHeadDetail!=null && expectedHeadDetail!=null) {
                for (Calculation key : calculations) {
                    Double result = resultHeadDetail.optDouble(key.key());
                    Double expected = expectedHeadDetail.optDouble(key.key());
                    if (expected.equals(Double.NaN))
                        continue;
                    Double expectedFloor = expected - TOLERANCE;
                    Double expectedCeiling = expectedHeadDetail.optDouble(key.key()) + TOLERANCE;
                    isEqual = result > expectedFloor && result < expectedCeiling;
                    if (!isEqual)
                        return false;
                }
            }
        }
       return true;
    }


}

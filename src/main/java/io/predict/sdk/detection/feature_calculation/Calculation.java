/*
 * Names the statistics computed for each feature and gives each the string key under which it is
 * stored in the result JSON; PERCENTILE_50 and MEDIAN are kept apart and get different keys.
 */
package io.predict.sdk.detection.feature_calculation;

public enum  Calculation {
        PERCENTILE_25,
        PERCENTILE_50,
        PERCENTILE_75,
        MAX,
        MIN,
        MEAN,
        MEDIAN,
        COUNT,
        STD;

        /**
         * Every declared constant has a case, so the trailing empty string is never returned for
         * them.
         */
        public String key (){
        switch (this) {
        case PERCENTILE_25:
            return "25%";
        case PERCENTILE_50:
            return "50%";
        case PERCENTILE_75:
            return "75%";
        case MAX:
            return "max";
        case MIN:
            return "min";
        case MEAN:
            return "mean";
        case MEDIAN:
            return "median";
        case COUNT:
            return "count";
        case STD:
            return "std";
        }
        return "";
    }

}

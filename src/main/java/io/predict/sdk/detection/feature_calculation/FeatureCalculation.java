/*
 * Keeps one feature's values in a list together with a running sum, which put and remove update
 * side by side, and get(Calculation) sends each statistic to its helper. Min, max, percentiles and
 * median read positions in the list, so they hold only after sort() has ordered it, as
 * ResultCalculations does before it queries. The mean uses the running sum, while the standard
 * deviation works out its own mean and skips NaN values. With no data every statistic is null
 * except COUNT, which is 0, and an exception inside a statistic is printed and returned as null.
 */
package io.predict.sdk.detection.feature_calculation;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Collects the values of one feature and computes statistics over them.
 */
public class FeatureCalculation{


    private ArrayList<Double> mData = new ArrayList<Double>();
    private Double mSum = 0.0;

    FeatureCalculation(){}

    public void put(Double d){
        mData.add(d);
        mSum = mSum + d;
    }

    /**
     * ArrayList.remove(Object) drops only the first value equal to d.
     */
    public void remove(Double d){
        mData.remove(d);
        mSum = mSum - d;
    }

    /**
     * An index out of range gives NaN rather than null or an exception.
     */
    public Double get(int idx){
        if(idx>=0 && idx<mData.size()) return mData.get(idx);
        return Double.NaN;
    }

    public int getCount(){
        return mData.size();
    }

    synchronized void sort(){
        try {
            Collections.sort(mData);
        }
        catch (Exception ex){

        }
    }

    /**
     * Rank is p*(n-1)+1, one-based, interpolated between neighbours; for sorted [10,20,30,40] at
     * 75: 0.75*3+1 = 3.25, index 2, fraction 0.25, so 30 + 0.25*10 = 32.5.
     */
    private Double getSamplePercentileUsingLinearInterpolationForPercent(int percent) {
        Double result = null;

        if(getCount()>0){

            double percentilePercent = percent / 100.0f;
            double correspondingRankPosition = percentilePercent * (getCount()-1) + 1;
            double integralPart = Math.floor(correspondingRankPosition);
            double fractionalPart = correspondingRankPosition % 1;


            // With a single value there is no index+1, and the value itself is the result.
            int index = (int) (integralPart - 1);
            double valIndex = mData.get(index);
            // At the last rank there is no next value, so the fraction is multiplied by zero.
            double valIndexPlus1 = index + 1 < getCount() ? mData.get(index+1) : valIndex;

            result = valIndex + (fractionalPart * (valIndexPlus1 - valIndex));

        }
        return result;
    }

    /**
     * Needs sorted data; for [10,20,30,40] the middle pair at indexes 1 and 2 gives (20+30)/2 =
     * 25, and for an odd count the single middle value is returned.
     */
    private Double getSampleMedian() {
        Double result = null;

        if (getCount()==0){
            result = null;
        }
        else if (getCount() % 2 == 0) {
            int lowerIdx = getCount()/ 2 - 1;
            int upperIdx = getCount() / 2;
            result = (get(lowerIdx) + get(upperIdx)) / 2.0;

        } else {
            int idx = getCount() / 2;
            result =  mData.get(idx);
        }
        return result;
    }

    // Sample standard deviation (divides by n - 1), ignoring NaN values.
    private Double getStd() {
        Double result = null;
        Double sum = 0.0;
        // The mean is taken over the non-NaN values as well.
        Double mean = 0.0;
        int values = 0;
        for (Double data : mData) {
            if(!Double.isNaN(data)) {
                mean += data;
                values++;
            }
        }
        // When every value is NaN this is 0.0/0, which is NaN, but count below stays -1 and the
        // result is null.
        mean = mean / values;

        // Starting at -1 leaves count at the number of non-NaN values minus one. A single value
        // gives 0/0, which is NaN; no value gives null.
        int count = -1;
        for (Double data : mData) {
            if(!Double.isNaN(data)) {
                sum += Math.pow((data - mean), 2);
                count++;
            }
        }
        // Example: [2,4] has mean 3, squared deviations summing to 2, count 1, giving sqrt(2),
        // about 1.414.
        if (count >= 0) result = Math.sqrt(sum / count);

        return  result;
    }

    /**
     * The first and last entries are the minimum and maximum only after sort().
     */
    public Double getMin(){
        Double result = null;
        if(getCount()>0) result = mData.get(0);
        return result;
    }
    public Double getMax(){
        Double result = null;
        if(getCount()>0) result =  mData.get(getCount() - 1);
        return result;
    }

    /**
     * The running sum includes every value put, so one NaN makes the mean NaN, whereas getStd
     * skips NaN values.
     */
    private Double getMean(){
        Double result = null;
        if (getCount()>0) result = mSum / getCount();
        return result ;
    }


    /*
    * @return Calculated value of values, null if no data is present.
    */
    public Double get (Calculation calculated){

        try {
            switch (calculated) {
                case PERCENTILE_25:
                    return getSamplePercentileUsingLinearInterpolationForPercent(25);
                case PERCENTILE_75:
                    return getSamplePercentileUsingLinearInterpolationForPercent(75);
                case PERCENTILE_50:
                    return getSamplePercentileUsingLinearInterpolationForPercent(50);
                case MAX:
                    return getMax();
                case MIN:
                    return getMin();
                case MEAN:
                    return getMean();
                case MEDIAN:
                    return getSampleMedian();
                case COUNT:
                    // Counts NaN entries too.
                    return (double) mData.size();
                case STD:
                    return getStd();
            }
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return null;
    }
}

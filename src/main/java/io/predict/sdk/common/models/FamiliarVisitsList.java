/*
 * ArrayList of FamiliarVisit used as the Gson target type, with a comparator that puts the most
 * frequent place first and breaks ties by longer average duration.
 */
package io.predict.sdk.common.models;

import java.util.ArrayList;
import java.util.Comparator;

public class FamiliarVisitsList extends ArrayList<FamiliarVisit> {

	public static class FamiliarVisitsComparator implements
			Comparator<FamiliarVisit> {
		@Override
		public int compare(FamiliarVisit lhs, FamiliarVisit rhs) {

			if (lhs.getFrequency() == rhs.getFrequency()) {
				return compareDescending(lhs.getAvgDuration(), rhs.getAvgDuration());
			} else {
				return compareDescending(lhs.getFrequency(), rhs.getFrequency());
			}

		}

		/**
		 * Returns -1 when lhs is larger, so a sort using it orders values from largest to
		 * smallest.
		 */
		public int compareDescending(long lhs, long rhs) {
			if (lhs > rhs) {
				return -1;
			} else if (lhs < rhs) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}

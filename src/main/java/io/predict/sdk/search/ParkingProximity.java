/*
 * Scores whether a vehicle is circling in search of parking from a stream of GPS fixes. A single
 * shared instance keeps a three-fix window of headings. Each accurate fix with a bearing goes
 * through locationChanged, which fills that window first. After that, addHopOrStop classifies the
 * fix as a hop (a sharp or accumulated turn) or a stop (a slow halt away from the previous stop),
 * and predict trims old or distant hops and stops and sums weighted points against a threshold.
 * Results are exposed through the static DECISION and HOPS_STOPS strings and the peek-time and
 * search-point getters.
 */
package io.predict.sdk.search;

import android.location.Location;

import io.predict.sdk.common.Log;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.parkingzones.ClusterItem;
import io.predict.testapp.parkybot.PBRecorder;

import java.util.ArrayList;
import java.util.List;

public class ParkingProximity {

	/**
	 * Display text rewritten by every scoring pass in which hops outnumber stops, and restored by
	 * reset().
	 */
	public static String DECISION = "Waiting For enough data";

	/**
	 * Hop and stop counts after the latest trim, written as "hops - stops".
	 */
	public static String HOPS_STOPS = "0-0";

	private static final int LIMITED_LIST_SIZE = 3;
	private static final int VEHICLE_TURN_AGGREGATED_THRESHOLD = 90;
	private static final int VEHICLE_TURN_THRESHOLD = 70;
	private static final int HOP_MAX_DISTANCE = 600;
	private static final int STOP_MAX_DISTANCE = 400;
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private static final long HOP_MAX_AGE = 10 * 60 * 1000;

	public static final float RELATIVE_DISTANCE_BASE_VALUE = 1000;
	public static final float ABSOLUTE_DISTANCE_BASE_VALUE = 1200;
	public static final float DUPLICATE_STOP_THRESHOLD = 100;
	public static final float DUPLICATE_HOP_THRESHOLD = 20;
	public static final float CIRCLING_BONUS_BASE_VALUE = 300;
	public static final float HOME_ZONE_BONUS_BASE_VALUE = 400;
	public static final float SPEED_BONUS_BASE_VALUE = 40;
	public static final float ACCURACY_BASE_VALUE = 30;

	public static final float HOP_COUNT_MULTIPLIER = 1.5f;
	public static final float RELATIVE_DISTANCE_MULTIPLIER = 0.0055f;
	public static final float ABSOLUTE_DISTANCE_MULTIPLIER = 0.006f;
	public static final float CIRCLING_BONUS_MULTIPLIER = 0.05f;
	public static final float HOME_ZONE_BONUS_MULTIPLIER = 0.01f;
	public static final float SPEED_BONUS_MULTIPLIER = 0.25f;
	public static final float MPS_TO_KMH_MULTIPLIER = 3.6f;

	/**
	 * predict returns true above this total, and logs the breakdown of any total above 80.
	 */
	public static final float SEARCH_PREDICTION_THRESHOLD = 100;

	public static final float STOP_PREDICTION_THRESHOLD = 5;
	public static final float MAX_CIRCLING_BONUS = 40;
	public static final float MAX_SPEED_BONUS = 40;

	private static ParkingProximity instance;
	/**
	 * The last three fixes, used for the steady heading and the average speed.
	 */
	private LimitedLocationList mDirections;

	/**
	 * Signed small turns since the last hop, up to three of them.
	 */
	private LimitedLocationList mDirectionsDelta;

	private ArrayList<Location> hops;
	private ArrayList<Location> stops;
	/**
	 * Set when a stop is recorded and cleared once the window is moving again, so one halt yields
	 * one stop.
	 */
	private boolean userStill = false;
	/**
	 * Anchor for the 100 m duplicate-stop test; the first usable fix becomes the initial anchor.
	 */
	private Location mLastStop;
	/**
	 * Time search was first detected; zero until then and after resetSearchMeasureMetrics.
	 */
	private long mPeekTime;
	private long mFinalSearchStartTime;
	private double mCurrentSearchPoints;

	public static synchronized ParkingProximity getInstance() {
		if (instance == null) {
			instance = new ParkingProximity();
		}
		return instance;
	}

	private ParkingProximity() {
		mDirections = new LimitedLocationList(LIMITED_LIST_SIZE);
		mDirectionsDelta = new LimitedLocationList(LIMITED_LIST_SIZE);
		hops = new ArrayList<Location>();
		stops = new ArrayList<Location>();
		mFinalSearchStartTime = 0;
		mCurrentSearchPoints = 0;
		mPeekTime = 0;
	}

	public long getPeekTime() {
		return mPeekTime;
	}

	public long getFinalSearchStartTime() {
		return mFinalSearchStartTime;
	}

	public double getCurrentSearchPoints() {
		return mCurrentSearchPoints;
	}

	/**
	 * Reports a detection only while Store says no search is running, and then stamps the search
	 * start time in Store.
	 */
	public boolean testLocationChanged(Location newLocation) {
		if (locationChanged(newLocation)
				&& !Store.getInstance().isAlreadySearching()) {
			Store dataStore = Store.getInstance();
			dataStore.setLastSearchTime(System.currentTimeMillis());
			return true;
		}
		return false;
	}

	public boolean locationChanged(Location newLocation) {
		boolean searching = false;
		// Fixes worse than 30 m accuracy are ignored, and so is a bearing of exactly 0.0, which is
		// also what Location reports when it has no bearing.
		if (newLocation.getAccuracy() > ACCURACY_BASE_VALUE) {
			return searching;
		}
		double newDirection = newLocation.getBearing();
		if (newDirection == 0.0) {
			return searching;
		}
		if (null == mLastStop) {
			mLastStop = newLocation;
		}

		// The first three usable fixes only fill the window and never score.
		if (mDirections.size() < LIMITED_LIST_SIZE) {
			mDirections.add(new CustomLocation(newLocation, newDirection));
			return searching;
		}
		addHopOrStop(newLocation);
		boolean isSearchDetected = predict(newLocation, hops, stops);
		// Only the first detection sets the peek time.
		if (isSearchDetected && mPeekTime == 0) {
			mPeekTime = System.currentTimeMillis();
		}
		return isSearchDetected;
	}

	private void addHopOrStop(Location newLocation) {

		double newDirection = newLocation.getBearing();
		double steadyDirection = mDirections.averageBearing();
		double deltaDirection = getDeltaDirection(newDirection, steadyDirection);

		// getAverageSpeed divides by the window limit of 3, so speeds of 6, 6 and 2 km/h give 14 /
		// 3 ≈ 4.7 and count as stopped.
		if (mDirections.getAverageSpeed() < 5) {
			Utils.print(String.format("LOG:DISTANCE %f ",
					mLastStop.distanceTo(newLocation)));
			if (!userStill
					&& mLastStop.distanceTo(newLocation) > DUPLICATE_STOP_THRESHOLD) {
				mLastStop = newLocation;
				if (hops.size() == 0 && stops.size() == 0) {
					mFinalSearchStartTime = System.currentTimeMillis();
				}
				stops.add(newLocation);
				Log.writeHopStop(newLocation, mDirections.getAverageSpeed(), 0,
						false, newLocation.getProvider());
				userStill = true;
			}
		} else {

			userStill = false;

			// A turn over 70° is a hop at once; neutralize restarts the heading window at the new
			// bearing and the turn history is cleared, so the same turn is not counted again.
			if (deltaDirection > VEHICLE_TURN_THRESHOLD) {
				if (hops.size() == 0 && stops.size() == 0) {
					mFinalSearchStartTime = System.currentTimeMillis();
				}
				hops.add(newLocation);
				Log.writeHopStop(newLocation, deltaDirection, steadyDirection,
						true, newLocation.getProvider());
				mDirections.neutralize(new CustomLocation(newLocation,
						newDirection));
				mDirectionsDelta.clear();
			} else {
				// The sign is the turn's direction, clockwise positive also across north, so small
				// turns in opposite directions cancel in the total.
				if ((newDirection - steadyDirection + 360) % 360 < 180) {
					mDirectionsDelta.add(new CustomLocation(newLocation,
							deltaDirection));
				} else {
					mDirectionsDelta.add(new CustomLocation(newLocation,
							-deltaDirection));
				}
				// Gentle turns add up: +35, +30 and +30 give 95, which exceeds 90 and makes a hop,
				// while +35, -30, +30 gives only 35.
				double total = Math.abs(mDirectionsDelta.getTotal());
				if (total > VEHICLE_TURN_AGGREGATED_THRESHOLD) {
					if (hops.size() == 0 && stops.size() == 0) {
						mFinalSearchStartTime = System.currentTimeMillis();
					}
					hops.add(newLocation);
					Log.writeHopStop(newLocation, -deltaDirection,
							steadyDirection, true, newLocation.getProvider());
					mDirections.neutralize(new CustomLocation(newLocation,
							newDirection));
					mDirectionsDelta.clear();
				}
			}
		}
		// The stored direction is the turn size, but averageBearing reads each fix's own bearing,
		// so the steady heading still follows real bearings.
		mDirections.add(new CustomLocation(newLocation, deltaDirection));
	}

	/**
	 * Drops hops older than ten minutes or farther than 600 m from the current fix, and stops
	 * older than ten minutes or farther than 400 m; a fix failing both tests is listed twice,
	 * which removeAll absorbs.
	 */
	private void trim(Location location, List<Location> hops,
			List<Location> stops) {
		ArrayList<Location> removeList = new ArrayList<Location>(10);
		if (hops.size() > 0) {
			for (Location oldLocation : hops) {
				long timeInterval = timeIntervalSinceNow(oldLocation.getTime());
				if (timeInterval < -HOP_MAX_AGE) {
					removeList.add(oldLocation);
				}
				float distance = oldLocation.distanceTo(location);
				if (distance > HOP_MAX_DISTANCE) {
					removeList.add(oldLocation);
				}
			}
			hops.removeAll(removeList);
			removeList.clear();
		}
		if (stops.size() > 0) {
			for (Location oldLocation : stops) {
				long timeInterval = timeIntervalSinceNow(oldLocation.getTime());
				if (timeInterval < -HOP_MAX_AGE) {
					removeList.add(oldLocation);
				}
				float distance = oldLocation.distanceTo(location);
				if (distance > STOP_MAX_DISTANCE) {
					removeList.add(oldLocation);
				}
			}
			stops.removeAll(removeList);
			hops.removeAll(removeList);
			removeList.clear();
		}
	}
	

	
	/**
	 * Trims the history, then sums points: hops plus 1.5 per stop, plus distance, circling,
	 * home-zone and speed bonuses. For example, 3 hops and 1 stop give 4.5 points, and a speed of
	 * 20 km/h adds (40 - 20) * 3 * 0.25 = 15.
	 */
	@SuppressWarnings("unused")
	private boolean predict(Location location, List<Location> hops,
			List<Location> stops) {

		trim(location, hops, stops);

		ParkingProximity.HOPS_STOPS = hops.size() + " - " + stops.size();

		double points = 0;
		float speed = ParkingProximity.getSpeedKmH(location.getSpeed());
		String log = "";
		int hopCount = hops.size();
		int stopCount = stops.size();

		// With no more hops than stops, points stay 0 and the result is false.
		if (hopCount - stopCount > 0) {
			double hopStopPoints = (hopCount + HOP_COUNT_MULTIPLIER * stopCount);
			points += hopStopPoints;
			double circlingBonus = 0;
			double relativePoints = 0;
			double absolutePoints = 0;
			int circlingCount = 0;
			// Walks consecutive hop pairs. A pair 200 m apart adds (1000 - 200) * 0.0055 = 4.4,
			// and an earlier hop 500 m from the current fix adds (1200 - 500) * 0.006 = 4.2.
			// Beyond 1000 m or 1200 m these terms turn negative, and the last hop is never
			// measured against the current fix.
			for (int outerIndex = 0, innerIndex = 1; innerIndex < hopCount; ++outerIndex, ++innerIndex) {
				Location loc1 = hops.get(outerIndex);
				Location loc2 = hops.get(innerIndex);
				float distance = loc1.distanceTo(loc2);
				relativePoints += ((RELATIVE_DISTANCE_BASE_VALUE - distance) * RELATIVE_DISTANCE_MULTIPLIER);
				distance = location.distanceTo(loc1);
				absolutePoints += ((ABSOLUTE_DISTANCE_BASE_VALUE - distance) * ABSOLUTE_DISTANCE_MULTIPLIER);
				if (distance < CIRCLING_BONUS_BASE_VALUE) {
					circlingCount++;
					// A hop 100 m away adds (300 - 100) * 0.05 = 10.
					circlingBonus += ((CIRCLING_BONUS_BASE_VALUE - distance) * CIRCLING_BONUS_MULTIPLIER);
				}
			}
			// Circling counts only with at least two hops within 300 m, and is capped at 40.
			if (circlingCount < 2) {
				circlingBonus = 0;
			} else {
				circlingBonus = (circlingBonus > MAX_CIRCLING_BONUS) ? MAX_CIRCLING_BONUS
						: circlingBonus;
			}
			points += relativePoints;
			points += absolutePoints;
			points += circlingBonus;

			double homeZoneBonus = 0;
			ArrayList<ClusterItem> zones = Store
					.getInstance().getZones();
			if (zones != null) {
				for (ClusterItem zone : zones) {
					float distance = zone.getAggregatedCentre().distanceTo(
							location);
					if (distance < HOME_ZONE_BONUS_BASE_VALUE) {
						// Scaled by the hop count and the zone's own multiplier.
						homeZoneBonus += (HOME_ZONE_BONUS_BASE_VALUE - distance)
								* hopCount * zone.getZoneMultiplier();
					}
				}
			}
			// While recording is enabled the bonus is left out of the total but still shown in
			// DECISION.
			if (!PBRecorder.getInstance().isRecordingEnabled()){
				points += homeZoneBonus;
			}

			// Capped at 40 but not floored, so above 40 km/h this term subtracts.
			double speedBonus = (SPEED_BONUS_BASE_VALUE - speed) * hopCount
					* SPEED_BONUS_MULTIPLIER;
			speedBonus = (speedBonus > MAX_SPEED_BONUS) ? MAX_SPEED_BONUS
					: speedBonus;
			points += speedBonus;

			DECISION = String.format(
					"locs:%.1f" + ", rlt:%.1f" + ", abs:%.1f" + ", crc:%.1f"
							+ ", homezones:%.1f" + ", speed:%.1f" + ", points:%.1f",
					hopStopPoints, relativePoints, absolutePoints,
					circlingBonus, homeZoneBonus, speedBonus, points);
			log = String.format("%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f",
					hopStopPoints, relativePoints, absolutePoints,
					circlingBonus, homeZoneBonus, speedBonus, points);
		}
		
		if (points > (SEARCH_PREDICTION_THRESHOLD - 20)) {
			Log.writeSearchProximity(log, location.getProvider());
		}
		mCurrentSearchPoints = points;
		Log.writeSearchingPoints("SearchingPoints," + mCurrentSearchPoints);
		return points > SEARCH_PREDICTION_THRESHOLD;
	}

	/**
	 * Gives the smaller angle between two headings, truncated to whole degrees: 350 and 10 give
	 * |340| % 360 = 340, and then 360 - 340 = 20.
	 */
	private double getDeltaDirection(double direction, double steadyDirection) {
		int delta = (int) Math.abs(direction - steadyDirection) % 360;
		return delta > 180 ? (360 - delta) : delta;
	}

	/**
	 * Clears the history; mLastStop, mPeekTime and mCurrentSearchPoints are kept.
	 */
	public void reset() {
		mDirections.clear();
		mDirectionsDelta.clear();
		userStill = false;
		hops.clear();
		stops.clear();
		ParkingProximity.DECISION = "Waiting For enough data";
		ParkingProximity.HOPS_STOPS = "0-0";
		mFinalSearchStartTime = 0;
	}
	
	public void resetSearchMeasureMetrics() {
		mPeekTime = 0;
		mFinalSearchStartTime = 0;
		mCurrentSearchPoints = 0;
	}

	/**
	 * Negative for past timestamps, e.g. a fix 11 minutes old gives -660000.
	 */
	public long timeIntervalSinceNow(long timeStamp) {
		return timeStamp - System.currentTimeMillis();
	}

	/**
	 * 10 m/s gives 36 km/h.
	 */
	public static float getSpeedKmH(float speed) {
		return speed * MPS_TO_KMH_MULTIPLIER;
	}

	/**
	 * Fixed-capacity list in which add drops the oldest entry once the limit is reached.
	 */
	public class LimitedLocationList extends ArrayList<CustomLocation> {
		private static final long serialVersionUID = 3984375476864582792L;
		int mLimit;

		public LimitedLocationList(int limit) {
			mLimit = limit;
		}

		@Override
		public boolean add(CustomLocation newLocation) {
			if (size() >= mLimit)
				remove(0);
			return super.add(newLocation);
		}

		/**
		 * Unwraps each bearing next to the previous one before averaging, so 350, 10 and 20 become
		 * 350, 370 and 380, averaging 366.7, and wrap back to 6.7.
		 */
		public double averageBearing() {
			final int count = size();
			double average = 0;
			if (count > 1) {
				double angle = get(0).getLocation().getBearing();
				average = angle;
				for (int i = 1; i < count; i++) {
					double delta = get(i).getLocation().getBearing() - angle;
					if (delta < -180) {
						angle = angle + delta + 360;
					} else if (delta > 180) {
						angle = angle + delta - 360;
					} else {
						angle = angle + delta;
					}
					average += angle;
				}
				average = average / count;
				if (average >= 360) {
					return average - 360;
				} else if (average < 0) {
					return average + 360;
				}
			} else if (count > 0) {
				average = get(count - 1).getLocation().getBearing();
			}
			return average;
		}

		/**
		 * Sums the stored direction values, which are signed turns for mDirectionsDelta.
		 */
		public double getTotal() {
			double total = 0;
			for (CustomLocation loc : this) {
				total += loc.getDirection();
			}
			return total;
		}

		/**
		 * Restarts the window with only this entry.
		 */
		public void neutralize(CustomLocation myLocation) {
			clear();
			add(myLocation);
		}

		/**
		 * Divides by the limit rather than the current size, so a part-filled window reads slower
		 * than its fixes.
		 */
		@SuppressWarnings("unused")
		public double getAverageSpeed() {
			double speedSum = 0;
			for (CustomLocation loc : this) {
				speedSum += loc.getSpeedKmH();
			}
			return speedSum / mLimit;
		}
	}

}

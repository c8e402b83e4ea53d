/*
 * Learns a user's recurring places from visits and tells which home or work zone a location falls
 * in. didVisit loads the saved JSON list through Settings into mFamiliarVisits, merges the visit
 * into the stored place within 100 m or appends a new one, then writes the list back and drops the
 * cached state. The zone lookups reparse the saved JSON on each call, rank home-flagged or other
 * places with FamiliarVisitsComparator, and accept a top place only if it has been seen at least
 * five times. Exceptions inside their try blocks become null or an OTHER zone.
 */
package io.predict.sdk.common.models;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import io.predict.PIOZone;
import io.predict.sdk.common.ParkingLocation;
import io.predict.sdk.detection.Settings;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

public class FamiliarVisits {

	/**
	 * Settings handle and visit list are only set while didVisit runs; familiarVisitForVisit,
	 * addToFamiliarListVisit and saveFamiliarVisits read them, so they need that load to have
	 * happened first.
	 */
	private Settings mSetting;

	private FamiliarVisitsList mFamiliarVisits = null;

	/**
	 * Lazily created shared instance; getInstance is synchronized so concurrent first calls end up
	 * with one object.
	 */
	private static FamiliarVisits mInstance = null;

	private FamiliarVisits() {
	}

	public synchronized static FamiliarVisits getInstance() {
		if (null == mInstance) {
			mInstance = new FamiliarVisits();
		}

		return mInstance;
	}

	/**
	 * Minimum number of merged visits a top-ranked place needs before it is reported as home or
	 * work.
	 */
	private static final int ACCEPTABLE_FREQUENCY_THRESHOLD = 5;

	/**
	 * Returns the highest-ranked home-flagged place, or null when server detection is off, none is
	 * stored, the top place has fewer than five visits, or anything throws. Ranking is by
	 * frequency descending, then average duration: two places with frequency 7 and averages 3600
	 * and 1800 yield the 3600 one.
	 */
	public PIOZone getHomeZone(Context mContext) {

		try {
			if (Settings.getInstance(mContext)
					.isUserVisitingZonesDetectionEnabledOnServer() == false) {
				return null;
			}

			FamiliarVisitsList savedFamiliarVisitList = getFamiliarVisitsFromString(Settings
					.getInstance(mContext).getSavedFamiliarVisits());

			FamiliarVisitsList homeVisitList = new FamiliarVisitsList();

			for (FamiliarVisit currentFamiliarVisit : savedFamiliarVisitList) {

				if (currentFamiliarVisit.isHomeVisit()) {
					homeVisitList.add(currentFamiliarVisit);
				}
			}

			if (homeVisitList == null || homeVisitList.size() < 1) {
				return null;
			}

			Collections.sort(homeVisitList,
					new FamiliarVisitsList.FamiliarVisitsComparator());

			FamiliarVisit selectedHomeVisit = homeVisitList.get(0);

			if (selectedHomeVisit.getFrequency() < ACCEPTABLE_FREQUENCY_THRESHOLD) {
				return null;
			}

			return selectedHomeVisit.getZone();
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Same steps as getHomeZone over every place not flagged home, so work is whichever non-home
	 * place ranks first, with the same five-visit minimum.
	 */
	public PIOZone getWorkZone(Context mContext) {

		try {
			if (Settings.getInstance(mContext)
					.isUserVisitingZonesDetectionEnabledOnServer() == false) {
				return null;
			}

			FamiliarVisitsList savedFamiliarVisitList = getFamiliarVisitsFromString(Settings
					.getInstance(mContext).getSavedFamiliarVisits());

			FamiliarVisitsList workVisitList = new FamiliarVisitsList();

			for (FamiliarVisit currentFamiliarVisit : savedFamiliarVisitList) {

				if (!currentFamiliarVisit.isHomeVisit()) {
					workVisitList.add(currentFamiliarVisit);
				}
			}

			if (workVisitList == null || workVisitList.size() < 1) {
				return null;
			}

			Collections.sort(workVisitList,
					new FamiliarVisitsList.FamiliarVisitsComparator());

			FamiliarVisit selectedWorkVisit = workVisitList.get(0);

			if (selectedWorkVisit.getFrequency() < ACCEPTABLE_FREQUENCY_THRESHOLD) {
				return null;
			}

			return selectedWorkVisit.getZone();
		} catch (final Exception e) {
			return null;
		}

	}

	/**
	 * Radius in metres, compared with Location.distanceTo, within which a location counts as
	 * inside the home or work zone.
	 */
	public final static int ZONE_RADIUS = 150;

	/**
	 * Home is tried before work, so a point within 150 m of both resolves to home. A null location
	 * or one at exactly 0,0 yields an OTHER zone with no centre; null comes back only when server
	 * detection is disabled.
	 */
	public PIOZone getZoneOfLocation(Context mContext, Location newLocation) {

		if (Settings.getInstance(mContext)
				.isUserVisitingZonesDetectionEnabledOnServer() == false) {
			return null;
		}

		if (newLocation == null || ((newLocation.getLatitude() == 0.0) && newLocation
				.getLongitude() == 0.0)) {
			return new PIOZone(PIOZone.PIOZoneType.OTHER, null, 0);
		}

		try {
			PIOZone homeZone = getHomeZone(mContext);

			if (homeZone != null
					&& distanceBetween(newLocation, homeZone.center) < ZONE_RADIUS) {
				return homeZone;
			} else {
				PIOZone workZone = getWorkZone(mContext);

				if (workZone != null
						&& distanceBetween(newLocation, workZone.center) < ZONE_RADIUS) {
					return workZone;
				} else {
					return new PIOZone(PIOZone.PIOZoneType.OTHER, null, 0);
				}
			}
		} catch (final Exception e) {
			return new PIOZone(PIOZone.PIOZoneType.OTHER, null, 0);
		}

	}

	public void didVisit(Context mContext, Visit newVisit) throws IOException {
		logDidVisit(mContext, newVisit);
		ParkingLocation location = newVisit.getArrivalLocation();

		// Visits without a usable arrival fix are ignored, and nothing is loaded or saved for
		// them.
		if (location == null || ((location.getLatitude() == 0.0) && location.getLongitude() == 0.0)) {
			return;
		}

		// The list has to be in the field before addToFamiliarListVisit runs, and
		// saveFamiliarVisits writes that same field through mSetting.
		mSetting = Settings.getInstance(mContext);
		mFamiliarVisits = getFamiliarVisitsFromString(mSetting
				.getSavedFamiliarVisits());

		addToFamiliarListVisit(mContext, newVisit);
		saveFamiliarVisits();

		// Cleared afterwards so the next call reloads from stored settings instead of reusing this
		// snapshot.
		mSetting = null;
		mFamiliarVisits = null;
		System.gc();
	}

	private void logDidVisit(Context mContext, Visit newVisit) {
	}

	/**
	 * The matched place is removed and replaced by a newly built FamiliarVisit rather than changed
	 * in place.
	 */
	public void addToFamiliarListVisit(Context mContext, Visit newVisit)
			throws IOException {

		FamiliarVisit matchingFamiliarVisit = familiarVisitForVisit(newVisit);

		FamiliarVisit newFamiliarVisit;

		// Add this newVisit to the familiar visits
		if (matchingFamiliarVisit == null) {
			// newVisit is not near any known familiar visit
			long frequency = 1;
			long avgDuration = durationForVisit(newVisit);
			boolean isHomeVisit = isHomeVisit(newVisit);

			newFamiliarVisit = new FamiliarVisit(newVisit, frequency,
					avgDuration, isHomeVisit);

			mFamiliarVisits.add(newFamiliarVisit);
		} else {
			// newVisit is near a known familiar visit, replace it with an updated one
			mFamiliarVisits.remove(matchingFamiliarVisit);

			// Frequency is worked out first because both the home flag and the running average
			// depend on it.
			long frequency = updateFrequencyOfFamiliarVisit(
					matchingFamiliarVisit, newVisit);
			boolean isHomeVisit = isHomeVisit(
					matchingFamiliarVisit, newVisit, frequency);
			long avgDuration = durationForVisit(
					matchingFamiliarVisit, newVisit, frequency);
			Visit mostAccurateVisit = updateVisitOfFamiliarVisit(
					matchingFamiliarVisit, newVisit);

			newFamiliarVisit = new FamiliarVisit(mostAccurateVisit,
					frequency, avgDuration, isHomeVisit);

			mFamiliarVisits.add(newFamiliarVisit);
		}

	}

	/**
	 * Returns the first place in list order whose arrival point is under 100 m from the new
	 * visit's, so where places overlap the earlier stored one wins.
	 */
	public FamiliarVisit familiarVisitForVisit(Visit newVisit) {

		for (FamiliarVisit familiarVisit : mFamiliarVisits) {

			if (newVisit.getArrivalLocation().distanceTo(
					familiarVisit.getVisit().getArrivalLocation()) < 100) {
				return familiarVisit;
			}
		}

		return null;
	}

	public void saveFamiliarVisits() throws IOException {
		mSetting.saveAllFamiliarVisits(getStringOfFamiliarVisitsArray(mFamiliarVisits));
	}

	/**
	 * Classifies by arrival hour in the device's default time zone: 06:00 to 15:59 is work and
	 * everything else home, so 15:59 gives false and 16:00 gives true.
	 */
	public boolean isHomeVisit(Visit newVisit) {

		Calendar mCalendar = GregorianCalendar.getInstance();
		mCalendar.setTimeInMillis(newVisit.getArrivalTime());

		long hour = mCalendar.get(Calendar.HOUR_OF_DAY);

		if (hour >= 6 && hour < 16) {

			return false;
		} else {

			return true;
		}
	}

	/**
	 * Once a place has more than one visit its existing flag sticks; at frequency 1 the flag is
	 * recomputed from the new visit, which lets a place pushed back to 1 switch between home and
	 * work.
	 */
	public boolean isHomeVisit(FamiliarVisit currentFamiliarVisit,
							   Visit newVisit, long frequency) {

		if (frequency > 1) {
			return currentFamiliarVisit.isHomeVisit();
		} else {
			return isHomeVisit(newVisit);
		}
	}

	/**
	 * Result in whole seconds; integer division drops leftover milliseconds.
	 */
	public long durationForVisit(Visit newVisit) {

		return (newVisit.getArrivalTime() - newVisit.getDepartureTime()) / 1000; // in
		// Seconds
	}

	/**
	 * Keeps a running mean in seconds. When frequency rose, the new duration is folded in: an
	 * average of 600 at frequency 2 plus a 900 s visit gives (1200 + 900) / 3 = 700. When it fell,
	 * the stored visit's duration is taken out of the total instead. Each division truncates.
	 */
	public long durationForVisit(FamiliarVisit familiarVisit, Visit newVisit,
								 long frequency) {

		if (frequency == 1) {
			// First Visit
			return durationForVisit(newVisit);
		} else {
			long avgDuration;
			if (familiarVisit.getFrequency() < frequency) {
				// New Visit got added
				long newDuration = durationForVisit(newVisit);
				avgDuration = ((familiarVisit.getAvgDuration() * familiarVisit
						.getFrequency()) + newDuration)
						/ frequency;
			} else if (familiarVisit.getFrequency() > frequency) {
				// Older Visit moved out
				long condemnedDuration = durationForVisit(familiarVisit
						.getVisit());
				avgDuration = ((familiarVisit.getAvgDuration() * familiarVisit
						.getFrequency()) - condemnedDuration)
						/ frequency;
			} else {
				// Frequency is constant, no changes are required
				avgDuration = familiarVisit.getAvgDuration();
			}

			return avgDuration;
		}

	}

	/**
	 * A visit with the same home/work class as the place adds one and a mismatched one subtracts
	 * one, clamped at 1: a home place at 3 that gets a 10:00 arrival drops to 2.
	 */
	public long updateFrequencyOfFamiliarVisit(FamiliarVisit familiarVisit,
											   Visit newVisit) {

		boolean isHomeVisit = isHomeVisit(newVisit);

		long frequency = familiarVisit.getFrequency();

		if (familiarVisit.isHomeVisit() == isHomeVisit) {
			// Updated Frequency
			frequency++;
		} else {
			// Updated Frequency
			frequency--;
		}

		if (frequency < 1) {
			return 1;
		}

		return frequency;
	}

	/**
	 * Keeps the stored visit only when its arrival accuracy value is strictly smaller than the new
	 * one's; on a tie the new visit is taken.
	 */
	public Visit updateVisitOfFamiliarVisit(FamiliarVisit familiarVisit,
											Visit newVisit) {

		if (familiarVisit.getVisit().getArrivalLocation().getAccuracy() < newVisit
				.getArrivalLocation().getAccuracy()) {
			return familiarVisit.getVisit();
		} else {
			return newVisit;
		}
	}

	public static String getStringOfFamiliarVisitsArray(
			FamiliarVisitsList familiarVisits) throws IOException {
		return new Gson().toJson(familiarVisits);
	}

	/**
	 * Null, empty or unparseable input gives a new empty list instead of an exception.
	 */
	public static FamiliarVisitsList getFamiliarVisitsFromString(
			String familiarVisitsString) {

		try {
			if (familiarVisitsString == null || familiarVisitsString.equals("")) {
				return new FamiliarVisitsList();
			} else {
				return new Gson().fromJson(familiarVisitsString,
						FamiliarVisitsList.class);
			}
		} catch (final Exception e) {
			return new FamiliarVisitsList();
		}
	}

	/**
	 * Wraps the LatLng in a Location so that Location.distanceTo can give the distance in metres.
	 */
	private static double distanceBetween(Location location1, LatLng location2) {

		Location loc2 = new Location("");
		loc2.setLatitude(location2.latitude);
		loc2.setLongitude(location2.longitude);

		return location1.distanceTo(loc2);
	}

	/**
	 * Deletes the stored list and drops any cached copy, so later loads start empty.
	 */
	public void clear(Context mContext) {
		Settings.getInstance(mContext).clearSavedFamiliarVisits();
		mFamiliarVisits = null;
	}
}

/*
 * Wraps the fused location provider. The constructor builds a high-accuracy request at the
 * configured interval, then getLocation asks once for the last known fix and registers for
 * periodic updates. The last-location success listener and the periodic callback both feed
 * pushLocationChange. That method gives every fix to the software taximeter and the current trip,
 * but forwards it to the monitoring listener only once the configured interval has passed since
 * the last send, which is tracked in timeCheck. stopUsingGPS removes the periodic callback, and
 * canGetLocation records whether updates are registered.
 */
package android.taxi.util;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.SoftwareTaximeter;
import android.taxi.permission.PermissionManager;
import android.taxi.service.LocationMonitoring;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to consolidate the logic for handling Location using the
 * Fused Location provider. This will handle all Location-getting work
 * automatically once constructed.
 */
public class FusedLocationTracker  {
  private String TAG = "FusedLocationTracker";
  private Logger log = LoggerFactory.getLogger(FusedLocationTracker.class);
  private LocationMonitoring.LocationMonitoringListener _listener;
  private SoftwareTaximeter _softwareTaximeterListener;

  // The minimum distance to change Updates in meters
  private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0L; // 0 meters

  // The minimum time between updates in milliseconds
  private static final long MIN_TIME_BW_UPDATES = NetCabSettings.getLocationUpdateInterval();

  /**
   * Set true only after requestLocationUpdates is issued, and cleared by stopUsingGPS.
   */
  private boolean canGetLocation = false;

  private double latitude;
  private double longitude;
  private double altitude;
  private double speed;
  /**
   * Starting this at construction means fixes within one interval of creating the tracker are not
   * forwarded. For example, with a 5000 ms interval, a fix arriving at 3 s is skipped.
   */
  private Date timeCheck = new Date(System.currentTimeMillis());
  private LocationRequest mLocationRequest;
  private com.google.android.gms.location.LocationCallback mLocationCallback;
  private FusedLocationProviderClient mFusedLocationClient;
  private OnSuccessListener mSuccessListener;
  private final Context mContext;

  // flag for GPS status
  boolean canGetLocation() {
    return canGetLocation;
  }

  Location location;

  /**
   * Creates the tracker and starts requesting location updates.
   *
   * @param listener
   *     Object which handles the Location object when it comes back async
   */
  public FusedLocationTracker(LocationMonitoring.LocationMonitoringListener listener, SoftwareTaximeter stlitener, Context context) {
    Log.i(TAG, "FusedLocationTracker constructor");
    mContext = context;
    _listener = listener;
    _softwareTaximeterListener = stlitener;
    mSuccessListener = new OnSuccessListener<Location>() {
      @Override
      public void onSuccess(Location location) {
        pushLocationChange(location);
      }
    };

    mLocationCallback = new com.google.android.gms.location.LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        for (Location location : locationResult.getLocations())
          pushLocationChange(location);
      }

      @Override
      public void onLocationAvailability(LocationAvailability locationAvailability) {
        super.onLocationAvailability(locationAvailability);
        // Only loss of availability is reported; regaining it triggers nothing here.
        if (!locationAvailability.isLocationAvailable())
          _listener.gpsInactive();
      }
    };

    mLocationRequest = LocationRequest.create();
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    // The interval and the fastest interval are equal, so updates are not meant to arrive faster
    // than the setting.
    mLocationRequest.setInterval(MIN_TIME_BW_UPDATES);
    mLocationRequest.setFastestInterval(MIN_TIME_BW_UPDATES);
    mLocationRequest.setSmallestDisplacement(MIN_DISTANCE_CHANGE_FOR_UPDATES);

    // Kick the process off by asking for the Location object
    getLocation();

  }

  public Location getLocation() {
    try {
      // The client is fetched again on each call, so getLocation can restart updates after
      // stopUsingGPS.
      mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

      // The one-time last-location request is made only with permission, and startLocationUpdates
      // repeats the check itself.
      if (PermissionManager.checkLocationPermission()) {
        mFusedLocationClient.getLastLocation().
          addOnSuccessListener(mSuccessListener);
      }

      startLocationUpdates();

    } catch (Exception e) {
      e.printStackTrace();
    }

    return location;
  }

  private void pushLocationChange(Location l) {
    if (l != null) {
      // Milliseconds since the last fix forwarded to the monitoring listener.
      long timefromlastSend = (new Date(System.currentTimeMillis()).getTime() - timeCheck.getTime());
      // The taximeter receives every non-null fix, with no throttling.
      if (_softwareTaximeterListener != null)
        _softwareTaximeterListener.locationChanged(l, System.currentTimeMillis());
      // The comparison is strict: with a 1000 ms interval, a fix exactly 1000 ms after the last
      // send is not forwarded.
      if (timefromlastSend > NetCabSettings.getLocationUpdateInterval()) {
        latitude = l.getLongitude();
        longitude = l.getLatitude();
        altitude = l.getAltitude();
        // Reset for every forwarded fix, so a fix without speed reports 0 rather than an earlier
        // speed. With speed, 10 m/s becomes 36 km/h.
        speed = 0d;
        if (l.hasSpeed()) {
          // m/s to km/h
          speed = l.getSpeed() * 3.6f;
        }

        Log.i(TAG, "pushLocationChange: " + latitude + ", " + longitude);
        timeCheck = new Date(System.currentTimeMillis());
        // These static timestamps in LocationMonitoring are shared with other code, and they move
        // only when a fix is actually forwarded.
        LocationMonitoring.lastLocationSent = timeCheck;
        LocationMonitoring.lastRealLocationSent = new Date(System.currentTimeMillis());
        // When the fix has no bearing, -1 is passed in its place.
        _listener.sendLocation(latitude, longitude, speed, 1, l.hasBearing() ? l.getBearing() : -1f, altitude);
      }

      // Runs for every non-null fix, whether or not it was forwarded above.
      TaxiMeterInterface.updateCurrentTrip(l);
    }
  }

  public void stopUsingGPS() {
    if (mFusedLocationClient != null) {
      // canGetLocation is cleared only if a client was created.
      mFusedLocationClient.removeLocationUpdates(mLocationCallback);
      canGetLocation = false;
    }
  }

  private void startLocationUpdates() {
    if (mFusedLocationClient != null && PermissionManager.checkLocationPermission()) {
      // Callbacks are delivered on the looper of the calling thread.
      mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
      canGetLocation = true;
    }
  }

  /**
   * Function to get latitude
   */
  public double getLatitude() {
    if (location != null) {
      latitude = location.getLatitude();
    }

    // return latitude
    return latitude;
  }

  /**
   * Function to get longitude
   */
  public double getLongitude() {
    if (location != null) {
      longitude = location.getLongitude();
    }

    // return longitude
    return longitude;
  }

}

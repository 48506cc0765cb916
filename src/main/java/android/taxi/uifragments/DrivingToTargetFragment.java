/*
 * Shows a taxi job while the driver heads to the pickup point, with an order detail panel, a
 * countdown updated every second and an optional live map with a route. The owning activity fills
 * the fields through the setters and bindInterfaces; onCreateView inflates the layout and wires
 * the buttons according to NetCabSettings. refreshView, run from onResume, copies the stored
 * fields into the views and restarts the Timer that drives displayTimer. Button presses go to the
 * DrivingToTargetInterface callback or the ActivityInterface. While the map is shown,
 * refreshMapView runs on the main looper every second, fetches the route on a worker thread and
 * swaps the overlays back on the UI thread.
 */
package android.taxi.uifragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.taxi.ActivityInterface;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extends a fragment. The fragment is displayed when the driver starts to drive to the customer
 */
public class DrivingToTargetFragment extends Fragment {

	private final Logger log = LoggerFactory.getLogger(DrivingToTargetFragment.class);
	
	/**
	 * Receives every button action of this screen; set by bindInterfaces, so it must be bound
	 * before the first click or the listeners dereference null.
	 */
	private DrivingToTargetInterface drivingToTargetCallback;
	private ActivityInterface mActivityInterface;

	View view;

	/**
	 * Upper bound for the pickup popup rows in showPickupDialog: with 3, the rows for 4 to 10
	 * minutes are hidden. At 0 every row is hidden.
	 */
	private int maximumTargetPickupMinutes = 0;
	private int numberOfCustomers = 0;
	private int numberOfKids = 0;
	private String address;
	private String company;
	private String preorder;
	private String destination;
	private String remark;
	private String tripRemark;
	/**
	 * Holds the text shown in tvDTCTimer; refreshView replaces it with the target's dispatch time,
	 * so the value from setTimeReceived is overwritten on the next refresh.
	 */
	private String timeReceived;
	private String typeOfPayment;
	private String preferedTariff;
	private String category;
	private String comment;
	private String customer;
	private String passenger;
	private String comapnyOrderNote;
	/**
	 * Shown in llDTCTimeToTarget only when non-empty; setTimeToTarget also writes it straight into
	 * the view if that view already exists.
	 */
	private String timeToTarget;

	private TextView tvDTCTargetAddress;
	private TextView tvDTCTimer;
	private TextView tvDTCOrderCompany;
	private TextView tvDTCPreorderTime;
	private TextView tvDTCDestinationAddress;
	private TextView tvDTCRemark;
	private TextView tvDTCTripRemark;
	private TextView tvDTCTimeout;
	private TextView tvDTCCustomer;
	private TextView tvDTCPassenger;
	private TextView tvDTCTimeToTarget;
	private TextView tvDTCTypeOfPayment;
	private TextView tvDTCPreferedTariff;
	private TextView tvDTCCategory;
	private TextView tvDTCComapnyOrderNote;
	private TextView tvDTCNumberOfCustomers;
	private TextView tvDTCNumberOfKids;
	private TextView tvDTCNumberOfCustomersValue;
	private TextView tvDTCNumberOfKidsValue;
	private TextView tvDTCOrderCompanyPreorder;
	private TextView tvTPComment;

	private LinearLayout llDTCOrderCompany;
	private LinearLayout llDTCPreorderTime;
	private LinearLayout llDTCTimeToTarget;
	private LinearLayout llDTCRemark;
	private LinearLayout llDTCTripRemark;
	private LinearLayout llDTCDestinationAddress;
	private LinearLayout llDTCAtLocation;
	private LinearLayout llDTCIntervention;
	private LinearLayout llDTCCustomer;
	private LinearLayout llDTCPassenger;
	private LinearLayout llDTCTypeOfPayment;
	private LinearLayout llDTCPreferedTariff;
	private LinearLayout llDTCCategory;
	private LinearLayout llDTCComapnyOrderNote;
	private LinearLayout llDTCNumberOfCustomers;
	/**
	 * Anchor for both time popups, which are dropped down over this holder.
	 */
	private RelativeLayout llDTTCommandsHolder;
	private RelativeLayout llDrivingToCustomer;
	private LinearLayout llTPComment;
	private LinearLayout llDTCNoTargetHide;
	private LinearLayout llDTCCancelCustomerHide;
	private LinearLayout llDTCNoTarget;
	private ImageView btnCallCustomer;
	private ImageView btnCallPassenger;

	private Button btnAtLocation;
	private Button btnNoCustomer;
	private Button btnDenyCustomer;
	private Button btnIntervention;
	private ImageView imgDTCDenyCustomer;
	private Button btnManual;
	private Button btnDelay;
	private Button btnCustomerPickup;
	private Button btnCustomerHandled;
	private Button btnCabOrder;

	/**
	 * Kept in fields so a second tap while a popup is showing returns early instead of opening a
	 * duplicate, and so onPause and onDestroyView can dismiss them.
	 */
	private PopupWindow onDelayPopupWindow;
	private PopupWindow onPickupPopupWindow;

	/**
	 * Info dialog shown when "no customer" is tapped too early; displayTimer closes it as soon as
	 * the button becomes usable.
	 */
	private AlertDialog noCustomerAlertDialog;

	/**
	 * Set only by disableNoCustomer; while false, displayTimer never touches the "no customer"
	 * button, so it stays in the disabled state refreshView leaves it in.
	 */
	private boolean disableNoCustomerButton = false;
	/**
	 * True while a tap on "no customer" should show the info dialog instead of calling
	 * onNoTargetSelected; displayTimer recomputes it on each tick.
	 */
	private boolean noCustomerDisabled = false;

	private boolean delayedPayment = false;
	/**
	 * Grace time for the "no customer" button. displayTimer compares it against millisecond
	 * differences, while the deny-customer click multiplies it by 1000 as a fallback cancel time
	 * in seconds.
	 */
	private int disableNoCustomerTime = 0;
	LayoutInflater inflater;

	/**
	 * The ten buttons of whichever popup was built last; rebuilt each time a delay or pickup popup
	 * opens.
	 */
	ArrayList<Button> tvTimes;
	/**
	 * Minute values offered in the popups; if null or empty when a popup opens, it is filled with
	 * 1 to 10.
	 */
	ArrayList<Integer> dispatchTimes;

	/**
	 * Job shown by refreshView; set in onResume from the Model jobs list or by
	 * setNoTargetNotification, and read for the dispatch time, the preorder flag and map
	 * orientation.
	 */
	Target target;

	/**
	 * Drives displayTimer once per second; recreated by refreshView and cancelled in onPause so no
	 * tick reaches a paused fragment.
	 */
	private Timer timer;
	/**
	 * Epoch millis of the last "at location" tap; stays 0 until then, which displayTimer uses to
	 * measure time spent at the pickup point.
	 */
	private long timeAtTarget;
	/**
	 * Start of the cancel-delay window passed to onCancelCustomerSelected; loaded from Model in
	 * onCreateView and, for company id 180, rewritten from SharedPreferences by displayTimer.
	 */
	private long timeReceivedAtTime = 0;
	SharedPreferences settings;
	String PREFS_NAME = AndroidTaxiActivity.PREFS_NAME;

	private MapView map = null;
	/**
	 * Direction of travel in degrees from getBearing, range -180 to 180; used to rotate either the
	 * map or the taxi marker.
	 */
	private double bearing = 0;
	/**
	 * Last position refreshMapView compared against; it only advances when the position actually
	 * changed.
	 */
	private Location prevLocation = null;
	/**
	 * Last route polyline that routed successfully; kept when a later routing call fails so the
	 * old route stays drawn.
	 */
	private Polyline roadOverlay = null;

	/**
	 * Keeps the refresh chain alive: refreshMapView only starts its worker and schedules the next
	 * run while this is true.
	 */
	private boolean mapIsDisplayed = false;
	/**
	 * When true, the map stays north-up and the taxi marker bitmap is rotated by the bearing; when
	 * false, the map itself is rotated by the negative bearing and the marker is drawn unrotated.
	 */
	private boolean mapOrientedToNorth = false;
	/**
	 * Raised by onBtnOrientateMap while it rebuilds overlays so a background refresh landing
	 * meanwhile skips its invalidate.
	 */
	private boolean dontUpdateMap = false;
	/**
	 * Posts refreshMapView on the main thread; the same Runnable instance is needed so onPause can
	 * remove the pending run.
	 */
	private final Handler mapRefreshHandler = new Handler(Looper.getMainLooper());
	private final Runnable mapRefreshRunnable = this::refreshMapView;
	private ImageButton btnMapOnTopBottom;
	private LinearLayout llBtnShowHideMap;
	private ImageButton btnOrientateMap;
	/**
	 * Tile source with zoom 0 to 19 and 256-pixel PNG tiles, fetched from three OpenStreetMap
	 * mirror hosts that osmdroid spreads requests over.
	 */
	private static final OnlineTileSourceBase MAPNIK_DE = new XYTileSource("Mapnik", 0, 19, 256, ".png",
			new String[] { "https://a.tile.openstreetmap.de/",
					"https://b.tile.openstreetmap.de/",
					"https://c.tile.openstreetmap.de/" });

	/**
	 * Implemented by the host to act on this screen's buttons; the fragment itself never changes
	 * job state apart from the at-location flag.
	 */
	public interface DrivingToTargetInterface {

		/**
		 * This method is called when the driver has arrived at the destination
		 * of the customer.
		 */
		public void onDriverAtLocationClicked();

		/**
		 * This method is called when the driver clicks on the enabled
		 * "no customer" button.
		 */
		public void onNoTargetSelected();

		/**
		 * This method is called when the driver wants to deny the customer.
		 */
		public void onCancelCustomerSelected(boolean timerPassed, long timeReceivedAtTime);

		/**
		 * This method is called when driver order new Cab
		 */
		public void onOrderNewCab();

		/**
		 * @param time the estimated amount of time until the driver has arrived
		 *             at the client.
		 */
		public void setEstimatedPickupTime(int time);

		/**
		 * Receives the minutes chosen in the delay popup, taken from the custom list or
		 * dispatchTimes.
		 */
		public void setEstimatedDelayTime(int time);

		/**
		 * Called from the "customer handled" button, which exists only when that option is
		 * enabled.
		 */
		public void onCustomerHandledSelected();

	}

	/**
	 * Returns a new bitmap rotated clockwise by the given degrees with filtering; for angles that
	 * are not multiples of 90 the result grows to fit, e.g. a 100x100 input at 45 degrees becomes
	 * about 141x141.
	 */
	private static Bitmap rotateMyBitmap(Bitmap input,
										 float bearing) {
		Matrix matrix = new Matrix();
		matrix.postRotate(bearing);
		return Bitmap.createBitmap(input, 0, 0, input.getWidth(),
				input.getHeight(), matrix, true);
	}


	/**
	 * Renders a drawable resource into an ARGB_8888 bitmap of its intrinsic size so it can be
	 * rotated; if loading the first id throws, the fallback id is tried.
	 */
	private static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int fallbackDrawableId) {
		Drawable drawable;
		try {
			drawable = ContextCompat.getDrawable(context, drawableId);
		} catch (Exception e) {
			e.printStackTrace();
			drawable = ContextCompat.getDrawable(context, fallbackDrawableId);
		}

		Bitmap bitmap = null;

		// The bitmap is only created when a drawable was resolved; the canvas below needs it.
		if (drawable != null) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		assert bitmap != null;
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Initial great-circle bearing from the first to the second location, in degrees clockwise
	 * from north. Example: from 0,0 to 0,1 gives a = sin(1 degree), b = 0, so atan2 returns 90,
	 * due east.
	 */
	private double getBearing(Location location1, Location location2) {
		double lng1 = location1.getLongitude();
		double lat1 = Math.toRadians(location1.getLatitude());
		double lng2 = location2.getLongitude();
		double lat2 = Math.toRadians(location2.getLatitude());

		double long_diff = Math.toRadians(lng2 - lng1);
		double a = Math.sin(long_diff) * Math.cos(lat2);
		double b = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
				* Math.cos(lat2) * Math.cos(long_diff);

		// atan2 yields -180 to 180, so a heading due west comes back as -90 rather than 270.
		return Math.toDegrees(Math.atan2(a, b));
	}

	/**
	 * Runs once per second while the map is shown. Routing is a network call, so it is done on a
	 * worker thread, and the overlay changes and invalidate() go back to the UI thread.
	 */
	private void refreshMapView() {
		final Location currentLocation;

		currentLocation = NetCabService.getCurrentLocation();
		// On the first call there is no earlier fix, so the current one is used and the worker
		// sees no movement.
		if (prevLocation == null) {
			prevLocation = currentLocation;
		}

		Thread thread = new Thread(() -> {

			// Does all work only when a fix exists and it differs from the previous one; standing
			// still costs no routing request.
			if ((currentLocation != null) && (currentLocation.getLatitude() != prevLocation.getLatitude() || currentLocation.getLongitude() != prevLocation.getLongitude())) {

				// Moves of 3 m or less keep the old bearing so GPS jitter does not spin the
				// marker; only moves over 6 m also recenter the map.
				if (currentLocation.distanceTo(prevLocation) > 3) {
					bearing = getBearing(prevLocation, currentLocation);

					if (currentLocation.distanceTo(prevLocation) > 6) {
						getActivity().runOnUiThread(this::centerMap);
					}
				}

				// Advanced only after a real change, so several small steps add up against the
				// same previous point.
				prevLocation = currentLocation;

				// The map always routes to the first job, even when displayTimer follows the last
				// one.
				final Target target = Model.getMyJobsAtPosition(0);

				if (target == null) {
					return;
				}

				double latitude = target.getLatitude();
				double longitude = target.getLongitude();

				GeoPoint targetPoint = new GeoPoint(latitude, longitude);
				GeoPoint myLocation;

				latitude = currentLocation.getLatitude();
				longitude = currentLocation.getLongitude();
				myLocation = new GeoPoint(latitude, longitude);

				ArrayList<OverlayItem> overlayItemArray = new ArrayList<>();

				OverlayItem myLocationOverlayItem = new OverlayItem("Me", "My location", myLocation);
				OverlayItem targetMarker = new OverlayItem("Target", "Target location", targetPoint);

				overlayItemArray.add(myLocationOverlayItem);
				overlayItemArray.add(targetMarker);

				ItemizedOverlayWithFocus<OverlayItem> currentLocationOverlay = new ItemizedOverlayWithFocus<>(overlayItemArray, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {
						return false;
					}

					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						return false;
					}
				}, this.getContext());

				// A fresh marker bitmap is rendered on every run because the rotation depends on
				// the current bearing.
				Bitmap bitmap = getBitmapFromVectorDrawable(getContext(), R.drawable.taximarker, R.drawable.taximarker);

				if( mapOrientedToNorth ) {
					bitmap = rotateMyBitmap(bitmap, (float) bearing);
				}

				Drawable currentLocationMarker = new BitmapDrawable(getResources(), bitmap);

				overlayItemArray.get(0).setMarker(currentLocationMarker);
				overlayItemArray.get(0).setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
				overlayItemArray.get(1).setMarker(getResources().getDrawable(R.drawable.ic_map_pearson_marker));

				// The OSRM request is a blocking network call, which is why this runs on the
				// worker thread and not the main looper.
				RoadManager roadManager = new OSRMRoadManager(getContext());

				ArrayList<GeoPoint> waypoints = new ArrayList<>();
				waypoints.add(myLocation);
				waypoints.add(targetPoint);
				Road road = roadManager.getRoad(waypoints);
				Road[] roads = new Road[1];
				roads[0] = road;

				// On a failed request roadOverlay keeps the previous route, so the line shown may
				// lag behind the car.
				if (road.mStatus == Road.STATUS_OK) {
					roadOverlay = RoadManager.buildRoadOverlay(roads[0], Color.BLACK, 6.0f);
				}

				// Overlay lists and invalidate must be touched on the UI thread; all old overlays
				// are removed first so routes and markers do not pile up once per second.
				getActivity().runOnUiThread(() -> {
					while (map.getOverlays().size() > 0) {
						map.getOverlays().remove(0);
					}

					if (roadOverlay != null) {
						map.getOverlays().add(roadOverlay);
					}

					map.getOverlays().add(currentLocationOverlay);

					// Skips the redraw while onBtnOrientateMap is replacing overlays; the overlays
					// themselves are still swapped.
					if (!dontUpdateMap) {
						map.invalidate();
					}
				});


			}
		});

		// The next run is queued only while the map is shown; hiding it or onPause ends the chain,
		// and onResume or the show button restarts it.
		if (mapIsDisplayed) {
			thread.start();
			mapRefreshHandler.postDelayed(mapRefreshRunnable, 1000);
		} else {
			// When the map is hidden the worker was never started, so this join returns at once
			// and no refresh happens.
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets up the map once from onCreateView when the map setting is on: zoom limits 7 to 20
	 * starting at 18, a first pair of markers and the map button handlers. Requires a job at
	 * position 0 in Model.
	 */
	private void initMap() {
		map = view.findViewById(R.id.map);
		map.setTileSource(MAPNIK_DE);
		map.setMultiTouchControls(true);
		map.setBuiltInZoomControls(false);
		map.getController().setZoom(18.0);
		map.setMinZoomLevel(7.0);
		map.setMaxZoomLevel(20.0);

		// Tile downloads use eight threads and cache into the app's private files directory.
		IConfigurationProvider configuration = Configuration.getInstance();
		configuration.setTileDownloadThreads((short) 8);
		configuration.setOsmdroidTileCache(getContext().getFilesDir());

		final Location currentLocation;
		final Target target = Model.getMyJobsAtPosition(0);

		currentLocation = NetCabService.getCurrentLocation();

		double latitude = target.getLatitude();
		double longitude = target.getLongitude();

		GeoPoint targetPoint = new GeoPoint(latitude, longitude);
		GeoPoint myLocation = null;

		if (currentLocation != null) {
			latitude = currentLocation.getLatitude();
			longitude = currentLocation.getLongitude();
			myLocation = new GeoPoint(latitude, longitude);
		}

		// Centers on the driver if a fix exists, otherwise on the pickup point.
		centerMap();

		ArrayList<OverlayItem> overlayItemArray = new ArrayList<>();

		// Without a fix the driver item gets a null point; the first refreshMapView with a fix
		// replaces this overlay.
		OverlayItem myLocationOverlayItem = new OverlayItem("Me", "My location", myLocation);
		OverlayItem targetMarker = new OverlayItem("Target", "Target location", targetPoint);

		overlayItemArray.add(myLocationOverlayItem);
		overlayItemArray.add(targetMarker);

		ItemizedOverlayWithFocus<OverlayItem> currentLocationOverlay = new ItemizedOverlayWithFocus<>(overlayItemArray, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				return true;
			}

			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return false;
			}
		}, this.getContext());

		// Here tapping an item focuses it; the overlays built later return false for taps and do
		// not set this.
		currentLocationOverlay.setFocusItemsOnTap(true);

		overlayItemArray.get(0).setMarker(getResources().getDrawable(R.drawable.taximarker));
		overlayItemArray.get(1).setMarker(getResources().getDrawable(R.drawable.ic_map_pearson_marker));

		map.getOverlays().add(currentLocationOverlay);

		btnMapOnTopBottom = view.findViewById(R.id.btnMapOnTopBottom);
		btnMapOnTopBottom.setVisibility(View.VISIBLE);

		llBtnShowHideMap = view.findViewById(R.id.llBtnShowHideMap);

		btnOrientateMap = view.findViewById(R.id.btnOrientateMap);


		// The map starts hidden in the layout state this method leaves, and the show button starts
		// the refresh chain.
		btnOrientateMap.setOnClickListener(view -> onBtnOrientateMap());

		btnMapOnTopBottom.setOnClickListener(view -> onBtnMapOnTopBottomClicked());

	}

	/**
	 * Toggles between north-up and heading-up display, then rebuilds the marker overlay at once so
	 * the change shows without waiting for the next refresh. Uses the target field, so refreshView
	 * must have run first.
	 */
	private void onBtnOrientateMap() {
		// Blocks the background refresh from invalidating while overlays are being replaced here.
		dontUpdateMap = true;
		mapOrientedToNorth = !mapOrientedToNorth;

		if (!mapOrientedToNorth) {
			btnOrientateMap.setImageResource(R.drawable.ic_compass_circular_variant_cancel);
		} else {
			btnOrientateMap.setImageResource(R.drawable.ic_compass_circular_variant);
		}

		centerMap();

		final Location currentLocation;

		currentLocation = NetCabService.getCurrentLocation();

		double latitude = target.getLatitude();
		double longitude = target.getLongitude();

		GeoPoint targetPoint = new GeoPoint(latitude, longitude);
		GeoPoint myLocation = null;

		if (currentLocation != null) {
			latitude = currentLocation.getLatitude();
			longitude = currentLocation.getLongitude();
			myLocation = new GeoPoint(latitude, longitude);
		}

		ArrayList<OverlayItem> overlayItemArray = new ArrayList<>();

		OverlayItem myLocationOverlayItem = new OverlayItem("Me", "My location", myLocation);
		OverlayItem targetMarker = new OverlayItem("Target", "Target location", targetPoint);

		overlayItemArray.add(myLocationOverlayItem);
		overlayItemArray.add(targetMarker);

		ItemizedOverlayWithFocus<OverlayItem> currentLocationOverlay = new ItemizedOverlayWithFocus<>(overlayItemArray, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				return false;
			}

			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return false;
			}
		}, this.getContext());

		Bitmap bitmap = getBitmapFromVectorDrawable(getContext(), R.drawable.taximarker, R.drawable.taximarker);

		// North-up mode turns the marker to the heading instead of the map, matching
		// refreshMapView.
		if( mapOrientedToNorth ) {
			bitmap = rotateMyBitmap(bitmap, (float) bearing);
		}

		Drawable currentLocationMarker = new BitmapDrawable(getResources(), bitmap);

		overlayItemArray.get(0).setMarker(currentLocationMarker);
		overlayItemArray.get(0).setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		overlayItemArray.get(1).setMarker(getResources().getDrawable(R.drawable.ic_map_pearson_marker));

		// refreshMapView leaves the route at index 0 and markers at index 1, so only the marker
		// overlay is replaced; with one overlay, as after initMap, that one is the marker overlay.
		if (map.getOverlays().size() > 1) {
			map.getOverlays().remove(1);
		} else {
			map.getOverlays().remove(0);
		}

		map.getOverlays().add(currentLocationOverlay);
		getActivity().runOnUiThread(() -> {
			map.invalidate();
		});

		// Cleared right after the swap; the invalidate posted above still runs.
		dontUpdateMap = false;
	}

	/**
	 * Shows or hides the map and moves the button column: shown, it fills the parent height with
	 * extra bottom padding; hidden, it sits above the bottom group.
	 */
	private void onBtnMapOnTopBottomClicked() {
		if (map.getVisibility() == View.GONE) {
			map.setVisibility(View.VISIBLE);
			btnMapOnTopBottom.setImageResource(R.drawable.ic_hide_map);

			btnOrientateMap.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			llBtnShowHideMap.setLayoutParams(params);

			// Padding is given in dp and converted with display density; at density 2.0, 84 dp
			// becomes 168 px and 20 dp becomes 40 px.
			int paddingBottomDp = 84;
			int paddingRightDp = 20;
			Resources r = getResources();
			int paddingBottomPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingBottomDp, r.getDisplayMetrics());
			int paddingRightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingRightDp, r.getDisplayMetrics());
			llBtnShowHideMap.setPadding(0, 0, paddingRightPx, paddingBottomPx);

			centerMap();
			// Must be set before refreshMapView so that call starts the worker and schedules the
			// once-per-second chain.
			mapIsDisplayed = true;
			refreshMapView();
		} else {
			map.setVisibility(View.GONE);
			// Cleared so the run already queued by the handler neither starts a worker nor
			// schedules another.
			mapIsDisplayed = false;
			btnMapOnTopBottom.setImageResource(R.drawable.ic_show_map);

			btnOrientateMap.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ABOVE, R.id.llBottomGroup);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			llBtnShowHideMap.setLayoutParams(params);

			int paddingRightDp = 20;
			Resources r = getResources();
			int paddingRightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingRightDp, r.getDisplayMetrics());
			llBtnShowHideMap.setPadding(0, 0, paddingRightPx, 0);

		}
	}

	/**
	 * Animates over one second to the driver, keeping the zoom level, or to the pickup point when
	 * there is no fix. Reads the job at position 0, so it fails if the jobs list is empty.
	 */
	public void centerMap() {
		final Location currentLocation;
		final Target target = Model.getMyJobsAtPosition(0);

		currentLocation = NetCabService.getCurrentLocation();

		double latitude = target.getLatitude();
		double longitude = target.getLongitude();

		GeoPoint targetPoint = new GeoPoint(latitude, longitude);
		GeoPoint myLocation = null;

		if (currentLocation != null) {
			latitude = currentLocation.getLatitude();
			longitude = currentLocation.getLongitude();
			myLocation = new GeoPoint(latitude, longitude);
		}

		if (myLocation != null) {
			// North-up uses orientation 0; heading-up uses the negated bearing so the direction of
			// travel points up, e.g. bearing 90 gives -90.
			if (mapOrientedToNorth) {
				map.getController().animateTo(myLocation, map.getZoomLevelDouble(), 1000L, 0.f);
			} else {
				map.getController().animateTo(myLocation, map.getZoomLevelDouble(), 1000L, (float) -bearing);
			}
		} else {
			// Without a fix there is no heading to follow, so the map is shown north-up.
			map.getController().animateTo(targetPoint, map.getZoomLevelDouble(), 1000L, 0.f);
		}

	}

	/**
	 * Inflates the layout, looks up every view and attaches listeners according to NetCabSettings;
	 * anything disabled in settings is hidden here once, while refreshView and displayTimer later
	 * only update contents and state.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// displayTimer reads and writes this preferences file on every tick, so it must exist
		// before the Timer starts in refreshView.
		settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
		// osmdroid configuration is loaded before the layout containing the MapView is inflated.
		Configuration.getInstance().load(getContext(), PreferenceManager.getDefaultSharedPreferences(getContext()));
		log.debug("onCreateView()");
		super.onCreateView(inflater, container, savedInstanceState);

		view = inflater.inflate(R.layout.fragment_driving_to_target, container, false);

		this.inflater = inflater;

		// The map is set up before the other lookups; when the setting is off, map stays null and
		// the lifecycle calls skip it.
		if (NetCabSettings.getShowMapWhileDrivingToTarget()) {
			initMap();
		}

		llDTCOrderCompany = (LinearLayout) view.findViewById(R.id.llDTCOrderCompany);
		llDTCPreorderTime = (LinearLayout) view.findViewById(R.id.llDTCPreorderTime);
		llDTCRemark = (LinearLayout) view.findViewById(R.id.llDTCRemark);
		llDTCTripRemark = (LinearLayout) view.findViewById(R.id.llDTCTripRemark);
		llDTCDestinationAddress = (LinearLayout) view.findViewById(R.id.llDTCDestinationAddress);
		llTPComment = (LinearLayout) view.findViewById(R.id.llTPComment);
		llDTCAtLocation = (LinearLayout) view.findViewById(R.id.llDTCAtLocation);
		llDTCIntervention = (LinearLayout) view.findViewById(R.id.llDTCIntervention);

		tvDTCTargetAddress = (TextView) view.findViewById(R.id.tvDTCTargetAddress);
		tvDTCOrderCompany = (TextView) view.findViewById(R.id.tvDTCOrderCompany);
		tvDTCPreorderTime = (TextView) view.findViewById(R.id.tvDTCPreorderTime);
		tvDTCTimer = (TextView) view.findViewById(R.id.tvDTCTimer);
		tvDTCDestinationAddress = (TextView) view.findViewById(R.id.tvDTCDestinationAddress);
		tvDTCRemark = (TextView) view.findViewById(R.id.tvDTCRemark);
		tvDTCTripRemark = (TextView) view.findViewById(R.id.tvDTCTripRemark);
		tvDTCTimeout = (TextView) view.findViewById(R.id.tvDTCTimeout);
		tvDTCCustomer = (TextView) view.findViewById(R.id.tvDTCCustomer);
		tvDTCPassenger = (TextView) view.findViewById(R.id.tvDTCPassenger);
		tvDTCTypeOfPayment = (TextView) view.findViewById(R.id.tvDTCTypeOfPayment);
		tvDTCPreferedTariff = (TextView) view.findViewById(R.id.tvDTCPreferedTariff);
		tvDTCComapnyOrderNote = (TextView) view.findViewById(R.id.tvDTCComapnyOrderNote);
		tvDTCCategory = (TextView) view.findViewById(R.id.tvDTCCategory);
		tvDTCNumberOfCustomers = (TextView) view.findViewById(R.id.tvDTCNumberOfCustomers);
		tvDTCNumberOfCustomersValue = (TextView) view.findViewById(R.id.tvDTCNumberOfCustomersValue);
		tvDTCNumberOfKids = (TextView) view.findViewById(R.id.tvDTCNumberOfKids);
		tvDTCNumberOfKidsValue = (TextView) view.findViewById(R.id.tvDTCNumberOfKidsValue);
		tvTPComment = (TextView) view.findViewById(R.id.tvTPComment);

		LinearLayout llDTCOptions = (LinearLayout) view.findViewById(R.id.llDTCOptions);
		llDTCNoTarget = (LinearLayout) view.findViewById(R.id.llDTCNoTarget);
		llDTCNoTargetHide = (LinearLayout) view.findViewById(R.id.llDTCNoTargetHide);
		imgDTCDenyCustomer = (ImageView) view.findViewById(R.id.imgDTCDenyCustomer);
		llDTCCancelCustomerHide = (LinearLayout) view.findViewById(R.id.llDTCDenyCustomerHide);
		LinearLayout llDTCCustomerHandled = (LinearLayout) view.findViewById(R.id.llDTCCustomerHandled);
		llDTCTimeToTarget = (LinearLayout) view.findViewById(R.id.llDTCTimeToTarget);
		tvDTCTimeToTarget = (TextView) view.findViewById(R.id.tvDTCTimeToTarget);
		llDTCCustomer = (LinearLayout) view.findViewById(R.id.llDTCCustomer);
		llDTCPassenger = (LinearLayout) view.findViewById(R.id.llDTCPassenger);
		llDTCTypeOfPayment = (LinearLayout) view.findViewById(R.id.llDTCTypeOfPayment);
		llDTCPreferedTariff = (LinearLayout) view.findViewById(R.id.llDTCPreferedTariff);
		llDTCComapnyOrderNote = (LinearLayout) view.findViewById(R.id.llDTCComapnyOrderNote);
		LinearLayout llDTCDelayParent = (LinearLayout) view.findViewById(R.id.llDTCDelayParent);
		LinearLayout llDTCCustomerPickupParent = (LinearLayout) view.findViewById(R.id.llDTCCustomerPickupParent);
		LinearLayout llDTCCabOrderParent = (LinearLayout) view.findViewById(R.id.llDTCCabOrderParent);
		llDTCCategory = (LinearLayout) view.findViewById(R.id.llDTCCategory);
		llDTCNumberOfCustomers = (LinearLayout) view.findViewById(R.id.llDTCNumberOfCustomers);
		tvDTCOrderCompanyPreorder = (TextView) view.findViewById(R.id.tvDTCOrderCompanyPreorder);
		LinearLayout llDTCAtLocationParent = (LinearLayout) view.findViewById(R.id.llDTCAtLocationParent);
		LinearLayout llDTTDrivingHolder = (LinearLayout) view.findViewById(R.id.llDTTDrivingHolder);
		llDrivingToCustomer = view.findViewById(R.id.llDrivingToCustomer);

		btnCallCustomer = view.findViewById(R.id.btnCallCustomer);
		btnCallPassenger = view.findViewById(R.id.btnCallPassenger);
		btnManual = view.findViewById(R.id.btnManual);
		btnDelay = view.findViewById(R.id.btnDelay);
		btnCustomerPickup = view.findViewById(R.id.btnCustomerPickup);
		btnCabOrder = view.findViewById(R.id.btnOrderNewCab);
		btnAtLocation = (Button) view.findViewById(R.id.btnAtLocation);
		btnCustomerHandled = (Button) view.findViewById(R.id.btnCustomerHandled);
		btnNoCustomer = (Button) view.findViewById(R.id.btnNoCustomer);
		btnDenyCustomer = (Button) view.findViewById(R.id.btnDenyCustomer);
		btnIntervention = (Button) view.findViewById(R.id.btnIntervention);
		llDTTCommandsHolder = (RelativeLayout) view.findViewById(R.id.llDTTCommandsHolder);

		// When hidden, no listener is attached, so the at-location flag on the job is never set
		// from this screen.
		if (NetCabSettings.getHideAtLocationButton()) {
			llDTCAtLocationParent.setVisibility(View.GONE);
		} else {
			llDTCAtLocationParent.setVisibility(View.VISIBLE);

			// Sets the callback for clicks on the "driver at location" button.
			btnAtLocation.setOnClickListener(view -> {
				// The button is locked and marked at once; displayTimer later re-enables it unless
				// the at-location timer option and the job flag say otherwise.
				btnAtLocation.setEnabled(false);
				btnAtLocation.setBackgroundColor(getResources().getColor(R.color.red));

				// Start point for the time-at-location check in displayTimer for company id 350.
				timeAtTarget = System.currentTimeMillis();

				Context context = getActivity().getApplicationContext();
				Drawable img = context.getResources().getDrawable(R.drawable.ic_check_green_png);

				if (img != null) {
					btnAtLocation.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
				}

				// The callback is told first; then the job at position 0, if any, is flagged so
				// displayTimer can show the at-location text.
				drivingToTargetCallback.onDriverAtLocationClicked();
				if(Model.getMyJobsCount() > 0) {
					Target target = Model.getMyJobsAtPosition(0);
					if (target != null) {
						target.setDriverAtLocation(true);
					}
				}
			});
		}


		// The manual meter button appears in connection mode 2, or when the manual switch is
		// enabled and the meter status is not automated; otherwise its whole holder is hidden.
		if (NetCabSettings.getConnectionMode() == 2 || (NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized)) {
			btnManual.setOnClickListener(view -> TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual));
		} else {
			llDTTDrivingHolder.setVisibility(View.GONE);
		}

		// If disableNoCustomer was called before the view existed, taps start out showing the info
		// dialog until displayTimer decides otherwise.
		if (disableNoCustomerButton) {
			noCustomerDisabled = true;
		}

		if (NetCabSettings.getEnableNewCabOrder()) {
			llDTCCabOrderParent.setVisibility(View.VISIBLE);
			btnCabOrder.setOnClickListener(view -> {
				drivingToTargetCallback.onOrderNewCab();
			});
		} else {
			llDTCCabOrderParent.setVisibility(View.GONE);
		}

		// Announces a pickup time of one minute.
		btnCustomerPickup.setOnClickListener(view -> {
			// Replaced further down by the pickup popup when pickup estimation is enabled; the row
			// holding this button is hidden otherwise.
			drivingToTargetCallback.setEstimatedPickupTime(1);
		});

		btnNoCustomer.setOnClickListener(view -> {
			// While the wait time has not passed, a tap only explains why; the callback is reached
			// only once displayTimer cleared the flag.
			if (noCustomerDisabled) {
				View noCustomer = getLayoutInflater().inflate(R.layout.dialog_drivingtotarget_nocustomer, null);
				AlertDialog.Builder missingAddressAlertBuilder = new AlertDialog.Builder(getContext());
				missingAddressAlertBuilder.setView(noCustomer);

				missingAddressAlertBuilder.setNegativeButton(R.string.popup_DTC_noCustomer_info_dismiss, (dialogInterface, i) -> {
				});

				noCustomerAlertDialog = missingAddressAlertBuilder.create();
				noCustomerAlertDialog.show();

			} else {
				drivingToTargetCallback.onNoTargetSelected();
			}
		});

		// Sets the callback for clicks on the deny customer button.
		btnDenyCustomer.setOnClickListener(view -> {
			// Decides whether the cancel delay has passed by comparing the driver's announced
			// pickup minutes with the time left; the two time formats are logged for tracing.
			long currentTime = System.currentTimeMillis();
			long cancelDelayInterval = NetCabSettings.getCancelCustomerButtonDelay();
			long dispatchedTime = System.currentTimeMillis();
			int targetCancelTime = disableNoCustomerTime;
			int targetSecondsToTarget = 0;
			int driverAnnouncedPickupMin = 0;
			log.info("CANCELCUSTOMER->currentTime " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(currentTime)));
			log.info("CANCELCUSTOMER->timeReceivedAtTime " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(timeReceivedAtTime)));
			log.info("CANCELCUSTOMER->NetCabSettings.getCancelCustomerButtonDelay() " + cancelDelayInterval);
			log.info("CANCELCUSTOMER->timerPassed " + (currentTime - timeReceivedAtTime >= cancelDelayInterval));

			Target targetJob = Model.getMyJobsAtPosition(0);

			// Without a job the values stay at their defaults: dispatch time now, 0 seconds to
			// target and disableNoCustomerTime as cancel time.
			if (targetJob != null) {
				dispatchedTime = targetJob.getMillisTargetReceived();
				targetSecondsToTarget = targetJob.getSecondsToTarget();
				targetCancelTime = targetJob.getTargetCancelTime();
				driverAnnouncedPickupMin = targetJob.getDriverAnnouncedPickupMin();
			}

			// Time estimate when customer should be picked up.
			long message1 = targetSecondsToTarget * 1000;

			// Time passed from targetReceived.
			long targetReceivedTimePassed = System.currentTimeMillis() - dispatchedTime;

			// Time left to respond to target.
			long targetResponseTime = message1 - targetReceivedTimePassed - (targetCancelTime * 1000);

			// Example: announced 5 min is 300000 ms, time left 420000 ms, difference -120000 is
			// below any positive delay, so timerPassed is false. With 0 ms left and a 60000 ms
			// delay, 300000 is not below it, so it is true.
			if (driverAnnouncedPickupMin * 60 * 1000 - targetResponseTime < cancelDelayInterval) {
				drivingToTargetCallback.onCancelCustomerSelected(false, timeReceivedAtTime);
			} else {
				drivingToTargetCallback.onCancelCustomerSelected(true, timeReceivedAtTime);
			}
		});

		// With customer handled off and both no-customer and cancel buttons hidden, the options
		// row is collapsed to height 0.
		if (NetCabSettings.getEnableCustomerHandled()) {
			llDTCCustomerHandled.setVisibility(View.VISIBLE);
			btnCustomerHandled.setOnClickListener(view -> {
				log.debug("llDTCCustomerHandled onClick");
				drivingToTargetCallback.onCustomerHandledSelected();
			});
		} else {
			llDTCCustomerHandled.setVisibility(View.GONE);

			if (NetCabSettings.getHideNoCustomerButton() && NetCabSettings.getHideCancelCustomerButton()) {
				llDTCOptions.getLayoutParams().height = 0;
			}
		}

		// Builds the delay popup anew on each tap from the shared dialog_delay layout, filling up
		// to ten buttons with minute values.
		if (NetCabSettings.getEnableDelayTimeEstimation()) {
			llDTCDelayParent.setVisibility(View.VISIBLE);
			btnDelay.setOnClickListener(view -> {
				// Prevents a second popup on top of one that is still open.
				if (onDelayPopupWindow != null && onDelayPopupWindow.isShowing()) {
					return;
				}
				LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View delayDialogView = layoutInflater.inflate(R.layout.dialog_delay, null);

				onDelayPopupWindow = new PopupWindow(delayDialogView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				onDelayPopupWindow.showAtLocation(delayDialogView, Gravity.CENTER, 0, 0);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					onDelayPopupWindow.setElevation(20);
				}

				delayDialogView.findViewById(R.id.btnClose).setOnClickListener(view1 -> {
					onDelayPopupWindow.dismiss();
				});

				TextView tvDelayTitle = delayDialogView.findViewById(R.id.tvDelayTitle);

				tvDelayTitle.setText(getResources().getString(R.string.delay_title));

				View rlPopup = delayDialogView.findViewById(R.id.rlPopup);

				// Theme 0 gets a white background, any other theme dark gray.
				if (AndroidTaxiActivity.selectedTheme == 0) {
					rlPopup.setBackgroundColor(getResources().getColor(R.color.white));
				} else {
					rlPopup.setBackgroundColor(getResources().getColor(R.color.dark_gray));
				}

				// Anchored over the command holder with overlap so the popup covers the buttons
				// instead of appearing below them.
				PopupWindowCompat.setOverlapAnchor(onDelayPopupWindow, true);
				PopupWindowCompat.showAsDropDown(onDelayPopupWindow, llDTTCommandsHolder, 0, 0, Gravity.TOP | Gravity.START);

				Button btn1 = delayDialogView.findViewById(R.id.btn1);
				Button btn2 = delayDialogView.findViewById(R.id.btn2);
				Button btn3 = delayDialogView.findViewById(R.id.btn3);
				Button btn4 = delayDialogView.findViewById(R.id.btn4);
				Button btn5 = delayDialogView.findViewById(R.id.btn5);
				Button btn6 = delayDialogView.findViewById(R.id.btn6);
				Button btn7 = delayDialogView.findViewById(R.id.btn7);
				Button btn8 = delayDialogView.findViewById(R.id.btn8);
				Button btn9 = delayDialogView.findViewById(R.id.btn9);
				Button btn10 = delayDialogView.findViewById(R.id.btn10);

				tvTimes = new ArrayList<>();

				tvTimes.add(btn1);
				tvTimes.add(btn2);
				tvTimes.add(btn3);
				tvTimes.add(btn4);
				tvTimes.add(btn5);
				tvTimes.add(btn6);
				tvTimes.add(btn7);
				tvTimes.add(btn8);
				tvTimes.add(btn9);
				tvTimes.add(btn10);

				// Custom delay strings come from settings; when their use is on, they replace
				// dispatchTimes both as labels and as values sent to the callback.
				ArrayList<String> customDelayTimes = new ArrayList<>(Arrays.asList(NetCabSettings.getDriverDelayTimes()));
				// Default list 1 to 10, matching the ten buttons; a list set through
				// setDispatchTimes is kept.
				if (dispatchTimes == null || dispatchTimes.size() == 0) {
					dispatchTimes = new ArrayList<>();
					for (int i = 0; i < 10; i++) {
						dispatchTimes.add(i + 1);
					}
				}


				// Runs over the longer of the two sources but the inner check caps it at ten
				// buttons; buttons beyond the list keep their layout text and listeners.
				for (int a = 0; a < (NetCabSettings.getUseCustomDriverDelayTimes() ? customDelayTimes.size() : dispatchTimes.size()); a++) {
					if (a < tvTimes.size()) {
						// Custom values are parsed with Integer.valueOf, so a non-numeric entry
						// throws here.
						tvTimes.get(a).setText(String.format(Locale.UK, "%d min",
								NetCabSettings.getUseCustomDriverDelayTimes() ? Integer.valueOf(customDelayTimes.get(a)) : dispatchTimes.get(a)));

						// Copied into an effectively final local so each listener keeps its own
						// index.
						int index = a;

						tvTimes.get(a).setOnClickListener(view1 -> {
							drivingToTargetCallback.setEstimatedDelayTime(NetCabSettings.getUseCustomDriverDelayTimes() ? Integer.valueOf(customDelayTimes.get(index)) : dispatchTimes.get(index));
							onDelayPopupWindow.dismiss();
						});
					}


				}

			});
		} else {
			llDTCDelayParent.setVisibility(View.GONE);
		}

		if (NetCabSettings.getEnablePickupTimeEstimation()) {
			llDTCCustomerPickupParent.setVisibility(View.VISIBLE);
			// Overrides the one-minute listener set above so a tap opens the pickup popup instead.
			btnCustomerPickup.setOnClickListener(view -> {
				showPickupDialog();
			});
		} else {
			llDTCCustomerPickupParent.setVisibility(View.GONE);
		}

		// The time-options row is hidden only when delay, pickup and new-cab options are all off
		// and the at-location button is hidden.
		if (!NetCabSettings.getEnableDelayTimeEstimation() && !NetCabSettings.getEnablePickupTimeEstimation() && !NetCabSettings.getEnableNewCabOrder() && NetCabSettings.getHideAtLocationButton()) {
			view.findViewById(R.id.llDTCOptionsTime).setVisibility(View.GONE);
		}

		if (NetCabSettings.getEnableIntervention()) {
			btnIntervention.setOnClickListener(view -> {
				log.debug("Intervention button clicked");
				// Sends the id of the job at position 0, which must exist when the button is
				// tapped.
				mActivityInterface.onInterventionSelected(Model.getMyJobsAtPosition(0).getIdTargetInt());
			});
		} else {
			llDTCIntervention.setVisibility(View.GONE);
		}

		// Read last, after all listeners exist; the deny-customer listener reads the field at
		// click time, so later updates by displayTimer are seen.
		timeReceivedAtTime = Model.getTargetReceivedAtTime();
        log.info("CANCELCUSTOMER->onCreateView() timeReceivedAtTime " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(timeReceivedAtTime)));
		return view;

	}

	/**
	 * Opens the pickup popup using the same layout as the delay popup, titled with the pickup
	 * string. It first hides rows above maximumTargetPickupMinutes, then labels the remaining
	 * buttons from dispatchTimes.
	 */
	private void showPickupDialog() {
		if (onPickupPopupWindow != null && onPickupPopupWindow.isShowing()) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pickupDialogView = inflater.inflate(R.layout.dialog_delay, null);

		onPickupPopupWindow = new PopupWindow(pickupDialogView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		onPickupPopupWindow.showAtLocation(pickupDialogView, Gravity.CENTER, 0, 0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			onPickupPopupWindow.setElevation(20);
		}

		// Each row N stays only if the maximum is at least N; these listeners send N minutes, but
		// the loop below replaces them for listed buttons.
		if (maximumTargetPickupMinutes >= 1) {
			pickupDialogView.findViewById(R.id.btn1).setOnClickListener(view1 -> {
				drivingToTargetCallback.setEstimatedPickupTime(1);
				onPickupPopupWindow.dismiss();
			});
		} else {
			pickupDialogView.findViewById(R.id.llDelay1).setVisibility(View.GONE);
		}

		if (maximumTargetPickupMinutes >= 2) {
			pickupDialogView.findViewById(R.id.btn2).setOnClickListener(view1 -> {
				drivingToTargetCallback.setEstimatedPickupTime(2);
				onPickupPopupWindow.dismiss();
			});
		} else {
			pickupDialogView.findViewById(R.id.llDelay2).setVisibility(View.GONE);
		}

		if (maximumTargetPickupMinutes >= 3) {
			pickupDialogView.findViewById(R.id.btn3).setOnClickListener(view1 -> {
				drivingToTargetCallback.setEstimatedPickupTime(3);
				onPickupPopupWindow.dismiss();
			});
		} else {
			pickupDialogView.findViewById(R.id.llDelay3).setVisibility(View.GONE);
		}

		if (maximumTargetPickupMinutes >= 4) {
			pickupDialogView.findViewById(R.id.btn4).setOnClickListener(view1 -> {
				drivingToTargetCallback.setEstimatedPickupTime(4);
				onPickupPopupWindow.dismiss();
			});
		} else {
			pickupDialogView.findViewById(R.id.llDelay4).setVisibility(View.GONE);
		}

		if (maximumTargetPickupMinutes >= 5) {
			pickupDialogView.findViewById(R.id.btn5).setOnClickListener(view1 -> {
				drivingToTargetCallback.setEstimatedPickupTime(5);
				onPickupPopupWindow.dismiss();
			});
		} else {
			pickupDialogView.findViewById(R.id.llDelay5).setVisibility(View.GONE);
		}

		if (maximumTargetPickupMinutes >= 6) {
			pickupDialogView.findViewById(R.id.btn6).setOnClickListener(view1 -> {
				drivingToTargetCallback.setEstimatedPickupTime(6);
				onPickupPopupWindow.dismiss();
			});
		} else {
			pickupDialogView.findViewById(R.id.llDelay6).setVisibility(View.GONE);
		}

		if (maximumTargetPickupMinutes >= 7) {
			pickupDialogView.findViewById(R.id.btn7).setOnClickListener(view1 -> {
				drivingToTargetCallback.setEstimatedPickupTime(7);
				onPickupPopupWindow.dismiss();
			});
		} else {
			pickupDialogView.findViewById(R.id.llDelay7).setVisibility(View.GONE);
		}

		if (maximumTargetPickupMinutes >= 8) {
			pickupDialogView.findViewById(R.id.btn8).setOnClickListener(view1 -> {
				drivingToTargetCallback.setEstimatedPickupTime(8);
				onPickupPopupWindow.dismiss();
			});
		} else {
			pickupDialogView.findViewById(R.id.llDelay8).setVisibility(View.GONE);
		}

		if (maximumTargetPickupMinutes >= 9) {
			pickupDialogView.findViewById(R.id.btn9).setOnClickListener(view1 -> {
				drivingToTargetCallback.setEstimatedPickupTime(9);
				onPickupPopupWindow.dismiss();
			});
		} else {
			pickupDialogView.findViewById(R.id.llDelay9).setVisibility(View.GONE);
		}

		if (maximumTargetPickupMinutes >= 10) {
			pickupDialogView.findViewById(R.id.btn10).setOnClickListener(view1 -> {
				drivingToTargetCallback.setEstimatedPickupTime(10);
				onPickupPopupWindow.dismiss();
			});
		} else {
			pickupDialogView.findViewById(R.id.llDelay10).setVisibility(View.GONE);
		}

		// Close only dismisses; no time is sent.
		pickupDialogView.findViewById(R.id.btnClose).setOnClickListener(view1 -> {
			onPickupPopupWindow.dismiss();
		});

		View rlPopup = pickupDialogView.findViewById(R.id.rlPopup);

		if (AndroidTaxiActivity.selectedTheme == 0) {
			rlPopup.setBackgroundColor(getResources().getColor(R.color.white));
		} else {
			rlPopup.setBackgroundColor(getResources().getColor(R.color.dark_gray));
		}

		// Like the delay popup, it is drawn over the command holder with overlap.
		PopupWindowCompat.setOverlapAnchor(onPickupPopupWindow, true);
		PopupWindowCompat.showAsDropDown(onPickupPopupWindow, llDTTCommandsHolder, 0, 0, Gravity.TOP | Gravity.START);

		TextView tvDelayTitle = pickupDialogView.findViewById(R.id.tvDelayTitle);

		tvDelayTitle.setText(getResources().getString(R.string.pickup_title));

		Button btn1 = pickupDialogView.findViewById(R.id.btn1);
		Button btn2 = pickupDialogView.findViewById(R.id.btn2);
		Button btn3 = pickupDialogView.findViewById(R.id.btn3);
		Button btn4 = pickupDialogView.findViewById(R.id.btn4);
		Button btn5 = pickupDialogView.findViewById(R.id.btn5);
		Button btn6 = pickupDialogView.findViewById(R.id.btn6);
		Button btn7 = pickupDialogView.findViewById(R.id.btn7);
		Button btn8 = pickupDialogView.findViewById(R.id.btn8);
		Button btn9 = pickupDialogView.findViewById(R.id.btn9);
		Button btn10 = pickupDialogView.findViewById(R.id.btn10);

		tvTimes = new ArrayList<>();

		tvTimes.add(btn1);
		tvTimes.add(btn2);
		tvTimes.add(btn3);
		tvTimes.add(btn4);
		tvTimes.add(btn5);
		tvTimes.add(btn6);
		tvTimes.add(btn7);
		tvTimes.add(btn8);
		tvTimes.add(btn9);
		tvTimes.add(btn10);

		// Same default as the delay popup: 1 to 10 when no list was set.
		if (dispatchTimes == null || dispatchTimes.size() == 0) {
			dispatchTimes = new ArrayList<>();
			for (int i = 0; i < 10; i++) {
				dispatchTimes.add(i + 1);
			}
		}

		// Sets each listed button visible and rebinds it to the list value; a row hidden above
		// stays hidden because only the button, not its row, is changed.
		for (int a = 0; a < dispatchTimes.size(); a++) {
			if (a < tvTimes.size()) {
				tvTimes.get(a).setText(String.valueOf(dispatchTimes.get(a)) + " min");
				tvTimes.get(a).setVisibility(View.VISIBLE);
				int index = a;
				tvTimes.get(a).setOnClickListener(view1 -> {
					// The value comes from dispatchTimes, so with a custom list the label and the
					// sent minutes follow that list, not the row number.
					drivingToTargetCallback.setEstimatedPickupTime(dispatchTimes.get(index));
					onPickupPopupWindow.dismiss();
				});

			}
		}

	}

	/**
	 * Stores the list by reference; it is read each time a popup opens, and an empty list is
	 * replaced by 1 to 10 at that point.
	 */
	public void setDispatchTimes(ArrayList<Integer> dispatchTimes) {
		this.dispatchTimes = dispatchTimes;
	}

	/**
	 * Stops every background activity tied to this screen: timer ticks, open dialogs, pending map
	 * refreshes and the map view itself.
	 */
	@Override
	public void onPause() {

		if (timer != null) {
			timer.cancel();
			// Nulled so refreshView on resume creates a new Timer; a cancelled Timer cannot be
			// reused.
			timer = null;
		}

		if (noCustomerAlertDialog != null) {
			if (noCustomerAlertDialog.isShowing()) {
				noCustomerAlertDialog.dismiss();
			}
		}

		// The delay popup reference is dropped only if it was showing; the pickup popup is
		// dismissed in onDestroyView instead.
		if (onDelayPopupWindow != null) {
			if (onDelayPopupWindow.isShowing()) {
				onDelayPopupWindow.dismiss();
				onDelayPopupWindow = null;
			}
		}

		// Ends the map refresh chain even if mapIsDisplayed is still true; onResume restarts it.
		mapRefreshHandler.removeCallbacks(mapRefreshRunnable);

		super.onPause();
		if (map != null) {
			map.onPause();
		}
	}

	/**
	 * Picks the job to display, refreshes all views and restarts the map loop if the map was
	 * visible.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		log.info("onResume()");

		// One job shows that job; with several, the last added is shown; with none, target keeps
		// its previous value.
		if (Model.getMyJobsCount() == 1) {
			target = Model.getMyJobsAtPosition(0);
		}

		if (Model.getMyJobsCount() > 1) {
			target = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
		}

		super.onCreateView(inflater, null, getArguments());

		// Restarts the countdown timer that onPause cancelled.
		refreshView();

		if (map != null) {
			map.onResume();
		}

		if (mapIsDisplayed) {
			refreshMapView();
		}
	}

	/**
	 * The pickup popup holds views of this layout, so it is closed before the view hierarchy goes
	 * away.
	 */
	@Override
	public void onDestroyView() {
		if (onPickupPopupWindow != null && onPickupPopupWindow.isShowing()) {
			onPickupPopupWindow.dismiss();
		}
		super.onDestroyView();
	}

	/**
	 * Copies the stored fields into the views, hiding each row whose value is null or empty or
	 * whose setting is off, then restarts the countdown. Needs onCreateView to have run, since
	 * every view field is used without a null check.
	 */
	public void refreshView() {
		log.info("refreshView() " + address);

		// With the custom address option the remark is appended to the address and its own row is
		// hidden further down.
		String displayAddress = address;
		if (NetCabSettings.getPanCustomAddress()) {
			if (remark != null && remark.length() > 0) {
				displayAddress += remark;
			}
		}
		tvDTCTargetAddress.setText(displayAddress);

		// The dispatch time of the current target wins over any value from setTimeReceived.
		if(target != null){
			timeReceived = target.getDispatchAt();
		}else{
			timeReceived = null;
		}
		if (timeReceived != null && timeReceived.length() > 0) {
			tvDTCTimer.setText(timeReceived);
			tvDTCTimer.setVisibility(View.VISIBLE);
		} else {
			tvDTCTimer.setVisibility(View.GONE);
		}

		if (company != null && company.length() > 0) {
			tvDTCOrderCompany.setText(company);
			llDTCOrderCompany.setVisibility(View.VISIBLE);
		} else {
			llDTCOrderCompany.setVisibility(View.GONE);
		}

		// A preorder time is shown only if the target is also flagged as a preorder.
		if (preorder != null && preorder.length() > 0 && target != null && target.getIsPreorder()) {
			tvDTCPreorderTime.setText(preorder);
			llDTCPreorderTime.setVisibility(View.VISIBLE);
		} else {
			llDTCPreorderTime.setVisibility(View.GONE);
		}

		if (destination != null && destination.length() > 0) {
			tvDTCDestinationAddress.setText(destination);
			llDTCDestinationAddress.setVisibility(View.VISIBLE);
		} else {
			llDTCDestinationAddress.setVisibility(View.GONE);
		}

		// Customer is read as "phone,name": for "0911234567,Name" the phone is 0911234567 and the
		// name is Name.
		if (NetCabSettings.getEnableCustomerDisplay() && customer != null && customer.length() > 0) {
			String customerName = "";
			String customerPhone = "";
			// A string without a comma throws on index 1, and the fallback puts the whole string
			// into phone or name depending on isPhoneRegex.
			try{
				customerName = customer.split(",")[1];
				customerPhone = customer.split(",")[0];
			} catch(Exception e){
				if(!isPhoneRegex(customer)){
					customerName = customer;
				} else {
					customerPhone = customer;
				}
			}
			if (!NetCabSettings.getEnableCustomerPhoneDisplay()) {
				tvDTCCustomer.setText(customerName);
			} else {
				// With the last-three-digits option, "0911234567" shows as "567"; numbers of three
				// or fewer digits are shown whole.
				if (NetCabSettings.getCustomerPhoneDisplayOnlyLastThreeDigits() && customerPhone.length() > 3) {
					String customer_phone = customerPhone.substring(customerPhone.length() - 3);
					tvDTCCustomer.setText(String.format("%s %s", customerName, customer_phone));
				} else {
					tvDTCCustomer.setText(String.format("%s %s", customerName, customerPhone));
				}
			}

			llDTCCustomer.setVisibility(View.VISIBLE);
			// The call button uses the text before the first comma, which is the whole string when
			// there is no comma.
			if (NetCabSettings.getCustomerPhoneNumberCallEnabled()) {
				String customer_number;

				if (btnCallCustomer != null) {
					btnCallCustomer.setVisibility(View.VISIBLE);
					customer_number = customer.split(",")[0];
					btnCallCustomer.setOnClickListener(view -> {
						try {
							String uri = "tel:" + customer_number;
							Log.d("CallIntent", "customer - " + uri);
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse(uri));
							if (ContextCompat.checkSelfPermission(getContext(),
									Manifest.permission.CALL_PHONE)
									== PackageManager.PERMISSION_GRANTED) {
								startActivity(intent);
							} else {
								// Without CALL_PHONE permission the tap only requests it; the
								// driver must tap again once it is granted.
								requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}
			}
		} else {
			llDTCCustomer.setVisibility(View.GONE);
		}

		// Passenger uses the opposite order to customer, "name,phone", with the same fallback for
		// strings without a comma.
		if (NetCabSettings.getEnablePassengerDisplay() && passenger != null && passenger.length() > 0) {
			String passengerName = "";
			String passengerPhone = "";
			try{
				passengerName = passenger.split(",")[0];
				passengerPhone = passenger.split(",")[1];
			} catch(Exception e){
				if(!isPhoneRegex(passenger)){
					passengerName = passenger;
				} else {
					passengerPhone = passenger;
					passengerName = "";
				}
			}

			if (!NetCabSettings.getEnablePassengerPhoneDisplay()) {
				tvDTCPassenger.setText(passengerName);
			} else {
				if (NetCabSettings.getPassengerPhoneDisplayOnlyLastThreeDigits() && passengerPhone.length() > 3) {
					String passenger_phone = passengerPhone.substring(passengerPhone.length() - 3);
					tvDTCPassenger.setText(String.format("%s %s", passengerName, passenger_phone));
				} else {
					tvDTCPassenger.setText(String.format("%s %s", passengerName, passengerPhone));
				}
			}

			llDTCPassenger.setVisibility(View.VISIBLE);
			if (NetCabSettings.getCustomerPhoneNumberCallEnabled()) {

				if (btnCallPassenger != null) {
					btnCallPassenger.setVisibility(View.VISIBLE);
					// When the passenger text has no comma, index 1 throws and the call button is
					// hidden instead of calling.
					try{
						String passenger_number = passenger.split(",")[1];
						btnCallPassenger.setOnClickListener(view -> {
							try {
								String uri = "tel:" + passenger_number;
								Log.d("CallIntent", "passenger - " + uri);
								Intent intent = new Intent(Intent.ACTION_CALL,
										Uri.parse(uri));
								if (ContextCompat.checkSelfPermission(getContext(),
										Manifest.permission.CALL_PHONE)
										== PackageManager.PERMISSION_GRANTED) {
									startActivity(intent);
								} else {
									requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						});
					} catch (Exception e) {
						btnCallPassenger.setVisibility(View.GONE);
						e.printStackTrace();
					}
				}
			}
		} else {
			llDTCPassenger.setVisibility(View.GONE);
		}

		if (comapnyOrderNote != null && comapnyOrderNote.length() > 0) {
			tvDTCComapnyOrderNote.setText(comapnyOrderNote);
			llDTCComapnyOrderNote.setVisibility(View.VISIBLE);
		} else {
			llDTCComapnyOrderNote.setVisibility(View.GONE);
		}

		// Remark already appears inside the address when the custom address option is on.
		if (NetCabSettings.getPanCustomAddress()) {
			llDTCRemark.setVisibility(View.GONE);
		} else if (remark != null && remark.length() > 0) {
			tvDTCRemark.setText(remark);
			llDTCRemark.setVisibility(View.VISIBLE);
		} else {
			llDTCRemark.setVisibility(View.GONE);
		}

		if (tripRemark != null && tripRemark.length() > 0) {
			tvDTCTripRemark.setText(tripRemark);
			llDTCTripRemark.setVisibility(View.VISIBLE);
		} else {
			llDTCTripRemark.setVisibility(View.GONE);
		}

		if (NetCabSettings.getEnableTypeOfPayment() && typeOfPayment != null && typeOfPayment.length() > 0) {
			tvDTCTypeOfPayment.setText(typeOfPayment.toUpperCase());
			llDTCTypeOfPayment.setVisibility(View.VISIBLE);
		} else {
			llDTCTypeOfPayment.setVisibility(View.GONE);
		}

		if (NetCabSettings.getEnablePreferedTariff() && preferedTariff != null && preferedTariff.length() > 0) {
			tvDTCPreferedTariff.setText(preferedTariff.toUpperCase());
			llDTCPreferedTariff.setVisibility(View.VISIBLE);
		} else {
			llDTCPreferedTariff.setVisibility(View.GONE);
		}

		if (category != null && category.length() > 0) {
			tvDTCCategory.setText(category.toUpperCase());
			llDTCCategory.setVisibility(View.VISIBLE);
		} else {
			llDTCCategory.setVisibility(View.GONE);
		}

		if (comment != null && comment.length() > 0) {
			tvTPComment.setText(comment);
			llTPComment.setVisibility(View.VISIBLE);
			log.debug("comment VISIBLE " + comment);
		} else {
			llTPComment.setVisibility(View.GONE);
			log.debug("comment GONE");
		}

		log.debug("setting timer");
		log.debug("status " + NetCabSettings.getEnableTimerDesc());
		log.debug("time " + (timeToTarget != null));

		// Hidden first so an empty or cleared value does not leave the old time visible.
		llDTCTimeToTarget.setVisibility(View.GONE);

		if (timeToTarget != null && timeToTarget.length() > 0) {
			tvDTCTimeToTarget.setText(timeToTarget);
			llDTCTimeToTarget.setVisibility(View.VISIBLE);
		}

		// Reset to hidden; it is shown again only when the setting is on and at least one count is
		// positive.
		llDTCNumberOfCustomers.setVisibility(View.GONE);

		if (NetCabSettings.getDisplayNumberOfCustomersDrivingToTarget()
				&& (numberOfCustomers > 0 || numberOfKids > 0)) {

			// Company id 808 shows adults and kids separately; other companies show only the
			// customer count.
			if (NetCabSettings.getCompanyId() == 808) {
				if (numberOfCustomers > 0 && numberOfKids == 0) {
					tvDTCNumberOfCustomersValue.setText(String.valueOf(numberOfCustomers));
				} else if (numberOfCustomers == 0) {
					tvDTCNumberOfKidsValue.setText(String.valueOf(numberOfKids));
					tvDTCNumberOfKids.setVisibility(View.VISIBLE);
					tvDTCNumberOfCustomers.setVisibility(View.GONE);
					tvDTCNumberOfCustomersValue.setVisibility(View.GONE);
				} else if (numberOfCustomers > 0 && numberOfKids > 0) {
					tvDTCNumberOfCustomersValue.setText(String.valueOf(numberOfCustomers));
					tvDTCNumberOfKidsValue.setText(String.valueOf(numberOfKids));
					tvDTCNumberOfKids.setVisibility(View.VISIBLE);
					tvDTCNumberOfKidsValue.setVisibility(View.VISIBLE);
				}
			} else {
				tvDTCNumberOfCustomersValue.setText(String.valueOf(numberOfCustomers));
				tvDTCNumberOfKids.setVisibility(View.GONE);
				tvDTCNumberOfKidsValue.setVisibility(View.GONE);
			}

			llDTCNumberOfCustomers.setVisibility(View.VISIBLE);
		}

		// Updates the countdown display every second.
		if (timer != null) {
			timer.cancel();
		}
		// A new Timer is created on each refresh and the old one cancelled, so only one tick per
		// second runs; the first tick fires at once.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				displayTimer();
			}
		}, 0, 1000);

		// Always disabled here; only displayTimer enables it again, and only after
		// disableNoCustomer has been called.
		btnNoCustomer.setEnabled(false);

		if (comment != null && comment.length() > 0) {
			tvTPComment.setText(comment);
			llTPComment.setVisibility(View.VISIBLE);
			log.debug("comment VISIBLE " + comment);
		} else {
			llTPComment.setVisibility(View.GONE);
			log.debug("comment GONE");
		}

		// The company order label shows for delayed payment unless settings hide that label.
		if (delayedPayment && !NetCabSettings.getHideCompanyOrderLabel()) {
			tvDTCOrderCompanyPreorder.setVisibility(View.VISIBLE);
		} else {
			tvDTCOrderCompanyPreorder.setVisibility(View.GONE);
		}

		if (NetCabSettings.getEnablePredifinedTargetList()) {
			llDrivingToCustomer.setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Both references must be set before the view is shown, because the button listeners and the
	 * intervention action use them without checks.
	 */
	public void bindInterfaces(DrivingToTargetInterface callback, ActivityInterface activityInterface) {
		this.drivingToTargetCallback = callback;
		this.mActivityInterface = activityInterface;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setPreorder(String preorder) {
		this.preorder = preorder;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Formats epoch millis as day-month-year with 24-hour time in the UK locale; refreshView
	 * replaces the result with the target's dispatch time.
	 */
	public void setTimeReceived(long millis) {
		Calendar calendar;

		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);

		this.timeReceived = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.UK).format(calendar.getTime());
	}

	public void setTypeOfPayment(String typeOfPayment) {
		this.typeOfPayment = typeOfPayment;
	}

	public void setPreferedTariff(String preferedTariff) {
		this.preferedTariff = preferedTariff;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Stores the text and, when the view already exists, shows it right away; "-" and empty text
	 * are stored but not pushed to the view.
	 */
	public void setTimeToTarget(String timeToTarget) {
		this.timeToTarget = timeToTarget;

		if (this.timeToTarget != null && !this.timeToTarget.equals("-") && this.timeToTarget.length() > 0) {
			try {
				tvDTCTimeToTarget.setText(timeToTarget);
				llDTCTimeToTarget.setVisibility(View.VISIBLE);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	public void setMaximumTargetPickupMinutes(int maximumTargetPickupMinutes) {
		this.maximumTargetPickupMinutes = maximumTargetPickupMinutes;
	}

	public void setTripRemark(String tripRemark) {
		this.tripRemark = tripRemark;
	}

	/**
	 * Counts ticks so the display state is written to the service log once every 15 seconds.
	 */
	private int timerLogCount = 0;
	/**
	 * Called from the Timer thread once per second; computes the countdown from the job timing
	 * fields and updates the timer text, its color and the state of the no-customer, deny and
	 * at-location buttons on the UI thread.
	 */
	private void displayTimer() {

		// Ticks can arrive after the fragment is detached; there is no activity to post to then.
		if (getActivity() == null) {
			return;
		}

		getActivity().runOnUiThread(() -> {
			long currentTime;
			int targetDispatchedSecondsToTarget = 0;
			int targetCancelTime = disableNoCustomerTime;
			int driverDelayTimeEstimatedByPhone = 0;
			long targetReceivedTimeInMillis = System.currentTimeMillis();
			long countdown;
			try {
				// A saveTimeReceived flag set elsewhere is consumed once: the current time is
				// stored as timeReceived and the flag cleared.
				if (settings.getBoolean("saveTimeReceived", false)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("timeReceived", System.currentTimeMillis());
					editor.putBoolean("saveTimeReceived", false);
					editor.apply();

					// For company id 180 the cancel window then starts now, and later ticks reload
					// it from preferences so it survives recreation of the fragment.
					if (NetCabSettings.getCompanyId() == 180) {
						timeReceivedAtTime = System.currentTimeMillis();
						log.info("CANCELCUSTOMER->Hack for Crveni timer timeReceivedAtTime " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(timeReceivedAtTime)));
					}
				} else {
					if (NetCabSettings.getCompanyId() == 180) {
						timeReceivedAtTime = settings.getLong("timeReceived", timeReceivedAtTime);
						log.info("CANCELCUSTOMER->Hack for Crveni timer ELSE CONDITION timeReceivedAtTime " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(timeReceivedAtTime)));
					}
				}

				// The timer follows the last job in the list, unlike the map and deny logic, which
				// use position 0; with an empty list the returned target is checked for null
				// below.
				int targetIndex = Model.getMyJobsCount() - 1;
				Target target = Model.getMyJobsAtPosition(targetIndex);

				// Without a job the defaults make timePassed 0 and all offsets 0 or
				// disableNoCustomerTime.
				if (target != null) {
					targetReceivedTimeInMillis = target.getMillisTargetReceived();

					targetDispatchedSecondsToTarget = target.getSecondsToTarget();
					targetCancelTime = target.getTargetCancelTime();
					driverDelayTimeEstimatedByPhone = target.getDriverAnnouncedPickupMin();
				}


				currentTime = System.currentTimeMillis();

				long timeToStartCounting = targetReceivedTimeInMillis;

				// Milliseconds since the job was received.
				long timePassed = currentTime - timeToStartCounting;

				if (NetCabSettings.getEnableTimerDesc()) {
					if (NetCabSettings.getCompanyId() == 150) {
						// Company id 150 subtracts the driver's announced pickup minutes instead
						// of the cancel time.
						countdown = ((targetDispatchedSecondsToTarget * 1000) - timePassed) - (driverDelayTimeEstimatedByPhone * 60 * 1000);
					} else {
						// Example: 600 s to target, 120000 ms passed, 60 s cancel time: 600000 -
						// 120000 - 60000 = 420000 ms, shown as 7:00.
						countdown = ((targetDispatchedSecondsToTarget * 1000) - timePassed) - (targetCancelTime * 1000);
					}
				} else {
					// Count-up mode: time past the expected arrival plus the announced minutes.
					// Example: 300 s to target, 360000 ms passed, 0 min announced gives 60000,
					// shown as 1:00.
					countdown = (driverDelayTimeEstimatedByPhone * 60 * 1000) + (timePassed - (targetDispatchedSecondsToTarget * 1000));
				}
				String countdown_print;
				if (NetCabSettings.getEnableTimerDesc()) {
					// A negative value is pushed one more second down so overdue time shows in
					// whole elapsed seconds: -500 ms becomes -1500 ms, displayed as "- 0:01".
					if (countdown < 0) {

						countdown = countdown -1000;
					}
					// Minutes and seconds come from the absolute value; the sign is shown
					// separately by the minus prefix.
					int minutes = (int) (Math.abs(countdown) / 1000 / 60);
					int seconds = (int) ((Math.abs(countdown) - minutes * 60 * 1000) / 1000);

					if (isAdded()) {
						// Overdue time turns red except for company ids 100 and 101; otherwise the
						// color depends on the app theme.
						if (countdown < 0 && NetCabSettings.getCompanyId() != 100 && NetCabSettings.getCompanyId() != 101) {
							tvDTCTimeout.setTextColor(getResources().getColor(R.color.red));
						} else {
							if (AndroidTaxiActivity.getAppTheme() == 0) {
								tvDTCTimeout.setTextColor(getResources().getColor(R.color.dark_red));
							} else {
								tvDTCTimeout.setTextColor(getResources().getColor(R.color.gray));
							}
						}
					}
					// Seconds below 10 get a leading zero, so 7 min 5 s prints as "7:05"; ids 100
					// and 101 never get the minus prefix.
					if (seconds > 9) {
						if (countdown > 0 || NetCabSettings.getCompanyId() == 100 || NetCabSettings.getCompanyId() == 101) {
							countdown_print = "" + minutes + ":" + seconds;
						} else {
							countdown_print = "- " + minutes + ":" + seconds;
						}
					} else {
						if (countdown > 0 || NetCabSettings.getCompanyId() == 100 || NetCabSettings.getCompanyId() == 101) {
							countdown_print = "" + minutes + ":0" + seconds;
						} else {
							countdown_print = "- " + minutes + ":0" + seconds;
						}
					}

					 tvDTCTimeout.setText(countdown_print);
				} else {
					// Count-up mode has no sign, so a value before the expected arrival, e.g.
					// -180000, also prints as "3:00".
					int minutes = (int) (Math.abs(countdown) / 1000 / 60);
					int seconds = (int) ((Math.abs(countdown) - minutes * 60 * 1000) / 1000);

					if (isAdded()) {
						if (AndroidTaxiActivity.getAppTheme() == 0) {
							tvDTCTimeout.setTextColor(getResources().getColor(R.color.dark_red));
						} else {
							tvDTCTimeout.setTextColor(getResources().getColor(R.color.gray));
						}
					}

					if (seconds > 9) {
						countdown_print = "" + minutes + ":" + seconds;
					} else {
						countdown_print = "" + minutes + ":0" + seconds;
					}
					tvDTCTimeout.setText(countdown_print);
				}

				timerLogCount++;
				// Counter is reset after logging so it never grows past 15.
				if( timerLogCount % 15 == 0) {
					Logger backgroundServiceLogger = NetCabService.getClassLogger(DrivingToTargetFragment.class);
					backgroundServiceLogger.info("DrivingToTargetFragment -- timer display is: " + countdown_print + ", enableTimerDesc:" + NetCabSettings.getEnableTimerDesc() + ", time:" + countdown);
					timerLogCount = 0;
				}

				// The no-customer button is handled only after disableNoCustomer; it is disabled
				// first each tick and re-enabled below if its wait has passed.
				if (disableNoCustomerButton) {
					btnNoCustomer.setEnabled(false);
					if (NetCabSettings.getHideNoCustomerButton()) {
						llDTCNoTargetHide.setVisibility(View.GONE);
					} else if (NetCabSettings.getCompanyId() == 350 && target != null && NetCabSettings.getDisableTimerWhenDriverAtLocation()) {
						long timeAtTargetDifference = System.currentTimeMillis() - timeAtTarget;
						Boolean isAtLocation = target.getDriverAtLocation();
						disableNoCustomerTime = NetCabSettings.getNoCustomerButtonDelayTime();
						// If the at-location button was never tapped here, timeAtTarget is 0 and
						// the difference is the whole epoch time, so only the job's at-location
						// flag decides.
						if (timeAtTargetDifference > disableNoCustomerTime && isAtLocation) {
							btnNoCustomer.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_report_problem_orange_png), null, null, null);
							btnNoCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_problem_orange_png, 0, 0, 0);
							if (noCustomerAlertDialog != null) {
								if (noCustomerAlertDialog.isShowing()) {
									noCustomerAlertDialog.dismiss();
								}
							}
							noCustomerDisabled = false;
							btnNoCustomer.setEnabled(true);
						} else {
							noCustomerDisabled = true;
							btnNoCustomer.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_report_problem_orange_png), null, null, null);
							btnNoCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_problem_orange_png, 0, 0, 0);
						}
					} else {

						// Unlocks once the job is overdue by more than disableNoCustomerTime ms.
						// Example: 300 s to target, 0 cancel, 330000 ms passed gives -30000, below
						// -20000 for a 20000 ms wait. Company id 150 unlocks as soon as its
						// countdown is negative.
						if (((targetDispatchedSecondsToTarget * 1000) - timePassed) - (targetCancelTime * 1000) < -(disableNoCustomerTime) || (NetCabSettings.getCompanyId() == 150 && countdown < 0)) {
							noCustomerDisabled = false;
							btnNoCustomer.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_report_problem_gray_png), null, null, null);
							btnNoCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_problem_gray_png, 0, 0, 0);
							if (noCustomerAlertDialog != null) {
								if (noCustomerAlertDialog.isShowing()) {
									noCustomerAlertDialog.dismiss();
								}
							}
							btnNoCustomer.setEnabled(true);
						} else {
							noCustomerDisabled = true;
							btnNoCustomer.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_report_problem_gray_png), null, null, null);
							btnNoCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_problem_gray_png, 0, 0, 0);
						}
					}
				}
				// Hiding is repeated on every tick, so a changed setting takes effect within a
				// second.
				if (NetCabSettings.getHideCancelCustomerButton()) {
					llDTCCancelCustomerHide.setVisibility(View.GONE);
				}

				// Colors the deny button to show whether the cancel delay has passed, using the
				// same announced-minutes minus countdown comparison as the click handler.
				if (NetCabSettings.getEnableCancelCustomerButtonDelay()) {
					if (NetCabSettings.getCompanyId() == 150 || NetCabSettings.getCompanyId() == 110 || NetCabSettings.getCompanyId() == 111 || NetCabSettings.getCompanyId() == 100 || NetCabSettings.getCompanyId() == 101) {
						// For company ids 150, 110, 111, 100 and 101 the icon is red while the
						// difference is still below the delay and gray after it.
						if ((driverDelayTimeEstimatedByPhone * 60 * 1000) - countdown < NetCabSettings.getCancelCustomerButtonDelay()) {
							btnDenyCustomer.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_report_red_png), null, null, null);
							btnDenyCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_red_png, 0, 0, 0);
						} else {
							btnDenyCustomer.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_report_gray_png), null, null, null);
							btnDenyCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_gray_png, 0, 0, 0);
						}
					} else {
						// For other companies the colors are reversed, gray then red, except that
						// with the cancel reason option the icon is red in both cases.
						if ((driverDelayTimeEstimatedByPhone * 60 * 1000) - countdown < NetCabSettings.getCancelCustomerButtonDelay()) {
							btnDenyCustomer.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_report_gray_png), null, null, null);
							btnDenyCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_gray_png, 0, 0, 0);
							if (NetCabSettings.getEnableCancelCustomerReason()) {
								btnDenyCustomer.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_report_red_png), null, null, null);
								btnDenyCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_red_png, 0, 0, 0);
							}

						} else {
							btnDenyCustomer.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_report_red_png), null, null, null);
							btnDenyCustomer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_red_png, 0, 0, 0);
						}
					}
				}

				//  Timpul afisat cand se afla masina la pozitia de client
				if (NetCabSettings.getDisableTimerWhenDriverAtLocation() && target != null && target.getDriverAtLocation()) {
					if (isAdded()) {
						String atLocationString = getResources().getString(R.string.you_are_at_location);

						tvDTCTimeout.setText(atLocationString);

						if (AndroidTaxiActivity.getAppTheme() == 0) {
							tvDTCTimeout.setTextColor(getResources().getColor(R.color.red));
						} else {
							tvDTCTimeout.setTextColor(getResources().getColor(R.color.red));
						}

						btnAtLocation.setEnabled(false);
						btnAtLocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green_png, 0, 0, 0);
					}
				} else {
					// Otherwise each tick re-enables the at-location button, undoing the lock set
					// by its click unless the job flag is set.
					if (isAdded()) {
						btnAtLocation.setEnabled(true);

						btnAtLocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gps_fixed_black_png, 0, 0, 0);
					}
				}

			} catch (NullPointerException e) {
				// Covers ticks that run before views are bound or after they are released.
				e.printStackTrace();
			}
		});
	}

	/**
	 * Turns on the timed unlock of the no-customer button; the time is compared in milliseconds by
	 * displayTimer and takes effect on the next tick.
	 */
	public void disableNoCustomer(int disableNoCustomerTime) {
		this.disableNoCustomerButton = true;
		this.disableNoCustomerTime = disableNoCustomerTime;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public void setPassenger(String passenger) {
		this.passenger = passenger;
	}

	public void setComapnyOrderNote(String comapnyOrderNote) {
		this.comapnyOrderNote = comapnyOrderNote;
	}

	public void setDelayedPayment(boolean delayedPayment) {
		this.delayedPayment = delayedPayment;
	}

	/**
	 * Accepts optional leading plus signs, an optional opening parenthesis, one to four digits, an
	 * optional closing parenthesis and any further digits: "+385(1)234" fails, "(01)234" and
	 * "+38591234" match, and any space makes it fail.
	 */
	private static boolean isPhoneRegex(String val) {
		String regex = "^[+]*[(]{0,1}[0-9]{1,4}[)]{0,1}[0-9]*$";
		return val.matches(regex);
	}

	/**
	 * Stores the job and blocks taps on the no-customer button; returns false when the view does
	 * not exist yet, in which case only the job is stored.
	 */
	public Boolean setNoTargetNotification(Target target) {
		this.target = target;
		if (btnNoCustomer == null) {
			return false;
		}

		btnNoCustomer.setClickable(false);
		return true;
	}

	public void setNumberOfCustomers(int numberOfCustomers) {
		this.numberOfCustomers = numberOfCustomers;
	}

	public void setNumberOfKids(int numberOfKids) {
		this.numberOfKids = numberOfKids;
	}

	/**
	 * In multi-window mode on Android N and later, the views are filled here when the window has
	 * no focus, since resume alone may leave them empty in that state.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		log.debug("onActivityCreated");

		super.onActivityCreated(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (getActivity() != null && getActivity().isInMultiWindowMode()) {
				if (!getActivity().hasWindowFocus()) {
					refreshView();
				}
			}
		}
	}
}

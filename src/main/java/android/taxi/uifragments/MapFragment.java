/*
 * Shows an osmdroid map of unit positions and keeps it refreshed while the fragment is visible. A
 * Timer, created in onCreateView or onResume, fires every updateDelay milliseconds on its own
 * thread and asks the host activity for map data through MapFragmentInterface. redrawMapData takes
 * a response and rebuilds every marker on the map. The volatile shouldRun flag lets onPause
 * silence the timer without cancelling it, while onDestroyView cancels and discards it. The host
 * must implement MapFragmentInterface, and onAttach must run before onCreateView because
 * onCreateView uses the stored context.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapFragment extends Fragment {

    private MapView mMapView;
    private IMapController mapController;
    private static final String TAG = "MapFragment";
    /**
     * Implemented by the host activity. onRequestMapData is called from the timer thread on each
     * tick while shouldRun is set, and onCloseMapData is called from the close button.
     */
    public interface MapFragmentInterface {
        void onRequestMapData();
        void onCloseMapData();
    }

    private Timer updateHandler;
    private Context ctx;
    private MapFragmentInterface callBack;
    /**
     * Period in milliseconds between data requests; every Timer this fragment schedules uses it as
     * its fixed rate.
     */
    private int updateDelay = 5000;
    /**
     * Position of this device's own unit from the last redrawMapData call. It stays null until a
     * matching unit arrives, so the center button does nothing before then.
     */
    private GeoPoint myLoc;
    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> onItemGestureListener;
    /**
     * Written on the main thread and read on the Timer thread, hence volatile. Setting it to false
     * suppresses requests without stopping the Timer.
     */
    private volatile boolean shouldRun = true;
    /**
     * When true, the next redrawMapData that finds this unit recenters the map on it and clears
     * the flag. onPause sets it again, so returning to the map recenters once.
     */
    private boolean setPositionToMyLocation = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ctx = activity;
        try {
            // A host that does not implement the interface fails here at attach time, not later on
            // the first timer tick or button press.
            callBack = (MapFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement MapFragmentInterface");
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The Timer may already exist from onCreateView, and the null check keeps a second
        // schedule from doubling the request rate. A Timer cancelled in onDestroyView is set to
        // null, so a fresh one is built here after the view is recreated.
        if(updateHandler == null) {
            updateHandler = new Timer();
            updateHandler.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    requestMapData();
                }
            }, 0, updateDelay);
        }
        shouldRun = true;
        Log.d(TAG, "updateHandler reinitialised");
        mMapView.onResume();
        }


    @Override
    public void onPause() {
        super.onPause();
        // The Timer keeps firing while paused; requestMapData simply skips the callback until
        // onResume sets shouldRun again.
        shouldRun = false;
        Log.d(TAG, "updateHandler stopped");
        setPositionToMyLocation = true;
        mMapView.onPause();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Loads osmdroid settings from the default shared preferences before the MapView is
        // inflated. It then points the tile cache at the app's private files directory and allows
        // eight tile download threads.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        File dir = ctx.getFilesDir();
        Configuration.getInstance().setTileDownloadThreads((short)8);
        Configuration.getInstance().setOsmdroidTileCache(dir);
        mMapView = (MapView) view.findViewById(R.id.mapView);
        mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        //Set zoom display
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
        //using multi touch
        mMapView.setMultiTouchControls(true);
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(ctx);
        mMapView.setTileProvider(tileProvider);

        mapController = mMapView.getController();
        mapController.setZoom(15.0);
        // Starts from the position held in NetCabService before any unit data has arrived;
        // redrawMapData later moves the center to this unit.
        GeoPoint startPoint = new GeoPoint(NetCabService.lon, NetCabService.lat);
        mapController.setCenter(startPoint);

        view.findViewById(R.id.btnCloseFragment).setOnClickListener(v -> callBack.onCloseMapData());

        FloatingActionButton fabCenterMap = (FloatingActionButton) view.findViewById(R.id.fabCenterMap);
        fabCenterMap.setOnClickListener(v -> {
            if(myLoc != null) {
                mapController.setCenter(myLoc);
            }
        });

        // Shared by both marker overlays. A single tap returns true, so the tap is consumed; a
        // long press returns false, so it passes on to the map.
        onItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(int index, OverlayItem item) {
                return true;
            }

            @Override
            public boolean onItemLongPress(int index, OverlayItem item) {
                return false;
            }
        };
        if(updateHandler == null) {
            updateHandler = new Timer();
            updateHandler.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    requestMapData();
                }
            }, 0, updateDelay);
        }
        shouldRun = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
        // onCreateView or onResume creates a new one. purge drops the cancelled task from the
        // timer's queue.
        if(updateHandler != null) {
            shouldRun = false;
            updateHandler.cancel();
            updateHandler.purge();
            updateHandler = null;
        }
    }

    /**
     * Runs on the Timer thread, so the host's onRequestMapData is entered off the UI thread.
     */
    private void requestMapData() {
        if(shouldRun) {
            callBack.onRequestMapData();
        }
    }
    /**
     * Replaces all overlays with markers built from response.units, a JSON array of objects with
     * UnitCode, Lat, Lon and Status, plus a Position flag for status -1. A null response or null
     * units leaves the map blank. The unit whose UnitCode equals Model.getUnitId() becomes the
     * "Me" marker and updates myLoc, and every other unit gets a coloured label marker. A
     * JSONException skips only that unit. Any other exception is printed and ends the redraw after
     * the overlays were already cleared.
     */
    public void redrawMapData(DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse response) {
        try {
            final List<Overlay> mapOverlays = mMapView.getOverlays();
            // Clearing first means stale markers never survive, even when the response is null or
            // empty.
            mapOverlays.clear();
            if (response == null || response.units == null) {
                mMapView.invalidate();
                return;
            }
            ItemizedOverlayWithFocus overLay = null;
            ItemizedOverlayWithFocus overlayMyPosition = null;
            final List<OverlayItem> taxis = new ArrayList<>();
            final List<OverlayItem> myPosition = new ArrayList<>();
            for (int i = 0; i < response.units.length(); i++) {
                JSONObject currentObject = null;
                try {
                    currentObject = response.units.getJSONObject(i);
                    // compareTo returns 0 only when the two codes are equal strings.
                    if (currentObject.getString("UnitCode").compareTo(Model.getUnitId()) == 0) {
                        myLoc = new GeoPoint(currentObject.getDouble("Lat"), currentObject.getDouble("Lon"));
                        OverlayItem myLocationMarker = new OverlayItem("Me", "My Position", myLoc);
                        myLocationMarker.setMarker(getResources().getDrawable(R.drawable.my_location));
                        myPosition.add(myLocationMarker);
                        if (myPosition.size() > 0) {
                            // The overlay is rebuilt after each addition, so after the loop it
                            // holds every own-position marker collected in the list.
                            overlayMyPosition = new ItemizedOverlayWithFocus<OverlayItem>(myPosition, onItemGestureListener, ctx);
                         } else {
                            overlayMyPosition = null;
                        }
                        if(setPositionToMyLocation) {
                            mapController.setCenter(myLoc);
                            setPositionToMyLocation = false;
                        }
                    } else {
                        OverlayItem taxiPositionMarker = new OverlayItem(currentObject.getString("UnitCode"), "Unit Position",
                                new GeoPoint(currentObject.getDouble("Lat"), currentObject.getDouble("Lon")));
                        LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View customMarkerLayout = li.inflate(R.layout.map_info_taxi, null);
                        TextView taxiCenter = (TextView) customMarkerLayout.findViewById(R.id.taxiCenter);
                        // With the setting off, two spaces are shown instead of the unit code, so
                        // the label keeps its coloured box without a number.
                        if (NetCabSettings.getEnableDriverInfoMapNumbers()) {
                            taxiCenter.setText(currentObject.getString("UnitCode"));
                        } else {
                            taxiCenter.setText("  ");
                        }
                        switch (currentObject.getString("Status")) {
                            case "0":
                                taxiCenter.setBackgroundColor(getResources().getColor(R.color.green));
                                break;
                            case "1":
                                taxiCenter.setBackgroundColor(getResources().getColor(R.color.red));
                                break;
                            case "2":
                                taxiCenter.setBackgroundColor(getResources().getColor(R.color.red));
                                break;
                            case "3":
                                taxiCenter.setBackgroundColor(getResources().getColor(R.color.blue));
                                break;
                            case "-1":
                                if (currentObject.getBoolean("Position")) {
                                    taxiCenter.setBackgroundColor(getResources().getColor(R.color.yellow));
                                } else {
                                    taxiCenter.setBackgroundColor(getResources().getColor(R.color.gray));
                                }
                                break;
                            default:
                                taxiCenter.setBackgroundColor(getResources().getColor(R.color.gray));
                                break;
                        }
                        // The inflated label is rendered to a bitmap because an overlay marker
                        // takes a drawable, not a view.
                        taxiPositionMarker.setMarker(new BitmapDrawable(getResources(), createDrawableFromView(ctx, customMarkerLayout)));
                        taxis.add(taxiPositionMarker);
                        if(taxis.size() > 0) {
                            // Rebuilt after each taxi is added, so the overlay left after the loop
                            // covers the whole taxis list.
                            overLay = new ItemizedOverlayWithFocus<OverlayItem>(taxis, onItemGestureListener, ctx);
                        } else {
                            overLay = null;
                        }
                    }
               }catch(JSONException e){
                    e.printStackTrace();
               }
            }
            // The taxi overlay goes first in the list and this unit's overlay after it, so
            // osmdroid draws the own-position marker over the taxis. With no taxis, index 0 is
            // used because index 1 is out of range on an empty list.
            if(overLay != null) {
                mapOverlays.add(0, overLay);
            }
            if(overlayMyPosition != null) {
                mapOverlays.add((mapOverlays.size() > 0 ? 1 : 0), overlayMyPosition);
            }
            mMapView.invalidate();
         }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Lays the view out in a fixed box chosen by screen width and draws it into a new ARGB_8888
     * bitmap. A width of 720 pixels or more, for example 1080, gives a 290 by 230 layout, while
     * 480 gives 210 by 90. The bitmap takes the view's measured size from the measure call, which
     * is given the screen's pixel dimensions. The context must be an AppCompatActivity, or the
     * casts throw ClassCastException.
     */
    private Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((AppCompatActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        Display display = ((AppCompatActivity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int width;
        // fall back to getWidth where getSize is unavailable
        try {
            display.getSize(size);
            width = size.x;
        } catch (NoSuchMethodError e) {
            width = display.getWidth();
        }
        if (width >= 720) {
            view.layout(0, 0, (int) ((290 * 1.0)), (int) ((230 * 1.0)));
        } else {
            view.layout(0, 0, (int) ((210 * 1.0)), (int) ((90 * 1.0)));
        }
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}

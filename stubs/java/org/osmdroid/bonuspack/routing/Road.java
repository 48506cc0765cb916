/*
 * Stand-in for osmbonuspack's Road (see RoadManager): the route's status and its points.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {
    public static final int STATUS_OK = 0;

    public int mStatus;
    /** The points of the route, in order. */
    public ArrayList<GeoPoint> mRouteHigh;

    public Road(ArrayList<GeoPoint> waypoints) {
        mRouteHigh = new ArrayList<>(waypoints);
        mStatus = STATUS_OK;
    }
}

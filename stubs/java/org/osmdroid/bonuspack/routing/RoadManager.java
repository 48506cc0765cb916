/*
 * Stand-in for osmbonuspack's routing (org.osmdroid.bonuspack.routing), which no registry here serves:
 * a road manager finds a Road through waypoints; buildRoadOverlay draws it as an osmdroid Polyline.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {
    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road, int color, float width) {
        Polyline line = new Polyline();
        line.setPoints(road.mRouteHigh);
        line.getOutlinePaint().setColor(color);
        line.getOutlinePaint().setStrokeWidth(width);
        return line;
    }
}

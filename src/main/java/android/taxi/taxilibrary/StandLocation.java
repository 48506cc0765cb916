/*
 * Stores a stand point as coordinates scaled by one million and turns it into an Android Location
 * in degrees, so a stored 15000000 gives 15.
 */
package android.taxi.taxilibrary;

import android.location.Location;

public class StandLocation {

    public int IdStandLocation;
    public int IdStand;
    public float Latitude; //multiplied by 1000000
    public float Longitude; //multiplied by 1000000

    public Location getLocation(){
        Location loc = new Location("Stand");
        loc.setLatitude(Latitude/1000000);
        loc.setLongitude(Longitude/1000000);
        return loc;
    }
}

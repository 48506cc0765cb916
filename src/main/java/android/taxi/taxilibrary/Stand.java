/*
 * Holds one stand's ids, capacity limits and title, and builds a distance-sorted shortlist of the
 * model's stands for a location. getNearestStands writes each stand's distance from its
 * AverageStandLocation, then sorts by it.
 */
package android.taxi.taxilibrary;

import android.location.Location;
import android.taxi.model.Model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Stand {

    public int IdStand;
    public int IdStreet;
    public int IdStandOrder;
    public int IdStandRange;
    public int EvenMax;                 //max taxis for even numbers
    public int OddMax;                  //max taxis for odd numbers
    public String OddMaxLabel;
    public String EvenMaxLabel;
    public int IdBackupStand;
    public String Title;

    /**
     * Written by getNearestStands on the shared model objects, so it holds the distance from the
     * last location passed there.
     */
    public float DistanceToMyLocation = 0; // distance in meters from my location
    public StandLocation AverageStandLocation;

    public Stand() {
        Title = "";
        DistanceToMyLocation = 0;
        IdStand = -1;
    }

    //additional constructor for "new stand" selection
    private Stand(String title) {
        Title = title;
        DistanceToMyLocation = 0;
        IdStand = 0;
    }

    /**
     * Needs a non-null AverageStandLocation on every model stand. A null location returns the
     * model list unsorted and without the extra entry. Example: five stands and limit 3 give the
     * three closest plus one.
     */
    public static ArrayList<Stand> getNearestStands(Location myLocation, String newStandTitle, int limit){
        ArrayList<Stand> stands = new ArrayList<>();
        ArrayList<Stand> nearest = new ArrayList<>();

        if(myLocation == null){
            return Model.getStands();
        }

        //calculate distances
        for(int i = 0; i < Model.getStands().size(); i++){
            Stand stand = Model.getStands().get(i);
            stand.DistanceToMyLocation = stand.AverageStandLocation.getLocation().distanceTo(myLocation);
            stands.add(stand);
        }

        //sort stands
        Collections.sort(stands, (s1, s2) -> Float.compare(s1.DistanceToMyLocation, s2.DistanceToMyLocation));
        for(int i = 0; i < limit; i++){
            if(i < stands.size()){
                nearest.add(stands.get(i));
            }
        }

        nearest.add(new Stand(newStandTitle));
        return nearest;
    }

    /**
     * Example: IdStand 12 titled North gives "[12] North"; the extra entry shows id 0.
     */
    @NonNull
    @Override
    public String toString(){
        return String.format(Locale.UK, "[%d] %s", IdStand, Title);
    }
}

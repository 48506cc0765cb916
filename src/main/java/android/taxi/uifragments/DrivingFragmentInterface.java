/*
 * Callbacks that a driving-state screen forwards to its hosting activity, one per user action.
 */
package android.taxi.uifragments;

public interface DrivingFragmentInterface {
    void onZoneSignupSelected();
    void onDrivingFareReport();
    void onAddressSignupSelected();
    void onDrivingScreenSelected();
    void onTimeEstimationSelected();
    void onOrderNewCab();
    void onEndRide();
}

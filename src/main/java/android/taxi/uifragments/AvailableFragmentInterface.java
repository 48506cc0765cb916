/*
 * Button callbacks that AvailableFragment forwards to its hosting activity.
 */
package android.taxi.uifragments;

public interface AvailableFragmentInterface {
    void onLogoutSelected();
    void onOrderNewCab();
    void onStartPause();
    /**
     * AvailableFragment always passes false here.
     */
    void showStandRegisterPopup(boolean removeWhenNamesAreEqual);
    void registerToCurrentStand();
    void onRequestStreetPickup();
    void onStreetPickupMultipleCustomers();
}

/*
 * Callback the advertisement fragment calls when the driver taps an advert image or video.
 */
package android.taxi.uifragments;

public interface AdvertisementFragmentInterface {
    void onAdvertSelected();
}

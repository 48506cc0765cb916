/*
 * Plain data holder pairing a blacklisted app identifier with its numeric id.
 */
package android.taxi.model;

public class BlacklistedApp {
    public String blacklistedAppIdentifier;
    public int idBlacklistedApp;

    public BlacklistedApp()
    {}
}

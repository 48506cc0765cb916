/*
 * Lazily creates one settings repository on the first getInstance call, runs its initialize()
 * once, and returns that same object on every later call.
 */
package android.taxi.util.settings;

import android.content.Context;
import android.taxi.util.NetCabSettings;

public class SettingsFactory {

    private static ISettingsRepository repository;

    private static final String TAG = "SettingsFactory";

    public static ISettingsRepository getInstance(Context context) {
        if (repository == null) {
            repository = new NetCabSettings(context);
            repository.initialize();
        }
        return repository;
    }
}

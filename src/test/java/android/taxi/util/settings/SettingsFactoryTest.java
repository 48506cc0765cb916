package android.taxi.util.settings;

import static org.junit.Assert.assertEquals;

import android.taxi.util.NetCabSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFactoryTest {

    @Test
    public void settingsReadAtStartPointTheServerConnectionAtThisMachine() {
        SettingsFactory.getInstance(RuntimeEnvironment.getApplication());

        assertEquals("127.0.0.1", NetCabSettings.getHost());
        // The port is kept as a string, so it is parsed to compare the number rather than its
        // text.
        assertEquals(5000, Integer.parseInt(NetCabSettings.getPort()));
        assertEquals(1, NetCabSettings.getConnectionMode());
    }
}

/*
 * Boots AndroidTaxiActivity under Robolectric and checks that its layout holds the main views. The
 * @Before step sets up the shadow application first: binding for one foreign action is refused,
 * binds to NetCabService and VoiceCommandService return binders from real instances of those
 * services, and every raw sound resource is registered with the shadow media player. Only after
 * that does the test build the activity through setup().
 */
package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.taxi.service.NetCabService;
import android.taxi.service.VoiceCommandService;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import android.widget.FrameLayout;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The activity starts, shows its drawer layout with the toolbar as action bar and the menu in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AndroidTaxiActivityTest {

    /**
     * Robolectric binds a service only to the binder it is given: the app's two services, created
     * as the activity's binds would create them; another app's service does not bind. Its media
     * player plays only the sounds it is told of.
     */
    @Before
    public void host() throws IllegalAccessException {
        // declareActionUnbindable makes any bindService call that uses this action return false.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("bipr.client.service.UI_CONNECTED");
        // Each service is created before bindable reads its binder, so onBind runs on a fully
        // created service.
        bindable(Robolectric.buildService(NetCabService.class).create().get());
        bindable(Robolectric.buildService(VoiceCommandService.class).create().get());
        // Reflection over R.raw yields every raw resource, and fields that are not int are
        // skipped. Each resource id becomes an android.resource URI that ShadowMediaPlayer accepts
        // with an empty MediaInfo. The shadow player throws for any data source it has no info
        // for.
        for (Field sound : R.raw.class.getFields()) {
            if (sound.getType() != int.class) continue;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://android.taxi/" + sound.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo());
        }
    }

    /**
     * Registers an explicit intent for the service's class, its component name and the binder from
     * onBind. After that, a bindService with an equal intent is handed that binder. The same
     * intent object is passed to onBind.
     */
    private static void bindable(Service service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    @Test
    public void startsWithItsMainViews() {
        // setup() runs create, start, postCreate, resume and visible in turn, so the layout is
        // inflated and attached before the lookups.
        AndroidTaxiActivity activity = Robolectric.buildActivity(AndroidTaxiActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Matching the exit item's title against the string resource shows that the menu was
        // inflated into the NavigationView.
        assertEquals(activity.getString(R.string.exit), drawer.getMenu().findItem(R.id.action_exit_trigger).getTitle().toString());
        assertNotNull((ViewPager) activity.findViewById(R.id.mainViewPager));
        assertNotNull((FrameLayout) activity.findViewById(R.id.main_container));
        assertNotNull((FrameLayout) activity.findViewById(R.id.fragment_action_bar_top));
        assertNotNull((FrameLayout) activity.findViewById(R.id.fragment_action_bar_bottom));
    }
}

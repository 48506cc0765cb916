package android.taxi.jobs;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.taxi.model.Model;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs J1, J3 and J4 in the build of a company whose master unit dispatches (`mobile_dispatch` on). */
@RunWith(RobolectricTestRunner.class)
public class MobileDispatchJobsTest extends OnDuty {

    private boolean mobileDispatch;

    @Override
    public void start() throws Exception {
        SettingsFactory.getInstance(RuntimeEnvironment.getApplication());
        mobileDispatch = BaseSettings.enableMobileDispatch;
        BaseSettings.enableMobileDispatch = true;
        super.start();
    }

    @After
    public void restore() {
        BaseSettings.enableMobileDispatch = mobileDispatch;
    }

    @Test
    public void aSlaveBecomesMaster() throws Exception {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+38640111222");
        phone.command("tap action_bar_master");
        shows("[button1] Confirm");
        phone.command("tap button1");
        sent("$BM" + DEVICE + "|+38640111222*");
        type("$BM1*");
        await(() -> Model.getUnitState() == Model.UnitState.Master);
    }
}

package android.taxi.jobs;

import android.taxi.util.NetCabSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The push topic subscription from the start, in a class of its own: the Firebase library keeps its app and topic store for the whole
 * process, as on a phone, so only the process's first start shows its own request.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTopicJobTest extends OnDuty {

    /** The real library keeps the subscription queued: the token it waits for comes from Google Play services. */
    @Test
    public void theAppAsksFirebaseForItsCompanysPushTopic() throws Exception {
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0)
                .getString("topic_operation_queue", "").contains("S!" + NetCabSettings.getCompanyId() + ","));
    }
}

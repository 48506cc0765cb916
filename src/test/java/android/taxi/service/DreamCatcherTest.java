/*
 * Puts one year-old unconfirmed record straight into the message queue table and pushes a fresh
 * one through DreamCatcher. It then checks that resendUnconfirmed sends only the old one, past the
 * buffer. FakeService stands in for the callback service and records each message it is asked to
 * send.
 */
package android.taxi.service;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.taxi.database.DataManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DreamCatcherTest {

    public static class FakeService extends Service implements DreamCatcher.DreamCatcherCallback {
        final List<String> sent = new ArrayList<>();

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void sendMessageToServer(String msg, boolean bypassBuffering) {
            // The suffix marks a message sent with bypassBuffering set, so one string carries both
            // facts.
            sent.add(msg + (bypassBuffering ? " bypassing" : ""));
        }
    }

    @Test
    public void onlyRecordsWaitingAnIntervalAreSentAgainAndPastTheBuffer() {
        FakeService service = Robolectric.buildService(FakeService.class).create().get();
        DreamCatcher.initializeAndRun(service);
        ContentValues old = new ContentValues();
        old.put(DataManager.C_MESSAGE_COMMAND, "$SR");
        old.put(DataManager.C_MESSAGE_BODY, "$SR0000000000000001||1");
        // The app's clock under Robolectric starts at the epoch: this record is a year old.
        old.put(DataManager.C_MESSAGE_DATE_TIME, "1969-01-01 10:00:00");
        old.put(DataManager.C_MESSAGE_CONFIRMED, 0);
        new DataManager(service).insertOrIgnore(old, DataManager.IDX_T_MESSAGE_QUEUE);
        // The pushed record is dated now, younger than the resend interval, so it must stay
        // unsent.
        DreamCatcher.push("$TR0000000000000001||new");

        DreamCatcher.resendUnconfirmed();

        assertEquals(1, service.sent.size());
        // The old record's body goes out unchanged, with the bypass flag set.
        assertEquals("$SR0000000000000001||1 bypassing", service.sent.get(0));
    }
}

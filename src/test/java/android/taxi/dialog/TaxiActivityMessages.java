package android.taxi.dialog;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.taxi.AndroidTaxiActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The activity as the dialogs' tests use it: built but not started, with what it sends to the
 * service (for the dispatch server: what 3, the text in obj) caught in a list.
 */
final class TaxiActivityMessages {

    static AndroidTaxiActivity build(List<Message> toService) throws Exception {
        AndroidTaxiActivity activity = Robolectric.buildActivity(AndroidTaxiActivity.class).get();
        Field service = AndroidTaxiActivity.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(activity, new Messenger(new Handler(Looper.getMainLooper(), message -> toService.add(Message.obtain(message)))));
        return activity;
    }
}

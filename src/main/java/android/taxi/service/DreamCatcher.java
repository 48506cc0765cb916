package android.taxi.service;

import android.app.Service;
import android.content.ContentValues;
import android.taxi.database.DataManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The buffer of outgoing messages that the server confirms: trip records ($TR, confirmed by $TR*)
 * and shift records ($SR, confirmed by $SR*) stay in DataManager's message queue until confirmed,
 * and those left unconfirmed are sent again.
 */
public class DreamCatcher {

    private static final String TAG = "DreamCatcher";
    private static final String[] CONFIRMED_COMMANDS = {"$TR", "$SR"};
    /**
     * A record is sent again once it has waited this long, and then at each later check.
     */
    static final long RESEND_INTERVAL = 60000;

    public interface DreamCatcherCallback {
        void sendMessageToServer(String msg, boolean bypassBuffering);
    }

    public static class Message {
        public final String command;
        public final String body;
        public final String dateTime;
        public final int confirmed;

        public Message(String command, String body, String dateTime, int confirmed) {
            this.command = command;
            this.body = body;
            this.dateTime = dateTime;
            this.confirmed = confirmed;
        }
    }

    private static DreamCatcherCallback callback;
    private static DataManager dataManager;
    private static Timer timer;

    public static void initializeAndRun(Service service) {
        try {
            callback = (DreamCatcherCallback) service;
        } catch (ClassCastException e) {
            throw new ClassCastException(service.toString() + " must implement DreamCatcherCallback");
        }
        dataManager = new DataManager(service);
        if (timer != null)
            timer.cancel();
        timer = new Timer(TAG, true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                resendUnconfirmed();
            }
        }, RESEND_INTERVAL, RESEND_INTERVAL);
    }

    /**
     * Keeps a trip or shift record until the server confirms it; other messages pass.
     */
    public static synchronized void push(String msg) {
        String command = commandOf(msg);
        if (command == null || dataManager == null)
            return;
        ContentValues values = new ContentValues();
        values.put(DataManager.C_MESSAGE_COMMAND, command);
        values.put(DataManager.C_MESSAGE_BODY, msg);
        values.put(DataManager.C_MESSAGE_DATE_TIME, dateFormat().format(new Date(System.currentTimeMillis())));
        values.put(DataManager.C_MESSAGE_CONFIRMED, 0);
        dataManager.insertOrIgnore(values, DataManager.IDX_T_MESSAGE_QUEUE);
    }

    /**
     * Marks one waiting record of the confirmation's kind as confirmed, or all of them.
     */
    public static synchronized void pop(String confirmation, boolean all) {
        String command = commandOf(confirmation);
        if (command == null || dataManager == null)
            return;
        boolean confirmed = dataManager.insertOrIgnoreMessageConfirmation(confirmation, command);
        while (all && confirmed)
            confirmed = dataManager.insertOrIgnoreMessageConfirmation(confirmation, command);
    }

    static synchronized void resendUnconfirmed() {
        long now = System.currentTimeMillis();
        ArrayList<Message> messages = dataManager.selectUnconfirmedMessages();
        // The queue comes newest first; the oldest goes out first.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            try {
                if (now - dateFormat().parse(message.dateTime).getTime() >= RESEND_INTERVAL) {
                    Log.d(TAG, "Sending again: " + message.body);
                    callback.sendMessageToServer(message.body, true);
                }
            } catch (ParseException e) {
                Log.d(TAG, "Bad time in queue: " + message.dateTime);
            }
        }
    }

    private static String commandOf(String msg) {
        for (String command : CONFIRMED_COMMANDS)
            if (msg.startsWith(command))
                return command;
        return null;
    }

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }
}

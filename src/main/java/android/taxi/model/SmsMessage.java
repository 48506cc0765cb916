/*
 * Keeps a process-wide list of text messages in memory and mirrors it as a JSON array under the
 * key "messages" in a private SharedPreferences file named after the class. initialize must run
 * first: it loads the stored array once, and until then every static query and saveNewMessage
 * returns false, 0 or an empty list. Each change (save, mark read, delete) rewrites the whole list
 * with Gson through apply, so the write to disk is asynchronous. Constructors stamp the current
 * time and set the unread state.
 */
package android.taxi.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsMessage{
    /**
     * Shared by all instances and static methods, and null until initialize runs.
     */
    private static ArrayList<SmsMessage> Messages;
    private static SharedPreferences mPreferences;

    public SmsMessage(String text, SenderType senderType)
    {
        this(text);
        this.Sender = senderType;
        // Messages the driver sends start as read, so they don't count toward
        // getUnreadMessageCount.
        if (this.Sender == SenderType.Driver)
            this.Unread = false;
    }

    public SmsMessage(String text)
    {
        this.Text = text;
        // The time is stored as text in year/month/day hour:minute form with the UK locale, taken
        // from the device clock at creation.
        @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.UK);
        Calendar calendar = Calendar.getInstance();
        this.ReceivedAtDateTime = dateFormat.format(calendar.getTime());
        this.Unread = true;
        // The default sender; the two-argument constructor replaces it after this constructor
        // runs.
        this.Sender = SenderType.CallCenter;
    }

    public static void initialize(Context ctx) {
        // This guard makes loading happen once per process, so later calls with another context do
        // nothing.
        if (Messages == null) {
            Messages = new ArrayList<>();
            String preferenceName = SmsMessage.class.getName();
            mPreferences = ctx.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            String messages = mPreferences.getString("messages", "");
            Gson gson;
            // If the stored text can't be parsed, the exception is caught and printed, and
            // Messages keeps whatever was added before the failure.
            try {
                JSONArray array = new JSONArray(messages);
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject o = array.getJSONObject(i);

                    // Each element is turned from org.json into a Gson tree and then mapped onto
                    // the public fields.
                    JsonParser parser = new JsonParser();
                    JsonElement mJson =  parser.parse(o.toString());
                    gson = new Gson();
                    SmsMessage msg = gson.fromJson(mJson, SmsMessage.class);
                    Messages.add(msg);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears Unread on every message and saves the whole list. Before initialize it returns false
     * and changes nothing.
     */
    public static boolean markAllMessagesAsRead() {
        if (mPreferences != null) {
            for (SmsMessage message: Messages) {
                if (message.Unread) {
                    message.Unread = false;
                }
            }
            mPreferences.edit().putString("messages", new Gson().toJson(Messages)).apply();
            return true;
        }
        return false;
    }

    public static boolean deleteAllMessages() {
        if (mPreferences != null) {
            // Swaps in a new empty list, so lists returned earlier by getAllMessages still hold
            // the old messages.
            Messages = new ArrayList<>();
            mPreferences.edit().putString("messages", new Gson().toJson(Messages)).apply();
            return true;
        }
        return false;
    }

    public static int getUnreadMessageCount() {
        int unreadMessageCount = 0;
        if (mPreferences != null) {
            for (SmsMessage message: Messages) {
                if (message.Unread) {
                    unreadMessageCount++;
                }
            }
            return unreadMessageCount;
        }
        return 0;
    }

    public static int getAllMessageCount() {
        if (mPreferences != null)
            return Messages.size();
        return 0;
    }

    /**
     * Returns the live shared list, not a copy. Changes a caller makes reach storage only on the
     * next save, mark or delete.
     */
    public static ArrayList<SmsMessage> getAllMessages() {
        if (mPreferences != null)
            return Messages;
        return new ArrayList<>();
    }

    /**
     * Appends this object and rewrites the whole stored array, so saving the same object twice
     * stores it twice.
     */
    public boolean saveNewMessage() {
        if (mPreferences != null)
        {
            Messages.add(this);
            mPreferences.edit().putString("messages", new Gson().toJson(Messages)).apply();
            return true;
        }
        return false;
    }

    public String ReceivedAtDateTime;
    public String Text;
    /**
     * True for new messages unless the sender is Driver.
     */
    public boolean Unread;
    public SenderType Sender;

    public enum SenderType {
        CallCenter,
        Driver,
        Client
    }
}

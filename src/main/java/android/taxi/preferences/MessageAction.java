/*
 * Reads which message-action choice is stored in the default shared preferences and answers
 * whether a given choice is in effect. The stored value is a string key. determinePreference maps
 * that key onto the enum and caches it in a field, and isPreferenceSet compares against the cached
 * value. A later change to the preference is therefore seen only after determinePreference runs
 * again.
 */
package android.taxi.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class MessageAction implements IMessageAction {

    private Context mContext;
    private MessageActionPreference messageActionPreference = MessageActionPreference.NotSet;
    private String preferenceName;

    /**
     * Package-private constructor for subclasses that use another preference key. Unlike the
     * public constructor, it does not load the stored value, so the preference stays NotSet until
     * determinePreference is called.
     */
    MessageAction(Context context, String preferenceName) {
        this.mContext = context;
        this.preferenceName = preferenceName;
    }

    public MessageAction(Context context) {
        this(context, "message_action_pref");
        determinePreference();
    }

    @Override
    public void determinePreference() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing key yields "-1", which maps to NotSet.
        String stringPrefValue = sharedPreferences.getString(preferenceName, "-1");
        if (stringPrefValue != null) {
            switch (stringPrefValue) {
                case "-1":
                    messageActionPreference = MessageActionPreference.NotSet;
                    break;
                case "0":
                    messageActionPreference = MessageActionPreference.DoNothing;
                    break;
                case "1":
                    messageActionPreference = MessageActionPreference.DisplayIfForeground;
                    break;
                case "2":
                    messageActionPreference = MessageActionPreference.BringToFront;
                    break;
                case "3":
                    messageActionPreference = MessageActionPreference.BringToFrontAndDisplay;
                    break;
                // Any other stored string leaves the cached value unchanged. For example, reading
                // "7" after "2" keeps BringToFront.
                default:
                    break;
            }
        }
        Log.i(MessageAction.class.getName(), "determinePreference " + this.messageActionPreference);
    }

    @Override
    public boolean isPreferenceSet(MessageActionPreference preferenceValue) {
        Log.i(MessageAction.class.getName(), "isPreferenceSet " + preferenceValue + " = " + String.valueOf(this.messageActionPreference.getValue() == preferenceValue.getValue()));
        // Compares numeric values. Because each constant has a distinct value, this gives the same
        // answer as comparing the constants themselves.
        return this.messageActionPreference.getValue() == preferenceValue.getValue();
    }
}

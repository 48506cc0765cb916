/*
 * Loads the preference screen from XML and then adds eight numeric entries in code: six
 * notification amounts to the "sounds" group and speech rate and pitch to the "tts" group. Each
 * added entry is an IntPreference, an EditTextPreference whose text is read from and written to
 * SharedPreferences as an int under its key. The dialog still edits a string, so parsing and
 * formatting happen only at the persistence boundary.
 */
package android.taxi;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.InputType;

/**
 * The user's settings (res/xml/preferences.xml), kept in the default SharedPreferences. The
 * volumes, speech rate and pitch are stored as ints, as the app reads them.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The groups "sounds" and "tts" must be declared in preferences.xml, because the cast
        // result is used at once and findPreference gives null for an unknown key.
        PreferenceGroup sounds = (PreferenceGroup) findPreference("sounds");
        // -1 is the value shown and read back while nothing has been stored under the key.
        sounds.addPreference(new IntPreference(this, "notifications_new_message_amount", "New message", -1));
        sounds.addPreference(new IntPreference(this, "notifications_new_auction_amount", "New auction", -1));
        sounds.addPreference(new IntPreference(this, "notifications_new_target_amount", "New job", -1));
        sounds.addPreference(new IntPreference(this, "notifications_target_canceled_amount", "Job canceled", -1));
        sounds.addPreference(new IntPreference(this, "notifications_auction_won_amount", "Auction won", -1));
        sounds.addPreference(new IntPreference(this, "notifications_stand_position_lost_amount", "Stand position lost", -1));

        PreferenceGroup tts = (PreferenceGroup) findPreference("tts");
        // Rate and pitch both read as 100 until the user saves another number.
        tts.addPreference(new IntPreference(this, "tts_speech_rate", "Speech rate", 100));
        tts.addPreference(new IntPreference(this, "tts_speech_pitch", "Speech pitch", 100));
    }

    static class IntPreference extends EditTextPreference {
        /**
         * Used instead of the string default that the base class would otherwise use.
         */
        private final int defaultValue;

        IntPreference(Context context, String key, String title, int defaultValue) {
            super(context);
            this.defaultValue = defaultValue;
            setKey(key);
            setTitle(title);
            // The signed flag lets the keyboard enter a minus sign, so a value such as the -1
            // default can be typed back.
            getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        @Override
        public String getText() {
            // Goes through getPersistedString, so the edit box opens with the stored int as text;
            // with nothing stored, speech pitch shows "100".
            return getPersistedString(null);
        }

        @Override
        protected String getPersistedString(String defaultReturnValue) {
            // The string default passed in is ignored and the int default is used instead, so the
            // text is never null.
            return String.valueOf(getPersistedInt(defaultValue));
        }

        @Override
        protected boolean persistString(String value) {
            try {
                // Trims before parsing, so " 80 " stores 80; empty text or a value outside the int
                // range throws NumberFormatException and stores nothing.
                return persistInt(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }
}

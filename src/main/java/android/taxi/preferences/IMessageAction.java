/*
 * Contract for reading a stored message-action choice and testing it: determinePreference loads
 * the choice and isPreferenceSet checks it against one enum constant.
 */
package android.taxi.preferences;

public interface IMessageAction {
    boolean isPreferenceSet(MessageActionPreference preferenceValue);

    void determinePreference();

    enum MessageActionPreference {
        NotSet(-1),
        DoNothing(0),
        DisplayIfForeground(1),
        BringToFront(2),
        BringToFrontAndDisplay(3);

        private final int value;

        MessageActionPreference(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}

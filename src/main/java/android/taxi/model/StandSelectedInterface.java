/*
 * Callback for code that must react when the user picks a stand.
 */
package android.taxi.model;

import android.taxi.taxilibrary.Stand;

public interface StandSelectedInterface {

	public abstract void onStandSelected(Stand _stand);

}

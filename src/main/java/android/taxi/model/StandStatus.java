/*
 * Holds a stand's name and free count, plus whether logged units should be shown for it.
 * Subclasses read the protected fields directly.
 */
package android.taxi.model;

import android.taxi.util.NetCabSettings;

public class StandStatus {
	
	private static final String TAG = "StandStatus";	
	
	protected String  name;
	protected int     freeNo;
	protected boolean showStandLoggedUnits;

	// Constructor
	public StandStatus(String name, int freeNo){
		this.name      = name;
		this.freeNo    = freeNo;
		showStandLoggedUnits = false;
	}

	public StandStatus(String name, int freeNo, String standCode){
		this.name      = name;
		this.freeNo    = freeNo;
		// Set only for stand code "1" and only when the setting is enabled; standCode must not be
		// null.
		showStandLoggedUnits = (standCode.compareTo("1") == 0) && NetCabSettings.getEnableStandLoggedUnitsDisplay();
	}
	
	public String getName() {
		return name;
	}

	public int getFreeNo() {
		return freeNo;
	}

	public boolean getShowStandLoggedUnits() {
		return showStandLoggedUnits;
	}

}

/*
 * Extends the stand status with taken and taken-driving counts, a zone id and a selection flag.
 * Both constructors start the zone unselected, and afterwards only the id and the selection can
 * change.
 */
package android.taxi.model;

public class ZoneStatus extends StandStatus {
	
	private static final String TAG = "ZoneStatus";
	
	private int         takenNo;
	private int         takenDrivingNo;
	private long        id;
	private boolean     selected;

	// Constructor
	public ZoneStatus(String name, int freeNo, int takenNo, int takenDrivingNo, long id) {
		super(name, freeNo);
		this.takenNo        = takenNo;
		this.takenDrivingNo = takenDrivingNo;
		this.id             = id;
		selected            = false;
	}

	public ZoneStatus(String name, int freeNo, int takenNo, int takenDrivingNo, long id, String standCode) {
		// Passes standCode on, so the logged-units flag follows the parent's stand-code rule.
		super(name, freeNo, standCode);
		this.takenNo        = takenNo;
		this.takenDrivingNo = takenDrivingNo;
		this.id             = id;
		selected            = false;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
	
	public int getZoneTakenNo() {
		return takenNo;
	}

	public int getZoneTakenDrivingNo() {
		return takenDrivingNo;
	}

	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean status) {
		selected = status;
	}
}

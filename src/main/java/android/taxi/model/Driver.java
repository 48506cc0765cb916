/*
 * Holds a driver's name, unit id, master flag, last login and status, all set once by the
 * constructor. Only alarm can change after construction, and it starts false because the
 * constructor never sets it.
 */
package android.taxi.model;

public class Driver {
    private static final String TAG = "Driver";

    private String name;
    private String lastname;
    private int unit_id;
    private boolean master;
    private String lastLogin;
    private boolean alarm;
    /**
     * Stored as given. The code here checks no value range.
     */
    private int status;

    public Driver(String name, String lastname, int unit_id, boolean master, String lastLogin, int status) {
        this.name = name;
        this.lastname = lastname;
        this.unit_id = unit_id;
        this.master = master;
        this.lastLogin = lastLogin;
        this.status = status;
    }

    public int getUnitId() {
        return unit_id;
    }

    public String getName() {
        return name;
    }

    public String getLastname() {
        return lastname;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public boolean getMaster() {
        return master;
    }

    public boolean getAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public int getStatus() {
        return status;
    }
}

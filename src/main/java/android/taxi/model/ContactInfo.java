/*
 * Holds one contact entry: a phone number with a time, a status and free info text. Both
 * constructors strip "CALL" and then every "C" from the number, while setNumber stores its
 * argument unchanged.
 */
package android.taxi.model;

public class ContactInfo {
    private static final String TAG = "ContactInfo";

    private String time;
    private String number;
    private String status;
    private String info;

    public ContactInfo(String time, String number, String status, String info) {
        this.time = time;
        // The order matters: "CALL" is removed first and then any "C" left, e.g. "CALL123C"
        // becomes "123". A null number throws NullPointerException.
        this.number = number.replace("CALL","").replace("C","");
        this.status = status;
        this.info = info;
    }

    public ContactInfo(String number, String info) {
        this.number = number.replace("CALL","").replace("C","");
        this.info = info;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setContactInfo(String info) {
        this.info = info;
    }

    public String getContactInfo() {
        return info;
    }
}

/*
 * Holds one job offer (auction) shown to the driver, built only through package-local constructors
 * from server strings in which "-" means not given. The base constructor turns null or "-" into
 * null for six text fields and records its creation time, and the longer overloads add stand and
 * zone. setSelected and setTimeSelected share the selection state, and selecting without a chosen
 * time applies a default of 3. getAuctionTimes parses the stored comma list again on every call.
 */
package android.taxi.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class Auction{
    private static final String TAG = "Auction";

    private String address;
    private String customerDestination;
    private String remark;
    private String timeToTarget;
    private String preorderTime;
    private String company;
    private String category;
    private String stand;
    private String zone;
    private String auctionTimes;
    private long id;
    private long timeStarted;
    private boolean selected = false;
    /**
     * 0 means no time has been chosen yet, and setSelected relies on that to apply its default.
     */
    private int timeSelected = 0;
    /**
     * Public, but the code here writes it only through setTimeSelected.
     */
    public int AnnouncedTime = 0;
    private int licMaxPickupTime;
    private int customerNumber;

    Auction(String address, String customerDestination, String remark, String timeToTarget, String preorderTime, String company, long id, String category, int licMaxPickupTime, int customerNumber, String auctionTimes) {

        this.address = address;
        this.customerDestination = customerDestination;
        // Both null and the placeholder "-" become null, so getters return null for a missing
        // value. address is stored as given and is not normalized this way.
        if (this.customerDestination == null || customerDestination.equals("-"))
            this.customerDestination = null;
        this.remark = remark;
        if (this.remark == null || remark.equals("-"))
            this.remark = null;
        this.timeToTarget = timeToTarget;
        if (this.timeToTarget == null || timeToTarget.equals("-"))
            this.timeToTarget = null;
        this.preorderTime = preorderTime;
        if (this.preorderTime == null || preorderTime.equals("-"))
            this.preorderTime = null;
        this.company = company;
        if (this.company == null || company.equals("-"))
            this.company = null;
        this.category = category;
        if (this.category == null || category.equals("-"))
            this.category = null;
        this.id = id;
        this.selected = false;
        this.timeSelected = 0;

        // Wall-clock milliseconds at creation; getTimeStarted returns this value.
        java.util.Date date= new java.util.Date(System.currentTimeMillis());
        this.timeStarted = date.getTime();
        this.licMaxPickupTime = licMaxPickupTime;
        this.customerNumber = customerNumber;
        this.auctionTimes = auctionTimes;
        Log.d(TAG, "Auction...ctor");
    }

    /**
     * Same as the base constructor plus stand; zone stays null, so getZone returns "".
     */
    Auction(String address, String customerDestination, String remark, String timeToTarget, String preorderTime, String company, long id, String category, int licMaxPickupTime, int customerNumber, String auctionTimes, String stand) {
        this(address, customerDestination, remark, timeToTarget, preorderTime, company, id, category, licMaxPickupTime, customerNumber, auctionTimes);
        this.stand = stand;
    }

    Auction(String address, String customerDestination, String remark, String timeToTarget, String preorderTime, String company, long id, String category, int licMaxPickupTime, int customerNumber, String auctionTimes, String stand, String zone) {
        this(address, customerDestination, remark, timeToTarget, preorderTime, company, id, category, licMaxPickupTime, customerNumber, auctionTimes);
        this.stand = stand;
        this.zone = zone;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getCustomerDestination() {
        return customerDestination;
    }

    public String getRemark() {
        return remark;
    }

    public String getTimeToTarget() {
        return timeToTarget;
    }

    public String getPreorderTime() {
        return preorderTime;
    }

    public String getCategory() {
        return category;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Selecting an auction with no time yet stores 3 as both the selected and the announced time.
     * An existing non-zero time is kept, and deselecting does not reset it.
     */
    public void setSelected(boolean selected) {
        if (selected && getTimeSelected() == 0) {
            setTimeSelected(3, 3);
        }
        this.selected = selected;
    }

    public int getTimeSelected() {
        return timeSelected;
    }

    public void setTimeSelected(int time, int announcedTime) {
        this.timeSelected = time;
        this.AnnouncedTime = announcedTime;
    }

    public String getCompany() {
        return company;
    }

    public long getTimeStarted() {
        return timeStarted;
    }

    public int getLicMaxPickupTime() { return  licMaxPickupTime; }

    public int getCustomerNumber() { return  customerNumber; }

    /**
     * Parses auctionTimes on each call, e.g. "5,10,15" gives [5, 10, 15]. Null, an empty string or
     * the literal "null" give an empty list, and a piece that is not a plain integer, such as "
     * 10" with a space, makes Integer.parseInt throw NumberFormatException.
     */
    public ArrayList<Integer> getAuctionTimes() {
        ArrayList<Integer> result = new ArrayList<>();

        if (auctionTimes != null && auctionTimes.length() > 0 && auctionTimes.compareTo("null") != 0) {
            String[] auctionTimesStr = auctionTimes.split(",");
            for (String auctionTimeStr: auctionTimesStr) {
                result.add(Integer.parseInt(auctionTimeStr));
            }
        }

        return result;
    }

    /**
     * Returns "" instead of null when no stand was given, so callers can use the value directly.
     */
    public String getStand() {
        if (this.stand == null)
            return "";
        return this.stand;
    }

    public String getZone() {
        if (this.zone == null)
            return "";
        return this.zone;
    }
}

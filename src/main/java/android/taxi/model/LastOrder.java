/*
 * Holds one past order for display: dispatch and order times, address, dispatcher, a numeric
 * status with a localized label, and optional text fields. The constructors are overloads: the two
 * longest delegate to the 14-argument one and then set extra fields, turning "-" into "". Every
 * constructor ends by calling setStatusString, which reads resources through ctx, so ctx must be
 * assigned before that call. setStatus changes only the number, and the label keeps its old value
 * until setStatusString runs again.
 */
package android.taxi.model;

import android.content.Context;
import android.taxi.R;

import java.util.Date;

public class LastOrder {
    private static final String TAG = "LastOrder";

    private String id;
    private String dispatchTime;
    private Date orderTime;
    private String address;
    private String dispatcher;
    private int status;
    /**
     * The localized label for status. It stays null when status is outside 0 to 8.
     */
    private String statusString;
    /**
     * Optional text fields default to "", so their getters return "" when a shorter constructor is
     * used. Constructors that take them store them as passed, including null.
     */
    private String remark = "";
    private String arrivingIn = "";
    private String operator = "";
    private String lastUpdater = "";
    private String orderNote = "";
    private String tripRemark = "";
    private String destination = "";
    private String purchaseOrder = "";
    private String customerNum = "";
    private String dispatchType = "";
    private String types = "";
    /**
     * Used only for resource lookups in setStatusString. A null context makes that method throw
     * for any status from 0 to 8.
     */
    private Context ctx;

    /**
     * Adds purchase order and customer number, with "-" becoming "", e.g. customerNum "-" makes
     * getCustomerNum() return "". A null value for either throws NullPointerException from
     * compareTo.
     */
    public LastOrder(String dispatchTime, String id, String address, String dispatcher, Date orderTime, int status, String remark, String arrivingIn, String operator, String lastUpdater, String orderNote, String tripRemark, String destination, String purchaseOrder, String customerNum, Context ctx) {
        this(dispatchTime, id,address,dispatcher,orderTime,status,remark, arrivingIn, operator, lastUpdater, orderNote, tripRemark, destination, ctx);
        this.purchaseOrder = purchaseOrder.compareTo("-") == 0?"":purchaseOrder;
        this.customerNum = customerNum.compareTo("-") == 0?"":customerNum;
    }

    /**
     * Also sets dispatchType and types by the same "-" to "" rule. Here both are plain strings,
     * not DispatchType objects.
     */
    public LastOrder(String dispatchTime, String id, String address, String dispatcher, Date orderTime, int status, String remark, String arrivingIn, String operator, String lastUpdater, String orderNote, String tripRemark, String destination, String purchaseOrder, String customerNum, String dispatchType, String types, Context ctx) {
        this(dispatchTime, id,address,dispatcher,orderTime,status,remark, arrivingIn, operator, lastUpdater, orderNote, tripRemark, destination, ctx);
        this.purchaseOrder = purchaseOrder.compareTo("-") == 0?"":purchaseOrder;
        this.customerNum = customerNum.compareTo("-") == 0?"":customerNum;
        this.dispatchType = dispatchType.compareTo("-") == 0?"":dispatchType;
        this.types = types.compareTo("-") == 0?"":types;
    }

    /**
     * The base that the two longest overloads delegate to. It stores every text argument as
     * passed, with no "-" handling.
     */
    public LastOrder(String dispatchTime, String id, String address, String dispatcher, Date orderTime, int status, String remark, String arrivingIn, String operator, String lastUpdater, String orderNote, String tripRemark, String destination,  Context ctx) {
        this.dispatchTime = dispatchTime;
        this.id = id;
        this.dispatcher = dispatcher;
        this.address = address;
        this.orderTime = orderTime;
        this.status = status;
        this.remark = remark;
        this.arrivingIn = arrivingIn;
        this.ctx = ctx;
        this.operator = operator;
        this.lastUpdater = lastUpdater;
        this.orderNote = orderNote;
        this.tripRemark = tripRemark;
        this.destination = destination;
        // Must stay after the ctx assignment, because setStatusString reads resources through ctx.
        this.setStatusString(this.status);
    }

    /**
     * The shorter overloads leave the text fields they don't take at their "" defaults.
     */
    public LastOrder(String dispatchTime, String id, String address, String dispatcher, Date orderTime, int status, String remark, String arrivingIn, Context ctx) {
        this.dispatchTime = dispatchTime;
        this.id = id;
        this.dispatcher = dispatcher;
        this.address = address;
        this.orderTime = orderTime;
        this.status = status;
        this.remark = remark;
        this.arrivingIn = arrivingIn;
        this.ctx = ctx;
        this.setStatusString(this.status);
    }

    public LastOrder(String dispatchTime, String id, String address, String dispatcher, Date orderTime, int status, String remark, Context ctx) {
        this.dispatchTime = dispatchTime;
        this.id = id;
        this.dispatcher = dispatcher;
        this.address = address;
        this.orderTime = orderTime;
        this.status = status;
        this.remark = remark;
        this.ctx = ctx;
        this.setStatusString(this.status);
    }

    public LastOrder(String dispatchTime, String id, String address, String dispatcher, Date orderTime, int status, Context ctx) {
        this.dispatchTime = dispatchTime;
        this.id = id;
        this.dispatcher = dispatcher;
        this.address = address;
        this.orderTime = orderTime;
        this.status = status;
        this.ctx = ctx;
        this.setStatusString(this.status);
    }

    /**
     * Minimal form: dispatcher is "", status is fixed at 4 so the label is target_status_4, and
     * orderTime stays null.
     */
    public LastOrder(String dispatchTime, String id, String address, Context ctx) {
        this.dispatchTime = dispatchTime;
        this.id = id;
        this.dispatcher = "";
        this.address = address;
        this.status = 4;
        this.ctx = ctx;
        this.setStatusString(this.status);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDispatchTime(String time) {
        this.dispatchTime = time;
    }

    public String getDispatchTime() {
        return dispatchTime;
    }

    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setDispatcher(String dispatcher) {
        this.dispatcher = dispatcher;
    }

    public String getDispatcher() {
        return dispatcher;
    }

    /**
     * Only the number changes. Call setStatusString to refresh what getStatusString returns.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public void setArrivingIn(String arrivingIn) {
        this.arrivingIn = arrivingIn;
    }

    public String getArrivingIn() {
        return arrivingIn;
    }

    /**
     * Maps 0 to 8 onto the matching target_status string resource. Any other value leaves
     * statusString unchanged, so it stays null on a new object or keeps the previous label. The
     * status field itself is not updated here.
     */
    public void setStatusString(int status) {

        switch (status) {
            case 0 :
                statusString = ctx.getResources().getString(R.string.target_status_0);
                break;
            case 1 :
                statusString = ctx.getResources().getString(R.string.target_status_1);
                break;
            case 2 :
                statusString = ctx.getResources().getString(R.string.target_status_2);
                break;
            case 3 :
                statusString = ctx.getResources().getString(R.string.target_status_3);
                break;
            case 4 :
                statusString = ctx.getResources().getString(R.string.target_status_4);
                break;
            case 5 :
                statusString = ctx.getResources().getString(R.string.target_status_5);
                break;
            case 6 :
                statusString = ctx.getResources().getString(R.string.target_status_6);
                break;
            case 7 :
                statusString = ctx.getResources().getString(R.string.target_status_7);
                break;
            case 8 :
                statusString = ctx.getResources().getString(R.string.target_status_8);
                break;
            default:
                break;
        }
    }

    public String getStatusString() {
        return statusString;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    public void setLastUpdater(String lastUpdater) {
        this.lastUpdater = lastUpdater;
    }

    public String getLastUpdater() {
        return lastUpdater;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public void setTripRemark(String tripRemark) {
        this.tripRemark = tripRemark;
    }

    public String getTripRemark() {
        return tripRemark;
    }

    /**
     * "" unless one of the two longest constructors set it.
     */
    public String getPurchaseOrder() {
        return purchaseOrder;
    }

    public String getCustomerNum() {
        return customerNum;
    }

    public String getDispatchType() {
        return dispatchType;
    }

    public String getTypes() {
        return types;
    }
}

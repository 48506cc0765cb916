/*
 * Builds a ride target from one "||"-separated text record. Each field is read by its fixed
 * position, and defaults stay in place for fields that are absent or "-". The values are then held
 * behind plain getters and setters for later updates. Payment text is mapped to a numeric code
 * both while parsing and in setTypeOfPayment, and a numeric field later in the record can override
 * that code. Parsing a record that has field 12 also rebuilds the static dispatchTimes list from
 * Model._allDispatchTimes, so that one list is shared by every Target and reflects the last such
 * record parsed.
 */
package android.taxi;

import android.taxi.model.Model;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Target
{
  private static final String TAG = "Target";

  private static int EXPECTED_DATA_LENGTH = 20;

  /**
   * Positions of fields in the split record; fields 20 to 26 are read by literal index in the
   * constructor instead.
   */
  private static int ADDRESS_INDEX = 0;
  private static int ORDER_COMPANY_INDEX = 1;
  private static int PREORDER_INDEX = 2;
  private static int LATITUDE_INDEX = 3;
  private static int LONGITUDE_INDEX = 4;
  private static int DESTINATION_INDEX = 5;
  private static int REMARK_INDEX = 6;
  private static int TIME_TO_TARGET_INDEX = 7;
  private static int CLIENT_INDEX = 8;
  private static int COMPANY_ORDER_NOTE_INDEX = 9;
  private static int DISPATCH_TYPE_INDEX = 10;
  private static int DELAYED_PAYMENT_INDEX = 11;

  private static int MAXIMUM_TARGET_PICKUP_MINUTES_INDEX = 12;
  private static int PASSENGER_INDEX = 13;
  private static int TYPE_OF_PAYMENT = 14;
  private static int PREFERED_TARIFF = 15;
  private static int CATEGORY = 16;
  private static int COMMENT = 17;

  private static int TARGET_ID = 18;
  private static int COUPON_VALUE_INDEX = 19;

  private int minus = 2;
  private String remark = null;
  private String orderCompany = null;
  private String preorder = null;
  private String destination = null;
  private String timeToTarget = null;
  private double latitudeDest = 0;
  private double longitudeDest = 0;
  private String idTarget = null;
  private String phoneNumber = null;
  private String unitId = null;
  private String client = null;
  private String passenger = null;

  private String comapnyOrderNote = null;
  private String dispatcher = null;
  /**
   * Starts as an empty string, unlike the other text fields that start null, so callers get ""
   * until setCustomerEmail runs.
   */
  private String customerEmail = "";

  private long received;
  private String address;
  private double latitude;
  private double longitude;
  /**
   * Fallback dispatch type, also restored when field 10 is not an integer.
   */
  private int dispatchType = 3;
  private boolean delayedPayment = false;
  /**
   * Fallback pickup limit in minutes, also used when field 12 is not an integer.
   */
  private int maximumDriverPickupMinutes = 5;
  private int status = 0;
  private String typeOfPayment = null;
  private int typeOfPaymentNumber = 0;
  private String preferedTariff = null;
  private String category = null;
  private String comment = null;
  private boolean manualPickup;
  private boolean isPreorder = false;
  private String zone = null;
  private String stand = null;
  private int driverPickupMin = 0;
  private String tripRemark = null;
  private String dispatchAt = null;
  private Boolean noCustomerRequest = false;
  private Boolean unitNotifyPending = false;
  private Boolean driverAtLocation = false;
  private float voucherPrice = 4.6f;
  /**
   * Stays -1 while the record carries no field 20.
   */
  private int targetCancelTime = -1;
  private int idTariff = 0;
  private int driverAnnouncedPickupMin = 0;
  private int secondsToTarget = 0;
  private long millisTargetReceived = 0;
  private boolean signatureInvoice = false;
  private BigDecimal defaultTaxRate = null;
  private String dispatchTypeTargetAcceptTimes = null;
  private int targetVehicleCustomerNum = 0;
  private int targetVehicleKidsNum = 0;
  private double estimatedPrice = 0;
  private int idClient = 0;

  /**
   * Count of alarms played; it may be set negative, which getPlayedAlarms reports as 0.
   */
  private int playedAlarms = 0;

  /**
   * Static, so shared by all Target instances; null until a constructor parses field 12, and
   * replaced by a new list, not edited, on each such parse.
   */
  private static ArrayList<Integer> dispatchTimes;

  /**
   * Returns the shared static list itself, so it reflects the latest parsed record with field 12,
   * not necessarily this target.
   */
  public ArrayList<Integer> getCurrentDispatchTimes()
  {
    return dispatchTimes;
  }

  /**
   * Picks numOfElementFunc entries from Model._allDispatchTimes: the last ones not above
   * driverPickupMin, kept in list order, then topped up with the entries that follow the last one
   * picked. Example: list [1,2,3,5,10,15,20], limit 5, count 6: the backward walk takes 5,3,2,1,
   * reversal gives [1,2,3,5], then filling starts after 5 and adds 10 and 15, giving
   * [1,2,3,5,10,15]. A count of 0 or less gives an empty list.
   */
  public ArrayList<Integer> getNumberOfDispatchTimes(int driverPickupMin, int numOfElementFunc)
  {
    if (Model._allDispatchTimes != null)
    {
      ArrayList<Integer> numbersOfDispatchTimes = new ArrayList<Integer>();
      // Walks from the end so the entries kept are the latest qualifying ones; the loop stops once
      // enough are gathered.
      for (int i = Model._allDispatchTimes.size() - 1; i > -1 && numbersOfDispatchTimes.size() < numOfElementFunc; i--)
      {
        if (Model._allDispatchTimes.get(i) <= driverPickupMin)
        {
          numbersOfDispatchTimes.add(Model._allDispatchTimes.get(i));
        }
      }
      // Restores the source list's order after the backward walk.
      Collections.reverse(numbersOfDispatchTimes);

      if (numbersOfDispatchTimes.size() < numOfElementFunc)
      {
        int j = 0;
        // With nothing picked, j stays 0 and filling starts from the first entry. indexOf finds
        // the first occurrence, so a repeated value can make filling resume earlier in the list.
        if (numbersOfDispatchTimes.size() > 0)
        {
          j = Model._allDispatchTimes.indexOf(numbersOfDispatchTimes.get(numbersOfDispatchTimes.size() - 1)) + 1;
        }

        // Top-up entries are not checked against driverPickupMin, and filling stops at the end of
        // the list.
        while ((numbersOfDispatchTimes.size() < numOfElementFunc) && (j < Model._allDispatchTimes.size()))
        {
          numbersOfDispatchTimes.add(Model._allDispatchTimes.get(j++));
        }
      }

      return numbersOfDispatchTimes;
    }

    // With no Model list, callers get a fresh empty list.
    return new ArrayList<Integer>();
  }

  /**
   * Rebuilds the shared list from scratch with at most 7 entries not above driverPickupMin, taken
   * from the end of Model._allDispatchTimes and put back in list order. Example: a list of 1 to 10
   * with limit 9 keeps 9 down to 3, giving [3,4,5,6,7,8,9]. Because a new list is assigned, lists
   * returned earlier by getCurrentDispatchTimes keep their old contents.
   */
  private static void updateCurrentDispatchTimes(int driverPickupMin)
  {
    dispatchTimes = new ArrayList<Integer>();

    if (Model._allDispatchTimes != null)
    {
      for (int i = Model._allDispatchTimes.size() - 1; i > -1; i--)
      {
        // The loop runs over every entry; the size check only stops adding after the seventh.
        if (Model._allDispatchTimes.get(i) <= driverPickupMin && dispatchTimes.size() < 7)
        {
          dispatchTimes.add(Model._allDispatchTimes.get(i));
        }
      }
      Collections.reverse(dispatchTimes);
    }
    else
    {
      // Without Model data the list falls back to [1,2,3,4,5,6,7].
      for (int i = 0; i < 7; i++)
      {
        dispatchTimes.add(i + 1);
      }
    }
  }

  /**
   * Leaves every field at its declared default, for building a target through the setters.
   */
  public Target()
  {
  }

  public Target(String data)
  {
    // Fields are separated by "||"; "-" marks an empty field.
    Log.d(TAG, data);
    // String.split drops trailing empty fields, so a record ending in "||||" yields a shorter
    // array; empty middle fields become "" and, not being "-", are stored as empty text.
    String[] targetDataArray =  data.split("\\|\\|");
    // Taken before any field is parsed, while millisTargetReceived is stamped after all of them.
    received = (new Date()).getTime();
    manualPickup = false;

    // Field 0 fills both the id and the address; field 18, when present, replaces the id later.
    idTarget = targetDataArray[0];
    if (targetDataArray.length >= ADDRESS_INDEX) {
      address = targetDataArray[0];
    }

    // Each optional field is read only when the array reaches its index and its text is not "-";
    // otherwise the declared default stays.
    if (targetDataArray.length >= ORDER_COMPANY_INDEX + 1 && !targetDataArray[ORDER_COMPANY_INDEX].equalsIgnoreCase("-"))
    {
      orderCompany = targetDataArray[ORDER_COMPANY_INDEX];
      Log.d(TAG, "orderCompany " + orderCompany);
    }
    if (targetDataArray.length >= PREORDER_INDEX + 1 &&  !targetDataArray[PREORDER_INDEX].equalsIgnoreCase("-"))
    {
      // A preorder needs exactly five comma parts p0 to p4, which become "p2.p1.p0 p3:p4" with a
      // one-character p4 padded, so "5" becomes "05"; any other part count leaves preorder null.
      String[] array = targetDataArray[PREORDER_INDEX].split(",");
      if (array.length == 5)
      {
        String hour = array[4].length() == 1 ? "0" + array[4] : array[4];
        preorder = array[2] + "." + array[1] + "." + array[0] + " " + array[3] + ":" + hour;
        Log.d(TAG, "preorder " + preorder);
      }
    }
    // Fields 3 and 4 are parsed without a "-" check or catch, so when present they must be numbers
    // or the constructor throws NumberFormatException.
    if (targetDataArray.length >= LATITUDE_INDEX + 1) {
      latitude = Double.parseDouble(targetDataArray[LATITUDE_INDEX]);
    }
    if (targetDataArray.length >= LONGITUDE_INDEX + 1) {
      longitude = Double.parseDouble(targetDataArray[LONGITUDE_INDEX]);
    }
    if (targetDataArray.length >= DESTINATION_INDEX + 1 && !targetDataArray[DESTINATION_INDEX].equalsIgnoreCase("-")) {
      destination = targetDataArray[DESTINATION_INDEX];
      Log.d(TAG, "destination " + destination);
    }
    if (targetDataArray.length >= REMARK_INDEX + 1 &&  !targetDataArray[REMARK_INDEX].equalsIgnoreCase("-")) {
      remark = targetDataArray[REMARK_INDEX];
      Log.d(TAG, "remark " + remark);
    }
    if (targetDataArray.length >= TIME_TO_TARGET_INDEX + 1 &&  !targetDataArray[TIME_TO_TARGET_INDEX].equalsIgnoreCase("-"))
    {
      timeToTarget = targetDataArray[TIME_TO_TARGET_INDEX];
      Log.d(TAG, "time_to_target " + timeToTarget);
    }
    if (targetDataArray.length >= CLIENT_INDEX + 1 && !targetDataArray[CLIENT_INDEX].equalsIgnoreCase("-"))
    {
      client = targetDataArray[CLIENT_INDEX];
      Log.d(TAG, "client " + client);
    }
    if (targetDataArray.length >= COMPANY_ORDER_NOTE_INDEX + 1 && !targetDataArray[COMPANY_ORDER_NOTE_INDEX].equalsIgnoreCase("-"))
    {
      comapnyOrderNote = targetDataArray[COMPANY_ORDER_NOTE_INDEX];
      Log.d(TAG, "comapnyOrderNote " + comapnyOrderNote);
    }
    if (targetDataArray.length >= DISPATCH_TYPE_INDEX + 1 &&  !targetDataArray[DISPATCH_TYPE_INDEX].equalsIgnoreCase("-"))
    {
      try
      {
        // A non-integer value falls back to 3, the same as the field default.
        dispatchType = Integer.parseInt(targetDataArray[DISPATCH_TYPE_INDEX]);
      }
      catch (Exception e)
      {
        dispatchType = 3;
      }
      Log.d(TAG, "dispatchType "+dispatchType);
    }
    if (targetDataArray.length >= DELAYED_PAYMENT_INDEX + 1 && !targetDataArray[DELAYED_PAYMENT_INDEX].equalsIgnoreCase("-"))
    {
      try
      {
        // Boolean.parseBoolean does not throw: only "true", in any letter case, gives true and any
        // other text gives false.
        delayedPayment = Boolean.parseBoolean(targetDataArray[DELAYED_PAYMENT_INDEX]);
      }
      catch (Exception e)
      {
        delayedPayment = false;
      }
      Log.d(TAG, "delayedPayment "+delayedPayment);
    }
    if (targetDataArray.length >= MAXIMUM_TARGET_PICKUP_MINUTES_INDEX + 1 &&  !targetDataArray[MAXIMUM_TARGET_PICKUP_MINUTES_INDEX].equalsIgnoreCase("-"))
    {
      try
      {
        maximumDriverPickupMinutes = Integer.parseInt(targetDataArray[MAXIMUM_TARGET_PICKUP_MINUTES_INDEX]);
        // Both the success and the fallback path rebuild the shared dispatch times, so any record
        // with field 12 replaces them; records without it leave them as they were.
        updateCurrentDispatchTimes(maximumDriverPickupMinutes);
      }
      catch (Exception e)
      {
        maximumDriverPickupMinutes = 5;
        updateCurrentDispatchTimes(maximumDriverPickupMinutes);
      }
      Log.d(TAG, "maximumDriverPickupMinutes "+maximumDriverPickupMinutes);
    }
    if (targetDataArray.length >= PASSENGER_INDEX + 1 &&  !targetDataArray[PASSENGER_INDEX].equalsIgnoreCase("-"))
    {
      passenger = targetDataArray[PASSENGER_INDEX];
      Log.d(TAG, "passenger "+passenger);
    }
    if (targetDataArray.length >= TYPE_OF_PAYMENT + 1 &&  !targetDataArray[TYPE_OF_PAYMENT].equalsIgnoreCase("-"))
    {
      typeOfPayment = targetDataArray[TYPE_OF_PAYMENT];
      // The exact texts map to codes 1 to 5; after those, any other text containing "na" but not
      // "gotovina" maps to 1, and this is checked before "iPay", which gets 6. Text matching
      // nothing keeps the code at 0.
      if (typeOfPayment.equals("na ra\u0414\u040cun"))
      {
        typeOfPaymentNumber = 1;
      }
      else if (typeOfPayment.equals("gotovina"))
      {
        typeOfPaymentNumber = 2;
      }
      else if (typeOfPayment.equals("moneta"))
      {
        typeOfPaymentNumber = 3;
      }
      else if (typeOfPayment.equals("kartica"))
      {
        typeOfPaymentNumber = 4;
      }
      else if (typeOfPayment.equals("kupon"))
      {
        typeOfPaymentNumber = 5;
      } else if (typeOfPayment.contains("na") && !typeOfPayment.contains("gotovina")) {
        typeOfPaymentNumber = 1;
      }  else if (typeOfPayment.equals("iPay")) {
        typeOfPaymentNumber = 6;
      }
      Log.d(TAG, "typeOfPayment "+typeOfPayment);
    }
    if (targetDataArray.length >= PREFERED_TARIFF + 1 && !targetDataArray[PREFERED_TARIFF].equalsIgnoreCase("-"))
    {
      preferedTariff = targetDataArray[PREFERED_TARIFF];
      Log.d(TAG, "preferedTariff "+preferedTariff);
    }
    if (targetDataArray.length >= CATEGORY + 1 && !targetDataArray[CATEGORY].equalsIgnoreCase("-"))
    {
      category = targetDataArray[CATEGORY];
      Log.d(TAG, "category "+category);
    }
    if (targetDataArray.length >= COMMENT + 1 && !targetDataArray[COMMENT].equalsIgnoreCase("-"))
    {
      comment = targetDataArray[COMMENT];
      Log.d(TAG, "comment "+comment);
    }
    if (targetDataArray.length >= TARGET_ID + 1 && !targetDataArray[TARGET_ID].equalsIgnoreCase("-"))
    {
      idTarget = targetDataArray[TARGET_ID];
      Log.d(TAG, "TARGET_ID "+idTarget);
    }
    if (targetDataArray.length >= COUPON_VALUE_INDEX + 1 && !targetDataArray[COUPON_VALUE_INDEX].equalsIgnoreCase("-"))
    {
      // Fields 19 to 22 use plain parsing with no catch, so when present and not "-" they must be
      // numeric or the constructor throws NumberFormatException.
      voucherPrice = Float.parseFloat(targetDataArray[COUPON_VALUE_INDEX]);
      Log.d(TAG, "Voucher price "+voucherPrice);
    }

    if (targetDataArray.length >= 20 + 1 && !targetDataArray[20].equalsIgnoreCase("-"))
    {
      targetCancelTime = Integer.parseInt(targetDataArray[20]);
      Log.d(TAG, "targetCancelTime "+targetCancelTime);
    }
    
    // Read after the payment text, so an explicit numeric code here overrides the code derived
    // from field 14.
    if (targetDataArray.length >= 21 + 1 && !targetDataArray[21].equalsIgnoreCase("-"))
    {
      typeOfPaymentNumber = Integer.parseInt(targetDataArray[21]);
      Log.d(TAG, "typeOfPaymentNumber "+typeOfPaymentNumber);
    }
    
    if (targetDataArray.length >= 22 + 1 && !targetDataArray[22].equalsIgnoreCase("-"))
    {
      idTariff = Integer.parseInt(targetDataArray[22]);
      Log.d(TAG, "idTariff "+idTariff);
    }
    
    if( targetDataArray.length >= 23 + 1 && !targetDataArray[23].equalsIgnoreCase("-")){
      signatureInvoice =Boolean.parseBoolean(targetDataArray[23]);
      Log.d(TAG, "signatureInvoice "+signatureInvoice);
    }
    
    // Field 24 is not read. This field treats the text "null", not "-", as absent, so a "-" is
    // stored as its value.
    if (targetDataArray.length >= 25 + 1 && !targetDataArray[25].equalsIgnoreCase("null"))
    {
      dispatchTypeTargetAcceptTimes = targetDataArray[25];
      Log.d(TAG, "dispatchTypeTargetAcceptTimes "+ dispatchTypeTargetAcceptTimes);
    }
    
    if (targetDataArray.length >= 26 + 1)
    {
      try{
        // A comma decimal is retried with a dot, so "12,5" becomes 12.5. Text that is no number
        // either way, such as "-", gives 0. The field is read whenever it is present.
        estimatedPrice = Double.parseDouble(targetDataArray[26]);
      }catch(NumberFormatException e){
        try{
          estimatedPrice = Double.parseDouble(targetDataArray[26].replace(',', '.'));
        }catch(NumberFormatException e2){
          estimatedPrice = 0;
        }
      }catch(Exception e){
        estimatedPrice = 0;
      }
    }

    millisTargetReceived = System.currentTimeMillis();
  }


  public String getAddress()
  {
    return address;
  }

  /**
   * Any address containing "street pickup" in any letter case is stored as "". A null argument
   * throws NullPointerException at toLowerCase.
   */
  public void setAddress(String address)
  {
    this.address = address;
    if (this.address.toLowerCase().contains("street pickup")) {
      this.address = "";
    }
  }

  public String getRemark()
  {
    return remark;
  }

  public void setRemark(String remark)
  {
    this.remark = remark;
  }

  public String getTripRemark()
  {
    return tripRemark;
  }

  public void setTripRemark(String tripRemark)
  {
    this.tripRemark = tripRemark;
  }

  public String getDispatchAt()
  {
    return dispatchAt;
  }

  public void setDispatchAt(String dispatchAt)
  {
    this.dispatchAt = dispatchAt;
  }

  public Boolean getNoCustomerRequest()
  {
    return noCustomerRequest;
  }

  public void setNoCustomerRequest(Boolean noCustomerRequest)
  {
    this.noCustomerRequest = noCustomerRequest;
  }

  public Boolean getUnitNotifyPending()
  {
    return unitNotifyPending;
  }

  public void setUnitNotifyPending(Boolean unitNotifyPending)
  {
    this.unitNotifyPending = unitNotifyPending;
  }

  public Boolean getDriverAtLocation()
  {
    return driverAtLocation;
  }

  public void setDriverAtLocation(Boolean driverAtLocation)
  {
    this.driverAtLocation = driverAtLocation;
  }

  public String getZone()
  {
    return zone;
  }

  public void setZone(String zone)
  {
    this.zone = zone;
  }

  public String getStand()
  {
    return stand;
  }

  public void setStand(String stand)
  {
    this.stand = stand;
  }

  public String getOrderCompany()
  {
    return orderCompany;
  }

  public void setOrderCompany(String orderCompany)
  {
    this.orderCompany = orderCompany;
  }

  public Boolean getIsPreorder()
  {
    return isPreorder;
  }

  /**
   * The field is a primitive, so passing null throws NullPointerException on unboxing; the parsing
   * constructor never sets this flag, even when a preorder time is parsed.
   */
  public void setIsPreorder(Boolean isPreorder)
  {
    this.isPreorder = isPreorder;
  }

  public String getPreorder()
  {
    return preorder;
  }

  public void setPreorder(String preorder)
  {
    this.preorder = preorder;
  }

  public long getReceived()
  {
    return received;
  }


  public void setLatitude(double latitude)
  {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude)
  {
    this.longitude = longitude;
  }

  public double getLatitude()
  {
    return latitude;
  }

  public double getLongitude()
  {
    return longitude;
  }

  public void setDestinationLatitude(double latitudeDest)
  {
    this.latitudeDest = latitudeDest;
  }


  public void setDestinationLongitude(double longitudeDest)
  {
    this.longitudeDest = longitudeDest;
  }

  public double getDestinationLatitude()
  {
    return latitudeDest;
  }

  public double getDestinationLongitude()
  {
    return longitudeDest;
  }
  
  public void setVoucherPrice(float voucherPrice)
  {
    this.voucherPrice = voucherPrice;
  }
  
  public float getVoucherPrice()
  {
    return voucherPrice;
  }

  public String getDestination()
  {
    return destination;
  }

  public void setDestination(String destination)
  {
    this.destination = destination;
  }

  public String getTimeToTarget()
  {
    return timeToTarget;
  }

  public void setTimeToTarget(String timeToTarget)
  {
    this.timeToTarget = timeToTarget;
  }

  public String getPassenger()
  {
    return passenger;
  }

  public void setPassenger(String passenger)
  {
    this.passenger = passenger;
  }

  public String getClient()
  {
    return client;
  }

  public void setClient(String client)
  {
    this.client = client;
  }

  public String getComapnyOrderNote()
  {
    return comapnyOrderNote;
  }

  public void setComapnyOrderNote(String comapnyOrderNote)
  {
    this.comapnyOrderNote = comapnyOrderNote;
  }

  public int getDriverPickupMin()
  {
    return driverPickupMin;
  }

  public void setDriverPickupMin(int driverPickupMin)
  {
    this.driverPickupMin = driverPickupMin;
  }

  public int getDispatchType()
  {
    return dispatchType;
  }

  public void setDispatchType(int dispatchType)
  {
    this.dispatchType = dispatchType;
  }
  public boolean getDelayedPayment()
  {
    return delayedPayment;
  }

  public void setDelayedPayment(boolean delayedPayment)
  {
    this.delayedPayment = delayedPayment;
  }

  /**
   * Holds field 12 or its fallback 5; no setter exists, so only the constructor sets it.
   */
  public int getMaximumDriverPickupMinutes()
  {
    return maximumDriverPickupMinutes;
  }

  public String getTypeOfPayment()
  {
    return typeOfPayment;
  }

  public int getTargetCancelTime()
  {
    return targetCancelTime;
  }

  public void setTargetCancelTime(int targetCancelTime)
  {
    this.targetCancelTime = targetCancelTime;
  }

  /**
   * Uses the constructor's mapping for codes 1 to 5; any other text, including "iPay", leaves
   * typeOfPaymentNumber as it was. A null argument throws NullPointerException.
   */
  public void setTypeOfPayment(String typeOfPayment)
  {
    this.typeOfPayment = typeOfPayment;
    if (this.typeOfPayment.equals("na ra\u0414\u040cun"))
    {
      typeOfPaymentNumber = 1;
    }
    else if (this.typeOfPayment.equals("gotovina"))
    {
      typeOfPaymentNumber = 2;
    }
    else if (this.typeOfPayment.equals("moneta"))
    {
      typeOfPaymentNumber = 3;
    }
    else if (this.typeOfPayment.equals("kartica"))
    {
      typeOfPaymentNumber = 4;
    }
    else if (this.typeOfPayment.equals("kupon"))
    {
      typeOfPaymentNumber = 5;
    } else if (this.typeOfPayment.contains("na") && !this.typeOfPayment.contains("gotovina")) {
      typeOfPaymentNumber = 1;
    } 
  }

  public void setTypeOfPaymentNumber(int typeOfPaymentNumber)
  {
    this.typeOfPaymentNumber = typeOfPaymentNumber;
  }
  
  public int getTypeOfPaymentNumber()
  {
    return typeOfPaymentNumber;
  }

  public String getPreferedTariff()
  {
    return preferedTariff;
  }

  public void setPreferedTariff(String preferedTariff)
  {
    this.preferedTariff = preferedTariff;
  }

  public String getCategory()
  {
    return category;
  }

  public void setCategory(String category)
  {
    this.category = category;
  }

  public String getComment()
  {
    return comment;
  }

  public boolean getManualPickup()
  {
    return manualPickup;
  }

  public void setIdTariff(int idTariff)
  {
    this.idTariff = idTariff;
  }
  
  public int getIdTariff()
  {
    return idTariff;
  }

  public void setIdTarget(String id) { idTarget = id; }

  public void setPhoneNumber(String phoneNumber)
  {
    this.phoneNumber =phoneNumber;
  }

  public void setUnitId(String unitId)
  {
    this.unitId = unitId;
  }

  public void setDispatcher(String dispatcher)
  {
    this.dispatcher = dispatcher;
  }

  public String getIdTarget()
  {
    return idTarget;
  }

  /**
   * Throws NumberFormatException when the id is not an integer, including when it is null.
   */
  public int getIdTargetInt() { return Integer.parseInt(idTarget); }

  public String getPhoneNumber()
  {
    return phoneNumber;
  }

  public String getUnitId()
  {
    return unitId;
  }

  public String getDispatcher()
  {
    return dispatcher;
  }

  public void setStatus(int status) { this.status = status; }

  public int getStatus() {
    return status;
  }

  /**
   * A negative count restarts at 1 instead of counting up from below zero.
   */
  public void increasePlayedAlarms() {
    if (playedAlarms >= 0)
    {
      playedAlarms++;
    } else {
      playedAlarms = 1;
    }
  }

  /**
   * Stores the value as given; a negative number is read back as 0.
   */
  public void setPlayedAlarms(int number) {
    playedAlarms = number;
  }


  public int getPlayedAlarms() {
    if (playedAlarms >= 0) {
      return playedAlarms;
    } else {
      return 0;
    }
  }


  public void setDriverAnnouncedPickupMin(int driverAnnouncedPickupMin)
  {
    this.driverAnnouncedPickupMin = driverAnnouncedPickupMin;
  }

  public int getDriverAnnouncedPickupMin()
  {
    return driverAnnouncedPickupMin;
  }

  public void setSecondsToTarget(int secondsToTarget)
  {
    this.secondsToTarget = secondsToTarget;
  }

  public int getSecondsToTarget()
  {
    return secondsToTarget;
  }

  public void setMillisTargetReceived(long millisTargetReceived)
  {
    this.millisTargetReceived = millisTargetReceived;
  }

  public long getMillisTargetReceived()
  {
    return millisTargetReceived;
  }
  
  public void setSignatureInvoice(boolean signatureInvoice)
  {
    this.signatureInvoice = signatureInvoice;
  }
  
  public boolean getSignatureInvoice()
  {
    return signatureInvoice;
  }
  
  public void setDefaultTaxRate(BigDecimal defaultTaxRate)
  {
    this.defaultTaxRate = defaultTaxRate;
  }
  
  public BigDecimal getDefaultTaxRate()
  {
    return defaultTaxRate;
  }
  
  public void setDispatchTypeTargetAcceptTimes(String dispatchTypeTargetAcceptTimes)
  {
    this.dispatchTypeTargetAcceptTimes = dispatchTypeTargetAcceptTimes;
  }
  
  public String getDispatchTypeTargetAcceptTimes()
  {
    return dispatchTypeTargetAcceptTimes;
  }
  
  public void setVehicleCustomerNum(int vehCustomerNum)
  {
    targetVehicleCustomerNum = vehCustomerNum;
  }
  
  public int getVehicleCustomerNum()
  {
    return targetVehicleCustomerNum;
  }
  
  public int getTargetVehicleKidsNum () {
    return targetVehicleKidsNum;
  }
  
  public void setTargetVehicleKidsNum (int targetVehicleKidsNum) {
    this.targetVehicleKidsNum = targetVehicleKidsNum;
  }
  
  public void setEstimatedPrice(double estimatedPrice)
  {
    this.estimatedPrice = estimatedPrice;
  }
  
  public double getEstimatedPrice()
  {
    return estimatedPrice;
  }

  public int getIdClient() {
    return idClient;
  }

  public void setIdClient(int idClient) {
    this.idClient = idClient;
  }

  public String getCustomerEmail()
  {
    return customerEmail;
  }

  public void setCustomerEmail(String customerEmail)
  {
    this.customerEmail = customerEmail;
  }
}

/*
 * Holds one taxi-meter trip as strings and renders it two ways: createJSONObject builds JSON text
 * keyed by field name, and formatTripRecord builds a fixed-order line of "||"-terminated fields.
 * Values come in through the long constructor or the setters. setFare is the one setter with
 * logic: when a trip discount is configured, it splits the meter fare into a discounted fare and
 * an undiscounted extraFare. It also writes the static totalFare and finalFare, which all
 * instances share, so the last setFare call on any record decides their values.
 */
package android.taxi.meterinterface;

import android.taxi.util.NetCabSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class TripRecord {
	
	/**
	 * Values are kept as the raw strings passed in; only getTopSpeed and setFare parse any of
	 * them.
	 */
	private String carNumber,date,driverNo,tripConsecutiveNo,fare,tips,startTime,endTime,totalDistance,hiredDistance;
	private String tripType,paymentType,creditCardNo,expirationDate,authNo,batchNo;
	private String topSpeed, discount, coupon, isFixedPrice, idTarget;
	private String extraFare;
    /**
     * Static, so shared by every TripRecord; setFare sets it to the undiscounted fare.
     */
    public static String totalFare;
    /**
     * Static like totalFare; holds the fare after any discount, e.g. "18.0" for a fare of "20" at
     * a 10% discount.
     */
    public static String finalFare;
	
	/**
	 * Leaves every field null, so formatTripRecord writes "-" for each field and createJSONObject
	 * leaves every key out.
	 */
	public TripRecord()
	{
	}
	
	/**
	 * Stores the arguments as given, without checks; the fare is not discounted here, so callers
	 * that need the discount rule call setFare afterwards, as DigitaxProtocol does.
	 */
	public TripRecord(String carNumber,String date,String driverNo,String tripConsecutiveNo,String fare,String 
				extraFare, String tips,String startTime,String endTime,String totalDistance,String hiredDistance,
				String tripType,String paymentType,String creditCardNo,String expirationDate,String authNo,String batchNo, 
				String topSpeed, String discount, String coupon, String isFixedPrice, String idTarget)
	{
		this.carNumber = carNumber;
		this.date = date;
		this.driverNo = driverNo;
		this.tripConsecutiveNo = tripConsecutiveNo;
		this.fare = fare;
		this.extraFare = extraFare;
		this.tips = tips;
		this.startTime = startTime;
		this.endTime = endTime;
		this.totalDistance = totalDistance;
		this.hiredDistance = hiredDistance;
		this.tripType = tripType;
		this.paymentType = paymentType;
		this.creditCardNo = creditCardNo;
		this.expirationDate = expirationDate;
		this.authNo = authNo;
		this.batchNo = batchNo;
		this.topSpeed = topSpeed;
		this.discount = discount;
		this.coupon = coupon;
		this.isFixedPrice = isFixedPrice;
		this.idTarget = idTarget;
	}

	public String createJSONObject()
	{
		// org.json's put removes a key whose value is null, so null fields are absent from the
		// output. discount is never written here; only formatTripRecord emits it.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("carNumber", carNumber);
			jsonObj.put("date", date);
			jsonObj.put("driverNo", driverNo);
			jsonObj.put("tripConsecutiveNo", tripConsecutiveNo);
			jsonObj.put("fare", fare);
			jsonObj.put("extraFare", extraFare);
			jsonObj.put("tips", tips);
			jsonObj.put("startTime", startTime);
			jsonObj.put("endTime", endTime);
			jsonObj.put("totalDistance", totalDistance);
			jsonObj.put("hiredDistance", hiredDistance);
			jsonObj.put("tripType", tripType);
			jsonObj.put("paymentType", paymentType);
			jsonObj.put("creditCardNo", creditCardNo);
			jsonObj.put("expirationDate", expirationDate);
			jsonObj.put("authNo", authNo);
			jsonObj.put("batchNo", batchNo);
			jsonObj.put("topSpeed", topSpeed);
			jsonObj.put("coupon", coupon);
			jsonObj.put("isFixedPrice", isFixedPrice);
			jsonObj.put("idTarget", idTarget);
		} catch (JSONException e) {
			// A JSONException is only logged; the returned text then holds the keys put before the
			// failure.
			e.printStackTrace();
		}
		
		return jsonObj.toString();
	}
	
	public String getDriverNo()
	{
		return driverNo;
	}
	
	/**
	 * The order differs from the constructor: fare, expirationDate, paymentType, authNo, tripType,
	 * topSpeed, creditCardNo, extraFare, batchNo, hiredDistance, driverNo, totalDistance,
	 * carNumber, tips, tripConsecutiveNo, discount, startTime, endTime, coupon, isFixedPrice,
	 * idTarget. date is not included. The last field is also followed by "||", so an all-null
	 * record yields "-||" 21 times.
	 */
	public String formatTripRecord()
	{
		// Each field followed by "||"; empty or missing fields are written as "-".
		String tripRecord = "";
		
		if (fare != null && fare.length() > 0){
			tripRecord += fare;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (expirationDate != null && expirationDate.length() > 0){
			tripRecord += expirationDate;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (paymentType != null && paymentType.length() > 0){
			tripRecord += paymentType;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (authNo != null && authNo.length() > 0){
			tripRecord += authNo;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (tripType != null && tripType.length() > 0){
			tripRecord += tripType;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (topSpeed != null && topSpeed.length() > 0){
			tripRecord += topSpeed;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (creditCardNo != null && creditCardNo.length() > 0){
			tripRecord += creditCardNo;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (extraFare != null && extraFare.length() > 0){
			tripRecord += extraFare;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (batchNo != null && batchNo.length() > 0){
			tripRecord += batchNo;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";

		if (hiredDistance != null && hiredDistance.length() > 0){
			tripRecord += hiredDistance;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (driverNo != null && driverNo.length() > 0){
			tripRecord += driverNo;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (totalDistance != null && totalDistance.length() > 0){
			tripRecord += totalDistance;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (carNumber != null && carNumber.length() > 0){
			tripRecord += carNumber;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (tips != null && tips.length() > 0){
			tripRecord += tips;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (tripConsecutiveNo != null && tripConsecutiveNo.length() > 0){
			tripRecord += tripConsecutiveNo;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (discount != null && discount.length() > 0){
			tripRecord += discount;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (startTime != null && startTime.length() > 0){
			tripRecord += startTime;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (endTime != null && endTime.length() > 0){
			tripRecord += endTime;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (coupon != null && coupon.length() > 0){
			tripRecord += coupon;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if (isFixedPrice != null && isFixedPrice.length() > 0){
			tripRecord += isFixedPrice;
		}
		else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		if(idTarget != null && idTarget.length() > 0){
			tripRecord += idTarget;
		}else{
			tripRecord += "-";
		}
		tripRecord += "||";
		
		return tripRecord;
	}
	
	public void setDate(String date){
		this.date = date;
	}
	
	public void setStartTime(String time){
		this.startTime = time;
	}
	
	public void setTripConsecutiveNo(String consecutiveNo){
		this.tripConsecutiveNo = consecutiveNo;
	}
	
	public void setEndTime(String time){
		this.endTime = time;
	}
	
	/**
	 * With a discount of 0, the fare passes unchanged into fare, totalFare and finalFare, and
	 * extraFare is left alone. Otherwise totalFare and extraFare get the original fare, and fare
	 * becomes fare × (100 − discount) / 100 as float text: "20" at 10 gives 20 × 90 / 100 =
	 * "18.0". Only the discount branch parses the string, so a non-numeric fare throws
	 * NumberFormatException only when a discount is set.
	 */
	public void setFare(String fare){	
	    if (NetCabSettings.getTripFareDiscount()== 0) {
	        this.fare = fare;
	        this.totalFare = fare;
	        this.finalFare = fare;
        }
        else {
            this.totalFare = fare;
            this.extraFare = fare;
            this.fare = Float.toString(Float.parseFloat(fare) * (100 - NetCabSettings.getTripFareDiscount())/100F);
            this.finalFare = this.fare;
            TaxiMeterInterface.log("extraFare:" + this.extraFare);
            TaxiMeterInterface.log("fare:" + this.fare);
        }
	}
	
	public void setDiscount (String discount) {
	    this.discount = discount;
	}
	
	public void setHiredDistance(String hiredDistance){
		this.hiredDistance = hiredDistance;
	}
	
	/**
	 * Parses the stored text on every call; a null or non-numeric value is caught and reads as 0.
	 */
	public float getTopSpeed() {
        float speed = 0;
        try {
            speed = Float.parseFloat(topSpeed);
        }catch (Exception  e) {
            
        }
        return speed;
	}
	
	/**
	 * Stored as text, so 45f appears as "45.0" in both output formats.
	 */
	public void setTopSpeed(float topSpeed) {
	    this.topSpeed = String.valueOf(topSpeed);
	}
	
	public String getHiredDistance(){
		return this.hiredDistance;
	}
	
	public String getTripConsecutiveNo(){
		return this.tripConsecutiveNo;
	}
	
	public String getFare(){
		return this.fare;
	}
	
	/**
	 * Always returns the empty string.
	 */
	public String getTripRecordMessage(){
		return "";
	}
	
	public String getExtraFare(){
		return this.extraFare;
	}
	
	public void setExtraFare(String fare) {
	    this.extraFare = fare;
	}
	
	public void setPaymentMethod(String method){
		this.paymentType = method;
	}
	
	public void setCoupon(String coupon){
		this.coupon = coupon;
	}
	
	public void setIsFixedPrice(String isFixedPrice){
		this.isFixedPrice  = isFixedPrice;
	}
	
	public String getIsFixedPrice(){
		return this.isFixedPrice;
	}
	
	public void setTripType(String tripType){
		this.tripType = tripType;
	}
	
	public String getTripType(){
		return this.tripType;
	}
	
	public String getIdTarget(){
		return this.idTarget;
	}
	
	public void setIdTarget(String idTarget){
		this.idTarget = idTarget;
	}
	
}

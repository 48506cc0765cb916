/*
 * Holds one shift's totals as unparsed strings and renders them as a single line of twenty fields
 * separated by "||".
 */
package android.taxi.meterinterface;

public class ShiftRecord {
	/**
	 * Every field is kept as text with no parsing or validation, so numbers and dates come out
	 * exactly as they were stored.
	 */
	public String shiftNo;
	public String carNo;
	public String driverNo;
	public String dateTimeShiftStart;
	public String dateTimeShiftEnd;
	public String tripsQty;
	public String unitsQty;
	public String totalDist;
	public String hiredDist;
	public String forhireDist;
	public String dailyDist;
	public String hiredDistTariff1;
	public String hiredDistTariff2;
	public String blackTripDist;
	public String waitingTime;
	public String fareAmount;
	public String extraCharges;
	public String creditCardAmount;
	public String taxAmount;
	public String tipsAmount;
	
	public ShiftRecord() {
		
	}
	
	/**
	 * The twenty parameters are all Strings taken by position, so passing two of them in the wrong
	 * order compiles and silently puts values into the wrong fields. The order matches the field
	 * declarations and the output order of formatShiftRecord.
	 */
	public ShiftRecord(String shiftNo,
	String carNo,
	String driverNo,
	String dateTimeShiftStart,
	String dateTimeShiftEnd,
	String tripsQty,
	String unitsQty,
	String totalDist,
	String hiredDist,
	String forhireDist,
	String dailyDist,
	String hiredDistTariff1,
	String hiredDistTariff2,
	String blackTripDist,
	String waitingTime,
	String fareAmount,
	String extraCharges,
	String creditCardAmount,
	String taxAmount,
	String tipsAmount) {
		this.shiftNo = shiftNo;
		this.carNo = carNo;
		this.driverNo = driverNo;
		this.dateTimeShiftStart = dateTimeShiftStart;
		this.dateTimeShiftEnd = dateTimeShiftEnd;
		this.tripsQty = tripsQty;
		this.unitsQty = unitsQty;
		this.totalDist = totalDist;
		this.hiredDist = hiredDist;
		this.forhireDist = forhireDist;
		this.dailyDist = dailyDist;
		this.hiredDistTariff1 = hiredDistTariff1;
		this.hiredDistTariff2 = hiredDistTariff2;
		this.blackTripDist = blackTripDist;
		this.waitingTime = waitingTime;
		this.fareAmount = fareAmount;
		this.extraCharges = extraCharges;
		this.creditCardAmount = creditCardAmount;
		this.taxAmount = taxAmount;
		this.tipsAmount = tipsAmount;	
	}
	
	/**
	 * Each field is written in declaration order. A null or empty value becomes "-", and every
	 * value, the last one included, is followed by "||". A record with no values set therefore
	 * yields "-||" twenty times, sixty characters. With shiftNo "7" and all else null, the line
	 * starts "7||-||-||". Readers that split on "||" get an empty final element after the tips
	 * amount.
	 */
	public String formatShiftRecord(){
		String formattedText = "";
		
		// The length check makes an empty string print as "-", the same as null.
		formattedText +=(this.shiftNo != null && this.shiftNo.length() > 0)? this.shiftNo : "-";
		formattedText +="||";
		formattedText +=(this.carNo != null && this.carNo.length() > 0)? this.carNo:"-";
		formattedText +="||";
		formattedText +=(this.driverNo != null && this.driverNo.length() > 0)? this.driverNo:"-";
		formattedText +="||";
		formattedText +=(this.dateTimeShiftStart != null && this.dateTimeShiftStart.length() > 0)? this.dateTimeShiftStart:"-";
		formattedText +="||";
		formattedText +=(this.dateTimeShiftEnd != null && this.dateTimeShiftEnd.length() > 0)? this.dateTimeShiftEnd:"-";
		formattedText +="||";
		formattedText +=(this.tripsQty != null && this.tripsQty.length() > 0)? this.tripsQty:"-";
		formattedText +="||";
		formattedText +=(this.unitsQty != null && this.unitsQty.length() > 0)? this.unitsQty:"-";
		formattedText +="||";
		formattedText +=(this.totalDist != null && this.totalDist.length() > 0)? this.totalDist:"-";
		formattedText +="||";
		formattedText +=(this.hiredDist != null && this.hiredDist.length() > 0)? this.hiredDist:"-";
		formattedText +="||";
		formattedText +=(this.forhireDist != null && this.forhireDist.length() > 0)? this.forhireDist:"-";
		formattedText +="||";
		formattedText +=(this.dailyDist != null && this.dailyDist.length() > 0)? this.dailyDist:"-";
		formattedText +="||";
		formattedText +=(this.hiredDistTariff1 != null && this.hiredDistTariff1.length() > 0)? this.hiredDistTariff1:"-";
		formattedText +="||";
		formattedText +=(this.hiredDistTariff2 != null && this.hiredDistTariff2.length() > 0)? this.hiredDistTariff2:"-";
		formattedText +="||";
		formattedText +=(this.blackTripDist != null && this.blackTripDist.length() > 0)? this.blackTripDist:"-";
		formattedText +="||";
		
		formattedText +=(this.waitingTime != null && this.waitingTime.length() > 0)? this.waitingTime:"-";
		formattedText +="||";
		formattedText +=(this.fareAmount != null && this.fareAmount.length() > 0)? this.fareAmount:"-";
		formattedText +="||";
		formattedText +=(this.extraCharges != null && this.extraCharges.length() > 0)? this.extraCharges:"-";
		formattedText +="||";
		formattedText +=(this.creditCardAmount != null && this.creditCardAmount.length() > 0)? this.creditCardAmount:"-";
		formattedText +="||";
		formattedText +=(this.taxAmount != null && this.taxAmount.length() > 0)? this.taxAmount:"-";
		formattedText +="||";
		formattedText +=(this.tipsAmount != null && this.tipsAmount.length() > 0)? this.tipsAmount:"-";
		// This trailing separator is kept on purpose so that every field, including the last, ends
		// with the same marker.
		formattedText +="||";
		
		return formattedText;
	}
	
	/**
	 * The setters assign without checks, so null or empty values are allowed and later print as
	 * "-".
	 */
	public void setShiftNo(String shiftNo){
		this.shiftNo = shiftNo;
	}
	
	public void setCarNo(String carNo){
		this.carNo = carNo;
	}
	
	public void setDriverNo(String driverNo){
		this.driverNo = driverNo;
	}
	
	public void setDateTimeShiftStart(String dateTimeShiftStart){
		this.dateTimeShiftStart = dateTimeShiftStart;
	}
	
	public void setDateTimeShiftEnd(String dateTimeShiftEnd){
		this.dateTimeShiftEnd = dateTimeShiftEnd;
	}
	
	public void setTripsQty(String tripsQty){
		this.tripsQty = tripsQty;
	}
	
	public void setUnitsQty(String unitsQty){
		this.unitsQty = unitsQty;
	}
	
	public void setTotalDist(String totalDist){
		this.totalDist = totalDist;
	}
	
	public void setHiredDist(String hiredDist){
		this.hiredDist = hiredDist;
	}
	
	public void setForhireDist(String forhireDist){
		this.forhireDist = forhireDist;
	}
	
	public void setDailyDist(String dailyDist){
		this.dailyDist = dailyDist;
	}
	
	public void setHiredDistTariff1(String hiredDistTariff1){
		this.hiredDistTariff1 = hiredDistTariff1;
	}
	
	public void setHiredDistTariff2(String hiredDistTariff2){
		this.hiredDistTariff2 = hiredDistTariff2;
	}
	
	public void setBlackTripDist(String blackTripDist){
		this.blackTripDist = blackTripDist;
	}
	
	public void setWaitingTime(String waitingTime){
		this.waitingTime = waitingTime;
	}
	
	public void setFareAmount(String fareAmount){
		this.fareAmount = fareAmount;
	}
	
	public void setExtraCharges(String extraCharges){
		this.extraCharges = extraCharges;
	}
	
	public void setCreditCardAmount(String creditCardAmount){
		this.creditCardAmount = creditCardAmount;
	}
	
	public void setTaxAmount(String taxAmount){
		this.taxAmount = taxAmount;
	}
	
	/**
	 * Last field in the output line, so its separator ends the formatted record.
	 */
	public void setTipsAmount(String tipsAmount){
		this.tipsAmount = tipsAmount;
	}
}

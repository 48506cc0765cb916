/*
 * Computes a running taxi fare in software from GPS fixes, waiting time and time-of-day tariffs,
 * using a fare formula chosen by the configured company id. Callers drive it in order: startTrip
 * picks the tariff and clears the counters; locationChanged and gpsInactive then add distance and
 * waiting time and recompute the fare; stopTrip and resumeTrip pause and restart counting; endTrip
 * and getNewTrip turn the totals into a TripRecord. Distance, fare, tariff and the zone counters
 * are static, so all instances and the static getters share one trip's state.
 */
package android.taxi.model;

import android.location.Location;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.meterinterface.protocol.ITaksiIPrintProtocol;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.slf4j.Logger;

public class SoftwareTaximeter {
    private static final String TAG = "SoftwareTaximeter";
    
    /**
     * Rates are read once from NetCabSettings in the constructor, and the waiting and slow fees
     * are held per second, not per hour.
     */
    private float startingFeeTariff1;
    private float perKilometerFeeTariff1;
    private float perWaitingSecondFeeTariff1;
    private float startingFeeTariff2;
    private float perKilometerFeeTariff2;
    private float perWaitingSecondFeeTariff2;
    private float startingFeeTariff3;
    private float perKilometerFeeTariff3;
    private float perWaitingSecondFeeTariff3;
    private float perKilometer2Fee;
    /**
     * Metres under company 220 after which perKilometer2Fee replaces the first per-kilometre rate.
     */
    private float kilometer2Distance;
    private float perSlowSecondFee;
    /**
     * Multiplier applied to the whole fare for tariff 2 under company 220.
     */
    private float tariff2IncreaseFactor;
    
    private static int tariff = 1;                  //Tariefgroep (bepaald door schakelklok en systeemdatum)
    
    /**
     * Time up to which elapsed time has already been booked. A value of 0 means nothing has been
     * booked since startTrip, and the next update then takes its own time as the start.
     */
    private long lastLocationMillis;
    private boolean taximeterRunning = false;
    private long millisWaiting;

    /**
     * Reference point for distance. It moves only when a fix lies more than 10 m away, so small
     * steps add up against it until they pass the filter. It keeps following fixes while the meter
     * is stopped, and startTrip does not clear it, so a trip's first distance is measured from the
     * last fix seen before the start.
     */
    private Location lastCalculatedLocation = null;

    
    /**
     * Metres travelled, also copied to ITaksiIPrintProtocol.softwareDistance on each fix. Company
     * 808 books its distance in the zone counters instead, so for 808 this stays 0 after
     * startTrip.
     */
    private static float distanceTravelled;
    private static float fare;
    
    //Zone tariff
    private static float zandraDistanceInZone;
    /**
     * Metres under company 808, split by the flag that setInZone sets at the moment each distance
     * is booked.
     */
    private static float zandraDistanceOutOfZone;
    private static boolean inZandraZone;
    /**
     * When set, the 808 formula charges the out-of-zone distance twice.
     */
    private static boolean chargeForComeBack;
    private static float airportExtraFee;
    
    
    private Logger logger = null;
    
    // Constructor
    public SoftwareTaximeter(Logger _log) {
    	startingFeeTariff1 		= NetCabSettings.getSoftwareTaximeterFeeStartingTariff1();
    	perKilometerFeeTariff1	= NetCabSettings.getSoftwareTaximeterFeePerKilometerTariff1();
    	// Hourly waiting fees are divided by 3600 so that calculateFare can multiply them by
    	// waiting seconds.
    	perWaitingSecondFeeTariff1	= NetCabSettings.getSoftwareTaximeterFeeWaitingPerHourTariff1() / 3600f;
    	startingFeeTariff2 		= NetCabSettings.getSoftwareTaximeterFeeStartingTariff2();
    	perKilometerFeeTariff2	= NetCabSettings.getSoftwareTaximeterFeePerKilometerTariff2();
    	perWaitingSecondFeeTariff2	= NetCabSettings.getSoftwareTaximeterFeeWaitingPerHourTariff2() / 3600f;
    	startingFeeTariff3 		= NetCabSettings.getSoftwareTaximeterFeeStartingTariff3();
    	perKilometerFeeTariff3	= NetCabSettings.getSoftwareTaximeterFeePerKilometerTariff3();
    	perWaitingSecondFeeTariff3	= NetCabSettings.getSoftwareTaximeterFeeWaitingPerHourTariff3() / 3600f;
    	perKilometer2Fee		= NetCabSettings.getSoftwareTaximeterFeePerKilometer2();
    	kilometer2Distance		= NetCabSettings.getSoftwareTaximeterKilometer2Distance();
    	perSlowSecondFee		= NetCabSettings.getSoftwareTaximeterFeeSlowPerHour() / 3600f;
    	// A percentage setting becomes a factor, e.g. 20 gives (20 + 100) / 100 = 1.2.
    	tariff2IncreaseFactor	= (NetCabSettings.getSoftwareTaximeterFeeTariff2Increase() + 100f) / 100f;
    	logger = _log;

    	privateLog("initialization");
    }

    /**
     * Writes a snapshot of the rates, counters and meter state to the injected logger. Any
     * exception from the logger, including one from a null logger, is swallowed, so logging never
     * interrupts fare counting.
     */
    private void privateLog(String _sEvent) {
    	String sLog = "SoftwareTaximeter; " + _sEvent;
        sLog = sLog + "; startingFeeTariff1 " + startingFeeTariff1; 
        sLog = sLog + "; perKilometerFeeTariff1: " + perKilometerFeeTariff1;
        sLog = sLog + "; perWaitingSecondFeeTariff1: " + perWaitingSecondFeeTariff1;
        sLog = sLog + "; startingFeeTariff2: " + perKilometerFeeTariff2;
        sLog = sLog + "; perKilometerFeeTariff2: " + perWaitingSecondFeeTariff2;
        sLog = sLog + "; perWaitingSecondFeeTariff2: " + perWaitingSecondFeeTariff2;
        sLog = sLog + "; startingFeeTariff3: " + perKilometerFeeTariff3;
        sLog = sLog + "; perKilometerFeeTariff3: " + perWaitingSecondFeeTariff3;
        sLog = sLog + "; perWaitingSecondFeeTariff3: " + perWaitingSecondFeeTariff3;
        sLog = sLog + "; taximeterRunning: " + taximeterRunning;
        if (lastCalculatedLocation != null)
        	sLog = sLog + "; lastCalculatedLocation: " + lastCalculatedLocation.getLatitude() + "|" + lastCalculatedLocation.getLongitude();
        sLog = sLog + "; lastLocationMillis: " + lastLocationMillis;
        sLog = sLog + "; distanceTravelled: " + distanceTravelled;
        sLog = sLog + "; millisWaiting: " + millisWaiting;
        sLog = sLog + "; fare: " + fare;
        sLog = sLog + "; tariff: " + tariff;
        sLog = sLog + "; meter state: " + TaxiMeterInterface.getMeterStatus().name();
        try {
        	logger.debug(sLog);
        }
        catch (Exception e) {
        	
        }
    }

    public void startTrip() {
    	privateLog("startTrip");
    	// The tariff is chosen here from the clock and is not re-chosen during the trip, except
    	// under company 801, whose calculation overwrites it. The fare is computed at once, so
    	// GetFare gives the starting amount before the first fix.
    	setTariff();
    	distanceTravelled = 0;
    	zandraDistanceInZone = 0;
    	zandraDistanceOutOfZone = 0;
    	chargeForComeBack = false;
    	airportExtraFee = 0;
    	millisWaiting = 0;
    	// Zero marks the next location or gpsInactive call as the first, so time before it is not
    	// counted as waiting.
    	lastLocationMillis = 0;
    	taximeterRunning = true;
    	fare = calculateFare();
    }
    
    public void stopTrip() {
    	privateLog("stopTrip");
    	// Only stops counting; the totals stay, so the trip can be resumed or ended.
    	taximeterRunning = false;
    }
    
    public void resumeTrip() {
    	privateLog("resumeTrip");
    	// Restarting the clock at the current time keeps the paused interval out of millisWaiting.
    	lastLocationMillis = System.currentTimeMillis();
    	taximeterRunning = true;
    }
    
    /**
     * Sends one record to the server and returns a second one with the same values.
     * taximeterRunning is left unchanged here.
     */
    public TripRecord endTrip() {
    	SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Calendar cal = GregorianCalendar.getInstance();
		TripRecord tr = null;
		privateLog("endTrip");
		addLog("endTrip, sendTripRecordToServer");
		
		// The fare is rounded to whole units by %.0f and the distance truncated to whole metres.
		// The last field is the target id of the first job, or null when there are no jobs.
		tr = new TripRecord(
				null,
				null,
				null,
				null,
				String.format(Locale.ENGLISH, "%.0f", fare),
				null,
				null,
				null,
				sdf.format(cal.getTime()),
				null,
				Integer.toString((int)distanceTravelled),
				Integer.toString(tariff),
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				Model.getMyJobsCount() > 0 ?
					Model.getMyJobsAtPosition(0).getIdTarget() :
					null);
    		
		TaxiMeterInterface.sendTripRecordToServer(tr);
    	
		// The returned record is built anew, with the fare formatted for the UK locale
		TripRecord returnedTr = new TripRecord(
				null,
				null,
				null,
				null,
				String.format(Locale.UK, "%.0f", fare),
				null,
				null,
				null,
				sdf.format(cal.getTime()),
				null,
				Integer.toString((int)distanceTravelled),
				Integer.toString(tariff),
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				Model.getMyJobsCount() > 0 ?
					Model.getMyJobsAtPosition(0).getIdTarget() :
					null);
		return returnedTr;
    }
    
    private void addLog(String _smsg) {
    	TaxiMeterInterface.log("SoftwareTaximeter; " + _smsg);
    }
    
    /**
     * Gives a snapshot of the running trip in the same shape as endTrip's returned record, without
     * sending it to the server or stopping the meter.
     */
    public TripRecord getNewTrip() {
    	//Opvragen van een nieuwe, doorlopende rit
    	SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Calendar cal = GregorianCalendar.getInstance();
		TripRecord tr = null;
		privateLog("getNewTrip");
		
    	tr = new TripRecord(
    		null,
    		null,
    		null,
    		null,
    		String.format(Locale.UK, "%.0f", fare),
    		null,
    		null,
    		null,
    		sdf.format(cal.getTime()),
    		null,
    		Integer.toString((int)distanceTravelled),
    		Integer.toString(tariff),
    		null,
    		null,
    		null,
    		null,
    		null,
    		null,
    		null,
    		null,
    		null,
    		Model.getMyJobsCount() > 0 ?
					Model.getMyJobsAtPosition(0).getIdTarget() :
					null);
    		
		return tr;
    }
    
    /**
     * Formats with English grouping and decimal point whatever the device locale, e.g. 1234.5
     * becomes 1,234.5.
     */
    public static String engFormat(double dval) {
    	DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
    	return df.format(dval);
    }
    
    /**
     * Unlike locationChanged, this books every millisecond since the last update as waiting, with
     * no 2-second threshold, e.g. calls at 10000 and 10500 add 500.
     */
    public void gpsInactive(long now) {
		privateLog("gpsInactive");
		if (taximeterRunning) {
			if (lastLocationMillis == 0) {
				lastLocationMillis = now;
			}
			millisWaiting += now - lastLocationMillis;
			
			Log.d(TAG, "No GPS fix");
			
			lastLocationMillis = now;
			
			fare = calculateFare();
		}
		
    }

    /**
     * Only changes where later distance is booked; distance already measured is not moved between
     * counters.
     */
    public static void setInZone(boolean _zone) {
    	inZandraZone = _zone;
    }
    
    public static boolean inZandraZone() {
    	return inZandraZone;
    }
    
    public static void setChargeForComeBack(boolean _charge) {
    	chargeForComeBack = _charge;
    }
    
    public static boolean getChargeForComeBack() {
    	return chargeForComeBack;
    }
    
    public static void setAirportExtraFee() {
    	// A fixed 500 added both to the 808 fare and to its minimum; startTrip clears it.
    	airportExtraFee = 500;
    }
    
    /**
     * Applies the same 808 formula as calculateFare but writes the static fare directly, so a
     * changed zone, comeback or airport flag shows without waiting for a new fix. It does not
     * check the company id.
     */
    public static void recalculateFare() {
    	float fareForDistanceInZone =(float) (Math.ceil(zandraDistanceInZone / 1000) * 200);
    	float fareForDistanceOutOfZone = (float) (Math.ceil(zandraDistanceOutOfZone / 1000) * 60);
    	if (chargeForComeBack)
    		fare = fareForDistanceInZone + 2 * fareForDistanceOutOfZone + airportExtraFee;
    	else
    		fare = fareForDistanceInZone + fareForDistanceOutOfZone + airportExtraFee;
    	if (((zandraDistanceInZone / 1000) + (zandraDistanceOutOfZone / 1000) < 5) || (fare < 1000))
    	{
    		fare = 1000 + airportExtraFee;
    	}
    }
    
    
    /**
     * The time passed as now is the location's time. While the meter is stopped, only the
     * reference point follows the fix.
     */
    public void locationChanged(Location loc, long now) {
		//Vanuit een nieuwe locatie in SoftwareTaximeter.locationChanged wordt de loctime vast meegestuurd
		// als argument 'now'.
	    //Geen afstanden berekenen tenzij taximeter aanstaat

    	if (taximeterRunning) {
        	
	    	if (lastLocationMillis == 0) {
				lastLocationMillis = now;
			}
			
			// On the first fix this instance sees, the distance is 0 and that fix becomes the
			// reference.
			float dist = 0;
			if (lastCalculatedLocation != null)
				dist = loc.distanceTo(lastCalculatedLocation);
			else
				lastCalculatedLocation = loc;
			long millisPassed = now - lastLocationMillis;
			
			Log.d(TAG, "Location update: " + String.valueOf(dist) + "(" + String.valueOf(millisPassed) + ")/s:" + String.valueOf(loc.getSpeed() * 3.6f) +
				",a:" + String.valueOf(loc.getAccuracy()) +
				",b:" + String.valueOf(loc.getBearing()));
			
			// A fix within 10 m counts as standing still. Time is booked as waiting only once more
			// than 2000 ms have passed since the last booking, e.g. fixes at 0, 1000 and 2500 ms
			// add 2500 ms at the third fix. Time spent moving is never booked as waiting.
			if (dist > 10) {	//10 meters filter passed: moving! (in case of gps inaccuracy)
				if (NetCabSettings.getCompanyId() == 808) {
					if (inZandraZone)
						zandraDistanceInZone += dist;
					else
						zandraDistanceOutOfZone += dist;
				}
				else
					distanceTravelled += dist;
				lastCalculatedLocation = loc;
				
				Log.d(TAG, "Moving");
				
				lastLocationMillis = now;
			}
			else if (now - lastLocationMillis > 2000) {
				millisWaiting += now - lastLocationMillis;
				
				Log.d(TAG, "Waiting");

				lastLocationMillis = now;
			}
			
			ITaksiIPrintProtocol.softwareDistance = distanceTravelled;
			fare = calculateFare();
    	}
    	else {
    		lastCalculatedLocation = loc;
    	}
    }
    
    /**
     * Picks a formula by company id, and an unknown id or tariff gives 0. millisWaiting / 1000 is
     * long division, so only whole waiting seconds are charged, e.g. 2999 ms counts as 2 s.
     */
    private float calculateFare() {
    	float calculatedFare = 0;
    	
		switch (NetCabSettings.getCompanyId()) {
    	case 640:
    		calculatedFare = startingFeeTariff1;
    		// The start fee covers the first 5000 m, e.g. 7500 m adds 2.5 times the per-kilometre
    		// rate.
    		if (distanceTravelled >= 5000) {
    			calculatedFare += (distanceTravelled - 5000) / 1000 * perKilometerFeeTariff1;
    		}
    		break;
    	case 200:
    		if (tariff == 1) {
    			calculatedFare = startingFeeTariff1
    				+ distanceTravelled / 1000 * perKilometerFeeTariff1
    				+ millisWaiting / 1000 * perWaitingSecondFeeTariff1;
    		}
    		else if (tariff == 2) {
    			calculatedFare = startingFeeTariff2
    				+ distanceTravelled / 1000 * perKilometerFeeTariff2
    				+ millisWaiting / 1000 * perWaitingSecondFeeTariff2;
    		}
    		else {
    			calculatedFare = 0; //Error!
    		}
    		break;
    	case 220:
    		// Distance is cut down to whole 100 m, e.g. 1234 m counts as 1200 m.
    		float rekenAfstand = (float)distanceTravelled - (float)(distanceTravelled % 100);
    		
    		//de eerste km mag pas na 100 meter omgezet worden
    		
    		if (rekenAfstand > kilometer2Distance) {
    			// With kilometer2Distance 2000 and 3500 m driven, this charges 2 km at the first
    			// rate and 1.5 km at perKilometer2Fee.
    			calculatedFare = startingFeeTariff1
    							+ (kilometer2Distance / 1000) * perKilometerFeeTariff1;
    			calculatedFare = calculatedFare 
    							+ ((rekenAfstand - kilometer2Distance) / 1000) * perKilometer2Fee;
    		}
    		else {
    			calculatedFare = startingFeeTariff1
    			+ (rekenAfstand / 1000) * perKilometerFeeTariff1;
    		}
    		// Waiting always uses the tariff 1 rate here. For tariff 2, the factor then scales the
    		// whole fare, waiting included.
    		calculatedFare = calculatedFare 
			+ (millisWaiting / 1000) * perWaitingSecondFeeTariff1;
    		if (tariff == 2) {
    			// Verhoog met opslagpercentage
    			calculatedFare = calculatedFare * tariff2IncreaseFactor;
    		}
    		break;
    	case 740:
    		if (tariff == 1) {
    			// Only the distance part is scaled by 0.8; the start fee and waiting are not.
    			calculatedFare = (float) (startingFeeTariff1
    								+ (distanceTravelled / 1000) * perKilometerFeeTariff1 * 0.8)
    								+ (millisWaiting / 1000) * perWaitingSecondFeeTariff1;
    		}
    		else if (tariff == 2) {
    			calculatedFare = (float) (startingFeeTariff2
						+ (distanceTravelled / 1000) * perKilometerFeeTariff2 * 0.8)
						+ (millisWaiting / 1000) * perWaitingSecondFeeTariff2;
    		}
    		else if (tariff == 3) {
    			calculatedFare = (float) (startingFeeTariff3
						+ (distanceTravelled / 1000) * perKilometerFeeTariff3 * 0.8)
						+ (millisWaiting / 1000) * perWaitingSecondFeeTariff3;
    		}
    		else {
    			calculatedFare = 0; //Error!
    		}
    		break;
    	case 808:

    		// Each started kilometre is charged, at 200 in the zone and 60 outside. E.g. 2300 m in
    		// the zone gives ceil(2.3) * 200 = 600; because the trip is under 5 km, the fare
    		// becomes 1000 plus any airport fee.
    		float fareForDistanceInZone =(float) (Math.ceil(zandraDistanceInZone / 1000) * 200);
        	float fareForDistanceOutOfZone = (float) (Math.ceil(zandraDistanceOutOfZone / 1000) * 60);
        	if (chargeForComeBack)
        		calculatedFare = fareForDistanceInZone + 2 * fareForDistanceOutOfZone + airportExtraFee;
        	else
        		calculatedFare = fareForDistanceInZone + fareForDistanceOutOfZone + airportExtraFee;
        	if (((zandraDistanceInZone / 1000) + (zandraDistanceOutOfZone / 1000) < 5) || (calculatedFare < 1000))
        	{
        		calculatedFare = 1000 + airportExtraFee;
        	}
    		
        	break;
        	
    	case 801:
    		
    		//Tariff from the model
    		Tariff t;
 			// The tariff is read from the model at every calculation and also overwrites the
 			// static tariff with its id. If reading it throws, the fare stays 0.
 			try {
				t = Model.getTariff();
				tariff = t.getIdTariff();
			double dfareBase 	= t.getStartFee();						//Base starting price
			double dkmPrice 	= t.getPriceKm();						//Price per kilometer traversed
			// The hourly price is divided by 3600 in double arithmetic, giving a per-second rate.
			double dhourWait 	= (t.getWaitTimeHour()/3600); 			//Price per second waiting
			double dflatPrice 	= t.getFlatPrice();						//Flat price
			
			// If flat price was set then just charge this price.
			if (dflatPrice == 0.0D) {
				// Calculate price WITHOUT the flat price
				float kmFare = (float)(distanceTravelled / 1000 * dkmPrice);
				float waitFare = (float)(millisWaiting / 1000 * dhourWait);
				calculatedFare = (float)dfareBase + kmFare + waitFare;
			
				Log.d("CancunTariff", String.format(Locale.UK, "startFee: %.2f, kmPrice: %.2f, waitHour: %.2f", dfareBase, dkmPrice, dhourWait));
				Log.d("CancunTariff", String.format(Locale.UK, "fare is [%.2f] s:%.2f + km: %.2f + w: %.2f", calculatedFare, dfareBase, kmFare, waitFare));
			}
			else {
				//Use flat price
				calculatedFare = (float)dflatPrice;
    		
				Log.d("CancunTariff", String.format(Locale.UK, "flatPrice: %.2f", dflatPrice));
			}
 			} catch (Exception e) {
 				Log.d("SoftwareTaximeter", "Tariff not available");
 			}    		
    		break;
    	
    	default:
    		calculatedFare = 0; //errror!
    		
    	}
		Log.d("SoftwareTaximeter", "Calculated fare: " + String.valueOf(calculatedFare));
		
    	return calculatedFare;
    }
   
    /**
     * Converts the stored metres to kilometres.
     */
    public static float getDistanceTravelled() {
    	return (distanceTravelled / 1000);
    }
    
    public static float GetFare() {
    	return fare;
    }
    
    public static int GetTariff() {
    	return tariff;
    }
    
    /**
     * True when hour lies from start to last, both included. A range whose start is after its last
     * hour runs past midnight, e.g. 22 to 5.
     */
    private static boolean inHours(int hour, int start, int last) {
    	return start <= last ? (hour >= start && hour <= last) : (hour >= start || hour <= last);
    }

    /**
     * Picks tariff 1, 2 or 3 from the current hour and weekday. The weekday list holds
     * Calendar.DAY_OF_WEEK values as strings, where 1 is Sunday.
     */
    private static void setTariff() {
    	GregorianCalendar c = (GregorianCalendar) Calendar.getInstance();
    	
    	if (NetCabSettings.getCompanyId() == 740) //Ander tarief systeem
        {

        	int tariff2StartHour = (int) NetCabSettings.getSoftwareTaximeterFeeTariff2StartHour();
        	// Last hour inside tariff 2 is the hour before the end hour
        	int tariff2EndHour = ((int) NetCabSettings.getSoftwareTaximeterFeeTariff2EndHour() + 23) % 24;
        	
        	int tariff3StartHour = (int) NetCabSettings.getSoftwareTaximeterFeeTariff3StartHour();
        	int tariff3EndHour = ((int) NetCabSettings.getSoftwareTaximeterFeeTariff3EndHour() + 23) % 24;
        	
        	int now = (int) c.get(Calendar.HOUR_OF_DAY);
        	// On a listed weekday the hour ranges for tariff 2 are ignored, but in the
        	// three-tariff system the tariff 3 hours still apply on that day.
        	if (NetCabSettings.getSoftwareTaximeterFeeTariff2WholeDayList().contains(String.valueOf(c.get(Calendar.DAY_OF_WEEK)))) {
        		if (NetCabSettings.getUseThreeTariffSystem()) {
	        		if (inHours(now, tariff3StartHour, tariff3EndHour))
	        			{
	        			tariff = 3;
	        			}
	        		else {
	        			tariff = 2;
	        			}
        		}
        		else {
        			tariff = 2;
        		}
        	}
        	else {
	        	// Where the tariff 2 and tariff 3 hours overlap, tariff 2 wins.
	        	if (inHours(now, tariff2StartHour, tariff2EndHour))
        		{
	        			tariff = 2;
        		}
	        	else if (NetCabSettings.getUseThreeTariffSystem() && inHours(now, tariff3StartHour, tariff3EndHour))
	        	{
	        		tariff = 3;
	        	}
	        	else
	        	{
		        	tariff = 1;
	        	}
        	}
        }
        else //Voor alle andere bedrijven
        {
        	int tariff2StartHour = (int) NetCabSettings.getSoftwareTaximeterFeeTariff2StartHour();
        	
	    	// The stored end hour is exclusive, and +23 mod 24 gives the last included hour, e.g.
	    	// 7 becomes 6 and 0 becomes 23.
	    	int tariff2EndHour = ((int) NetCabSettings.getSoftwareTaximeterFeeTariff2EndHour() + 23) % 24;
        	
        	int now = (int) c.get(Calendar.HOUR_OF_DAY);
        	
        	//Wanneer st > end dan tariefwisseling via middernacht, denk bv van 22:00 uur tot 06:59 uur
	    	if (tariff2StartHour > tariff2EndHour)
	        	{
	    			// E.g. a start of 22 and a last hour of 6 becomes 22 to 30. At 3 o'clock, now
	    			// becomes 27 and lies inside; at 12 o'clock it becomes 36 and lies outside.
	    			tariff2EndHour = tariff2EndHour + 24;
	        	}
	    	// Hours before the start are moved a day on. For a range that does not wrap this puts
	    	// them past the end, e.g. with start 8 and last hour 17, at 5 o'clock now becomes 29
	    	// and is outside.
	    	if (tariff2StartHour > now)
	    		{
	    			now = now + 24;
	    		}
	    	
	        
        	if (NetCabSettings.getSoftwareTaximeterFeeTariff2WholeDayList().contains(String.valueOf(c.get(Calendar.DAY_OF_WEEK)))) {
	    		tariff = 2;
	    	}
        	else if (now >= tariff2StartHour && now <= tariff2EndHour)
        	{
    			tariff = 2;
        	}
        	else
        	{
	        	tariff = 1;
        	}
        }
    }

}

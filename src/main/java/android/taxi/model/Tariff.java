package android.taxi.model;

/**
 * Rates used by company 801: the wait price is per hour, and flat_price 0 means the fare is
 * calculated.
 */
public class Tariff {
    private static final String TAG = "Tariff";

    public int id_tariff;		//ID of the tariff
    public double start_fee;	// Base price
    public double price_km; 	// Price per kilometer
    public double wait_time_hour; // Price per hour waiting
    public double flat_price;	// 0 means no flat price, otherwise the flat price

    public int getIdTariff()
	{
    	return id_tariff;
	}
    public double getPriceKm() 
    {
    	return price_km;
   	}
    
    public double getStartFee() 
    {
    	return start_fee;
   	}
   
    public double getWaitTimeHour() 
    {
    	return wait_time_hour;
   	}

    public double getFlatPrice() 
    {
    	return flat_price;
   	}
	
}

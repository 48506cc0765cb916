/*
 * Defines the meter states with their numeric codes and parses two-digit status strings into them.
 */
package android.taxi.meterinterface;

public class SetMeterStatus {
	   
	/**
	 * Status of the meter
	 */
    public enum MeterStatus {
    	Disconnected (0), 
    	ForHire   	(1),
    	Hired		(2),
    	Stopped     (3),
    	SpecialFunction(4),
    	/**
    	 * The manual states reuse the codes 1 to 3, so a numeric value does not identify a single
    	 * constant.
    	 */
    	ForHireManual (1),
    	HiredManual (2),
    	StoppedManual (3),
    	Disabled 	(255),
    	PaymentInProgress (5);
       private int type;
       
       /**
        * The match is exact and ignores case: "1" or " 01" returns null. No input returns
        * Disconnected, the manual states or PaymentInProgress. A null argument throws
        * NullPointerException.
        */
       public static MeterStatus fromString(String b) {
    	   if ( b.equalsIgnoreCase("01") )
		   {
    		   return ForHire;
		   }    	   
    	   if (b.equalsIgnoreCase("02"))
    	   {
    		   return Hired;
    	   }
    	   if (b.equalsIgnoreCase("03"))
    	   {
    		   return Stopped;
    	   }
    	   if (b.equalsIgnoreCase("04"))
    	   {
    		   return SpecialFunction;
    	   }
    	   if (b.equalsIgnoreCase("255"))
    	   {
    		   return Disabled;
    	   }
    	   
    	   return null;
       }
       
       // This method returns the custom ordinal value in this specific order.
       public int getCustomOrdinal()
       {
    	   if (this == Disconnected)
    		   return 0;
    	   else if (this == ForHire)
    		   return 1;
    	   else if (this == Hired)
    		   return 2;
    	   // Every constant except the first three gives -1. For example, ForHireManual gives -1
    	   // even though its numeric value is 1.
    	   return -1;
       }
       
       MeterStatus (int type) {
    	   this.type = type;
       }
       
       public int getNumericValue () {
    	   return this.type;
       }
    }

}

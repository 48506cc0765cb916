/*
 * Plain field holder for the job details a licitation unit carries: customer number, zone, stand,
 * remarks, times, addresses and integer coordinates.
 */
package android.taxi.taxilibrary;

public class LicitationItem
{
    public int IdLicitationUnit;
    public int TargetCustomerNumber;
    public String Zone;
    public String Stand;
    public String Types;
    public String Remark;
    public String TimeOfArrival;
    public int MaxPickupTime;
    public String DateTimePreorder;
    public String Company;
    public String Address;
    public String Destination;
    public int Latitude;
    public int Longitude;
}

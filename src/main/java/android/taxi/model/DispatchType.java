/*
 * Plain public-field holder for one dispatch type's settings. The no-argument constructor leaves
 * every field at its default value.
 */
package android.taxi.model;

public class DispatchType {
    public int IdDispatchType;
    public String Title;
    public String DriverPickupMaximumMinutes;
    public boolean DriverMayOptOut;
    public short DispatchTypeRecord;
    public String TargetAcceptTimes;
    public boolean LicitationType;
    public short LicitationCount;
    public short LicitationDistance;

    public DispatchType()
    {}
}

/*
 * Plain field holder linking a unit to a licitation, with arrival time, notification and applied
 * flags, and its item.
 */
package android.taxi.taxilibrary;

public class LicitationUnit
{
    public int IdLicitationUnit;
    public int IdLicitation;
    public int ArrivalTime;
    public boolean Notified;
    public String UnitId;
    public boolean EndNotified;
    public boolean Applied;
    public LicitationItem LicitationItem;
}

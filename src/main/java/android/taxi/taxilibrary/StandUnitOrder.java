package android.taxi.taxilibrary;

/**
 * Class used to hold information about specific unit and its position in stand
 */
public class StandUnitOrder {

    /**
     * Read together with UnitId to place that unit within the stand.
     */
    public int StandOrder;
    public String UnitId;
    public boolean NoCustomerStatus;
}

/*
 * Links a driver to a dispatch type by id, with an opt-out flag and the nested DispatchType.
 */
package android.taxi.model;

public class DriverDispatchType {
    public int IdDriverDispatchType;
    public int IdDispatchType;
    public int IdDriver;
    public boolean OptedOut;
    public DispatchType DispatchType;

    public DriverDispatchType()
    {}
}

/*
 * Plain data holder for one driver category and its checked state.
 */
package android.taxi.model;

public class DriverCategory {
    public int CategoryNumber;
    public String CategoryName;
    public boolean IsCategoryChecked;

    public DriverCategory()
    {}
}

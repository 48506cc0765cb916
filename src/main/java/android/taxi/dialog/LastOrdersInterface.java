/*
 * Callback reporting the chosen orders tab as a string.
 */
package android.taxi.dialog;

public interface LastOrdersInterface {
    void onTabChanged(String tab);
}

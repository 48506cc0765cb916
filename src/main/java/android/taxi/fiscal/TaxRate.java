/*
 * Holds a tax rate value, a default flag and its id.
 */
package android.taxi.fiscal;

import java.math.BigDecimal;

public class TaxRate {

    public  BigDecimal TaxRateValue;
    Boolean IsDefault;
    int IdTaxRate;

    TaxRate() {
    }

}

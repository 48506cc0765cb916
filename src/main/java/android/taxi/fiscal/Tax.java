/*
 * Holds a taxable amount and its tax, both zero when created.
 */
package android.taxi.fiscal;

import java.math.BigDecimal;

public class Tax {

    public BigDecimal TaxableAmount = new BigDecimal("0");
    public BigDecimal TaxAmount = new BigDecimal("0");

}

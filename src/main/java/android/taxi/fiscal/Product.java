package android.taxi.fiscal;

import java.math.BigDecimal;

/**
 * One priced product of the fiscal register's list; FiscalRegisterService fills it.
 */
public class Product {

    public String productTitle;
    public BigDecimal price;

}

/*
 * Maps ISO 4217 numeric currency codes to their three-letter codes for four currencies, building
 * the lookup table on first use and keeping it in a static field.
 */
package es.lorlavan.paysys.Utils;

import android.util.SparseArray;

public class RedCLSCurrencyUtils {

    public static final int CURRENCY_EURO = 978;

    public static final int CURRENCY_DOLAR = 840;

    public static final int CURRENCY_LIBRA = 826;

    public static final int CURRENCY_YENES = 392;

    public static final String CODE_EURO = "EUR";

    public static final String CODE_DOLAR = "USD";

    public static final String CODE_LIBRA = "GBP";

    public static final String CODE_YENES = "JPY";

    private static SparseArray<String> currencyCodes;


    /**
     * The puts below call getCurrencyCodes again, which returns the new array instead of
     * rebuilding it because setCurrencyCodes has already made the field non-null.
     */
    private static SparseArray<String> getCurrencyCodes() {

        if (currencyCodes == null) {

            setCurrencyCodes(new SparseArray<String>());
            getCurrencyCodes().put(CURRENCY_EURO, CODE_EURO);
            getCurrencyCodes().put(CURRENCY_DOLAR, CODE_DOLAR);
            getCurrencyCodes().put(CURRENCY_LIBRA, CODE_LIBRA);
            getCurrencyCodes().put(CURRENCY_YENES, CODE_YENES);

        }

        return currencyCodes;

    }


    private static void setCurrencyCodes(SparseArray<String> currencyCodes) {

        RedCLSCurrencyUtils.currencyCodes = currencyCodes;

    }


    /**
     * Returns null for any code outside the table; 978 gives "EUR", while 999 gives null.
     */
    public static String getCurrencyCode(int currency) {
        return getCurrencyCodes().get(currency);

    }

}

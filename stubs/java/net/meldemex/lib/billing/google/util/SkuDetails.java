package net.meldemex.lib.billing.google.util;

/**
 * Stand-in for a store item's details: its formatted price, price in micros and currency.
 */
public class SkuDetails {
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    /**
     * The helper parses these fields from store JSON, not from constructor arguments.
     */
    public SkuDetails(String price, long priceAmountMicros, String priceCurrencyCode) {
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}

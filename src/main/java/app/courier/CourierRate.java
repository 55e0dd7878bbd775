/*
 * Holds one shipping rate for display: a courier name, a service code, a description and a cost
 * with its currency, plus an optional second cost with its own currency. Each cost is set together
 * with its currency.
 */
package app.courier;

public class CourierRate {
    private String courierName;
    private String description;
    private Double cost;
    private Double costIdr;
    private String serviceCode;
    private String currency;
    private String currencyIdr;

    public Double getCost() {
        return this.cost;
    }

    public Double getCostIdr() {
        return this.costIdr;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCourierName() {
        return courierName;
    }

    public String getCurrencyIdr() {
        // Falls back to "IDR" whenever no currency was stored with the second cost.
        return this.currencyIdr != null ? this.currencyIdr : "IDR";
    }

    public String getCurrency() {
        return this.currency != null ? this.currency : "USD";
    }

    public String getServiceCode() {
        return serviceCode;
    }

    /**
     * Cost and currency are set as a pair, so passing a null currency here makes getCurrency
     * report "USD".
     */
    public void setCost(Double cost, String currency) {
        this.cost = cost;
        this.currency = currency;
    }

    public void setCostIdr(Double costIdr, String currencyIdr) {
        this.costIdr = costIdr;
        this.currencyIdr = currencyIdr;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCourierName(String courierName) {
        this.courierName = courierName;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }
}

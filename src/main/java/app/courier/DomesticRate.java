/*
 * Holds one domestic shipping option as plain mutable fields. The fields are filled through
 * setters and read back by getters, for example by DomesticRatesAdapter, which formats the cost
 * and filters rows by courier name. No field is validated or defaulted.
 */
package app.courier;

/**
 * Java Class for hold the Pojo representing the domestic rate.
 */
public class DomesticRate {
    private String courierName;
    private String courierDescription;
    private String serviceCode;
    private String serviceDescription;
    /**
     * Free text shown as-is in the rate row, separate from the service description.
     */
    private String etdNote;
    /**
     * Boxed, so it stays null until setCost is called. The adapter formats this value directly, so
     * a rate meant for display needs a cost.
     */
    private Integer cost;

    public Integer getCost() {
        return cost;
    }

    public String getCourierDescription() {
        return courierDescription;
    }

    /**
     * The adapter's filter compares this name, lowercased, against the requested courier codes.
     */
    public String getCourierName() {
        return courierName;
    }

    public String getEtdNote() {
        return etdNote;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public void setCourierDescription(String courierDescription) {
        this.courierDescription = courierDescription;
    }

    public void setCourierName(String courierName) {
        this.courierName = courierName;
    }

    public void setEtdNote(String etdNote) {
        this.etdNote = etdNote;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

}

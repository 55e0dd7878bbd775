/*
 * Holds one history record: a waybill number, its parties and the courier it was tracked with, all
 * fixed at construction. The status is a boxed Integer so that it can be absent.
 */
package app.courier;

/**
 * One saved waybill in the tracking history. A null status means it was never looked up; 1 is not
 * delivered and 2 delivered.
 */
public class WaybillItem {
    private String waybillNumber;
    private String senderName;
    private String receiverName;
    private String courier;
    private Integer status;

    /**
     * Delegates with a null status, so callers that have no tracking result yet need not pass one.
     */
    public WaybillItem(String waybillNumber, String senderName, String receiverName, String courier) {
        this(waybillNumber, senderName, receiverName, courier, null);
    }

    public WaybillItem(String waybillNumber, String senderName, String receiverName, String courier, Integer status) {
        this.waybillNumber = waybillNumber;
        this.senderName = senderName;
        this.receiverName = receiverName;
        this.courier = courier;
        this.status = status;
    }

    public String getWaybillNumber() {
        return waybillNumber;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getCourier() {
        return courier;
    }

    /**
     * May return null, and unboxing that into an int throws NullPointerException.
     */
    public Integer getStatus() {
        return status;
    }
}

/*
 * Collects the values of one outgoing frame and turns them into bytes with FrameBuilder. The order
 * of the add calls in toByteArray fixes the layout.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

public class TransactionFrame implements IFrame {
    private int clearOneCustomerId;
    private int clearOneShopId;
    private int clearOnePosId;
    private String user;
    private String ticket;
    private double netAmount;
    /**
     * Set to 46 by the constructor and written into every frame. Being final, it cannot vary per
     * instance.
     */
    private final int operationType;

    public TransactionFrame() {
        this.operationType = 46;
    }

    public TransactionFrame setClearOneCustomerId(int clearOneCustomerId) {
        this.clearOneCustomerId = clearOneCustomerId;
        return this;
    }

    public TransactionFrame setClearOneShopId(int clearOneShopId) {
        this.clearOneShopId = clearOneShopId;
        return this;
    }

    public TransactionFrame setClearOnePosId(int clearOnePosId) {
        this.clearOnePosId = clearOnePosId;
        return this;
    }

    public TransactionFrame setUser(String user) {
        this.user = user;
        return this;
    }

    public TransactionFrame setTicket(String ticket) {
        this.ticket = ticket;
        return this;
    }

    public TransactionFrame setNetAmount(double netAmount) {
        this.netAmount = netAmount;
        return this;
    }

    /**
     * Unset fields keep Java defaults: 0 for the ids, 0.0 for netAmount and null for user and
     * ticket. User and ticket are each passed with a width of 20, and two empty strings end the
     * frame.
     */
    @Override
    public byte[] toByteArray() {
        return new FrameBuilder()
                .add(this.clearOneCustomerId)
                .add(this.clearOneShopId)
                .add(this.clearOnePosId)
                .add(this.user, 20)
                .add(this.ticket, 20)
                .add(this.operationType)
                .add(this.netAmount)
                .add("")
                .add("")
                .build();
    }
}

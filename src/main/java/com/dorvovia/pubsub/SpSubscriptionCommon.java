/*
 * Settings shared by stream and projection subscriptions: flag bits, delivery type, pulse
 * interval, queue size, base drain timeout and exit on close, with start and stop around delivery.
 */
package com.dorvovia.pubsub;

public interface SpSubscriptionCommon
{
    /**
     * Flag bits combine with OR, so LOSSY | PULSED is 0x0011. BASE is zero and sets no bit, and no
     * constant here uses 0x0004.
     */
    public static final int BASE = 0x0000;
    public static final int LOSSY = 0x0001;
    public static final int NOBASE = 0x0002;
    public static final int DROPPABLE = 0x0008;
    public static final int PULSED = 0x0010;
    public static final int PRESERVE_BLOCKS = 0x0020;
    public static final int SHINE = 0x0040;

    /**
     * Delivery types 1, 3 and 5 equal the EVTYPE_* data codes in SpSubscriptionEvent.
     */
    public static final int DELIVER_PARSED = 1;
    public static final int DELIVER_BINARY = 3;

    public static final int DELIVER_STREAM_OPCODES = 5;

    public String getName();
    public int getFlags();
    public int getDeliveryType();
    public int getClientHandle();

    public void setPulseInterval(int msInterval);
    public int getPulseInterval();

    public int removeObserver(int id);

    public int start();
    public int stop();

    public void setConnectionName(String connectionName);
    public String getConnectionName();

    /**
     * The queue size and base drain timeout setters report errors through an SpPlatformStatus and
     * return nothing; the int getters read the values.
     */
    public void setQueueSize(int value, SpPlatformStatus status);
    public int getQueueSize();
    public void setBaseDrainTimeout(int value, SpPlatformStatus status);
    public int getBaseDrainTimeout();

    public void setExitOnClose(SpPlatformStatus status);
    public boolean getExitOnClose();
}

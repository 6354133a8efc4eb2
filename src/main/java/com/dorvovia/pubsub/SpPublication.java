/*
 * Publishes records after start, either singly or as collections, which can also be grouped as
 * transactions or envelopes; commit and stop end the work. It also carries a connection name, a
 * heartbeat and exit behaviour on timeout or close, with getters for the timeout and exit
 * settings.
 */
package com.dorvovia.pubsub;

import java.util.Collection;

public interface SpPublication
{
    public String getName();
    public int start();
    public int publish(SpStreamDataRecord record);
    /**
     * A nonzero opCode or flags replaces the op code or flags of every record.
     */
    public int publish(Collection records, int opCode, int flags);

    /**
     * Transaction and envelope forms take the same opCode and flags as the collection publish,
     * plus a recordsPerBlock count.
     */
    public int publishTransaction(Collection records, int opCode,
                                  int flags, int recordsPerBlock);

    public int publishEnvelope(Collection records, int opCode,
                               int flags, int recordsPerBlock);

    public int commit();
    public int stop();

    public void setConnectionName(String connectionName);
    public String getConnectionName();

    /**
     * Setters that can fail take an SpPlatformStatus and return an int, while sendHeartbeat
     * returns nothing.
     */
    public int setFinalizer(int timeoutMs, String action,
                            SpPlatformStatus status);

    public void sendHeartbeat();

    public int setExitOnTimeout(int timeoutMs, SpPlatformStatus status);
    public int setExitOnClose(SpPlatformStatus status);

    public int getTimeoutValue();
    public String getTimeoutAction();
    public boolean getExitOnTimeout();
    public boolean getExitOnClose();

}

package com.dorvovia.pubsub;

import java.util.Collection;

public interface SpPublication
{
    public String getName();
    public int start();
    public int publish(SpStreamDataRecord record);
    /**
     * numRecords is given separately from the Collection, which has its own size.
     */
    public int publish(Collection records, int numRecords, int maxFlushCount);

    public int publishTransaction(Collection records, int numRecords,
                                  int maxFlushCount, int transId);

    public int publishEnvelope(Collection records, int numRecords,
                               int maxFlushCount, int envId);

    public int commit();
    public int stop();

    public void setConnectionName(String connectionName);
    public String getConnectionName();

    public int setFinalizer(int behaviour, String physicalPath,
                            SpPlatformStatus status);

    public void sendHeartbeat();

    /**
     * Settings take an SpPlatformStatus and return int, as setFinalizer does.
     */
    public int setExitOnTimeout(int timeoutMs, SpPlatformStatus status);
    public int setExitOnClose(SpPlatformStatus status);

    public int getTimeoutValue();
    public String getTimeoutAction();
    public boolean getExitOnTimeout();
    public boolean getExitOnClose();

}

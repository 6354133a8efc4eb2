/*
 * Records streams to a file once started, and counts the records written until it is stopped.
 */
package com.dorvovia.pubsub;

public interface SpRecorder
{
    public String getName();
    public int start();
    public long getRecordCount();
    public int stop();
}

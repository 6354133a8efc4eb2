/*
 * Replays a file into the platform with an adjustable time scale and an upsert option, reporting
 * progress as a record count or a percentage.
 */
package com.dorvovia.pubsub;

public interface SpPlayback
{
    public String getName();

    public boolean getSendUpsert();
    public void setSendUpsert(boolean sendUpsert);

    public void setTimeScaleRate(double timeScale);
    public double getTimeScaleRate();

    public int start();
    public long getNumRecordsPlayedBack();
    public int getPercentPlayedBack();
    public int stop();
}

/*
 * Error holder passed into platform calls, holding a code, message and details, with isError and
 * clear.
 */
package com.dorvovia.pubsub;

public interface SpPlatformStatus
{
    public int getErrorCode();
    public String getErrorMessage();
    public void setErrorCode(int errCode);
    public void clear();
    public boolean isError();
    public String getErrorDetails();
}

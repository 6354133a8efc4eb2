/*
 * Record source read either one record at a time with hasNext and next, or as a Vector via
 * nextBlock(numRecords), which collects bad records and errors against a settable maximum.
 */
package com.dorvovia.pubsub;

import java.util.Vector;

public interface SpDataSource
{
    public int size();
    public boolean hasNext();
    public SpStreamDataRecord next();
    public Vector nextBlock(int numRecords);
    public Vector getBadRecords();
    public Vector getErrors();
    public int getMaxErrors();
    public void setMaxErrors(int maxErrors);
    public String getDateFormat();
    public void setDateFormat(String format);
    public String getFilename();
    public char getDelimiter();
}

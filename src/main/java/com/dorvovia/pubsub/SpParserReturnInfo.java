/*
 * Result of parsing a transaction message: an error code and message, plus the message index,
 * column index and data where the failure lies.
 */
package com.dorvovia.pubsub;

public interface SpParserReturnInfo
{
    public static final int PARSER_NO_ERROR = 0;
    /**
     * Both undefined indexes are -1, so a caller checks getTransMessageIndex or getColumnIndex
     * against them before using the index.
     */
    public static final int PARSER_UNDEFINED_TRANS_MESSAGE_INDEX = -1;
    public static final int PARSER_UNDEFINED_COLUMN_INDEX = -1;

    public int getErrorCode();
    public String getErrorMessage();

    public int getTransMessageIndex();
    public int getColumnIndex();
    public String getErrorData();

    public boolean isSuccess();
}

/*
 * Records the outcome of parsing event data: an error code plus, where set, the transaction
 * sub-message index, the failing column index and extra error data. The field parser creates one
 * in the success state and records each transaction sub-message's index before parsing it. On a
 * failure it sets the code, and often the column, and processing stops once isSuccess turns false.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpParserReturnInfo;

/**
 * The SpParserReturnInfoBaseImpl class is an implementation of the SpParserReturnInfo 
 * interface.
 *
 * <P>The SpParserReturnInfoBaseImpl is a storage object with a simple getter and setter 
 * API.
 *
 * @see SpParserReturnInfo
 */
class SpParserReturnInfoBaseImpl 
    implements SpParserReturnInfo
{

    /**
     * Shared result built in the success state, with both indices undefined and no error data.
     */
    static final SpParserReturnInfoBaseImpl PARSER_RETURN_SUCCESS = 
        new SpParserReturnInfoBaseImpl(PARSER_NO_ERROR, 
                                       PARSER_UNDEFINED_TRANS_MESSAGE_INDEX, 
                                       PARSER_UNDEFINED_COLUMN_INDEX, 
                                       null);
    private int errorCode           = PARSER_NO_ERROR;
    private int transMessageIndex   = PARSER_UNDEFINED_TRANS_MESSAGE_INDEX;
    private int columnIndex         = PARSER_UNDEFINED_COLUMN_INDEX;
    private String errorData        = null;

    /**
     * Construct an SpParserReturnInfo object initialized to success condition.
     */
    SpParserReturnInfoBaseImpl() {}

    /**
     * Construct an SpParserReturnInfo object with the provided arguments.
     */
    SpParserReturnInfoBaseImpl(
        int error, 
        int transMessageIndex,
        int columnIndex, 
        String errorData) 
    {
        this.errorCode = error;
        this.transMessageIndex = transMessageIndex;
        this.columnIndex = columnIndex;
        this.errorData = errorData;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return SpUtils.getErrorMessage(errorCode);
    }

    public int getTransMessageIndex() {
        return transMessageIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public String getErrorData() {
        return errorData;
    }

    /**
     * Only the error code decides success. The indices may already hold values, since the
     * transaction index is set for every sub-message even when all of them parse.
     */
    public boolean isSuccess() {
        return errorCode == PARSER_NO_ERROR;
    }

    public String toString() {
        return "[SpParserReturnInfo: errorCode=" + errorCode + ", " + "transMessageIndex=" 
            + transMessageIndex + ", " + "columnIndex=" + columnIndex + ", " + "errorData=" 
            + errorData;
    }

    /**
     * The setters are package-private, so only code in this package can change a result after it
     * is built.
     */
    void setErrorCode(int error) {
        errorCode = error;
    }

    void setTransMessageIndex(int index) {
        transMessageIndex = index;
    }

    void setColumnIndex(int index) {
        columnIndex = index;
    }

    void setErrorData(String data) {
        errorData = data;
    }

}

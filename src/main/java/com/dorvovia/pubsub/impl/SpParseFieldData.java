package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpNullConstants;
import com.dorvovia.pubsub.SpParserReturnInfo;
import com.dorvovia.pubsub.SpStreamDefinition;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

/**
 *
 * The SpParseFieldData class hosts methods for parsing data fields (columns) from
 * the Dorvovia Publish/Subscribe interface for event data, turning the raw data
 * returned by the Gateway into event fields.
 */
public final class SpParseFieldData {

    /**
     * Added as the value of every column of type 6, so each column still yields one entry.
     */
    private static final String NULL_COL_TYPE   = "NULLVALUE ColType Found";

    private static final String DEFAULT_CHAR_ENCODING = "UTF-8";

    /**
     * SR_SIZE_POS holds the 4 byte offset for the whole message's size.
     */
    public static final int SR_SIZE_POS        = 0;

    /**
     * SR_FLAG_OPCODE_POS is the short integer after the message size holding
     * the flags and the opcode.
     */
    public static final int SR_FLAG_OPCODE_POS = 4;

    /**
     * SR_COLUMN_POS is the start of the table of 4 byte column offsets.
     */
    public static final int SR_COLUMN_POS      = 6;

    /**
     * An integer indicating the number of sub-messages in a transaction block,
     * followed by their offsets.
     */
    public static final int SR_BLOCK_POS = 6;

    /**
     * Parse the events in the buffer into the events and opcodes collections,
     * using the given column types and the platform's money factor.
     */
    public static SpParserReturnInfo parse(
        Collection events, 
        Collection opcodes, 
        Vector coltypes, 
        ByteBuffer multibuf,
        long moneyUnscaleFactor)
    {
        // A new result is made on each call; success or failure is reported only through its error
        // code.
        SpParserReturnInfoBaseImpl psri = new SpParserReturnInfoBaseImpl();

        collectEvents(events, opcodes, coltypes, multibuf, psri, moneyUnscaleFactor);
        
        return psri;
    }

    private static void collectEvents(
        Collection events, 
        Collection opcodes, 
        Vector coltypes, 
        ByteBuffer multibuf,
        SpParserReturnInfoBaseImpl psri,
        long moneyUnscaleFactor)
    {
        // Reads are absolute or restore the position, but relative reads assume a start at 0.
        multibuf.rewind();

        // At least the 6 byte header must be present before the size and opcode are read.
        if (!fits(multibuf, SR_SIZE_POS, SR_COLUMN_POS)) {
            psri.setErrorCode(-403);
            return;
        }

        int len = multibuf.getInt(SR_SIZE_POS);
        // Only the low byte is the opcode; the upper byte carries flags and is dropped.
        int opcode = (multibuf.getShort(SR_FLAG_OPCODE_POS) & 0xffff) & 0xff;

        switch (opcode) {
            case SpGatewayConstants.SO_TRANSACTION: // transaction
                // Number of records in this block.
                //
                if (!fits(multibuf, SR_BLOCK_POS, 4)) {
                    psri.setErrorCode(-403);
                    return;
                }
                // The count must be non-negative and its offset table must fit after the count.
                // Example: limit 30 allows at most (30 - 6 - 4) / 4 = 5 entries.
                int block_count = multibuf.getInt(SR_BLOCK_POS);
                if (block_count < 0
                    || block_count > (multibuf.limit() - SR_BLOCK_POS - 4) / 4) {
                    psri.setErrorCode(-403);
                    return;
                }
                for (int i = 0; i < block_count; i++) {
                    // Insure that the transactional message index is available
                    // even if processing subsequent exceptional conditions.
                    //
                    psri.setTransMessageIndex(i);

                    // Fetch the submessage at the offset stored in the block table.
                    //
                    ByteBuffer submessage = getSubMessage(multibuf, multibuf.getInt(SR_BLOCK_POS + 4 * (i + 1)));
                    if (submessage == null) {
                        psri.setErrorCode(-403);
                        return;
                    }

                    // Sub-messages may themselves be transactions, so process
                    // them recursively.
                    //
                    collectEvents(events, opcodes, coltypes, submessage,
                                  psri, moneyUnscaleFactor);

                    // Processing the submessage sets an error code in psri
                    // if it encounters an error.
                    //
                    if (psri.isSuccess() == false) {
                        return;
                    }
                }
                break;
            default:
                // A row and its opcode are added together and only on success, so events and
                // opcodes keep the same length and order.
                Vector datadest = new Vector();
                parseFields(datadest, len, coltypes, opcode, multibuf, psri, moneyUnscaleFactor);
                if (psri.isSuccess()) {
                    events.add(datadest);
                    opcodes.add(new Integer(opcode));
                }
        } // switch
    }

    /**
     * Return a slice of the container starting at the given position, limited
     * to the length stored at its start.
     */
    protected static ByteBuffer getSubMessage(
        ByteBuffer container, 
        int position) 
    {
        // The sub-message must start after the container's own header and
        // hold at least a header of its own.
        //
        if (position <= 0 || !fits(container, position, SR_COLUMN_POS)) {
            return null;
        }

        // Saving and restoring the position leaves the caller's position unchanged.
        int savePosition = container.position();
        container.position(position);
        ByteBuffer submessage = container.slice();
        container.position(savePosition);

        if (submessage == null) {
            return null;
        }

        // By definition, the byteorder of ByteBuffer container determines 
        // the input stream's byteorder
        //
        submessage.order(container.order());

        // The sub-message starts with its own length.
        //
        int submessageLen = submessage.getInt(SR_SIZE_POS);
        // The stored length must cover at least a header and must not run past the container's
        // end.
        if (submessageLen < SR_COLUMN_POS || submessageLen > submessage.limit()) {
            return null;
        }
        submessage.limit(submessageLen);

        return submessage;
    }

    /**
     * This method is called by build row to do the parsing.
     */
    private static void parseFields(
        Collection datadest, 
        int len, 
        Vector coltypes, 
        int opcode, 
        ByteBuffer multibuf,
        SpParserReturnInfoBaseImpl psri,
        long moneyUnscaleFactor)
    {
        // Without column types no row can be parsed; this is reported with its own code, not as a
        // size error.
        if (coltypes == null) {
            psri.setErrorCode(-404);
            return;
        }

        int colcount = coltypes.size();
        // The offset table must fit in the buffer before getFieldOffsets reads it. Example: limit
        // 26 allows (26 - 6) / 4 = 5 columns.
        if (colcount > (multibuf.limit() - SR_COLUMN_POS) / 4) {
            psri.setErrorCode(-403);
            return;
        }
        int[] offsets = getFieldOffsets(multibuf, colcount);
        int coltype = 0;
        Object obj = null;
        long longvalue = 0;

        int current_column = -1;
        for (int i = 0; i < colcount; i++) {
            obj = null;
            current_column = i;

            coltype = ((Integer) coltypes.elementAt(i)).intValue();

            switch (coltype) {
                case SpStreamDefinition.COLTYPE_STRING: // string

                    // A zero offset marks a null column.
                    //
                    int strlen = -1;
                    // Offset 0 marks a null column, since real data always follows the header.
                    if (offsets[current_column] == 0) {
                        obj = SpNullConstants.nullString;
                        break;
                    }

                    // The Gateway doesn't provide the obvious length of a String
                    // so you have to figure this out(!).
                    //
                    // The string ends where the next set column begins.
                    //
                    for (int j = current_column + 1; j < colcount; j++) {
                        // Null columns are skipped; the string runs up to the first later column
                        // that has data.
                        if ((offsets[j] != 0) && (strlen == -1)) {
                            strlen = offsets[j] - offsets[current_column];
                            break;
                        }
                    }

                    // Hit the end of the list and no length of String determined,
                    // so the string runs to the end of the buffer.
                    //
                    if (strlen == -1) {
                        // A string with no set column after it runs to the buffer limit, not to
                        // len.
                        strlen = multibuf.limit() - offsets[current_column];
                    }

                    // Drop the terminating 0 byte.
                    //
                    byte[] datavalue = null;
                    if (strlen > 0) {
                        // A length of 0 stays 0 and gives an empty string; a negative length, from
                        // a later column placed earlier, fails the check below.
                        strlen--;
                    }

                    if (!checkField(multibuf, offsets[current_column], strlen,
                                    current_column, psri)) {
                        return;
                    }

                    // Copy just these bytes.
                    //
                    datavalue = new byte[strlen];
                    int savePos = multibuf.position();
                    multibuf.position(offsets[current_column]);
                    multibuf.get(datavalue, 0, strlen);
                    multibuf.position(savePos);

                    // Save the String by parsing to Java proper.
                    //
                    try {
                        // new String throws UnsupportedEncodingException only when the charset is
                        // unknown to the JVM.
                        obj = new String(datavalue, 0, strlen, DEFAULT_CHAR_ENCODING);
                    } catch (UnsupportedEncodingException uee) {
                        psri.setErrorCode(-405);
                        psri.setColumnIndex(current_column);
                        return;
                    }
                    break;
                case SpStreamDefinition.COLTYPE_TIMESTAMP: // timestamp
                    if (offsets[current_column] == 0) {
                        obj = SpNullConstants.nullTimestamp;
                        break;
                    }
                    // Datatype timestamp always 8 bytes
                    if (!checkField(multibuf, offsets[current_column], 8, current_column, psri)) {
                        return;
                    }
                    // The timestamp value is used as milliseconds as it is, while date values
                    // below are seconds.
                    longvalue = multibuf.getLong(offsets[current_column]);
                    obj = new Date(longvalue);
                    break;
                case SpStreamDefinition.COLTYPE_INT16: // integer16
                    if (offsets[current_column] == 0) {
                        obj = SpNullConstants.nullInteger16;
                        break;
                    }
                    // Datatype integer16 always 2 bytes
                    if (!checkField(multibuf, offsets[current_column], 2, current_column, psri)) {
                        return;
                    }
                    obj = new Short(multibuf.getShort(offsets[current_column]));
                    break;
                case SpStreamDefinition.COLTYPE_INT32: // integer32
                    if (offsets[current_column] == 0) {
                        obj = SpNullConstants.nullInteger32;
                        break;
                    }
                    // Datatype integer32 always 4 bytes
                    if (!checkField(multibuf, offsets[current_column], 4, current_column, psri)) {
                        return;
                    }
                    obj = new Integer(multibuf.getInt(offsets[current_column]));
                    break;
                case SpStreamDefinition.COLTYPE_INT64: // long
                    if (offsets[current_column] == 0) {
                        obj = SpNullConstants.nullLong;
                        break;
                    }
                    // Datatype long always 8 bytes
                    if (!checkField(multibuf, offsets[current_column], 8, current_column, psri)) {
                        return;
                    }
                    obj = new Long(multibuf.getLong(offsets[current_column]));
                    break;
                case SpStreamDefinition.COLTYPE_DOUBLE: // double
                    if (offsets[current_column] == 0) {
                        obj = SpNullConstants.nullDouble;
                        break;
                    }
                    // Datatype double always 8 bytes
                    if (!checkField(multibuf, offsets[current_column], 8, current_column, psri)) {
                        return;
                    }
                    obj = new Double(multibuf.getDouble(offsets[current_column]));
                    break;
                case SpStreamDefinition.COLTYPE_DATE: // date
                    // The date is 4 or 8 bytes wide; the width is the distance
                    // to the next set column, or to the end of the message.
                    //
                    if (offsets[current_column] == 0) {
                        obj = SpNullConstants.nullDate;
                        break;
                    }

                    int datesize = determineDateSize(len, offsets, current_column, colcount);

                    // Only widths of 4 or 8 are read, so other widths need no bounds check and
                    // become null dates.
                    if ((datesize == 4 || datesize == 8)
                        && !checkField(multibuf, offsets[current_column], datesize,
                                       current_column, psri)) {
                        return;
                    }

                    if (datesize == 4) {
                        // The Java Date object ctor takes milliseconds only.
                        //
                        longvalue = multibuf.getInt(offsets[current_column]) * 1000L;
                        obj = new Date(longvalue);
                    } else if (datesize == 8) {
                        // The Java Date object ctor takes milliseconds only.
                        //
                        longvalue = multibuf.getLong(offsets[current_column]) * 1000;
                        obj = new Date(longvalue);
                    } else {
                        obj = SpNullConstants.nullDate;
                    }
                    break;
                case SpStreamDefinition.COLTYPE_MONEY: // money
                    if (offsets[current_column] == 0) {
                        obj = SpNullConstants.nullMoney;
                        break;
                    }
                    // Datatype money always 8 bytes
                    if (!checkField(multibuf, offsets[current_column], 8, current_column, psri)) {
                        return;
                    }
                    long money = multibuf.getLong(offsets[current_column]);
                    // The stored long is a scaled integer; dividing by moneyUnscaleFactor gives
                    // the decimal amount.
                    obj = new Double((double) money / moneyUnscaleFactor);
                    break;
                case SpStreamDefinition.COLTYPE_NULLVALUE: // null value
                    obj = NULL_COL_TYPE;
                    break;
                default:
                    psri.setErrorCode(-406);
                    psri.setColumnIndex(current_column);
                    // The unknown type number is kept as error data along with the column index.
                    psri.setErrorData(coltype + "");
                    return;
            }
            if (obj != null) {
                datadest.add(obj);
            }
        } //for 
    }

    /**
     * Return true if width bytes starting at offset lie within the buffer.
     */
    private static boolean fits(ByteBuffer buf, int offset, int width) {
        // The test is written as offset <= limit - width so that a large offset plus width cannot
        // overflow int. Example: limit 20 and width 8 allow offsets 0 to 12.
        return offset >= 0 && width >= 0 && offset <= buf.limit() - width;
    }

    /**
     * Check that a column's data lies within the buffer; otherwise record
     * the error for that column and return false.
     */
    private static boolean checkField(
        ByteBuffer buf,
        int offset,
        int width,
        int column,
        SpParserReturnInfoBaseImpl psri)
    {
        // Records the column and leaves the error code for the caller to stop on.
        if (fits(buf, offset, width)) {
            return true;
        }
        psri.setErrorCode(-403);
        psri.setColumnIndex(column);
        return false;
    }

    /**
     * Return an array of integer offsets parsed from a serialized Dorvovia message
     * by knowing the number of columns.
     */
    protected static int[] getFieldOffsets(
        ByteBuffer multibuf, 
        int colcount)
    {
        int[] offsets = new int[colcount];
        int offset = SR_COLUMN_POS;
        for (int i = 0; i < colcount; i++) {
            offsets[i] = multibuf.getInt(offset);
            offset = offset + 4;
        }
        return offsets;
    }

    /**
     * Return the distance to the next column forward which has a non-zero offset.
     * If none found return the size from the current one to the end of length.
     * 
     * @param len
     * @param offsets
     * @param current_column
     * @param colcount
     * @return size
     */
    private static int determineDateSize(
        int len, 
        int[] offsets, 
        int current_column, 
        int colcount)
    {
        // A null column has no width.
        if (offsets[current_column] == 0) {
            return 0;
        }

        // Get the next set column
        for (int j = current_column + 1; j < colcount; j++) {
            if (offsets[j] != 0) {
                return offsets[j] - offsets[current_column];
            }
        }
        // If none found assume it goes to end of binary blob.
        return len - offsets[current_column];
    }
}

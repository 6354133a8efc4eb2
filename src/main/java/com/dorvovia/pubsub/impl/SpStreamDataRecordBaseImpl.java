/*
 * Holds one stream data record: its stream, ordered field values, opcode and flags. Static helpers
 * read and patch the opcode, record count and position entries in a binary data block at a given
 * offset. Other helpers check a record's opcode, flags and field values against the stream's
 * definition. The validators return 0 or a negative error code and stop at the first failure, and
 * the setters use them so that a rejected value leaves the record unchanged.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDataRecord;
import com.dorvovia.pubsub.SpStreamDefinition;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 *  SpStreamDataRecordBaseImpl is an implementation for SpStreamDataRecord and acts as the container for each data record.
 */

class SpStreamDataRecordBaseImpl implements SpStreamDataRecord {

    private SpStream stream;
    Collection fieldData; // Ordered collection of field values
    int opCode; // operation code
    int flags; // variable set of flags

    /**
     * The constructor does not validate; callers run validateDataRecordParams first when checks
     * are needed.
     */
    SpStreamDataRecordBaseImpl (SpStream stream,  Collection fieldData, int opCode, int flags) {
        this.stream = stream;
        this.fieldData = fieldData;
        this.opCode = opCode;
        this.flags = flags;
    }
    
    // Functions required by SpStreamDataRecord

    public SpStream getStream () {
        return stream;
    }

    public Collection getFieldData () {
        return fieldData;
    }

    public int getOpCode () {
        return opCode;
    }

    /**
     * On an invalid opcode the error code is returned and the current opcode is kept.
     */
    public int setOpCode (int opCode) {
    int iresult;
        if ((iresult = validateOpCode(opCode)) != 0)
            return iresult;
        this.opCode = opCode;
        return iresult;
    }

    public int getFlags () {
        return flags;
    }

    /**
     * Likewise keeps the current flags when validateFlags rejects the value.
     */
    public int setFlags (int flags) {
    int iresult;
        if ((iresult = validateFlags(flags)) != 0)
            return iresult;
        this.flags = flags;
        return iresult;
    }

	/**
	 * Reads the short at the opcode offset in the buffer's byte order and compares its low byte
	 * with SO_TRANSACTION; only then is the int at SR_BLOCK_POS taken as the count. Indexes are
	 * absolute, so the buffer position is neither used nor moved.
	 */
	public static int getNoOfRecordsInBlock(ByteBuffer buffer, int startPos) {
		// Return actual number in case of a bulk block (opcode 9) or 1 for all other cases

		if((buffer.getShort(SpGatewayConstants.SR_FLAG_OPCODE_POS +
					startPos) & 0xFF) ==
						SpGatewayConstants.SO_TRANSACTION) {
			return 
				buffer.getInt(SpGatewayConstants.SR_BLOCK_POS +
					startPos);
		} else
			return 1;
	}


	/**
	 * Masks to the low 8 bits, so a short of 0x0103 gives opcode 3.
	 */
	public static int getOpCodeInBlock(ByteBuffer buffer, int startPos) {
		return (buffer.getShort(SpGatewayConstants.SR_FLAG_OPCODE_POS +
					startPos)&0xFF);
	}


	/**
	 * Keeps the upper byte of the short and replaces the low byte; 0x0102 with opCode 3 becomes
	 * 0x0103, and an opCode of 0x1FF is cut to 0xFF.
	 */
	public static void setOpCodeInBlock(ByteBuffer buffer, int startPos,
		int opCode) {
		buffer.putShort(SpGatewayConstants.SR_FLAG_OPCODE_POS +
					startPos,
				(short)((buffer.getShort(SpGatewayConstants.SR_FLAG_OPCODE_POS + startPos)&0xFF00) |
				(opCode&0xFF)));
	}
	
	/**
	 * Entries are 4-byte ints counted from SR_BLOCK_POS, so recNum 2 reads at startPos +
	 * SR_BLOCK_POS + 8. There is no bound check; an index past the buffer limit makes getInt throw
	 * IndexOutOfBoundsException.
	 */
	public static int getPosInBlock(ByteBuffer buffer, int startPos, 
		int recNum) {
		// Reads the 4-byte position entry for the given record number

		return buffer.getInt(startPos + SpGatewayConstants.SR_BLOCK_POS +
				recNum*4);
	}

    // HELPER routines *************

    static int validateDataRecordParams (SpStream sStream,  Collection fData, int opCode, int flags) {
    // Checks run opcode, then flags, then fields, so a record that fails two checks reports the
    // earlier one.
    int iresult = 0;

        if ((iresult = validateOpCode(opCode)) != 0)
            return iresult;
        if ((iresult = validateFlags(flags)) != 0)
            return iresult;
        if ((iresult = validateFieldData(sStream, fData)) != 0)
            return iresult;
        return 0;
    }

    static int validateOpCode (int opCode) {

        switch (opCode) {
            case SpGatewayConstants.SO_NOOP:
            case SpGatewayConstants.SO_INSERT:
            case SpGatewayConstants.SO_UPDATE:
            case SpGatewayConstants.SO_DELETE:
            case SpGatewayConstants.SO_UPSERT:
            case SpGatewayConstants.SO_TRANSACTION:
                break;
            // These two values get their own codes; any other value outside the accepted cases
            // returns -470.
            case 11:
                return -488;
            case 13:
                return -489;
            default:
                return -470;
        }
        return 0;
    }

    static int validateFlags (int flags) {
        // Only 0, 1, 4 and 1|4 are accepted; bits 2 and 8 must not be set.

        switch (flags) {
            case SpGatewayConstants.SF_NULLFLAG: // Default 
            case SpGatewayConstants.SF_SHINE: 
            case SpGatewayConstants.SF_NOACK:
                break;
            case SpGatewayConstants.SF_SHINE|SpGatewayConstants.SF_NOACK:
                break;
            default:
                // Bit 2 is tested before bit 8, so flags of 10, which sets both, return -486; a
                // value with neither, such as 16, returns -471.
                if ((flags & 2) != 0)
                    return -486;
                else if ((flags & 8) != 0)
                    return -487;
                return -471;

        }
        return 0;
    }

    static int validateFieldData (SpStream sStream, Collection fData) {
    SpStreamDefinition def = null;

        // Only base streams take field data; the stream, its definition and the value collection
        // must all be present.
        if (sStream == null) return -472;
        if (!sStream.isBase()) return -473;
        if (fData == null) return -474;

        def = sStream.getDefinition();
        if (def == null) return -475;

        // Now compare the count of incoming fields with given field data
        int defCount = def.getNumColumns();
        int dataCount = fData.size();
        // The value count must match the column count exactly; three columns with two values
        // return -476.
        if (defCount != dataCount) return -476;

        // Now compare the types of incoming fields with defined field data
        Vector def_colTypes = def.getColumnTypes();
        if (def_colTypes == null) return -477;


        // Walk through each of the field value to see the types match
        Iterator fValuesIterator = fData.iterator();
        int count = 0;
        Object fieldValue = null;
        Integer def_colType = null;
        while(fValuesIterator.hasNext()) {
            fieldValue = fValuesIterator.next();
            // A null value is allowed only in a non-key column; a definition without a key flag
            // vector treats every column as non-key, so nulls pass in every position.
            if (fieldValue == null) {
                if (def.isKeyColumn(count)) return -478;
            } else
            {

                // count indexes columns in iteration order, so fData must iterate in column order.
                // Types 3 and 7 both take Double, 7 also BigDecimal, and 4 and 8 both take Date.
                // Type 6 and unknown types are rejected.
                def_colType = (Integer)def_colTypes.elementAt(count);
                switch (def_colType.intValue()) {
                    case SpStreamDefinition.COLTYPE_INT16:
                        if (!(fieldValue instanceof Short))
                            return -479;
                        break;

                    case SpStreamDefinition.COLTYPE_INT32:
                        if (!(fieldValue instanceof Integer))
                            return -480;
                        break;

                    case SpStreamDefinition.COLTYPE_INT64:
                        if (!(fieldValue instanceof Long))
                            return -481;
                        break;

                    case SpStreamDefinition.COLTYPE_DOUBLE:
                        if (!(fieldValue instanceof Double))
                            return -482;
                        break;

                    case SpStreamDefinition.COLTYPE_DATE:
                        if (!(fieldValue instanceof Date))
                            return -483;
                        break;

                    case SpStreamDefinition.COLTYPE_STRING:
                        if (!(fieldValue instanceof String))
                            return -484;
                        break;

                    case SpStreamDefinition.COLTYPE_MONEY:
                        if (!(fieldValue instanceof Double || fieldValue instanceof BigDecimal))
                            return -490;
                        break;

                    case SpStreamDefinition.COLTYPE_TIMESTAMP:
                        if (!(fieldValue instanceof Date))
                            return -491;
                        break;
                    default:
                        return -485;
                }
            }
            // count advances for null values too, which keeps it aligned with the column index.
            ++count;
        }
        return 0;
    }

} // class SpStreamDataRecordBaseImpl

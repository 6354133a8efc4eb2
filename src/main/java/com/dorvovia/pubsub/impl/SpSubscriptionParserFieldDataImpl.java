/*
 * Turns one binary stream record from the gateway into subscription events placed in the caller's
 * collection, and reports success or an error code through the returned info object. parse checks
 * the platform and finds the column types, either from the projection set by setProjectionStream
 * or from the platform's stream definition. collectEvents then reads the header: a transaction
 * block is split into sub-message slices that are each handled recursively, and any other record
 * becomes either an op-code-only event or a field-data event built by parseFields. All header and
 * field reads use absolute offsets, and the buffer position is put back wherever it is moved.
 * dateSize is instance state that determineDateSize rewrites before each non-null date column is
 * decoded.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpNullConstants;
import com.dorvovia.pubsub.SpParserReturnInfo;
import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpStreamDefinition;
import com.dorvovia.pubsub.SpStreamProjection;
import com.dorvovia.pubsub.SpSubscriptionEvent;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

//********************************
//
class SpSubscriptionParserFieldDataImpl implements SpSubscriptionParser
{
    //
    // global vars...
    //
    private SpPlatform
        platform ;

    /**
     * Subscription name stamped on every event this parser creates.
     */
    private String
        subName ;

    /**
     * When true, parse skips the stream definition lookup, and each non-transaction record becomes
     * an event carrying only its op code, with no field values.
     */
    private boolean
        parseOnlyStreamOpCodes = false ;

    /**
     * Byte width of the date column being decoded, recomputed by determineDateSize for each
     * non-null date; only widths 4 and 8 produce a value.
     */
    private int
        dateSize = 0 ;

    /**
     * Source of column types when serviceType is the projection service; parse dereferences it on
     * that path, so setProjectionStream must be called before the first parse.
     */
    private SpStreamProjection
        projStream ;

    /**
     * Compared with SpSubscriptionBaseImpl.SERVICE_SQL_PROJECTION_SUB to choose where parse takes
     * the column types from.
     */
    private int
        serviceType ;
        
    
    
    //
    // constants...
    // 
    private static final String 
        NULL_COL_TYPE           = "NULLVALUE ColType Found" ,
        DEFAULT_CHAR_ENCODING   = "UTF-8" ;

    // offsets into the message header...
    //
    public static final int
        SR_SIZE_POS         = 0  ,
        SR_FLAG_OPCODE_POS  = 4  ,
        SR_COLUMN_POS       = 6  ,
        SR_BLOCK_POS        = 6  ; 
        
        

        
    //******************************
    // ctor...
    //
    SpSubscriptionParserFieldDataImpl(
        SpPlatform platform, String subName, boolean parseOnlyStreamOpCodes, int serviceType)
    {
        this.platform = platform ;
        this.subName = subName ;
        this.parseOnlyStreamOpCodes = parseOnlyStreamOpCodes ;
        
        this.serviceType = serviceType; // projection or default service.
    }
    

    
    //*****************************
    /* set the projection stream. used when service type is projection
     * 
     */
    public void setProjectionStream(SpStreamProjection projStream)
    {
        // Replaces any earlier projection, and later parse calls read their column types from this
        // projection's definition.
        this.projStream = projStream;
    }
    
    
    
    
    //*****************************
    //
    public SpParserReturnInfo parse(Collection notifyUsersWithThis
                                  , int streamId
                                  , ByteBuffer bytes_in)
    {
        // A fresh info object per call, so error codes and indexes from an earlier record never
        // carry over into this one.
        SpParserReturnInfoBaseImpl returnInfo = new SpParserReturnInfoBaseImpl() ;
        
        Vector colTypes = null ;
        
        // In op-code-only mode colTypes stays null, which is harmless because that path never
        // parses fields.
        if (!parseOnlyStreamOpCodes)
        {
            if (null == platform)
            {
                // Each early return here happens before the buffer is read, so no events are added
                // for error codes -400, -401 or -402.
                returnInfo.setErrorCode(-400) ;
                return(returnInfo) ;
            }
            
            SpStreamDefinition streamDef = null ;
            
            // Use projection column types.  For projection service only.
            if(serviceType == SpSubscriptionBaseImpl.SERVICE_SQL_PROJECTION_SUB)
            {
                streamDef = this.projStream.getDefinition();
            }
            else
            {
                streamDef = platform.getStreamDefinition(streamId) ;
            }
                
            
            if (null == streamDef)
            {
                returnInfo.setErrorCode(-401) ;
                return(returnInfo) ;
            }

            // return the 'column type codes' of this stream...
            //
            colTypes = streamDef.getColumnTypes() ;
            if (null == colTypes)
            {
                returnInfo.setErrorCode(-402) ;
                return(returnInfo) ;
            }
        }

        // Errors found while collecting are written into returnInfo rather than returned, and
        // events already added stay in the caller's collection.
        collectEvents(
            notifyUsersWithThis, streamId, 
            colTypes, bytes_in, returnInfo) ;
        
        return(returnInfo) ;
    }



    //************************************
    //
    private void collectEvents(
        Collection      notifyUsersWithThis, 
        int             streamId,
        Vector          colTypes, 
        ByteBuffer      bytes_in,
        SpParserReturnInfoBaseImpl returnInfo)
    {

        // rewind resets the position to 0 but keeps the limit; everything below reads at absolute
        // offsets from the start of the record.
        bytes_in.rewind() ; // should automatically set to position()=0
        // Header layout: a 4-byte size at offset 0, a 2-byte flag/op-code word at 4, and from 6
        // either the column offset table (one int per column) or, for a transaction block, the
        // sub-message count followed by one int offset per sub-message.
        int msgSize     = bytes_in.getInt(SR_SIZE_POS) ;
            
        // Only the low 8 bits of the flag/op-code word are kept; for example, a word of 0x0102
        // gives op code 0x02.
        int opCode      = (bytes_in.getShort(SR_FLAG_OPCODE_POS) & 0xffff) & 0xff ;
        
        
        //
        // a transaction block holds several sub messages, parse each of them...
        //
        if (SpGatewayConstants.SO_TRANSACTION == opCode)
        {
            int  numberSubMessages = bytes_in.getInt(SR_BLOCK_POS) ;
            
            for (int x=0; x<numberSubMessages; x++)
            {
                // Recorded before the sub-message is parsed, so an error reported through
                // returnInfo identifies which sub-message failed.
                returnInfo.setTransMessageIndex(x) ;
                
                // The offset of sub-message x is the int at 6 + 4*(x+1), so sub-message 0 is found
                // through the int at 10 and sub-message 1 through the int at 14.
                ByteBuffer subMessageBytes = 
                    getSubMessage(
                        bytes_in, 
                        bytes_in.getInt(SR_BLOCK_POS + ((x + 1) * 4))
                        ) ;
        
                if (null == subMessageBytes)
                {
                    returnInfo.setErrorCode(-403) ;
                    return ;
                }

                // The slice starts at index 0, so the same header offsets apply inside it; a
                // nested transaction block would be split again.
                collectEvents(
                    notifyUsersWithThis,
                    streamId,
                    colTypes, 
                    subMessageBytes, 
                    returnInfo) ;

                // Stops at the first failing sub-message; events from earlier sub-messages remain
                // in the collection.
                if (!returnInfo.isSuccess())
                    break ;
            }
        }
        else if (this.parseOnlyStreamOpCodes)
        {
            addStreamOpCodeEvent(
                notifyUsersWithThis, 
                opCode, 
                streamId) ;
        }
        else
        {
            // collect the parsed field values into a new vector...
            //
            Vector fields = new Vector() ;

            // Fills fields as far as it gets, and on an error returns early with the values read
            // so far.
            parseFields(
                fields, 
                msgSize,
                streamId,
                colTypes, 
                opCode, 
                bytes_in, 
                returnInfo) ;
                    
            // The event is added even when parseFields failed, and in that case it carries the
            // partial-data event id.
            addStreamFieldDataEvent(
                notifyUsersWithThis, 
                fields, 
                opCode, 
                streamId, 
                returnInfo) ;
        }
    }


    //**************************************
    //
    protected ByteBuffer getSubMessage(ByteBuffer bytes, int blockOffset)
    {
        // The position is saved and restored around the slice so the parent buffer is left as it
        // was; slice makes index 0 of the new buffer equal to blockOffset in the parent.
        int originalPos = bytes.position() ;
        bytes.position(blockOffset) ;
        ByteBuffer submessageBuffer =  bytes.slice() ;
        bytes.position(originalPos) ;
        
        
        if (null == submessageBuffer) 
        {
            return(null) ;
        }
        
        // Set the endianness and size of the sub message
        //
        submessageBuffer.order(bytes.order()) ; 
        // The order was copied on the line above because a new slice starts big-endian; only then
        // is the sub-message's own size field read correctly and used as the limit, so blockOffset
        // 18 with size 40 covers parent bytes 18 to 57.
        submessageBuffer.limit(submessageBuffer.getInt(SR_SIZE_POS)) ;
            
        
        return (submessageBuffer) ; 
    }
    


    //**************************************
    //
    private void parseFields(
        Collection fields,
        int        msgSize,
        int        streamId,
        Vector     colTypes,
        int        opCode,
        ByteBuffer bytes_in, 
        SpParserReturnInfoBaseImpl returnInfo)
    {
        // check if its an invalid streamId...
        //
        if (-1 == streamId 
            || null == colTypes)
        {
            // Error -404 is reported when the stream id is -1 or no column types were found, and
            // fields is left empty.
            returnInfo.setErrorCode(-404) ;
            return ;
        }


        // There is one column per type code, and this count also decides how many entries of the
        // offset table are read.
        int fieldSize = colTypes.size() ;

        Object value ;

        // An offset of 0 marks a null column; the per-type branches below substitute the matching
        // SpNullConstants value for it instead of reading bytes.
        int[] startOffsets = getFieldOffsets(bytes_in, fieldSize) ;

        for (int x=0; x<fieldSize; x++)
        {
            // Reset for each column, so a branch that assigns nothing adds no value.
            value = null ;

            switch (((Integer)colTypes.elementAt(x)).intValue())
            {
                case SpStreamDefinition.COLTYPE_INT16: // 16-bit integer
                
                    if (0 == startOffsets[x])
                    {
                        value = SpNullConstants.nullInteger16 ;
                    }
                    else
                    {
                        value = 
                            new Short(
                                bytes_in.getShort(startOffsets[x]) 
                            ) ;
                    }

                    break ;

                case SpStreamDefinition.COLTYPE_INT32: // 32-bit integer
                    if (0 == startOffsets[x])
                    {
                        value = SpNullConstants.nullInteger32 ;
                    }
                    else
                    {
                            value = 
                                new Integer( 
                                    bytes_in.getInt(
                                        startOffsets[x] )) ;
                    }
                    break ;

                case SpStreamDefinition.COLTYPE_INT64: // 64-bit integer
                    if (0 == startOffsets[x])
                    {
                        value = SpNullConstants.nullLong ;
                    }
                    else
                    {
                        value = 
                            new Long(
                                bytes_in.getLong(startOffsets[x]) 
                            ) ;
                    }
                    break ;

                case SpStreamDefinition.COLTYPE_DOUBLE: // floating point
                    if (0 == startOffsets[x])
                    {
                        value = SpNullConstants.nullDouble ;
                    }
                    else
                    {
                        value = 
                            new Double(
                                bytes_in.getDouble(startOffsets[x]) 
                            ) ;
                    }
                    break ;

                case SpStreamDefinition.COLTYPE_DATE: // date in seconds

                    if (0 == startOffsets[x])
                    {
                        value = SpNullConstants.nullDate ;
                    }
                    else
                    {
                        // The record carries no explicit width for a date, so it is inferred from
                        // the gap to the next present column.
                        determineDateSize(
                            msgSize, startOffsets, x, fieldSize);

                        // A 4-byte or 8-byte value is a count of seconds, scaled by 1000 to the
                        // milliseconds Date expects; for example, an int of 60 gives a Date 60000
                        // ms after the epoch.
                        if (4 == dateSize)
                        {
                            value = 
                                new Date(
                                    1000L * bytes_in.getInt(startOffsets[x]) 
                                ) ;
                        }
                        else if (8 == dateSize)
                        {
                            value = 
                                new Date(
                                    1000L * bytes_in.getLong(startOffsets[x]) 
                                ) ;
                        }
                        else
                        {
                            // Any other width, such as 6, yields the null date.
                            value = SpNullConstants.nullDate ;
                        }
                    }
                    break ;

                case SpStreamDefinition.COLTYPE_STRING: // string

                    if (0 == startOffsets[x])
                    {
                        value = SpNullConstants.nullString ;
                    }
                    else
                    {
                        // Stays -1 when no later present column is found.
                        int strLen = -1   ;
                        

                        // iterate to find the next non-zero offset, 
                        // existing stringLen value = diff
                        //
                        for (int y=x+1; y<fieldSize; y++)
                        {
                            if (0 != startOffsets[y])
                            {
                                // Worked case: offsets 40 for this string and 52 for the next
                                // present column give strLen 12, and 11 bytes are decoded once the
                                // last byte is dropped.
                                strLen = startOffsets[y] - startOffsets[x];
                                break ;
                            }
                        }

                        // if no non-zero set then last value is default...
                        //
                        if (-1 == strLen)
                        {
                            // For the last present column the string runs to the buffer limit,
                            // which for a sub-message slice is that sub-message's own size.
                            strLen = bytes_in.limit() - startOffsets[x] ;
                        }


                        // leave out the last byte of the field...
                        //
                        if (strLen > 0)
                        {
                            strLen = strLen - 1 ;
                        }


                        // The position is moved only for the bulk get and is put back on both
                        // paths, so later absolute reads and the caller's view are unchanged.
                        int oldPosition = bytes_in.position() ;
                        bytes_in.position(startOffsets[x]) ;

                        // the field must lie within the received record...
                        //
                        if (strLen > bytes_in.remaining())
                        {
                            bytes_in.position(oldPosition) ;
                            // The exception is not caught in this class, so the caller of parse
                            // sees it instead of an error code.
                            throw new BufferUnderflowException() ;
                        }

                        byte[] stringBytes = new byte[strLen] ;

                        bytes_in.get(stringBytes, 0, strLen) ;
                        bytes_in.position(oldPosition) ;

                        try
                        {
                            // Bytes are decoded as UTF-8; error -405 with the column index is
                            // reported only if that charset is unsupported.
                            value = 
                                new String(stringBytes, 0, strLen,
                                    DEFAULT_CHAR_ENCODING) ;
                        }
                        catch(UnsupportedEncodingException e) 
                        {
                            returnInfo.setErrorCode(-405) ;
                            returnInfo.setColumnIndex(x) ;
                            return ;
                        }
                    }

                    break ;


                 case SpStreamDefinition.COLTYPE_NULLVALUE: // null column type
                    // No bytes are read for this type, and the column always yields this marker
                    // text.
                    value = NULL_COL_TYPE ;
                    break ;

                case SpStreamDefinition.COLTYPE_MONEY: // money

                    if (0 == startOffsets[x])
                    {
                        value = SpNullConstants.nullMoney ;
                    }
                    else
                    {        
                        // The 8-byte raw amount is converted by the platform, so the scale is
                        // decided there.
                        value = 
                            new Double (
                                platform.moneyToDouble(bytes_in.getLong(startOffsets[x]))
                            ) ;
                    }
                    break ;

                case SpStreamDefinition.COLTYPE_TIMESTAMP: // timestamp in milliseconds
                    if (0 == startOffsets[x])
                    {
                        value = SpNullConstants.nullTimestamp ;
                    }
                    else
                    {
                        // Unlike the date type, this value is already in milliseconds and is not
                        // scaled.
                        value = 
                            new Date(bytes_in.getLong(startOffsets[x])) ;
                    }
                    break ;

                default:
                    // An unknown type code stops parsing at this column and records -406, the
                    // column index, and the code as text.
                    returnInfo.setErrorCode(-406) ;
                    returnInfo.setColumnIndex(x) ;
                    returnInfo.setErrorData("" + ((Integer)colTypes.elementAt(x)).intValue());
                    return ;
            }

            // Only non-null values are added, so fields can end up shorter than the column count.
            if (null != value) 
            {
                fields.add(value) ;
            }
        }
    }



    //***************************************
    // Parse the field offsets from bytes_in
    //
    protected int[] getFieldOffsets(ByteBuffer bytes_in, int fieldSize)
    {
        // The offset for column x is the int at 6 + 4x, so three columns read their offsets from
        // 6, 10 and 14; the whole table is read before any field is decoded.
        int[] startOffsets = new int[fieldSize] ;
        
        for (int x = 0; x < fieldSize; x++)
        {
            startOffsets[x] = bytes_in.getInt(SR_COLUMN_POS + (x * 4)) ;
        }
        
        return startOffsets ;
    }



    //***************************************
    //
    private void determineDateSize(
        int msgSize,      int[] startOffset, 
        int currentIndex, int fieldSize)
    {
        // does date exist...
        //
        if (0 == startOffset[currentIndex]) return ;

        // Scans forward for the next present column, and its offset minus this one is the width,
        // so offsets 30 and 34 give 4; if no later column is present, the width runs to msgSize
        // from the record header.
        for (int x = currentIndex + 1; x < fieldSize; x++)
        {
            if (0 != startOffset[x])
            {
                dateSize = startOffset[x] - startOffset[currentIndex] ;
                return ;
            }
        }

        // if no non-zero set then last value is default...
        // 
        dateSize = msgSize - startOffset[currentIndex] ;
    }


    
    // *************************
    //
    private void addStreamOpCodeEvent(
        Collection userVector, 
        int opCode,
        int streamId)
    {
        // The op code fills both the event id and the op-code slot, and no field data is attached.
        SpSubscriptionEventBaseImpl event = 
            new SpSubscriptionEventBaseImpl(
                subName,
                SpSubscriptionEvent.EVTYPE_STREAM_OPCODE_DATA, 
                opCode,
                streamId,
                opCode,
                null) ;
        
        userVector.add(event) ;
    }

    
    // **********************
    //
    private void addStreamFieldDataEvent(
        Collection userVector,
        Collection fields, 
        int opCode, 
        int streamId,
        SpParserReturnInfoBaseImpl returnInfo)
    {
        // Partial data is signalled through the event id, not by withholding the event.
        int eventId = 
            returnInfo.isSuccess() 
            ? SpSubscriptionEvent.EVID_PARSED_FIELD_DATA 
            : SpSubscriptionEvent.EVID_PARSED_PARTIAL_FIELD_DATA ;

        SpSubscriptionEventBaseImpl event = 
            new SpSubscriptionEventBaseImpl(
                subName,
                SpSubscriptionEvent.EVTYPE_PARSED_DATA,
                eventId,
                streamId,
                opCode,
                fields);
        
        userVector.add(event) ;
    }
}

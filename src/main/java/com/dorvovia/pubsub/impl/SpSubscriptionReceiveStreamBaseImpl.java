/*
 * Runs the receive loop for a streaming subscription: it reads an op code and a stream id from the
 * gateway communicator, turns gateway control codes into events, and for transaction records reads
 * the length and the body and hands them to the parser chosen at construction. Events go to the
 * subscription either for one stream or for all listeners. For the projection service, the row
 * definition is read first and given to the parser before any record. The loop runs while the
 * subscription thread's running flag is set; a -1 op code or stream id, or any exception outside
 * record parsing, clears that flag and publishes a communicator-halted event.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpParserReturnInfo;
import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDefinition;
import com.dorvovia.pubsub.SpStreamProjection;
import com.dorvovia.pubsub.SpSubscriptionEvent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Vector;

//**********************************
/**
 *  Streaming subscription listener.
 * 
 */
public class SpSubscriptionReceiveStreamBaseImpl extends SpSubscriptionReceive
{
    /**
     * Milliseconds the loop pauses after an unrecognised op code before reading again.
     */
    private final static int
        GATEWAY_SLEEP = 250 ;

    private SpSubscriptionBaseImpl
        spSub = null ;

    /**
     * Created once per receiver by the factory, and it keeps its projection state from one record
     * to the next.
     */
    private SpSubscriptionParser
        myParser     ;

    /**
     * Taken from the communicator and applied to every buffer this class allocates, so the
     * parser's multi-byte reads match the gateway's byte order.
     */
    private ByteOrder
        byteOrder;
    /**
     * SEV when == 1, will tell Hercules that subscription 
     * service data packets should be treated as projections, 
     * since these could contain extraneous, non-projected
     * columns, along with the projected columns
     */
    private int serviceType;


    //*************************************************
    public SpSubscriptionReceiveStreamBaseImpl(SpSubscriptionBaseImpl s)
    {
        this.spSub = s ;

        // The communicator must be fetched first, because the next line reads its byte order.
        this.myCommunicator = this.spSub.getGatewayCommunicator() ;
        
        byteOrder = this.myCommunicator.getByteOrder() ;

        this.serviceType = this.spSub.getServiceType();
        // The parser is chosen by delivery type and service type, and this one object handles
        // every record the receiver reads.
        this.myParser =
            SpSubscriptionParserFactory.create(
                this.spSub.getPlatform(),
                this.spSub.getName(),
                this.spSub.getDeliveryType()
                ,this.serviceType);
    }


    
    //**************************************************
    private void failureDetected()
    {
        Collection events = new Vector();
        events.add(
            new SpSubscriptionEventBaseImpl(
                this.spSub.getName(),
                SpSubscriptionEvent.EVTYPE_SYSTEM, 
                SpSubscriptionEvent.EVID_COMMUNICATOR_HALTED));

        // Sent to all listeners, because a halted communicator affects every stream of the
        // subscription.
        this.spSub.notifyAllListeners(events) ;
    }


    
    //**************************************************
    private void handleSystemEvent(int eventId)
    {
        Collection events = new Vector();
        events.add(
            new SpSubscriptionEventBaseImpl(
                this.spSub.getName(),
                SpSubscriptionEvent.EVTYPE_SYSTEM, 
                eventId));

        // Used for events that have no stream id, such as data lost, and published to all
        // listeners.
        this.spSub.notifyAllListeners(events) ;
    }


    //**************************************************
    private void handleGatewayOperation(int streamid, int eventId)
    {
        Collection events = new Vector();
        // The event type here is the subscription's delivery type rather than the system type, and
        // the event is routed only to listeners of this stream.
        events.add(
            new SpSubscriptionEventBaseImpl(
                this.spSub.getName(),
                this.spSub.getDeliveryType(), 
                eventId,                                 // event_Id 
                streamid,                                // streamId 
                0,                                       // opCode (none applicable) 
                null));                                  // data list

        this.spSub.notifyListeners(streamid, events) ;
    }


    // *******************************
    //
    private void handleParseError(
        int streamid, SpParserReturnInfo ri, Collection dataList)
    {
        Collection data = new Vector() ;

        // The return info comes first, followed by the partial events as one nested collection, so
        // listeners get both the error code and what was parsed.
        data.add(ri) ;

        if (null != dataList)
            data.add(dataList) ;

        Collection events = new Vector();
        events.add(
            new SpSubscriptionEventBaseImpl(
                this.spSub.getName(),
                SpSubscriptionEvent.EVTYPE_SYSTEM, 
                SpSubscriptionEvent.EVID_PARSING_ERROR,                           // event_Id 
                streamid,                       // streamId 
                0,                              // opCode (none applicable) 
                data));                         // data list

        this.spSub.notifyListeners(streamid, events) ;
    }


    // **********************************************
    //
    private void handleReceiveError(int streamid, int bytesRead, int eventId)
    {
        Collection data = new Vector() ;

        // The integer is either a record length or, for a bad op code, the op code itself,
        // depending on the caller.
        data.add(new Integer(bytesRead)) ;

        Collection events = new Vector();
        events.add(
            new SpSubscriptionEventBaseImpl(
                this.spSub.getName(),
                SpSubscriptionEvent.EVTYPE_SYSTEM, 
                eventId,        // event_Id 
                streamid,       // streamId 
                0,              // opCode (none applicable) 
                data));         // data list

        this.spSub.notifyListeners(streamid, events) ;
    }

    
    // ***************************************************************
    /* Reads the projection row definition from the Hercules Engine 
     * containing the stream name and non-extraneous stream columns
     * that the User Specified
     * 
     *  
     * RETURNS:
     *   int 0 on success, ErrorCode on failure
     */
    private int receiveProjectionRowDef() throws IOException
    {
        Vector projNames = new Vector();
        Vector projDefs = new Vector();
        // A negative result is passed back unchanged as the error code.
        int result = myCommunicator.readRowDef(projNames, projDefs);
        if (result < 0)
        {
            return result;
        }
    
        SpPlatform platform = this.spSub.getPlatform();
        
        // Only the first name and the first definition are used, since the two vectors are read in
        // parallel.
        String projName = (String) projNames.elementAt(0);
        SpStream projStream = platform.getStream(projName);
        SpStreamDefinition projDef = (SpStreamDefinition) projDefs.elementAt(0);
        // The projection pairs the platform's stream, looked up by name, with the definition sent
        // by the gateway.
        SpStreamProjection projection = 
            new SpStreamProjectionBaseImpl(
                projStream, 
                projDef);
        
        // Set the projection stream inside the parser, so the parser 
        // knows what columns to parse...
        //
        myParser.setProjectionStream(projection);

        return 0;
    }
    

    //***************************************************
    public int receiveSubscriptionMessages()
    {
        // Reused for every length read in the loop, and cleared before each read.
        ByteBuffer recordLengthBytes =
            ByteBuffer.allocate(4);

        recordLengthBytes.order(byteOrder) ;

        try
        {
            // Only receive the projection row definition if this service requires it.
            if ( serviceType == SpSubscriptionBaseImpl.SERVICE_SQL_PROJECTION_SUB) // projection
            {
                // This must happen before the loop because the parser needs the projection to
                // decode projection records; on failure the thread stops without reading any
                // record.
                int result = receiveProjectionRowDef();
                if(result != 0)
                {
                    this.spThread.setRunning(false) ;
                    this.failureDetected() ;
                    return 0 ;
                }
            }
            
            // Rechecked on each pass, so another thread clearing the running flag ends the loop
            // after the current message.
            while (this.spThread.getRunning())
            {
                int streamId ;
    
                // Get the operation code.
                //
                int opCode = this.myCommunicator.readOpCode() ;
                // On -1 the flag is cleared and a halted event is sent.
                if (-1 == opCode) 
                {
                    this.spThread.setRunning(false) ;
                    this.failureDetected() ;
                    break ;
                }
    
    
                // Next comes the stream we're working on...
                //
                streamId = this.myCommunicator.readStreamId() ;
                if (-1 == streamId)
                {
                    this.spThread.setRunning(false) ;
                    this.failureDetected() ;
                    break ;
                }

    
                // ************************************************
                //
                // Its ok, now we know the operation data and the
                // stream associated with it... investigate further
                //
                // *************************************************
                //
                if (SpGatewayConstants.GWOP_EXP_START_SYNC == opCode) 
                {
                    // Gateway control op codes carry no record body and become events for the
                    // stream id just read.
                    handleGatewayOperation(streamId, SpSubscriptionEvent.EVID_GATEWAY_SYNC_START) ;
                } 
                else if (SpGatewayConstants.GWOP_EXP_END_SYNC == opCode) 
                {
                    handleGatewayOperation(streamId, SpSubscriptionEvent.EVID_GATEWAY_SYNC_END) ;
                }
                else if (SpGatewayConstants.GWOP_EXP_STREAM_EXIT == opCode) 
                {
                    handleGatewayOperation(streamId, SpSubscriptionEvent.EVID_GATEWAY_STREAM_EXIT) ;
                }
                else if (SpGatewayConstants.GWOP_EXP_WIPEOUT == opCode) 
                {    
                    handleGatewayOperation(streamId, SpSubscriptionEvent.EVID_GATEWAY_WIPEOUT) ;
                }        
                else if (SpGatewayConstants.GWOP_EXP_DATALOST == opCode) 
                {
                    // Data lost is published to all listeners without the stream id read above.
                    handleSystemEvent(SpSubscriptionEvent.EVID_GATEWAY_DATALOST) ;
                }
                // **************************************
                //
                // process the record....
                //
                else
                {
                    if (SpGatewayConstants.GWOP_EXP_TRANS == opCode) 
                    {
                        recordLengthBytes.clear() ;
            
                        // The length is read into the shared 4-byte buffer; a value of 0 or less
                        // skips the body and reports a bad record length.
                        int recordLength = myCommunicator.readRecordLength(recordLengthBytes);
            
                        if (recordLength > 0)
                        {    
                            // A new buffer per record, sized exactly to the length, so one
                            // record's bytes never mix with the previous record's.
                            ByteBuffer recordBytes = ByteBuffer.allocate(recordLength) ;
                            
                            // set endianness on new buffer...
                            //
                            recordBytes.order(byteOrder) ;

                            // A return of 0 here is the success case; any other value is reported
                            // as a read error.
                            if (0 == myCommunicator.readRecord(recordBytes, recordLength))
                            {
                                try 
                                {
                                    Collection eventsToPublish = new Vector();
                                    
                                    // new object every loop, so its ok to re-use vector.
                                    //
                                    SpParserReturnInfo ri = 
                                        this.myParser.parse(
                                            eventsToPublish, streamId, recordBytes) ;
                                
                                    // parser completed, some data
                                    //
                                    if (ri.isSuccess()) 
                                    {
                                        // give the subscription ALL the events...
                                        //
                                        this.spSub.notifyListeners(streamId, eventsToPublish) ;
                                    }
                                    else
                                    {
                                        // On a parse error, the events collected so far are not
                                        // sent as normal data but are attached to the
                                        // parsing-error event.
                                        handleParseError(streamId, ri, eventsToPublish) ;
                                    }
                                }
                                catch (Exception e)
                                {
                                    // Exceptions thrown by the parser, such as a buffer underflow
                                    // on a string field, are reported for this stream, and the
                                    // loop continues with the next message.
                                    handleReceiveError(streamId, recordLength, SpSubscriptionEvent.EVID_UNKNOWN_PARSING_ERROR) ;
                                }
                            } 
                            else
                            {
                                // A failed body read is reported with the expected length, and the
                                // loop keeps going.
                                handleReceiveError(streamId, recordLength, SpSubscriptionEvent.EVID_READ_STREAM_RECORD_ERROR) ;
                            }
    
                        } 
                        else
                        {
                            handleReceiveError(streamId, recordLength, SpSubscriptionEvent.EVID_BAD_RECORD_LENGTH_ERROR) ;
                        }
    
                    } 
                    else
                    {
                        // Any op code not handled above is reported with its value, and the loop
                        // then pauses for GATEWAY_SLEEP before the next read.
                        handleReceiveError(streamId, opCode, SpSubscriptionEvent.EVID_BAD_GATEWAY_OP_CODE_ERROR) ;
                        recordLengthBytes.clear() ;

                        Thread.sleep(GATEWAY_SLEEP) ;
                    }
                }
            }

            // Reached when the running flag is cleared or after a -1 read; every path of this
            // method returns 0.
            return 0;
        }
        catch (Exception e)
        {
            // Exceptions that reach here come from communicator reads or the sleep, not from
            // record parsing, and they end the loop.
            this.spThread.setRunning(false) ;
            failureDetected() ;
            return 0;
        }
    }

}

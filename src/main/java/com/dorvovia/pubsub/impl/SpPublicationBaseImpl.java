/*
 * Packs stream data records into the gateway's binary record format and sends them over a
 * connection opened from the platform's settings. start() opens and authenticates a communicator
 * into `gateway`, falling back to a hot spare when allowed; send(), commit() and sendHeartbeat()
 * use it, and stop() closes it. A single record goes through doPublish, packGatewayRecord,
 * packStreamRecord and send, each time in a fresh buffer. Collections are either published one
 * record per message or packed by doPublishBlock into transaction or envelope blocks in one reused
 * buffer, with each block sent as soon as it is full. Finalizer and exit settings must be set
 * before start(), because they are only sent when a connection opens, and every operation reports
 * errors as negative int codes with 0 for success.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpNullConstants;
import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpPublication;
import com.dorvovia.pubsub.SpStreamDataRecord;
import com.dorvovia.pubsub.SpStreamDefinition;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * This is the implementation of SpPublication. Instances are created through
 * SpPublicationFactory.<p>
 */

 class SpPublicationBaseImpl implements SpPublication {

    /**
     * Every gateway record starts with a 10-byte header: total length at byte 0, opcode/flags at
     * byte 4 and stream id at byte 6; the offsets below are derived from these sizes.
     */
    private final static int GW_REC_LENGTH_SIZE = 4;
    private final static int GW_OPCODE_FLAGS_SIZE = 2;
    private final static int GW_STREAM_ID_SIZE = 4;
    private final static int GW_HEADER_SIZE = GW_REC_LENGTH_SIZE +
                                              GW_OPCODE_FLAGS_SIZE +
                                              GW_STREAM_ID_SIZE;
    
    private final static int GW_REC_LENGTH_OFFSET = 0;
    private final static int GW_OPCODE_FLAGS_OFFSET = GW_REC_LENGTH_OFFSET +
                                                      GW_REC_LENGTH_SIZE;
    private final static int GW_STREAM_ID_OFFSET = GW_OPCODE_FLAGS_OFFSET +
                                                   GW_OPCODE_FLAGS_SIZE;
    
    /**
     * A transaction or envelope block adds its own header right after the gateway header: block
     * length at byte 10, opcode/flags at byte 14 and record count at byte 16.
     */
    private final static int GW_TXB_LENGTH_SIZE = 4;
    private final static int GW_TXB_OPCODE_FLAGS_SIZE = 2;
    private final static int GW_TXB_BLOCK_COUNT_SIZE = 4;
    private final static int GW_TXB_FIXED_HEADER_SIZE = GW_TXB_LENGTH_SIZE + 
                                                        GW_TXB_OPCODE_FLAGS_SIZE + 
                                                        GW_TXB_BLOCK_COUNT_SIZE;
    
    private final static int GW_TXB_LENGTH_OFFSET = GW_STREAM_ID_OFFSET +
                                                    GW_STREAM_ID_SIZE;
    private final static int GW_TXB_OPCODE_FLAGS_OFFSET = GW_TXB_LENGTH_OFFSET +
                                                         GW_TXB_LENGTH_SIZE;
    private final static int GW_TXB_BLOCK_COUNT_OFFSET = GW_TXB_OPCODE_FLAGS_OFFSET +
                                                         GW_TXB_OPCODE_FLAGS_SIZE;
    
    
    /**
     * The per-record offset array of a block begins at byte 20 (10 + 4 + 2 + 4), one 4-byte int
     * per record, so a block of 3 records reserves bytes 20 to 31 and its first record starts at
     * byte 32.
     */
    private final static int GW_TXB_STREAM_OFFSET_ARRAY = GW_HEADER_SIZE + GW_TXB_LENGTH_SIZE +
                                                          GW_TXB_OPCODE_FLAGS_SIZE + 
                                                          GW_TXB_BLOCK_COUNT_SIZE;
    
    /**
     * Starting capacity and growth step of the buffer doPublishBlock reuses for every block;
     * single-record publishes build their buffer with the two-argument constructor instead.
     */
    private final static int INITIAL_TXBUFFER_SIZE = 64 * 1024;
    private final static int TXBUFFER_EXPANSION_INCREMENT = 32 * 1024;
    
    private SpPlatformBaseImpl platform = null;
    /**
     * Open connection; null before start(), after stop() and after a failed hot-spare reopen, and
     * send() returns -443 while it is null.
     */
    private SpGatewayCommunicatorCommon gateway = null;
    private String name = null;
    private boolean isStarted = false;
    /**
     * Checked by start() and stop(), which return -200 while it is true.
     */
    private boolean isPlatformShutdown = false;
    /**
     * Byte order and date size are read from the platform once, at construction, and used for
     * every buffer and gateway message.
     */
    private ByteOrder byteOrder;
    private int dateSize;
    private String connectionName = null;
    /**
     * Holds the finalizer, timeout and close settings sent to the gateway when a connection opens;
     * it lives as long as this object, so the settings carry over a stop() and a later start().
     */
    private Finalizer finalizer = null;

    /**
     * This is a package visible constructor only.
     */
    
    
    SpPublicationBaseImpl(SpPlatformBaseImpl platform, String name) {
        this.platform = platform;
        this.name = name;
        byteOrder = this.platform.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        dateSize = this.platform.getDateSize();
        finalizer = new Finalizer();
    }

    public String getName() {
        return name;
    }

    /**
     * -200 after platform shutdown takes precedence over -440 for a publication that is already
     * started; 0 lets start() go on.
     */
    private int okayToStart() {
        if (isPlatformShutdown) {
            return -200;
        }
        if (isStarted) {
            return -440;
        }
        return 0;
    }

    /**
     * Returns the okayToStart code, -441 when no connection can be opened directly or through the
     * hot spare, the hot-spare switch code when that switch fails, or else 0. Exit-on-timeout and
     * exit-on-close are sent here only when the first open succeeded; failures to send them are
     * ignored and start() still succeeds.
     */
    public synchronized int start() {
        int rc;
        if ((rc = okayToStart()) != 0) {
            return rc;
        }
        if ((gateway = openGatewayCommunicator()) == null) {
            // Only in hot-spare mode is a second attempt made, after the platform switches to the
            // spare.
            if (isHotSpareMode()) {
                rc = connectToHotSpare();
                if (rc != 0) {
                    return rc;
                }
                if ((gateway = openGatewayCommunicator()) == null) {
                    return -441;
                }
            } else {
                return -441;
            }
        }
        else {
            // A finalizer action and exit-on-timeout exclude each other, as the setters enforce,
            // so at most one of the two is sent.
            if (finalizer.action != null) {
                // if a finalizer action was specified, send it to the gateway
                try {
                    SpGatewayUtilities.sendFinalizer(gateway, byteOrder, finalizer.timeout, finalizer.action,finalizer.spStatus);
                }
                catch (IOException e) {
                    // no exception thrown on start operations
                }
            }
            else {
                // if an exit-on-timeout was specified, send it to the gateway
                if (finalizer.exitOnTimeout) {
                    try {
                        SpGatewayUtilities.sendExitOnTimeout(gateway, byteOrder, finalizer.timeout, finalizer.spStatus);
                    }
                    catch (IOException e) {
                        // no exception thrown on start operations
                    }
                }
            }
            if (finalizer.exitOnClose) {
                // if an exit-on-close was specified, send it to the gateway
                try {
                    SpGatewayUtilities.sendExitOnClose(gateway, byteOrder, finalizer.spStatus);
                }
                catch (IOException e1) {
                    // no exceptions thrown on start operations
                } 
            }
        }
        // Set only once a connection is open; every failure path above returns first and leaves
        // isStarted false.
        isStarted = true;
        return 0;
    }

    boolean isHotSpareMode() {
        return platform.isHotSpareMode();
    }

    int connectToHotSpare() {
        return platform.connectToHotSpare();
    }

    /**
     * Switches the platform to the hot spare and reopens; returns the switch code when the switch
     * fails, or -441 when the reopen fails, in which case gateway is left null.
     */
    private int restartOnHotSpare() {
        int rc = connectToHotSpare();
        if (0 == rc) {
            if ((gateway = openGatewayCommunicator()) == null) {
                rc = -441;
            }
        }
        return rc;
    }

    /**
     * The two-argument form always flips the buffer first, so callers pass a buffer that is still
     * in write mode.
     */
    int send(ByteBuffer bb, boolean ignoreAck) {
        return send(bb, ignoreAck, false);
    }

    /**
     * Flips the buffer from writing to reading unless the caller already did. Returns 0 on
     * success, -442 when the gateway rejects the request, -443 on a connection failure outside
     * hot-spare mode or with no connection open, or the hot-spare switch result. The buffer is
     * cleared after any gateway answer, so it can be refilled from position 0.
     */
    int send(ByteBuffer bb, boolean ignoreAck, boolean leaveUnflipped) {
        int rc;
        if (!leaveUnflipped) {
            bb.flip();
        }
        // Checked on every call, since stop() or a failed hot-spare reopen can leave the
        // connection null.
        if (gateway == null) {
            return -443;
        }
        while (true) { // retried after a successful hot spare switch
            try {
                SpGatewayReturnInfo info;
                // With ignoreAck the request goes out without waiting for an answer, but the
                // returned info still decides the result.
                if (ignoreAck) {
                    info = gateway.executeGatewayRequestNoAck(bb);
                } else {
                    info = gateway.executeGatewayRequest(bb);
                }
                if (info.isSuccess()) {
                    bb.clear();
                    return 0;
                } else {
                    // A socket error is thrown here so that it takes the same reconnect path as an
                    // I/O exception from the communicator.
                    if (info == SpGatewayReturnInfo.GW_RETURN_SOCKET_ERROR) {
                        throw new IOException("Socket Error Detected");
                    } else {
                        bb.clear();
                        return -442;
                    }
                }
            } catch (IOException ioe) {
                bb.rewind(); // go back to the beginning
                // rewind keeps the limit, so after a successful hot-spare switch the same bytes
                // are sent again; the loop repeats for as long as each switch succeeds.
                if (isHotSpareMode()) {
                    rc = restartOnHotSpare();
                    if (rc == 0) {
                        continue;
                    } else {
                        return rc;
                    }
                } else {
                    return -443;
                }
            }
        }
    }

    /**
     * Sends a 6-byte record (the length, then GWOP_SYNC_BASE_STREAMS with a zero flags byte and no
     * stream id) and waits for the answer. Codes -109, -110 and -111 pass through unchanged; any
     * other failure, including -442 and -443, becomes -455.
     */
    public int commit() {
        final int COMMIT_REC_LENGTH = GW_REC_LENGTH_SIZE + GW_OPCODE_FLAGS_SIZE;
        ByteBuffer bb = ByteBuffer.allocate(COMMIT_REC_LENGTH);
        bb.order(byteOrder);
        bb.putInt(COMMIT_REC_LENGTH);
        bb.putShort((short) SpGatewayConstants.GWOP_SYNC_BASE_STREAMS);
        int rc = send(bb, false);
        if (rc != 0) {
            switch (rc) {
            case -109:
            case -110:
            case -111:
                // rc is already set properly, do nothing.
                break;
            default:
                rc = -455;
            }
        }
        return rc;
    }

    /**
     * Appends one stream record at the buffer's current position S: a 4-byte length at S,
     * opcode/flags at S+4, one 4-byte offset per field from S+6, then the field data. Offsets are
     * relative to S, and 0 marks a null or inactive field, which can never be a real offset
     * because data follows the header. Example: 3 fields at S=10 reserve 4+2+12 = 18 bytes, so the
     * first field's data lands at byte 28 with offset 18. Non-zero bulk opcode or flags replace
     * the record's own.
     */
    int packStreamRecord(SpStreamDataRecord rec, SpExpandableBuffer eb, int optional_OpCodeForBulk, int optional_FlagsForBulk) {
    
        int streamRecStart = eb.bb.position();
 
        Collection fieldData = rec.getFieldData();

        // reserve record header space: length, opcode/flags and the field offsets array
        int returnCode = eb.setPosition((streamRecStart + 4 +
                                                          2 +
                                                          fieldData.size() * 4));
        // A non-zero code from setPosition is returned at once, before any header value is
        // written.
        if (returnCode != 0) {
            return returnCode;
        }

        // OPCODE & FLAGS BITFIELD
        int opCode;
        if (optional_OpCodeForBulk != 0) {
            opCode = optional_OpCodeForBulk;
        } else {
            opCode = rec.getOpCode();
        }
        int flags;
        if (optional_FlagsForBulk != 0) {
            flags = optional_FlagsForBulk;
        } else {
            flags = rec.getFlags();
        }
        
        // The opcode goes in the low byte and the flags in the next one: opcode 2 with flags 1
        // gives 0x0102 = 258, and anything above 16 bits is lost in the short cast.
        int opCodeAndFlags = opCode | (flags << 8);
        eb.bb.putShort(streamRecStart + 4, (short) opCodeAndFlags);

        // POPULATE FIELD OFFSETS ARRAY AND DATA

        int fieldCount = 0;
        Iterator fieldDatum = fieldData.iterator();
        // Field values are matched to column types by position, so the record's field order must
        // follow the stream definition.
        Vector columnTypes = rec.getStream().getDefinition().getColumnTypes();
        while (fieldDatum.hasNext()) {
            Object elem = fieldDatum.next();
            int fieldRelativeOffset;
            if (elem == null) {  // is this attribute inactive?
                fieldRelativeOffset = 0;
            } else {
                fieldRelativeOffset = eb.bb.position() - streamRecStart;
                switch (((Integer) columnTypes.elementAt(fieldCount)).intValue()) {
                    case SpStreamDefinition.COLTYPE_INT32:
                        // Null sentinels are matched by identity (==), so only the SpNullConstants
                        // objects themselves mark a null, and an equal value from elsewhere is
                        // packed as data.
                        if (elem == SpNullConstants.nullInteger32) {
                            fieldRelativeOffset = 0;
                        } else {
                            eb.packInt(((Integer) elem).intValue());
                        }
                        break;
                    case SpStreamDefinition.COLTYPE_INT16:
                        if (elem == SpNullConstants.nullInteger16) {
                            fieldRelativeOffset = 0;
                        } else {
                            eb.packShort(((Short) elem).shortValue());
                        }
                        break;
                    case SpStreamDefinition.COLTYPE_INT64:
                        if (elem == SpNullConstants.nullLong) {
                            fieldRelativeOffset = 0;
                        } else {
                            eb.packLong(((Long) elem).longValue());
                        }
                        break;
                    case SpStreamDefinition.COLTYPE_DOUBLE:
                        if (elem == SpNullConstants.nullDouble) {
                            fieldRelativeOffset = 0;
                        } else {
                            eb.packDouble(((Double) elem).doubleValue());
                        }
                        break;
                    case SpStreamDefinition.COLTYPE_STRING:
                        if (elem == SpNullConstants.nullString) {
                            fieldRelativeOffset = 0;
                        } else {
                            eb.packString((String) elem);
                        }
                        break;
                    case SpStreamDefinition.COLTYPE_DATE:
                        if (elem == SpNullConstants.nullDate) {
                            fieldRelativeOffset = 0;
                        } else {
                            eb.packDate((Date) elem);
                        }
                        break;
                    case SpStreamDefinition.COLTYPE_TIMESTAMP:
                        if (elem == SpNullConstants.nullTimestamp) {
                            fieldRelativeOffset = 0;
                        } else {
                            // A timestamp is sent as milliseconds since the epoch in a long,
                            // unlike DATE, which goes through packDate.
                            eb.packLong(((Date)elem).getTime());
                        }
                        break;
                    case SpStreamDefinition.COLTYPE_MONEY:
                        // A BigDecimal is rounded half-up to the platform money scale and sent as
                        // its unscaled value: with scale 2, 12.345 becomes 12.35 and 1235 is sent.
                        // longValue keeps only the low 64 bits when that value exceeds the long
                        // range.
                        if (elem == SpNullConstants.nullMoney) {
                            fieldRelativeOffset = 0;
                        } else if (elem instanceof BigDecimal) {
                            // A BigDecimal is sent as its value in the platform's money scale.
                            eb.packLong(((BigDecimal) elem).setScale(platform.getMoneyScale(), RoundingMode.HALF_UP).unscaledValue().longValue());
                        } else {
                            // Money is sent as a scaled long, rounded to the nearest unit. With a
                            // factor of 100, 1.237 becomes 124 and -1.237 becomes -124.
                            eb.packLong(Math.round(((Double) elem).doubleValue() * platform.moneyUnscaleFactor));
                        }
                        break;
                    // An unknown column type aborts with -444 and leaves a partly written record;
                    // the callers return the code without sending anything.
                    default:
                        return -444;
                }
            }
            // The slot for field i sits at S + 6 + 4i; in the example above, the third field's
            // offset goes to byte 24.
            eb.bb.putInt(streamRecStart + 4 + 2 + fieldCount * 4, fieldRelativeOffset);
            fieldCount++;
        }
        // The length covers the record header and all field data, measured from S.
        int recLength = eb.bb.position() - streamRecStart;
        eb.bb.putInt(streamRecStart, recLength);
        return returnCode;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getConnectionName() {
        return connectionName;
    }

    /**
     * Rejected with -461 once exit-on-timeout is set, or with -459 for a null action. On success
     * it overwrites the timeout and status fields that exit-on-timeout also uses, and it takes
     * effect only when a connection is next opened.
     */
    public int setFinalizer (int timeout, String action, SpPlatformStatus spStatus) {

        int rc;

        if (finalizer.exitOnTimeout) {
            rc = -461;
            return rc;
        }


        if (action == null) {
            rc = -459;
            return rc;
        }


        finalizer.timeout = timeout;
        finalizer.action = action;
        finalizer.spStatus = spStatus;

        return 0;

    }

    /**
     * Refused with -460 once a finalizer action is set. It writes the same timeout field as
     * setFinalizer, and start() sends it to the gateway.
     */
    public int setExitOnTimeout (int timeout, SpPlatformStatus spStatus) {

        int rc;


        if (finalizer.action != null) {
            rc = -460;
            return rc;
        }

        finalizer.timeout = timeout;

        finalizer.exitOnTimeout = true;
        finalizer.spStatus = spStatus;

        return 0;
    }

    /**
     * Never refused, and it can be combined with either setting above; its status replaces theirs
     * because all three share spStatus.
     */
    public int setExitOnClose (SpPlatformStatus spStatus) {

        finalizer.exitOnClose = true;

        finalizer.spStatus = spStatus;

        return 0;
    }

    /**
     * Does nothing before start() or with no connection open. Send failures are ignored.
     */
    public void sendHeartbeat() {

        if (!isStarted || gateway == null) {
            return;
        }

        try {
            SpGatewayUtilities.sendHeartbeat(gateway, byteOrder);
        }
        catch (IOException e) {
        }
    }

    public int getTimeoutValue() {
        return(finalizer.timeout);
    }

    public String getTimeoutAction() {
        return(finalizer.action);
    }

    public boolean getExitOnTimeout() {
        return(finalizer.exitOnTimeout);
    }

    public boolean getExitOnClose() {
        return(finalizer.exitOnClose);
    }
    
    /**
     * Builds a full single-record gateway message in a fresh buffer: the 10-byte header at byte 0
     * and the stream record from byte 10. setPosition(GW_HEADER_SIZE) is absolute, so the buffer
     * must be empty, and the same opcode/flags short goes into both headers. The total length
     * written at byte 0 is the final position, header included, so an 18-byte stream record gives
     * 28.
     */
    private int packGatewayRecord(SpStreamDataRecord rec, SpExpandableBuffer eb,
                          int optional_OpCodeForBulk, int optional_FlagsForBulk) {

        // RESERVE RECORD HEADER SPACE IN OUTBOUND BUFFER

        int returnCode = eb.setPosition(GW_HEADER_SIZE);
        if (returnCode != 0) {
            return returnCode;
        }
        
        // ADD TO THE RECORD HEADER
        // 1) OPCODE

        int opCode;
        if (optional_OpCodeForBulk != 0) {
            opCode = optional_OpCodeForBulk;
        } else {
            opCode = rec.getOpCode();
        }
        
        // 2) FLAGS

        int flags;
        if (optional_FlagsForBulk != 0) {
            flags = optional_FlagsForBulk;
        } else {
            flags = rec.getFlags();
        }
        
        int opCodeAndFlags = opCode | (flags << 8);
        eb.bb.putShort(GW_OPCODE_FLAGS_OFFSET, (short) opCodeAndFlags);

        // 3) STREAM ID
        
        int streamId = rec.getStream().getId();
        eb.bb.putInt(GW_STREAM_ID_OFFSET, streamId);
        
        // ADD THE STREAM DATA RECORD

        returnCode = packStreamRecord (rec, eb, optional_OpCodeForBulk, optional_FlagsForBulk);
        if (returnCode != 0) {
            return returnCode;
        }

        // FINAL RECORD HEADER ITEM - RECORD LENGTH
        eb.bb.putInt(GW_REC_LENGTH_OFFSET, eb.bb.position());
        return returnCode;
    }

    /**
     * Validates the record's fields, packs the record and sends it, returning the first non-zero
     * code and skipping the later steps. Bulk flags decide whether an acknowledgement is awaited
     * only when they are non-zero; otherwise the record's own flags do.
     */
    private int doPublish(SpStreamDataRecord rec, int optional_OpCodeForBulk,
                          int optional_FlagsForBulk) {

        // INTEGRITY CHECKS

        int rc = SpStreamDataRecordBaseImpl.validateFieldData(rec.getStream(), rec.getFieldData());
        if (rc == 0) {

            // BUILD THE GATEWAY RECORD
            SpExpandableBuffer eb = new SpExpandableBuffer(byteOrder, dateSize);
            rc = packGatewayRecord(rec, eb, optional_OpCodeForBulk, optional_FlagsForBulk);
            if (rc == 0) {

                // DELIVER THE PACKET

                // CHECK FLAGS TO SEE IF NO ACK NEEDED
                boolean ignore_ack;
                if (optional_FlagsForBulk != 0) {
                    if ((optional_FlagsForBulk & SpGatewayConstants.SF_NOACK) > 0) {
                        ignore_ack = true;
                    } else {
                        ignore_ack = false;
                    }
                } else {
                    if ((rec.getFlags() & SpGatewayConstants.SF_NOACK) > 0) {
                        ignore_ack = true;
                    } else {
                        ignore_ack = false;
                    }
                }

                rc = send(eb.bb, ignore_ack);
            }
        }
        return rc;
    }

    /**
     * Returns -450 for a null record; the zero overrides make doPublish use the record's own
     * opcode and flags.
     */
    public int publish(SpStreamDataRecord rec) {

        if (rec == null) {
            return -450;
        }
        int opCodeOverride = 0;
        int flagOverride = 0;
        return doPublish(rec, opCodeOverride, flagOverride);

    }

    /**
     * Checks the collection and the bulk values, then that every element is a non-null
     * SpStreamDataRecord (-445), before anything is sent. Each record then goes out as its own
     * message, and records may belong to different streams. Field data is checked per record, so a
     * failure stops the loop after the earlier records were already sent.
     */
    public int publish(Collection rec_coll, int optional_OpCodeForBulk, int optional_FlagsForBulk) {
        int rc;
        rc = validatePublishParameters(rec_coll, optional_OpCodeForBulk, optional_FlagsForBulk);
        if (rc != 0) {
            return rc;
        }
        rc = validateElementTypes (rec_coll);

        if (rc == 0) {

            Iterator iter = rec_coll.iterator();
            while (iter.hasNext()) {
                SpStreamDataRecord rec = (SpStreamDataRecord) iter.next();
                rc = doPublish(rec, optional_OpCodeForBulk, optional_FlagsForBulk);
                if (rc != 0) {
                    return rc;
                }
            }
        }
        return rc;
    }

    /**
     * Reserves the block header plus one 4-byte offset per record (20 + 4 × count bytes from byte
     * 0), then writes the block's opcode/flags and record count. The opcode written here is
     * SO_TRANSACTION for envelopes as well; lengths and the gateway header are filled in by
     * doPublishBlock once the block is full.
     */
    private int packGatewayTransactionHeader(int streamId, SpExpandableBuffer eb,
                                             int flags, int blockStreamRecCount) {

        int returnCode = eb.setPosition(GW_TXB_STREAM_OFFSET_ARRAY +
                                        (GW_TXB_BLOCK_COUNT_SIZE * blockStreamRecCount));
        if (returnCode != 0) {
            return returnCode;
        }
        
        int opCodeAndFlags = SpGatewayConstants.SO_TRANSACTION | (flags << 8);
        eb.bb.putShort(GW_TXB_OPCODE_FLAGS_OFFSET, (short) opCodeAndFlags);

        eb.bb.putInt(GW_TXB_BLOCK_COUNT_OFFSET, blockStreamRecCount); 
        return returnCode;

    }



    /**
     * Splits the records into blocks of at most txBufferStreamRecCount and sends each block as
     * soon as it is full, reusing one buffer that send() clears. Example: 10 records with a count
     * of 4 give blocks of 4, 4 and 2. Any failure returns at once, after the earlier blocks were
     * already sent. The count must be positive; the public callers replace 0 with the collection
     * size.
     */
    private int doPublishBlock(int streamId, Collection recs_coll, int opCode, int flags,
                        int txBufferStreamRecCount, boolean isTransaction) {

        int rc = 0;

        // Counts the records not yet packed, decremented after each one; it caps the size of the
        // last block.
        int txBufferRemainder = recs_coll.size();

        Iterator iter = recs_coll.iterator();
        
        boolean ignore_ack = ((flags & SpGatewayConstants.SF_NOACK) > 0);

        int blockStreamRecCount = 0;
        int streamRecNum = 0;  // relative to the block
        int blockCount = 0;
        int totalStreamRecCount = recs_coll.size();
        
        SpExpandableBuffer eb = new SpExpandableBuffer(byteOrder, dateSize,
                                                       INITIAL_TXBUFFER_SIZE,
                                                       TXBUFFER_EXPANSION_INCREMENT);


        for (int curStreamRecNum=0; curStreamRecNum < totalStreamRecCount && iter.hasNext(); curStreamRecNum++) {
            
            // The buffer is empty at the start of each block, so the block header is written from
            // byte 0.
            if (streamRecNum == 0) {

                // If the remaining total stream rec count is smaller, just use that
                if (txBufferStreamRecCount > txBufferRemainder) {
                    blockStreamRecCount = txBufferRemainder;
                }
                else {
                    blockStreamRecCount = totalStreamRecCount - curStreamRecNum;
                    if (blockStreamRecCount > txBufferStreamRecCount) {
                        blockStreamRecCount = txBufferStreamRecCount;
                    }
                }

                // start a new transaction/envelope block
                rc = packGatewayTransactionHeader(streamId, eb, flags, blockStreamRecCount);
                if (rc != 0) {
                    return rc;
                }   
            }
            
            SpStreamDataRecord rec = (SpStreamDataRecord) iter.next();
            // Record offsets in a block are relative to byte 10, where the block header begins;
            // with 2 records the header reserves 28 bytes, and the first record's offset is 18.
            int blockRecStart = eb.bb.position() - GW_HEADER_SIZE;
            // Non-zero bulk opcode and flags replace each record's own, as in single publishes.
            rc = packStreamRecord(rec, eb, opCode, flags);
            if (rc != 0) {
                return rc;
            }
            
            // update the block-relative stream rec offset array
            eb.bb.putInt(GW_TXB_STREAM_OFFSET_ARRAY + (streamRecNum * GW_TXB_BLOCK_COUNT_SIZE), blockRecStart);
            streamRecNum++;
            
            if (streamRecNum == blockStreamRecCount) {

                // Finish the block and send it

                // reset streamRecNum to be relative to the block
                streamRecNum = 0;

                // we've completed the current tx/envelope block
                blockCount++;

                // the block length field holds the length of everything after the gateway header
                eb.bb.putInt(GW_TXB_LENGTH_OFFSET, eb.bb.position() - GW_HEADER_SIZE);

                // final record header detail, set the total record length including the header
                eb.bb.putInt(GW_REC_LENGTH_OFFSET, eb.bb.position());

                // opcode is envelope or transaction
                int innerOpCode;
                // Only the gateway header opcode tells a transaction apart from an envelope.
                if (isTransaction) {
                    innerOpCode = SpGatewayConstants.SO_TRANSACTION;  // OPCODE & FLAGS BITFIELD
                } else {
                    innerOpCode = SpGatewayConstants.SO_ENVELOPE;  // OPCODE & FLAGS BITFIELD
                }
                int opCodeAndFlags = innerOpCode | (flags << 8);
                eb.bb.putShort(GW_OPCODE_FLAGS_OFFSET, (short) opCodeAndFlags);

                // stream id
                eb.bb.putInt(GW_STREAM_ID_OFFSET, streamId);
                
                // send this block buffer to the gateway
                rc = send(eb.bb, ignore_ack);
                if (rc != 0) {
                    return rc;
                }

            }
            txBufferRemainder--;
        }
        return rc;
    }

    /**
     * Publishes the records as transaction blocks, where a buffer count of 0 means one block for
     * the whole collection. All records are validated, and must share one stream (-453), before
     * any block is sent.
     */
    public int publishTransaction(Collection recs_coll, int optional_OpCodeForBulk,
                                  int optional_FlagsForBulk, int optional_txBufferRecCount) {
        
        int rc;
        if (optional_txBufferRecCount == 0 && recs_coll != null) {
            optional_txBufferRecCount = recs_coll.size();
        }

        rc = validateBlockData(recs_coll, optional_OpCodeForBulk, optional_FlagsForBulk, optional_txBufferRecCount);
        if (rc != 0) {
            return rc;
        }

        int streamId = getTransactionStreamId(recs_coll);
        if (streamId < 0) {
            return -454;
        }

        rc = doPublishBlock(streamId, recs_coll, optional_OpCodeForBulk, optional_FlagsForBulk,
                            optional_txBufferRecCount, true);  // publish as transaction
        if (rc != 0) {
            return rc;
        }
        return rc;
    }

    /**
     * Works the same as publishTransaction, except that the blocks carry SO_ENVELOPE in the
     * gateway header.
     */
    public int publishEnvelope(Collection recs_coll, int optional_OpCodeForBulk,
                              int optional_FlagsForBulk, int optional_txBufferRecCount) {
        
        int rc;
        if (optional_txBufferRecCount == 0 && recs_coll != null) {
            optional_txBufferRecCount = recs_coll.size();
        }

        rc = validateBlockData(recs_coll, optional_OpCodeForBulk, optional_FlagsForBulk, optional_txBufferRecCount);
        if (rc != 0) {
            return rc;
        }

        int streamId = getTransactionStreamId(recs_coll);
        if (streamId < 0) {
            return -454;
        }

        rc = doPublishBlock(streamId, recs_coll, optional_OpCodeForBulk, optional_FlagsForBulk,
                            optional_txBufferRecCount, false);  // publish as envelope
        if (rc != 0) {
            return rc;
        }
        return rc;
    }

    /**
     * Checks only the element types; field data is checked later, per record, in doPublish.
     */
    private int validateElementTypes (Collection recs_coll) {
        Iterator iter = recs_coll.iterator();
        int rc;
        while (iter.hasNext()) {
            Object elem = iter.next();
            if (elem == null || !(elem instanceof SpStreamDataRecord)) {
                rc = -445;
                return rc;
            }
        }
        return 0;
    }

    /**
     * Returns the first record's stream id, or -1 for a null or empty collection; the callers have
     * already checked that all records share that id.
     */
    private int getTransactionStreamId (Collection recs_coll){

        if (recs_coll == null || recs_coll.size() == 0) {
            return -1;
        }
        int streamId;
        Iterator iter = recs_coll.iterator();
        if (iter.hasNext()) {
            SpStreamDataRecord rec = (SpStreamDataRecord) iter.next();
            streamId = rec.getStream().getId();
        }
        else {
            streamId = -1;
        }

        return streamId;
    }

    /**
     * Returns the first failure found: a parameter code, -452 for a negative buffer count, -445
     * for a null or foreign element, -453 for a stream that differs from the first record's, or a
     * field-data code. Nothing is sent here, so one bad record rejects the whole set.
     */
    private int validateBlockData(Collection recs_coll, int optional_OpCodeForBulk,
                                  int optional_FlagsForBulk, int optional_txBufferRecCount) {

        int rc = validatePublishParameters(recs_coll, optional_OpCodeForBulk, optional_FlagsForBulk);
        if (rc != 0) {
            return rc;
        }
        
        if (optional_txBufferRecCount < 0) {
            return -452;
        }

        int firstStreamId = -1;
        int nbrOfRecsInSet = 0;

        Iterator iter = recs_coll.iterator();

        while (iter.hasNext()) {
            Object elem = iter.next();
            if (elem == null || !(elem instanceof SpStreamDataRecord)) {
                rc = -445;
                return rc;
            }
            SpStreamDataRecord rec = (SpStreamDataRecord) elem;
            if (nbrOfRecsInSet == 0) {
                firstStreamId = rec.getStream().getId();
            }
            else if (firstStreamId != rec.getStream().getId()) {
                rc = -453;
                return rc;
            }
            rc = SpStreamDataRecordBaseImpl.validateFieldData(rec.getStream(), rec.getFieldData());
            if (rc != 0) {
                return rc;
            }
            nbrOfRecsInSet++;
        }

        return 0;
    }

    /**
     * Null and empty collections both give -451; any non-zero result from the opcode or flags
     * check becomes -448 or -449.
     */
    private int validatePublishParameters(Collection recs_coll, int optional_OpCodeForBulk,
                                  int optional_FlagsForBulk) {
        int rc;

        if (recs_coll == null) {
            return -451;
        }

        if (recs_coll.size() == 0) {
            return -451;
        }

        rc = SpStreamDataRecordBaseImpl.validateOpCode(optional_OpCodeForBulk);
        if (rc != 0) {
            return -448;
        }

        rc = SpStreamDataRecordBaseImpl.validateFlags(optional_FlagsForBulk);
        if (rc != 0) {
            return -449;
        }

        return 0;
    }

    /**
     * Returns -200 after platform shutdown, or -446 when not started. isStarted is cleared only on
     * a clean close; after -447 the connection is already dropped, so a second stop() returns 0.
     */
    public synchronized int stop() {
        int rc;
        if (isPlatformShutdown) {
            return -200;
        } else if (!isStarted) {
            return -446;
        }
        rc = closeGatewayCommunicator();
        if (rc == 0) {
            isStarted = false;
        }
        return rc;
    }

    /**
     * Creates and starts a communicator, then authenticates by session id when workspace, project
     * and session id are all set, and with the platform parameters otherwise. It then sends the
     * connection name and any finalizer action. It returns null after stopping the communicator
     * when authentication is refused or any I/O error occurs.
     */
    private SpGatewayCommunicatorCommon openGatewayCommunicator() {
        
        boolean bigEndian = platform.isBigEndian();
        String host = platform.getGatewayHost();
        int port = platform.getGatewayPort();
        boolean encrypt = platform.isEncrypted();
        String workspaceName = platform.getWorkspaceName();
        String projectName = platform.getProjectName();
        String sessionId = platform.getSessionId();

        SpGatewayCommunicatorCommon rv = null;

        rv = SpGatewayCommunicatorFactory.create(bigEndian, host, port, encrypt);

        SpGatewayReturnInfo spGatewayReturnInfo;

        try {
            rv.start();

            if (workspaceName !=  null && projectName != null && sessionId != null) {
                spGatewayReturnInfo = SpGatewayUtilities.sendClusterAuthenticationMessage(rv, byteOrder, sessionId);
            }
            else {
                spGatewayReturnInfo = SpGatewayUtilities.sendAuthenticationMessage(rv, byteOrder, platform.getParms());
            }

            if (!spGatewayReturnInfo.isSuccess()) {
                rv.stop();
                return null;
            }

            // A name set on this publication takes precedence over the platform's; with neither
            // set, no name is sent.
            String connName = this.getConnectionName();
            if ((connName == null) && (getConnectionName() == null))
                connName = this.platform.getConnectionName();
            if (connName != null)
                SpGatewayUtilities.sendConnectionName(rv, byteOrder, connName);

            if (finalizer.action != null) {

                SpGatewayUtilities.sendFinalizer(rv, byteOrder, finalizer.timeout, finalizer.action,finalizer.spStatus);
            }

        }
        catch (IOException ioe) {
            try {
                rv.stop();
            } catch (IOException e) {
                // the communicator is dropped either way
            }
            rv = null;
        }

        return rv;
    }

    /**
     * With no connection open this does nothing and returns 0; a failing stop still drops the
     * connection and returns -447.
     */
    private int closeGatewayCommunicator() {
        int rc;
        try {
            if (gateway != null) {
                gateway.stop();
                gateway = null;
            }
            rc = 0;
        } catch (IOException ioe) {
            gateway = null;
            rc = -447;
        }
        return rc;
    }

    /**
     * The defaults mean no finalizer action, no exit on timeout and no exit on close.
     */
    private class Finalizer {
        int timeout;
        String action;
        boolean exitOnTimeout;
        boolean exitOnClose;
        SpPlatformStatus spStatus;

        Finalizer() {
            timeout = 0;
            action = null;
            exitOnTimeout = false;
            exitOnClose = false;
            spStatus = null;
        }
    }
}

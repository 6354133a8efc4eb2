/*
 * Numeric codes for the gateway protocol, gathered in one class that cannot be instantiated:
 * return codes, op codes on the wire, record op codes and flags, socket results and record
 * positions. Groups reuse small numbers; for example, 0 and 1 appear as GWRC, GWSOCKET, SO_ and
 * SF_ values. A value therefore has meaning only together with the group it is read against.
 */
package com.dorvovia.pubsub;

public final class SpGatewayConstants
{
    // TCP/IP Constants
    public static final byte GWRC_SUCCESS = 0;
    /**
     * A byte-typed success and failure pair; GWSOCKET_SUCCESS and GWSOCKET_FAILURE below carry the
     * same 0 and 1 as ints.
     */
    public static final byte GWRC_FAILURE = 1;

    /**
     * Second-level codes are long and start at 2, above the byte GWRC values; the numbering skips
     * 6 and 7.
     */
    public static final long GWRC2_NOERROR = 2;
    public static final long GWRC2_UNIMPLEMENTED = 3;
    public static final long GWRC2_UNKNOWN = 4;

    public static final long GWRC2_STREAMINJECT = 5;
    public static final long GWRC2_BADSUBSCRIBE = 8;

    public static final long GWRC2_BADCREDENTIALS = 9;
    public static final long GWRC2_AUTHENTICATEMISSING = 10;
    public static final long GWRC2_SSLNOCONTEXT = 11;
    public static final long GWRC2_BADSQLSUBSCRIBE = 12;
    public static final long GWRC2_BADEXIT = 13;
    public static final long GWRC2_BADFINALIZER = 14;

    // Gateway OpCodes on the wire
    public static final int GWOP_SEND_STREAM_EXIT = 67;
    public static final int GWOP_SYNC_BASE_STREAMS = 68;
    public static final int GWOP_AUTHENTICATE_CLIENT = 69;
    public static final int GWOP_REQUEST_SSL_MODE = 70;
    public static final int GWOP_AUTHENTICATE_CLIENT_RSA = 71;
    public static final int GWOP_AUTHENTICATE_CLIENT_KERBV5 = 72;
    public static final int GWOP_AUTHENTICATE_CLIENT_SESSION = 73;

    public static final int GWOP_SUBSCRIBE_TO_STREAM = 128;
    public static final int GWOP_SUBSCRIBE_HEARTBEAT = 129;
    public static final int GWOP_SUBSCRIBE_SQL = 130;
    public static final int GWOP_SET_CONNECTION_NAME = 131;
    public static final int GWOP_PUBLISH_HANDLE_STALE = 132;
    public static final int GWOP_PUBLISH_HEARTBEAT = 133;
    public static final int GWOP_EXIT_ON_DROP = 134;
    public static final int GWOP_EXIT_NO_BEAT = 135;
    public static final int GWOP_SUBSCRIBE_BUFFER_MAX = 136;
    public static final int GWOP_SUBSCRIBE_BASEDRAIN_TIMEOUT = 137;

    /**
     * These match the SpSubscriptionEvent EVID_GATEWAY_* ids number for number, except 196, which
     * has no event id there.
     */
    public static final int GWOP_EXP_START_SYNC = 194;
    public static final int GWOP_EXP_END_SYNC = 195;
    public static final int GWOP_EXP_TRANS = 196;
    public static final int GWOP_EXP_STREAM_EXIT = 197;
    public static final int GWOP_EXP_WIPEOUT = 198;
    public static final int GWOP_EXP_DATALOST = 199;

    // "SO_" constants
    public static final int SO_NOOP = 0;
    /**
     * Record op codes are odd numbers after SO_NOOP's 0, and SO_ENVELOPE jumps from 9 to 15.
     */
    public static final int SO_INSERT = 1;
    public static final int SO_UPDATE = 3;
    public static final int SO_DELETE = 5;
    public static final int SO_UPSERT = 7;
    public static final int SO_TRANSACTION = 9;
    public static final int SO_ENVELOPE = 15;

    /**
     * Record flags are bit values, so they combine with OR: SF_SHINE | SF_NOACK is 0x5, while
     * SF_NULLFLAG adds no bit.
     */
    public static final int SF_NULLFLAG = 0x0;
    public static final int SF_SHINE = 0x1;
    public static final int SF_NOACK = 0x4;

    // Other Constants
    public static final int GWSOCKET_SUCCESS = 0;
    public static final int GWSOCKET_FAILURE = 1;

    /**
     * Size sits at 0 and flag and op code at 4, while the column and block positions share the
     * value 6, so only context tells those two apart.
     */
    public static final int SR_SIZE_POS = 0;
    public static final int SR_FLAG_OPCODE_POS = 4;
    public static final int SR_COLUMN_POS = 6;
    public static final int SR_BLOCK_POS = 6;

    /**
     * The private constructor keeps the class from being instantiated, so only its static
     * constants are used.
     */
    private SpGatewayConstants()
    {

    }
}

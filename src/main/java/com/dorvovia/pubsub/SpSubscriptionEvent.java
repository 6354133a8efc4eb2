/*
 * Event delivered by a subscription: a type, an id with a readable name, the stream id and op code
 * involved, and a Collection of data. Types 1, 3 and 5 mirror the subscription delivery types, and
 * 100 marks system events.
 */
package com.dorvovia.pubsub;

import java.util.Collection;

public interface SpSubscriptionEvent
{
    /**
     * getStreamId results can be compared against this -1 value.
     */
    public static final int EV_EMPTY_STREAM_ID = -1;

    public static final int EVTYPE_PARSED_DATA = 1;
    public static final int EVTYPE_BINARY_DATA = 3;
    public static final int EVTYPE_STREAM_OPCODE_DATA = 5;

    public static final int EVTYPE_SYSTEM = 100;

    /**
     * 194, 195, 197, 198 and 199 equal the GWOP_EXP_* op codes in SpGatewayConstants, so a gateway
     * op code serves as its event id unchanged. 196 has no event id.
     */
    public static final int EVID_GATEWAY_SYNC_START = 194;
    public static final int EVID_GATEWAY_SYNC_END = 195;

    public static final int EVID_GATEWAY_STREAM_EXIT = 197;
    public static final int EVID_GATEWAY_WIPEOUT = 198;
    public static final int EVID_GATEWAY_DATALOST = 199;

    /**
     * Ids are grouped by thousands: 1000 for binary data, 2000s for parsed field data, and 3000s
     * for communicator, shutdown, parsing and hot-spare events.
     */
    public static final int EVID_BINARY_DATA = 1000;

    public static final int EVID_PARSED_FIELD_DATA = 2000;
    public static final int EVID_PARSED_PARTIAL_FIELD_DATA = 2001;

    public static final int EVID_COMMUNICATOR_HALTED = 3000;
    public static final int EVID_PLATFORM_SHUTDOWN = 3100;
    /**
     * Parsing errors take 3200 to 3204 and hot-spare switch-over states take 3300 to 3302, so a
     * range check separates them.
     */
    public static final int EVID_PARSING_ERROR = 3200;
    public static final int EVID_UNKNOWN_PARSING_ERROR = 3201;
    public static final int EVID_READ_STREAM_RECORD_ERROR = 3202;
    public static final int EVID_BAD_RECORD_LENGTH_ERROR = 3203;
    public static final int EVID_BAD_GATEWAY_OP_CODE_ERROR = 3204;

    public static final int EVID_HOT_SPARE_SWITCH_OVER_INITIATED = 3300;
    public static final int EVID_HOT_SPARE_SWITCH_OVER_SUCCEEDED = 3301;
    public static final int EVID_HOT_SPARE_SWITCH_OVER_FAILED = 3302;

    public String getSubName();
    public int getType();
    public String getTypeName();

    public int getId();
    public String getIdName();

    public int getStreamId();
    public int getStreamOpCode();
    public Collection getData();
}

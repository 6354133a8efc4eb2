/*
 * Wraps each raw packet, unparsed, in one binary-data event, so observers get the gateway bytes as
 * delivered. The projection stream is ignored because nothing is decoded.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpParserReturnInfo;
import com.dorvovia.pubsub.SpStreamProjection;
import com.dorvovia.pubsub.SpSubscriptionEvent;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Vector;

class SpSubscriptionParserBinaryImpl implements SpSubscriptionParser {

    private String subId;

    SpSubscriptionParserBinaryImpl(String subId) {
        this.subId = subId;
    }

    /**
     * No definition is needed, so the stream is not kept.
     */
    public void setProjectionStream(SpStreamProjection stream) {
    }

    public SpParserReturnInfo parse(
        Collection events,
        int streamId,
        ByteBuffer packet)
    {
        // The caller's ByteBuffer object itself is the only row, so its position and contents are
        // whatever the caller leaves.
        Collection rows = new Vector();
        rows.add(packet);
        events.add(
            new SpSubscriptionEventBaseImpl(
                 subId,
                 SpSubscriptionEvent.EVTYPE_BINARY_DATA,
                 SpSubscriptionEvent.EVID_BINARY_DATA,
                 streamId,
                 0,
                 rows));
        // Always reports success, and each call adds exactly one event.
        return SpParserReturnInfoBaseImpl.PARSER_RETURN_SUCCESS;
    }

}

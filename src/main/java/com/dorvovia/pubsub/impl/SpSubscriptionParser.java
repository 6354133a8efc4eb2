/*
 * Contract for turning one received packet for a stream into events appended to a collection the
 * caller supplies, with setProjectionStream giving a projection definition to parsers that use
 * one.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpParserReturnInfo;
import com.dorvovia.pubsub.SpStreamProjection;

import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * Interface for Subscription packet parsers.
 */
interface SpSubscriptionParser {
    void setProjectionStream(SpStreamProjection stream);
    SpParserReturnInfo parse(Collection events, int streamId, ByteBuffer packet);
}

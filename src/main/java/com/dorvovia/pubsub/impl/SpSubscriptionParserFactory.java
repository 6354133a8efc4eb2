/*
 * Chooses the parser for a subscription's delivery type: field-data parsing with or without stream
 * op codes, or binary pass-through.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpSubscriptionCommon;

class SpSubscriptionParserFactory {
    
    /**
     * A null platform or an unrecognized delivery type yields null; serviceType reaches only the
     * field-data parser.
     */
    public static SpSubscriptionParser create(SpPlatform platform, String subId, int deliveryType, int serviceType) {
        if(platform == null) {
            return null;
        }
        SpSubscriptionParser parser = null;
        
        if(deliveryType == SpSubscriptionCommon.DELIVER_STREAM_OPCODES) {
            return new SpSubscriptionParserFieldDataImpl(platform, subId, true, serviceType);
        } else if(deliveryType == SpSubscriptionCommon.DELIVER_PARSED) {
            return new SpSubscriptionParserFieldDataImpl(platform, subId, false, serviceType);
        } else if(deliveryType == SpSubscriptionCommon.DELIVER_BINARY) {
            return new SpSubscriptionParserBinaryImpl(subId);
        }
        return parser;  
    }
}

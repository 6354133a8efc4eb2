package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPlatform;

class SpSubscriptionParserFactory {
    
    public static SpSubscriptionParser create(SpPlatform platform, String subId, int deliveryType, int opt) {
        if(platform == null) {
            return null;
        }
        SpSubscriptionParser parser = null;
        
        // Types 5 and 1 both use the field-data parser and differ only in its boolean argument. A
        // null platform or any other type yields null.
        if(deliveryType == 5) {
            return new SpSubscriptionParserFieldDataImpl(platform, subId, true, opt);
        } else if(deliveryType == 1) {
            return new SpSubscriptionParserFieldDataImpl(platform, subId, false, opt);
        } else if(deliveryType == 3) {
            return new SpSubscriptionParserBinaryImpl(subId);
        }
        return parser;  
    }
}

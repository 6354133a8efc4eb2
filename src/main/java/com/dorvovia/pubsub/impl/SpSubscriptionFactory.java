/*
 * Builds subscriptions after shared argument checks, recording any failure code in the caller's
 * status object and returning null. The SQL variant also checks the query and runs
 * loadDynamicStream, so a projection subscription is returned only once its stream definition has
 * been read from the gateway.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpSubscriptionCommon;

class SpSubscriptionFactory {
    
    private SpSubscriptionFactory () {
    }

    /**
     * The status is cleared first so a success leaves no old error; checks run in order with codes
     * -310 to -313, and the method returns -1 with the code stored in the status.
     */
    private static int commonCreateSubValidation (
        SpPlatformBaseImpl platform,
        String name,
        int flags,
        int deliveryType,
        SpPlatformStatus pStatus)
    {
        pStatus.clear();
        
        if (platform == null) {
            pStatus.setErrorCode(-310);
            return -1;
        }
        
        if (name == null) {
            pStatus.setErrorCode(-311);
            return -1;
        }
        
        if (!isValidFlags(flags)) {
            pStatus.setErrorCode(-312);
            return -1;
        }
        
        if (!isValidDeliveryType(deliveryType)) {
            pStatus.setErrorCode(-313);
            return -1;
        }
        
        return 0;
    }

    static SpSubscriptionBaseImpl create (
        SpPlatformBaseImpl platform,
        String name,
        int flags,
        int deliveryType,
        SpPlatformStatus pStatus)
    {
        int ret = commonCreateSubValidation(platform, name, flags, deliveryType, pStatus);
        if (ret != 0) {
            return null;
        }
        SpSubscriptionBaseImpl sub =
            new SpSubscriptionBaseImpl(platform, name, flags, deliveryType);
        return sub;
    }

    static SpSubscriptionBaseImpl create (
        SpPlatformBaseImpl platform,
        String name,
        int flags,
        int deliveryType,
        String sqlQuery,
        SpPlatformStatus pStatus)
    {
        SpSubscriptionBaseImpl sub = null;
        int rc;
        
        rc = commonCreateSubValidation(platform, name, flags, deliveryType, pStatus);
        if (rc != 0) {
            return sub;
        }
        
        // Only null or empty queries are rejected with -314; a query of spaces passes here.
        if (!isValidSqlQuery(sqlQuery)) {
            pStatus.setErrorCode(-314);
            return sub;
        }

        sub = new SpSubscriptionBaseImpl(platform, name, flags, deliveryType, sqlQuery);
        // A load failure code (-323, -315, -316 or -317) is copied into the status and the built
        // object is dropped.
        rc = sub.loadDynamicStream();
        if (rc != 0) {
            pStatus.setErrorCode(rc);
            return null;
        }
        return sub;        
    }
    
    private static boolean isValidSqlQuery(String sqlQuery) {
        boolean okay = true;
        if(sqlQuery == null) {
            okay = false;
        } else if(sqlQuery.length() == 0) {
            okay = false;
        }
        return okay;
    }
    
    /**
     * Accepts 0 to 107 with bit value 4 clear; for example 3 passes, while 5 (5 & 4 = 4) and 108
     * fail.
     */
    private static boolean isValidFlags(int flags) {
        if((flags < 0) ||
           (flags > 107) ||
           (flags & 4) != 0)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Only the three delivery constants pass; package-visible, so other classes in the package can
     * use the same check.
     */
    static boolean isValidDeliveryType(int deliveryType) {
        if(deliveryType != SpSubscriptionCommon.DELIVER_PARSED &&
            deliveryType != SpSubscriptionCommon.DELIVER_BINARY &&
            deliveryType != SpSubscriptionCommon.DELIVER_STREAM_OPCODES)
        {
            return false;
        }
        return true;
    }

}

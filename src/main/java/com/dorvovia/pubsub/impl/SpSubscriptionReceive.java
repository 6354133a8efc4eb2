/*
 * Base for a receiver loop that pulls subscription messages from a gateway communicator; the
 * controlling thread and the communicator are set after construction, and the communicator can be
 * replaced.
 */
package com.dorvovia.pubsub.impl;

//*********************************
abstract class SpSubscriptionReceive
{
    protected SpGatewayCommunicator
        myCommunicator = null  ;

    protected SpSubscriptionThread
        spThread ;


    //**************************************************
    abstract int receiveSubscriptionMessages() ;

    
    
    // *********************************************************
    protected void setSubscriptionThread(SpSubscriptionThread s)
    {
        // The receiver polls this thread's running flag to decide when to stop.
        this.spThread = s ;
    }


    // *****************************************************************
    /**
     *  Called to refresh the gateway communicator reference, for example,
     *   upon connecting to a hot spare
     * 
     */
    protected void refreshGatewayCommunicator(SpGatewayCommunicator gc)
    {
        myCommunicator = gc ;
    }

    
}

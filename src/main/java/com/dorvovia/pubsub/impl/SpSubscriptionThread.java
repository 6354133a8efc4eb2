package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpSubscriptionEvent;

import java.util.Vector;

//****************************************************
/** 
 * The Gateway sends messages back to the client when an Subscription event such as 
 * a Data Record, Heartbeat, Clear, etc has occurred.
 * 
 * This object is used to represent the  
 * Listener thread that receives and processes 
 * the responses and notifies the appropriate
 * User event Listeners.
 * 
 */
class SpSubscriptionThread extends Thread
{
    private SpSubscriptionBaseImpl
        spSub = null ;

    // should this thread be running?...
    //
    private boolean
        myRunning = false ;
    
    // should this thread shutdown?
    //
    private boolean
        myStopRunningFlag = false ;

    private SpSubscriptionReceive
        spReceive ;



    // ******************************************
    SpSubscriptionThread(SpSubscriptionBaseImpl s)
    {
        this.spSub = s ;

        // Streaming subscriber.
        this.spReceive = 
            new SpSubscriptionReceiveStreamBaseImpl(
                this.spSub) ;

    }




    // **************************************************
    private void sendHotSpareSwitchOverNotification(int eventId)
    {
        Vector events = new Vector();
        events.add(
            new SpSubscriptionEventBaseImpl(
                this.spSub.getName(),
                SpSubscriptionEvent.EVTYPE_SYSTEM, 
                eventId));

        this.spSub.notifyAllListeners(events) ;
    }


    // ******************************************
    private int restartOnHotSpare()
    {
        // set running to true...
        //
        this.setRunning(true) ;

        int ec = this.spSub.connectToHotSpare() ;

        if (0 == ec) 
        {
            ec = this.spSub.restartOnHotSpare() ;

            if (0 == ec) 
            {
                // ******************************************
                //
                // If we've got here, then we've 
                // successfully switched over
                //
                // ******************************************
                // 
                // Obtain the new gateway communicator obtained by the
                // hot spare connection; capture it in the receiver... 
                //
                this.spReceive.refreshGatewayCommunicator(
                    this.spSub.getGatewayCommunicator()) ;
            }
        }

        return(ec) ;
    }


    // ****************************
    //
    @Override
    public void run()
    {
        try 
        {
            this.setRunning(true) ;
            this.setStopRunningFlag(false) ;

            // complete hand over - set the call back thread, so
            // the receiver can check whether it should keep running.
            //
            this.spReceive.setSubscriptionThread(this) ;
    
    
            // any data that comes back will be pushed to target listeners
            // by the lower level objects containing the logic to do this !!
            //
            // may return while running... if it ran from beginning to end
            // unencumbered.
            //
            this.spReceive.receiveSubscriptionMessages() ;
    
            while (!this.getStopRunningFlag() && this.spSub.isHotSpareMode()) 
            {
                sendHotSpareSwitchOverNotification(SpSubscriptionEvent.EVID_HOT_SPARE_SWITCH_OVER_INITIATED) ;
    
                if (0 != restartOnHotSpare())
                {   
                    sendHotSpareSwitchOverNotification(SpSubscriptionEvent.EVID_HOT_SPARE_SWITCH_OVER_FAILED) ;
                    break ;
                }
                else
                {
                    sendHotSpareSwitchOverNotification(SpSubscriptionEvent.EVID_HOT_SPARE_SWITCH_OVER_SUCCEEDED) ;
                }
    
                this.spReceive.receiveSubscriptionMessages() ;
            }
        } 
        catch (Exception e) 
        {
            this.setRunning(false) ;
            sendHotSpareSwitchOverNotification(SpSubscriptionEvent.EVID_COMMUNICATOR_HALTED) ;
        }
        
    }

    
    
    //***********************************************
    public synchronized void kill() 
    {
        myRunning = false ;
        
        // this sets the listener thread to end, regardless
        // if they're in the middle of a call or not.
        //
        myStopRunningFlag = true ;
    }


    
    
    //*************************************************************
    public synchronized void setRunning(boolean b) 
    {
        myRunning = b ;
    }



    // ***************************************************
    public synchronized boolean getRunning() 
    {
        return myRunning ;
    }
    
    
    //***********************************************
    //
    public synchronized void setStopRunningFlag(boolean b) 
    {
        myStopRunningFlag = b ;
    }



    // ***************************************************
    //
    public synchronized boolean getStopRunningFlag() 
    {
        return myStopRunningFlag ;
    }
}

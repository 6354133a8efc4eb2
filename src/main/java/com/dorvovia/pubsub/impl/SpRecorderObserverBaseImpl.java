/*
 * Receives batches of subscription events and passes each binary stream-data block to the recorder
 * file set through setRecorderFile, stamped with the current wall-clock time and its stream id;
 * other event kinds are passed over.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpObserver;
import com.dorvovia.pubsub.SpSubscriptionEvent;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Observer to be used to record data as and when notified.
 */

public class SpRecorderObserverBaseImpl implements SpObserver {

    private String name;
    private SpRecorderFileBaseImpl recorderFile;

    public SpRecorderObserverBaseImpl (String name) {
        super();
        this.name = name;
    }

    // Returns the name of the observer
    public String getName() {
        return name;
    }

    // Records the data events among the notified events.
    public void notify(Collection events) {
    SpSubscriptionEvent event = null;

       // A null batch is reported on standard output and ignored.
       if (events == null) {System.out.println("BAD EVENTS DETECTED IN RecorderObserver<"+getName()+">"); return;}

        Iterator it = events.iterator();

        while (it.hasNext()) {
            event = (SpSubscriptionEvent)it.next();
            switch (event.getType()) {

                case SpSubscriptionEvent.EVTYPE_BINARY_DATA:
                    // Only this id is recorded; the gateway sync, stream-exit and wipeout ids, and
                    // the platform shutdown case below, fall into empty branches and have no
                    // effect.
                    if (event.getId() == SpSubscriptionEvent.EVID_BINARY_DATA) // stream data
                        recordBinaryData(event);
                    else if (event.getId() == SpSubscriptionEvent.EVID_GATEWAY_SYNC_START || event.getId() == SpSubscriptionEvent.EVID_GATEWAY_SYNC_END || event.getId() == SpSubscriptionEvent.EVID_GATEWAY_STREAM_EXIT || event.getId() == SpSubscriptionEvent.EVID_GATEWAY_WIPEOUT) {
                    }
                    break;

                case SpSubscriptionEvent.EVTYPE_SYSTEM:
                    if (event.getId() == SpSubscriptionEvent.EVID_PLATFORM_SHUTDOWN) {
                    }
                    break;

                default:
                    break;
            }
        } // while
    }

    /**
     * Must be set before data arrives, because recordBinaryData writes through recorderFile with no
     * null check.
     */
    synchronized void setRecorderFile(SpRecorderFileBaseImpl recorderFile) {
        this.recorderFile = recorderFile;
    }

    private void recordBinaryData(SpSubscriptionEvent event){
    ByteBuffer data;

    if (event == null) return;

        Collection dataColl = event.getData();
        if (dataColl != null) {
        // Only a Vector payload is handled, and only its first element is taken as the data block;
        // other collection types are ignored.
        if ((dataColl instanceof Vector)) {
                data = (ByteBuffer)((Vector)dataColl).elementAt(0);
                // Record info
            long timestamp = System.currentTimeMillis();
            int streamId = event.getStreamId();
                // Locks the same monitor as setRecorderFile, so the file reference cannot be
                // swapped during a write; writeBinaryRecord also synchronizes on the file object
                // itself.
                synchronized(this) { // lets be safe
                    recorderFile.writeBinaryRecord (timestamp, streamId, data);
                 }
            }
        }
    }
}

package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpRecorder;

import java.nio.ByteOrder;
import java.util.Collection;

/**
 * This class records Pub/Sub data to a binary file. On start(), it opens the
 * recorder file, writes its header and starts a subscription whose observer
 * writes the received records using an instance of SpRecorderFileBaseImpl.
 */
class SpRecorderBaseImpl implements SpRecorder {

    private SpPlatformBaseImpl      platform = null;
    private String                  name = null;
    private String                  fileName = null;
    private boolean                 isStarted = false;
    private Collection              streamNames;
    private SpSubscriptionBaseImpl  spSub;
    private SpRecorderObserverBaseImpl spObserver;
    private SpRecorderFileBaseImpl  recorderFile = null;
    private ByteOrder               byteOrder;
    private long                    maxNumRecords;

    /**
    * This is a package visible constructor only.
    */

    SpRecorderBaseImpl(SpPlatformBaseImpl platform,
                           String name,
                           String fileName,
                           Collection streamNames,
                           SpSubscriptionBaseImpl spSub,
                           SpRecorderObserverBaseImpl spObserver,
                           ByteOrder byteOrder,
                           long maxNumRecords) {
        this.platform = platform;
        this.name = name;
        this.fileName = fileName;
        this.streamNames = streamNames;
        this.spSub = spSub;
        this.spObserver = spObserver;
        this.byteOrder = byteOrder;
        this.maxNumRecords = maxNumRecords;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns -681 if already started. The file is opened and its header written before the
     * subscription starts, and the observer is handed the file first, so received records have a
     * file to go to. On any failure isStarted stays false, and a file already opened is closed.
     */
    public synchronized int start() {

        int rc = 0;

        if (isStarted) {
            return -681;
        }

        recorderFile = new SpRecorderFileBaseImpl(platform, fileName, byteOrder, maxNumRecords);
        if ((rc = recorderFile.open()) != 0) {
            return rc;
        }
        
        // Write the header

        if ((rc = recorderFile.writeHeader(streamNames)) != 0) {
            recorderFile.close();
            return rc;
        }
        
        spObserver.setRecorderFile(recorderFile);
        
        // start the subscription, recorder file writes will start
        
        rc = spSub.start();
        if (rc != 0) {
            recorderFile.close();
            return rc;
        }
        
        isStarted = true;
        return 0;
    }

    /**
     * Returns 0 before the first start. After stop() it still reports the last file's count,
     * because recorderFile is kept.
     */
    public synchronized long getRecordCount() {
        if (recorderFile != null) {
            return recorderFile.getNumRecordsRecorded();
        }
        else {
            return 0;
        }
    }
    
    /**
     * Returns -682 if not started. The subscription is stopped before the file is closed. The file
     * is closed even when stopping the subscription fails, and the subscription's code is
     * returned.
     */
    public synchronized int stop() {
        
        int rc = 0;
   
        if (!isStarted) {
            return -682;
        }
        rc = spSub.stop();
        recorderFile.close();
        isStarted = false;
        return rc;
    }
}

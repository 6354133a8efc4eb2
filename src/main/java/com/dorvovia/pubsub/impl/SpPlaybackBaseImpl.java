package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPlayback;

import java.nio.ByteOrder;

class SpPlaybackBaseImpl implements SpPlayback {
	/**< handle to the platform */
	private SpPlatformBaseImpl platform = null;
	/**< name of the playback */ 
	private String name = null;
	/**< named file from which to playback records */
	private String fileName = null;
	/**< true while playback is running */
	private boolean isStarted = false;
	/**< if true upserts are sent as SP upserts instead of updates */
	private boolean sendUpsert = true;
	/**< file that handles recorded input files */
	private SpPlaybackFileBaseImpl playbackFile = null;
	
	private long maxNumRecords; ///< max number of records to playback
	private long numRecordsPlayedBack; ///< number of records played back.  May hold the values of running or last previous playback.
	private int  percentPlayedBack; ///< percent played back
	private double timeScaleRate; ///< the time scale rate
	
	SpPublicationBaseImpl spPub; ///< SP Publication object to send results
	SpPlaybackThread playbackThread;  ///< playback thread 
	
	SpPlaybackBaseImpl(SpPlatformBaseImpl platform, String name, String fileName, double timeScaleRate, long maxNumRecords) {
		this.platform = platform;
		this.name = name;
		this.fileName = fileName;
		this.maxNumRecords = maxNumRecords;
		this.timeScaleRate = timeScaleRate;
	}
	
	/**
     * Get the unique identifier for the playback object.
     * @return attribute specified during create
     */
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * playbackFile is assigned only in okayToStart, so this throws NullPointerException before the
	 * first start attempt.
	 */
	public ByteOrder getByteOrder() { return playbackFile.getByteOrder(); }
	
	@Override
	synchronized
	public void setTimeScaleRate(double timeScaleRate) {
		this.timeScaleRate = timeScaleRate;
		// While running, the new rate is pushed to the thread; otherwise it is only stored.
		if(isStarted && playbackThread!=null) {
			playbackThread.setTimeScaleRate(this.timeScaleRate);
		}
	}
	
	@Override
	synchronized
	public double getTimeScaleRate() {
		return timeScaleRate;
	}
	
	/**
     * Get the flag that indicates if upserts are to be sent.
     * @return boolean true if upserts are to be sent, false otherwise
	 */
	@Override
	public boolean getSendUpsert() {
		return sendUpsert;
	}

	/**
     * Set a flag to indicate if upserts are to be sent.
     * @param sendUpsert true to send upserts, false otherwise
	 */
	@Override
	public void setSendUpsert(boolean sendUpsert) {
		this.sendUpsert = sendUpsert;
	}
	
	/**
	 * Check if it's okay to start playback.
	 * @return 0 if okay to start, otherwise an error code.     
	 */
	private int okayToStart() {
		int result;
		
		// The checks run in order, so the file is opened only once the platform is connected and
		// no playback is running.
		if (platform.isConnected() == false) {
			return -200;
		}
		if (isStarted) {
			// only one playback at a time!
			return -640;
		}
		
		// Open the file; a failure after the open closes it again
		playbackFile = new SpPlaybackFileBaseImpl(fileName, sendUpsert);
		if ((result = playbackFile.open()) != 0) {
			return result;
		}
		if ((result = playbackFile.readHeader()) != 0) {
			playbackFile.close();
			return result;
		}
		
		if ((result = playbackFile.mapStreams(platform)) != 0) {
			playbackFile.close();
			return result;
		}
		
		// If byte orders are different, fail - not supported
		if( playbackFile.getByteOrder() != (platform.isBigEndian() 
				? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN) ) {
			playbackFile.close();
			return -641;
		}
		
		return 0;
	}
	
	/**
     * Start the playback.
     * @return     0 on success, otherwise a negative error code.
	 */
	@Override
	synchronized
	public int start(){
		int result;

		if ((result = okayToStart()) != 0) {
			return result;
		}
		// The counters are reset only here, so after stop they keep the last run's values until
		// the next start.
		numRecordsPlayedBack = 0L;
		percentPlayedBack = 0;
		//  Create Publication object where to send records during playback
		spPub = new SpPublicationBaseImpl(platform, "PlaybackPub_1"); 
		// If the publication fails to start, the file is closed, its code is returned and
		// isStarted stays false.
		if ((result = spPub.start()) != 0) {
			playbackFile.close();
			return result;
		}
		playbackThread = new SpPlaybackThread(this);
		playbackThread.start();
		// isStarted is set only after the thread has started, so stop refuses with -642 until a
		// start succeeds.
		isStarted = true;
		return 0;
	}
	
	/**
	 * Get number of records done -- may be temporary state, or final state
     * @return records done 			
	 */
	@Override
	synchronized
	public long getNumRecordsPlayedBack(){
		return numRecordsPlayedBack;
	}
	
	/**
	 * Get percent of records done --  may be temporary state, or final state
	 *   @return percent complete 	
	 */
	@Override
	synchronized
	public int getPercentPlayedBack(){
		return percentPlayedBack;
	}
	
	/**
	 * This is called from the playback thread. Synchronizing it and the getters makes readers see
	 * the latest count.
	 */
	synchronized
	void recordPlayedBackSuccessfully(long numRecordsPlayedBack) {
		this.numRecordsPlayedBack = numRecordsPlayedBack;
	}
	
	synchronized
	void percentPlayedBackSuccessfully(int percent) {
		this.percentPlayedBack = percent;
	}
	
	/**
	 * stop playback
     * @return 0, or a negative error code if playback is not started
	 */
	@Override
	synchronized
	public int stop(){
		if (!isStarted)
			return -642;
		// The thread is stopped before the publication and the file are closed, so it does not
		// send on a stopped publication or read a closed file.
		closePlaybackThread();
		if (spPub != null) {
			spPub.stop();
			spPub = null;
		}
		playbackFile.close();
		isStarted = false;
		return 0;
	}
	
    SpPlaybackFileBaseImpl getPlaybackFile() { return playbackFile; }
	SpPublicationBaseImpl getPublicationObject() { return spPub; }
	long getMaxNumRecords() { return maxNumRecords; }
	
	
    //================================================================================
    /**
     *  Used internally to close playback thread.
    */   
    private int closePlaybackThread() {
	    if (playbackThread != null) {
	    	// kill comes first, then interrupt wakes a thread blocked in sleep or wait. Waiting on
	    	// this (not join) frees the lock the thread takes to report its progress. The wait
	    	// lasts at most 10000 ms, and the reference is dropped even if the thread is still alive.
	    	playbackThread.kill();
		    	playbackThread.interrupt();
	    		try {
					for (int i = 0; i < 1000 && playbackThread.isAlive(); i++) wait(10); // wait 10 seconds for death
				} catch (InterruptedException exp) {}
	    	playbackThread = null;
	    }
	    return 0;
    }
}

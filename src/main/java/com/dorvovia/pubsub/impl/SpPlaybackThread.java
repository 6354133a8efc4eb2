package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;

import java.nio.ByteBuffer;

/**
 * Thread used in reading the information
 * stored in the given file and transmitting it to the publication target. 
 */
class SpPlaybackThread extends Thread {

	/** SpPlaybackBaseImpl:  									*/ private SpPlaybackBaseImpl spPlayback = null;
	/** SpPlaybackFileBaseImpl. 								*/ private SpPlaybackFileBaseImpl playbackFile = null;
	/** SpPublicationBaseImpl. 									*/ private SpPublicationBaseImpl  spPub = null;
	/** long, number of records to playback. 					*/ private long maxNumRecords = 0;
 	/** The multiplier applied to the recorded delays.  		*/ private double tsrMultiplier = 1.0;
 	/** The time scale rate requested by the user.  			*/ private double timeScaleRate = 0;
 	/** Whether the thread is running.  						*/ private boolean myRunning = false;

	SpPlaybackThread(SpPlaybackBaseImpl spPlayback) {
		this.spPlayback = spPlayback;
		playbackFile = this.spPlayback.getPlaybackFile();
		spPub = this.spPlayback.getPublicationObject();
		maxNumRecords = this.spPlayback.getMaxNumRecords();

		timeScaleRate = this.spPlayback.getTimeScaleRate();
		setTsrMultiplier(timeScaleRate);
		// Running from creation, so a kill() that comes before run() is not undone.
		setRunning(true);
	}

	// Adjusts the multiplier to be used in the doPlayback()
	// playback loop. A rate above 1 (below -1) makes the
	// playback faster (slower) by the factor of its absolute
	// value; any other rate gives the normal playback speed.
	private void setTsrMultiplier(double timeScaleRate) {
		// A rate of 4 gives 0.25, so a 1000 ms recorded gap waits 250 ms. A rate of -2 gives 2.
		// Rates from -1 to 1, including 0, give 1.
		tsrMultiplier = 1.0;
		if (timeScaleRate > 1.0)
			tsrMultiplier = 1.0 / timeScaleRate;
		else
		if (timeScaleRate < -1.0)
			tsrMultiplier = timeScaleRate*-1.0;
	}

	/**
	 * doPlayback handles the core of the playback logic, pushing the recorded transactions to the target publication.
	 * @return The return code from the last SpPublicationBaseImpl.send(), or 0 if the thread was stopped.
	 */
	private int doPlayback() {
		
		SpPlaybackIterator iterator = playbackFile.createIterator();
		long tx_begin_ts = 0;
		long begin_record = 0;

		long firstTimestamp = 0;
		long previousConsumedPlaybackTime = 0;

		double prevTransmitTsrMultiplier = 1.0;
		long playbackStartTime = System.currentTimeMillis();
		long nextRecordTime = 0;
		long msecsAtTxEnd = 0;
		int flagsAndOpcode = 0;
		int frc = 0;

		// A maxNumRecords of zero or less means no limit. The limit is checked against the count
		// through the last sent block, so the block that crosses it is still sent. Because hasNext
		// runs first, one more block is read but not sent.
		while (getRunning() && iterator.hasNext() && (maxNumRecords <= 0 || begin_record < maxNumRecords)) {

			begin_record = iterator.getNumRecordsRead();
			SpPlaybackBinRecord sbr = (SpPlaybackBinRecord) iterator.next();
			ByteBuffer bbuf = sbr.getBinInfo();
			tx_begin_ts = sbr.getTimestamp();

			if (firstTimestamp == 0)
				firstTimestamp = tx_begin_ts;
					
			// Read once per record under the thread's lock, so a setTimeScaleRate from another
			// thread is seen and the lines below all use one value.
			double tsrMultiplier = getTSRMultiplier();
			// restart the clock when the TSR is altered during a playback session.
			if (prevTransmitTsrMultiplier != tsrMultiplier) {
				// Shifts the start time so playback already consumed counts at the new rate. For
				// example, 4000 ms consumed at multiplier 0.5 sets playbackStartTime to now minus 2000.
				playbackStartTime = System.currentTimeMillis() - (long)(previousConsumedPlaybackTime * tsrMultiplier);
				prevTransmitTsrMultiplier = tsrMultiplier;			
			}
			   
			previousConsumedPlaybackTime = tx_begin_ts - firstTimestamp;

			msecsAtTxEnd = (System.currentTimeMillis() - playbackStartTime);
			// At multiplier 0.5, a record 3000 ms into the recording with 1000 ms elapsed waits
			// (3000 - 2000) * 0.5 = 500 ms.
			nextRecordTime = (long) ((previousConsumedPlaybackTime - (long)(msecsAtTxEnd / tsrMultiplier)) * tsrMultiplier);

			// sleep for longer delays, busy-wait for very short ones.
			if (nextRecordTime > 9) {
				try {
					Thread.sleep(nextRecordTime);
				}
				catch (InterruptedException e) {
				}
			} else
			if (nextRecordTime <= 0) {
			} else {
				// we are here if nextRecordTime is > 0 but less than 10 milliseconds.
				long curtime = System.currentTimeMillis();
				while ((System.currentTimeMillis() - curtime) < nextRecordTime) {}
			}

			// A kill during the wait drops this block without sending it.
			if (!getRunning()) {
				return 0;
			}

			// The high byte of the short at offset 4 holds the flags, and bit 0x4 marks a
			// transaction end.
			flagsAndOpcode = bbuf.getShort(SpGatewayConstants.SR_FLAG_OPCODE_POS);	// get transaction flag
			int txflags = ((flagsAndOpcode >> 8) & 0xFF);
			boolean txendflag = ((txflags & 0x4) != 0) ? true : false;

			if (txendflag) {
				frc = spPub.send(bbuf, true, true);
			} else {
				frc = spPub.send(bbuf, false, true);
			}

			// Progress is reported only on success. A failed send does not stop the loop, but its
			// code is what gets returned.
			if (frc == 0) {
				spPlayback.recordPlayedBackSuccessfully(iterator.getNumRecordsRead());
				int percent = getPercentPlayed(iterator.getNumRecordsRead());
				spPlayback.percentPlayedBackSuccessfully(percent);
			}
		}
	
		return frc;
	}

	/** getPercentPlayed returns the percentage of data played back. */
	private int getPercentPlayed(long numRecordsPlayed) {
		int curr_percentage = 0;
		// With no limit, progress is measured by bytes. With a limit, it is measured by records,
		// except that a fully read file always reports 100.
		if (maxNumRecords == 0) {
			curr_percentage = playbackFile.getPercentRead();
		} else {
			if (playbackFile.getPercentRead() == 100)
				curr_percentage = 100;
			else {
				curr_percentage = (int) ((double)numRecordsPlayed/maxNumRecords * 100);

				if (curr_percentage == 100 && (numRecordsPlayed != maxNumRecords))
					curr_percentage = 99;
				}
			}
		return curr_percentage;
	}


	/** Overrides Thread.run(). */
	@Override
	public void run() {
		try {
			doPlayback();
		} catch (Exception ex) {
		}
		setRunning(false);
	}

	/** kill shuts down the playback thread. */
	public synchronized void kill() {
		// The loop sees this at its next check; a sleep already under way is not cut short.
		myRunning = false;
	}
	
	/** setRunning sets the playback thread state to boolean. */
	public synchronized void setRunning(boolean state) {
		myRunning = state;
	}

	/** getRunning returns the current playback thread state. */
	public synchronized boolean getRunning() {
		return myRunning;
	}

	/**
	 * setTimeScaleRate adjusts the playback thread run speed.
	 * @param timeScaleRate Determines how fast to play back. 
	 * <ul>
	 * <li>0 - normal</li>
	 * <li> > 0 where the playback speed is speeded up by this factor</li>
	 * <li> < 0 where absolute value is the factor by which playback speed is slowed down</li>
	 * </ul>
	 */
	public synchronized void setTimeScaleRate(double timeScaleRate) {
		// This may be called during playback; doPlayback takes the new multiplier at its next
		// record and restarts its clock.
		this.timeScaleRate = timeScaleRate;
		setTsrMultiplier(this.timeScaleRate);
	}

	/** Gets the multiplier currently in use. */
	synchronized double getTSRMultiplier() {
		return tsrMultiplier;
	}
}

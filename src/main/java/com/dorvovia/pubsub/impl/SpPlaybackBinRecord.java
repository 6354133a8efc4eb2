package com.dorvovia.pubsub.impl;

import java.nio.ByteBuffer;

/**
 *  Holds a playback record of a binary representation of a snapshot or transaction.
 */
class SpPlaybackBinRecord {
	private long timestamp; ///< timestamp of recorded event
	/**
	 * The buffer is stored as given, without copying; toString reports only its limit.
	 */
	private ByteBuffer bb; ///< holds messages
	
	SpPlaybackBinRecord(long timestamp, ByteBuffer bb) {
		super();
		this.timestamp = timestamp;
		this.bb = bb;
	}
	
	long getTimestamp() {
		return timestamp;
	}
	
	ByteBuffer getBinInfo() {
		return bb;
	}
	
	@Override
	public String toString() {
		return "timestamp: " + timestamp +
			", bb.limit=" + bb.limit();
	}

}

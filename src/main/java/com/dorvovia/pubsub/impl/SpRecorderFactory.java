package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpSubscriptionCommon;

import java.nio.ByteOrder;
import java.util.Collection;

/**
 *  A factory class used to create instances of SpRecorderBaseImpl class.
 */

class SpRecorderFactory {
	/** 
	 * A private constructor for the class. Prevents instantiation.
	 */
	private SpRecorderFactory () {}

	/**
	 * Validates the common arguments for creating a recorder.
	 *
	 * @return 0 if all arguments are valid, -1 otherwise with the error code
	 * in SpPlatformStatus object.
	 */
	private static int commonCreateRecorderValidation (SpPlatformBaseImpl spPlatformBaseImpl, String name, String fileName, long maxNumRecords, SpPlatformStatus spPlatformStatus) {
		// Status is cleared first so a passing check leaves no earlier error behind. Checks stop
		// at the first failure, so only one error code is reported.
		spPlatformStatus.clear();
		if (spPlatformBaseImpl == null) {
			spPlatformStatus.setErrorCode (-677);
			return -1;
		}
		if (name == null) {
			spPlatformStatus.setErrorCode (-678);
			return -1;
		}
		if (fileName == null) {
			spPlatformStatus.setErrorCode (-679);
			return -1;
		}
		// Zero means no limit on records, so only negative counts are rejected.
		if (maxNumRecords < 0) {
			spPlatformStatus.setErrorCode (-680);
			return -1;
		}
		return 0;
	}
	
	/**
	 * Creates an instance of SpRecorderBaseImpl object.<p>
	 * 
	 * @param spPlatformBaseImpl instance of a platform object.
	 * @param name name for the recorder object
	 * @param fileName name of the file
	 * @param streamNames a collection of stream names
	 * @param subscribeFlags a bit map indicating how to subscribe the streams.
	 * @param maxNumRecords the maximum number of records that need to be recorded. A zero value indicates "Unboundedly Many Records".
	 * @param spPlatformStatus the result status after the operation is over.
	 * @return an instance of SpRecorderBaseImpl object if the creation is 
	 * successful. Returns null otherwise with nature of error in 
	 * SpPlatformStatus object.
	 */

	static SpRecorderBaseImpl create (SpPlatformBaseImpl spPlatformBaseImpl, String name, String fileName, Collection streamNames, int subscribeFlags, long maxNumRecords, SpPlatformStatus spPlatformStatus) {


		// Validation has already put the error code in spPlatformStatus, so the caller only gets
		// null.
		if (commonCreateRecorderValidation (spPlatformBaseImpl, name, fileName, maxNumRecords, spPlatformStatus) != 0)
			return null;

		// The subscription is named after the recorder with "_sub" appended. On failure its error
		// is left in spPlatformStatus.
		SpSubscriptionBaseImpl spSubscriptionBaseImpl = SpSubscriptionFactory.create (spPlatformBaseImpl, name+"_sub", subscribeFlags, SpSubscriptionCommon.DELIVER_BINARY,  spPlatformStatus);
		if (spSubscriptionBaseImpl == null) {
			return null;
		}

		int iResult;
		// The file's byte order follows the platform's endianness, so numbers are written the way
		// the platform encodes them.
		ByteOrder byteOrder = spPlatformBaseImpl.isBigEndian() == true ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;

		SpRecorderObserverBaseImpl recObserver = null;

		// Create the observer object
		String observerName = name + "_observer";
		recObserver = new SpRecorderObserverBaseImpl (observerName);

		// Attach the observer to the streams, then create the recorder
		if ((iResult = spSubscriptionBaseImpl.addStreamsObserver(streamNames, recObserver)) <= 0) {
			// Any result of zero or below is a failure, and the result itself becomes the error
			// code.
			spPlatformStatus.setErrorCode (iResult);
			return null;
		}
		else
			return new SpRecorderBaseImpl (spPlatformBaseImpl, name, fileName, streamNames, spSubscriptionBaseImpl, 
													recObserver, byteOrder, maxNumRecords);
		
	}
}

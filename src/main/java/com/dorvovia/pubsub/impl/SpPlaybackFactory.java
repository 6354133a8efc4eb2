package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPlatformStatus;

/**
 * Provide create methods for creating a Playback object.
 */
class SpPlaybackFactory {
	private SpPlaybackFactory() {
		// to prevent instantiation of this class
	}
	
	
	//===============================================================================
    /**
     *  Validate the way a new SpPlayback instance is being created.
	 *
     * @param platform       platform handle.
     * @param name           name of the playback.
     * @param fileName       file from which to playback records.
     * @param maxNumRecords  max number of records to playback.
     * @param status         will hold any platform error.
     * @return 0 only if the playback can be created with the supplied args, -1 otherwise.
    */   
    private static int commonCreatePlaybackValidation
		(SpPlatformBaseImpl platform
		,String             name
		,String				fileName
		,long               maxNumRecords
		,SpPlatformStatus   status 
		) {
    	// Clearing first means a successful validation leaves no earlier error in status. status
    	// must therefore be non-null.
    	status.clear();
		// The first failing check sets its specific code in status. The return value is always -1
		// on failure and 0 on success.
		if (platform == null) {
			status.setErrorCode(-643);
			return -1;
		}
		if (name == null) {
			status.setErrorCode(-644);
			return -1;
		}
		if (fileName == null) {
			status.setErrorCode(-645);
			return -1;
		}
		// Zero passes this check; only negative values are rejected.
		if (maxNumRecords < 0) {
			status.setErrorCode(-646);
			return -1;
		}
		return 0;
	}
	
	//===============================================================================
    /**
     *  Create an instance of SpPlayback.  
	 *
     * @param platform       platform handle
     * @param name           name of the playback
     * @param fileName       file from which to playback records
     * @param timeScaleRate  the time scale rate
     * @param maxNumRecords  max number of records to playback
     * @param status         will hold any platform error
     * @return null on error
    */   
    static SpPlaybackBaseImpl create
		(SpPlatformBaseImpl	   platform
		,String				   name
		,String				   fileName
		,double				   timeScaleRate
		,long			  	   maxNumRecords
		,SpPlatformStatus      status
	    ) {

    	// timeScaleRate is not validated, so any double is accepted.
    	if (commonCreatePlaybackValidation(platform, name, fileName, maxNumRecords, status) != 0) {
    		return null;
    	}
		// Creation neither opens the file nor contacts the platform; both happen in start, which
		// reports those errors.
		return new SpPlaybackBaseImpl(platform, name, fileName, timeScaleRate, maxNumRecords);
    }
}

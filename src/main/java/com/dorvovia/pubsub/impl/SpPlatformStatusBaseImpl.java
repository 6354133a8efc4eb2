package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPlatformStatus;

/**
 * Implementation class to get the status of additional activities such as create etc.
 */
final class SpPlatformStatusBaseImpl implements SpPlatformStatus {


	/**
	 * Zero means no error; isError and clear both rely on this.
	 */
	private int errorCode = 0;
	private String errorDetails = null;

    /**
     * Get the numeric identifier of any platform error.
     * @return platform error.  
	 * If that error means that the platform is no longer available, the SpPlatformBase 
	 * derivative (platform) must be closed.
     */
	@Override
	public int getErrorCode() {
		return errorCode;
	}
	
    /**
     * Get the message corresponding to the error identifier.
     * @return messages based on platform error returned by getErrorCode()
     */
	@Override
	public String getErrorMessage() {
		// The message is looked up from the code on each call, so only the code is stored. The
		// details are kept separately.
		return SpUtils.getErrorMessage(errorCode);
	}

	/**
     * Set error code 
     * @param error the error code
     */
	@Override
	public void setErrorCode(int error) {
		// This leaves errorDetails untouched, so call clear first to drop stale details.
		errorCode = error;		
	}

    /**
     * Clear the platform error code and details.  
     */
	@Override
	public void clear() {
		errorCode = 0;
		errorDetails = null;
	}

    /**
     * Provide a convenience that allows users to write only that code to 
     * respond to platform errors.  
     * @return false if zero error code, true otherwise
     */
	@Override
	public boolean isError() {
		return errorCode != 0;
	}

	/**
     * Get the textual explanation of the platform error.
     * @return  string explaining error returned by getErrorCode()
     */
	@Override
	public String getErrorDetails() {
		return errorDetails;
	}
	
    /**
     * Sets a textual explanation of the platform error.
     * @param details the explanation
     */
	public void setErrorDetails(String details) { 
		errorDetails = details;
	}
}

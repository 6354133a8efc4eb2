/*
 * Creates publications after checking the arguments. It first clears the caller's status, then
 * sets -456 for a null platform or -457 for a null name and returns null; otherwise it returns a
 * new SpPublicationBaseImpl.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPlatformStatus;

/**
 * This is a factory class for the creation of SpPublication objects.
 */
class SpPublicationFactory {

	private SpPublicationFactory() {
	}

	static SpPublicationBaseImpl create(SpPlatformBaseImpl platform,
			String publicationName, SpPlatformStatus status) {

            status.clear();
            if (platform == null) {
                status.setErrorCode(-456);
                return null;
            }
            if (publicationName == null) {
                status.setErrorCode(-457);
                return null;
            }

            return new SpPublicationBaseImpl(platform, publicationName);
	}
}

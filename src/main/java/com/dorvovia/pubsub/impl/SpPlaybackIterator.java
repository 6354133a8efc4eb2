/*
 * Iteration contract for recorded records; call hasNext before each next.
 */
package com.dorvovia.pubsub.impl;

interface SpPlaybackIterator  {
	public boolean hasNext();
	public Object next();
	public long getNumRecordsRead();
}

/*
 * Holds the parameters of one benchmark run, the stream it targeted and the BenchTimeStats for
 * each timed phase, kept in the order they were registered. BenchPub creates it in main from the
 * parsed arguments, sets the stream after lookup, adds stats after each phase and finally calls
 * outputResults to print parameters and stats together.
 */
package com.dorvovia.pubsub.benchmark;

import com.dorvovia.pubsub.SpStream;

import java.util.Vector;

/* 
 * The purpose of the BenchTimeTest class is to:
 *    Hold the parameters of a benchmark test and the time statistics collected while running it
 *
 */
class BenchTimeTest {

	String hostName;
	int portNumber;
	boolean isEncrypted;
	String streamName;
	String transferMethod;
	int numRows;
	int numRowsPerBlock;
	String streamOpCode;
	boolean isWaitForAck;
	/**
	 * Set by setStream after the stream lookup; it stays null when the test fails before that, and
	 * outputResults then prints "?".
	 */
	SpStream stream;
	
	/**
	 * Created in the constructor, so it is never null. getTimeStats hands out this same Vector, so
	 * callers that add to it change what outputResults prints.
	 */
	Vector timeStats;
	
	BenchTimeTest(
			String hostName,
			int portNumber,
			boolean isEncrypted,
			String streamName,
			String transferMethod,
			int numRows,
			int numRowsPerBlock,
			String streamOpCode,
			boolean isWaitForAck) {

		this.timeStats = new Vector();
		
		this.hostName = hostName;
		this.portNumber = portNumber;
		this.isEncrypted = isEncrypted;
		this.streamName = streamName;
		this.transferMethod = transferMethod;
		this.numRows = numRows;
		this.numRowsPerBlock = numRowsPerBlock;
		this.streamOpCode = streamOpCode;
		this.isWaitForAck = isWaitForAck;
	}

	String getTransferMethod() {
		return this.transferMethod;
	}
	
	void registerTimeStats(BenchTimeStats stats) {
		this.timeStats.add(stats);
	}
	
	Vector getTimeStats() {
		return this.timeStats;
	}
	
	void outputResults() {
		System.out.println("Test Parameters:");
		System.out.println("\thostName = " + this.hostName);
		System.out.println("\tportNumber = " + this.portNumber);
		System.out.println("\tisEncrypted = " + this.isEncrypted);
		// Each count reads the stream definition again; with no stream, both counts show "?".
		System.out.println("\tstreamName = " + this.streamName 
				+ ", numCols=" + (null == this.stream ? "?" : ""+this.stream.getDefinition().getNumColumns())
				+ ", numKeys=" + (null == this.stream ? "?" : ""+this.stream.getDefinition().getKeyColumns().size()));
		System.out.println("\ttransferMethod = " + this.transferMethod);
		System.out.println("\tnumRows = " + this.numRows);
		System.out.println("\tnumRowsPerBlock = " + this.numRowsPerBlock);
		System.out.println("\tstreamOpCode = " + this.streamOpCode);
		System.out.println("\tisWaitForAck = " + this.isWaitForAck);
		System.out.println();
		System.out.println("Test Stats:");
		Vector allStats = this.getTimeStats();
		// Stats print in registration order: createDataSet, then the transfer method, then commit
		// for a full run. An early failure leaves fewer lines.
		for (int i=0; i < allStats.size(); i++) {
			BenchTimeStats aTimeStats = (BenchTimeStats)allStats.elementAt(i);
			System.out.println("\t" 
					+ aTimeStats.getMethodTimed()
					+ ", " + aTimeStats.getSeconds() + " secs"
					+ ", " + aTimeStats.getRowsPerSecond() + " rows/sec");
		}
	}
	
	void setStream(SpStream stream) {
		this.stream = stream;
	}
	
	/**
	 * Covers the parameters only; the stream and the collected stats are left out.
	 */
	public String toString() {
		return "Test Parameters:"
				+ "[hostName=" + hostName + "|"
				+ "portNumber=" + portNumber + "|"
				+ "isEncrypted=" + isEncrypted + "|"
				+ "streamName=" + streamName + "|"
				+ "transferMethod=" + transferMethod + "|"
				+ "numRows=" + numRows + "|"
				+ "numRowsPerBlock=" + numRowsPerBlock + "|"
				+ "streamOpCode=" + streamOpCode + "|"
				+ "isWaitForAck=" + isWaitForAck + "]";
	}

}

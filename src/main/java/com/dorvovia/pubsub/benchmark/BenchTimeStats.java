package com.dorvovia.pubsub.benchmark;

/* 
 * The purpose of the BenchTimeStats class is to:
 *    Hold the fields representing the time statistics of an aspect of a benchmark test
 *
 */
class BenchTimeStats {

	String methodTimed;
	/**
	 * No getter reads millis; it is shown only through toString.
	 */
	long millis;
	double seconds;
	double rowsPerSecond;

	/**
	 * Values come already computed by outputTimeStats, where millis is at least 1.
	 */
	BenchTimeStats(
			String methodTimed,
			long millis,
			double seconds,
			double rowsPerSecond) {

		this.methodTimed = methodTimed;
		this.millis = millis;
		this.seconds = seconds;
		this.rowsPerSecond =  rowsPerSecond;
	}

	String getMethodTimed() {
		return methodTimed;
	}
	
	double getSeconds() {
		return seconds;
	}
	
	double getRowsPerSecond() {
		return rowsPerSecond;
	}
	
	public String toString() {
		return "BenchTimeStats:"
				+ "[methodTimed=" + methodTimed + "|"
				+ "millis=" + millis + "|"
				+ "seconds=" + seconds + "|"
				+ "rowsPerSecond=" + rowsPerSecond + "]";
	}

}

package com.dorvovia.pubsub.impl;

/**
 * This is a class that throttles data rows. If you decide to throttle by time,
 * use the default constructor (SpDataThrottler()), which will set the
 * infra-structure for throttling by time. Only if you have called this
 * constructor, a call to SpDataThrottler.setTimeScaleRate(double) will have an
 * effect. If you decide to throttle by number of records, use the constructor
 * SpDataThrottler(rows,time). This will set the infra-structure for throttling
 * by row count. Only if you have called this constructor, a call to
 * SpDataThrottler.setRowRate(int, int) will have an effect. The method
 * SpDataThrottler.getThrottleType will return the throttle type.<br>
 */
public class SpDataThrottler {

  /**
   * Wall-clock millisecond fields; lastTime, lastRowRateTime and elapsedRowRateTime are only
   * zeroed in the constructors.
   */
  long lastTime;

  long lastRowRateTime;

  long elapsedRowRateTime;

  long rowsProcessed;

  long startTRTime;

  long firstRecordTime;

  long deltaTRTime;

  /**
   * Shortest non-zero Thread.sleep() duration measured by setSystemResolution(); wait() spins
   * instead of sleeping below this.
   */
  long sleepResolution;

  ThrottleType throttleType;

  int sleepTime;

  int timeScaleRate;

  float tsrMultiplier;

  float savedTsrMultiplier;

  /**
   * Time between two consecutive clock reads, usually 0; setRowRate() drops any per-row time below
   * it to 0.
   */
  int minSleepTime;

  /**
   * Enumeration defining values for the type of throttling.<br>
   */
  public enum ThrottleType {
    /**
     * Don't throttle data (unthrottled). This would generally be used in the
     * case of static data loads.
     */
    NO_THROTTLE,

    /**
     * Throttling of data will be done by a rate of number of records emitted
     * per period of time.
     */
    THROTTLE_BY_RECORDS, 
    
    /**
     * Throttling of data will be done by rate of emitting the records according
     * to the deltas between the timestamps of the records.Ex: If the Events of
     * the stage have timestamps 'ts1' , 'ts2', then the stage will emit the
     * records after an elapsed time of ( ts2 - ts1) scaled by the time scale
     * rate.
     */
    THROTTLE_BY_TIME
  }

  ThrottleType getThrottleType() {
    return throttleType;
  }

  /**
   * Return the measured resolution of the Thread.sleep() call. The resolution
   * generally depends on the platform (OS', and jvm).<br>
   * 
   * @return The millisec amout of slepp time that can be achieved when calling
   *         Thread.sleep().This may depend on the OS, and on the jvm.
   */
  long getSleepResolution() {
    return sleepResolution;
  }

  /**
   * When throttling by number of records, it is possible that
   * Thread.sleep(millisec) does not sleep for the requested time.
   * 
   * @return true if the call to thread sleep does not honor the requested time
   *         for sleep, else false.
   */
  boolean getSleepWarning() {
    // True only for a positive per-row time that is below the measured sleep resolution.
    if (sleepTime > 0 && sleepTime < sleepResolution)
      return true;
    else
      return false;
  }

  /**
   * Get the current number of milliseconds that we sleep for between passing
   * records on to the next stage.
   * 
   * @return Value for property 'sleepTime'.
   */
  int getSleepTime() {
    return sleepTime;
  }

  /**
   * The constructor for 'throttle by count'. The data rate can be set before
   * processing begins, and during processing. The data rate is set by setting
   * an int value of rows to emit, and a (int) period of time to emit them in.
   * 
   * @param rows
   *          the number of rows to emit in the given time
   * @param time
   *          the time period for emmiting the given rows
   */
  public SpDataThrottler(int rows, int time) {
    lastTime = 0;
    lastRowRateTime = 0;
    elapsedRowRateTime = 0;
    rowsProcessed = 0;
    startTRTime = 0;
    firstRecordTime = 0;
    deltaTRTime = 0;
    sleepTime = 0;
    timeScaleRate = 0;
    tsrMultiplier = 1.0f;
    savedTsrMultiplier = 0.0f;
    // Must run before setRowRate(), which compares against minSleepTime.
    setSystemResolution();
    throttleType = ThrottleType.THROTTLE_BY_RECORDS;
    // A rows/time pair with only one zero returns 1 and disables throttling. Passing both as 0
    // keeps THROTTLE_BY_RECORDS with sleepTime 0, so throttleByRecord() returns at once.
    if (setRowRate(rows, time) != 0) { // on failure to set the throttle, then
      // don't throttle
      throttleType = ThrottleType.NO_THROTTLE;
    }
  }

  /**
   * The constructor for 'throttle by time'. The data rate can be set before
   * processing begins, and during processing, with
   * setTimeScaleRate(double). The default setting is to emit the records at
   * the rate given by their timestamps.
   */
  public SpDataThrottler() {
    lastTime = 0;
    lastRowRateTime = 0;
    elapsedRowRateTime = 0;
    rowsProcessed = 0;
    startTRTime = 0;
    firstRecordTime = 0;
    deltaTRTime = 0;
    sleepTime = 0;
    timeScaleRate = 0;
    tsrMultiplier = 1.0f;
    savedTsrMultiplier = 0.0f;
    setSystemResolution();
    // Throttling by time starts at a multiplier of 1.0, so records are paced at their own
    // timestamp spacing.
    throttleType = ThrottleType.THROTTLE_BY_TIME;
  }

  /**
   * Set the printout rate. You can set the printout rate by 'number of rows in
   * a given time', before, and during, processing. The definition of the rate
   * (rows, and time), are given by the rows, and time parameters, where time is
   * an int value representing milliseconds. For example, calling this method
   * with 1, and 500 sets the data rate to 1 row every 500 milliseconds, and a
   * call to this method with parameters 5, and 1000 say to set the data rate to
   * 5 rows per second.
   * 
   * @param rows
   *          the row-count to emit
   * @param time
   *          (ms) the time to emit the given rows in
   * 
   * @return 0 on success, else returns one of: 1) If both parameters are '0'
   *         then Unthrottle, return 0; 2) If only one value is == 0, then
   *         error, return 1; 3) if the calculated value of time per row is
   *         'small enough', Unthrottle, return 0.
   */
  int setRowRate(int rows, int time) {

    if (rows == 0 && time == 0) { // then set 'no throttle'
      sleepTime = 0;
      return 0;
    } else if (rows == 0 || time == 0) { // either can't be 0
      // caller set rows or time to 0. Error.
      return 1;
    }
    synchronized (this) {
      // Integer division truncates. 5 rows in 1000 ms gives 200; 3 in 1000 gives 333. More rows
      // than milliseconds, such as 2000 in 1000, gives 0, which is unthrottled.
      sleepTime = (time / rows);
      if (sleepTime < minSleepTime) {
        // assume we wont be able to honor this as time to sleep between messages
        // (calls to Thread.sleep(millisec)), and Unthrottle
        sleepTime = 0;
      }

      // Restarts the schedule from the next record, so a new rate is not applied against rows
      // already passed. These resets happen under the lock that throttleByRecord() counts under.
      rowsProcessed = 0;
      firstRecordTime = 0;
    }
    return 0;
  }

  /**
   * Set the Time Scale Rate (tsr) for throttling by frequency of messages. A
   * value greater than 1 speeds up publishing by that factor, a value of -1 or
   * less slows it down by the absolute value of the factor, and any other
   * value restores the frequency given by the timestamps of the messages. You
   * can set the frequency to change while processing, by using this method.
   * 
   * @param timescaleRate
   *          is the factor to change the frequency of emiting the published
   *          messages.
   */
  public void setTimeScaleRate(double timescaleRate) {

    if (throttleType != ThrottleType.THROTTLE_BY_TIME)
      return;
    synchronized (this) {
      // Keeping the old multiplier lets throttleByTime() see the change and rebase its start time.
      savedTsrMultiplier = tsrMultiplier;
      // The stored rate is truncated (2.5 becomes 2), but the multiplier below uses the exact
      // value.
      timeScaleRate = (int) timescaleRate;
      if (timescaleRate <= -1) {
        // Slow down: -3 gives a multiplier of 3.0, so gaps are three times longer.
        tsrMultiplier = (float) timescaleRate * (-1);
      } else if (timescaleRate > 1) {
        // Speed up: 4 gives 0.25, so gaps are a quarter as long. Values between -1 and 1 inclusive
        // of 1 fall to the default.
        tsrMultiplier = 1 / (float) timescaleRate;
      } else {
        // caller set this to an invalid range. This is an error case, so
        // unfilter, and just set to default.
        timeScaleRate = 0;
        tsrMultiplier = 1.0f;
      }
    }

  }

  /**
   * Overload with (long, long) parameters, distinct from Object.wait. It holds no monitor. millis is
   * the milliseconds to wait, and startTime is the clock reading millis was computed from. A zero or
   * negative millis returns at once.
   */
  void wait(long millis, long startTime) {

    // The sleep branch ignores startTime, so time spent since startTime is not subtracted.
    if (millis >= sleepResolution) {
      // we need to sleep.
      try {
        // An interrupt ends the wait early; the thread's interrupt status, which the thrown
        // InterruptedException clears, is set again for the caller.
        Thread.sleep(millis);
      } catch (InterruptedException ie) {
        // just return from this call.
        Thread.currentThread().interrupt();
        return;
      }
      return;
    } else {
      // we are low on time to sleep, so we need to efficiently spin
      long now = System.currentTimeMillis();
      if (startTime == 0) {
        startTime = now;
      }
      // Busy-waits until millis ms have passed since startTime.
      while ((now - startTime) < millis) {
        now = System.currentTimeMillis();
      }
      return;
    }
  }

  /**
   * Throttles on a record by record basis to the rate previously set using
   * setRowRate(int,int). The time to wake is computed from the first record;
   * if it is at least the sleep resolution away the thread sleeps, otherwise
   * it spins until then.
   */
  public void throttleByRecord() {
    long timeToSleep;
    long now;

    if (throttleType != ThrottleType.THROTTLE_BY_RECORDS)
      return;
    now = System.currentTimeMillis();
    synchronized (this) {
      timeToSleep = sleepTime;

      if (timeToSleep == 0)
        return;

      rowsProcessed++;
      // Zero marks "no schedule yet"; setRowRate() also resets it to zero.
      if (firstRecordTime == 0) { // then this is the first time that we are
        // here
        firstRecordTime = now;
      }

      // compute elapsed time from first record passing, and assume subsequent
      // records are following that profile, with offset

      timeToSleep = (rowsProcessed * timeToSleep) - (now - firstRecordTime);
    }
    // now sleep to wake

    if (sleepTime > 0) {
      wait(timeToSleep, now);
    }
    // break from any sleep, and continue
    return;
  }

  /**
   * This is the throttling frequency scheme.
   * 
   * Throttles on an Event by Event basis to the speed (frequency) previously
   * set using setTimeScaleRate(double).
   * 
   * @param secondsRecord -
   *          timestamp of the record, as computed by the caller. The first
   *          call with a value greater than zero sets the reference time.
   */
  public void throttleByTime(long secondsRecord) {
    long timeToSleep;
    long now;
    long elapsed;

    if (throttleType != ThrottleType.THROTTLE_BY_TIME) {
      return;
    }

    now = System.currentTimeMillis();
    // The first record with a positive timestamp sets both reference times and passes without
    // delay. Earlier records with timestamps of zero or less also pass without delay.
    if (firstRecordTime == 0) { // then this is the first time that we are
      // here
      if (secondsRecord > 0) {
        firstRecordTime = secondsRecord;
        startTRTime = now;
      }
      return;
    }

    synchronized (this) {
      // Rebases using the previous record's delta, before it is overwritten below. That record's
      // scaled position maps to now, so the new rate takes effect without a jump.
      if (savedTsrMultiplier != tsrMultiplier || startTRTime == 0) {
        // the caller has changed the tsr while we are processing.
        // reset the timer, but roll back the delta to make sure we keep
        // the current framerate running
        startTRTime = now - (long) (deltaTRTime * tsrMultiplier);
        savedTsrMultiplier = tsrMultiplier;
      }
      // The timestamp difference is used directly as milliseconds of wall time.
      deltaTRTime = secondsRecord - firstRecordTime;
      elapsed = (now - startTRTime);
      // Example: multiplier 0.25, record 8000 after the first, so it is due 2000 ms after start.
      // With 1500 ms elapsed, it sleeps 500. Timestamps that go backwards give a negative value
      // and no wait.
      timeToSleep = (long) (deltaTRTime * tsrMultiplier - elapsed);
    }

    if (timeToSleep > 0) {

      wait(timeToSleep, now);

    }
    // break from any sleep, and continue
    return;
  }

  /**
   * Measures the time taken between two clock reads and the shortest
   * achievable Thread.sleep() duration on this platform.
   */
  void setSystemResolution() {
    long start, end;
    int trycnt;
    boolean interrupted = false;

    start = System.currentTimeMillis();
    minSleepTime = (int)(System.currentTimeMillis() - start);

    trycnt = 1;
    // sleep for increasing times until a nonzero elapsed time is measured
    while (sleepResolution == 0) {
      start = System.currentTimeMillis();
      try {
        Thread.sleep(trycnt);
      } catch (InterruptedException ie) {
        interrupted = true; // set again once measured
      }
      end = System.currentTimeMillis();

      sleepResolution = (end - start);
      trycnt++;
    }
    if (interrupted) Thread.currentThread().interrupt();
  }
}

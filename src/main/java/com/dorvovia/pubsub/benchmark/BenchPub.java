/*
 * Runs a publish benchmark against a platform stream from the command line. main checks eleven
 * arguments and stores them in a BenchTimeTest. doPublicationTest then connects, looks up the base
 * stream, starts a publication, builds rows with createDataToPublish, publishes them by the chosen
 * transfer method and commits. Each of these three phases is timed through outputTimeStats, and
 * the resulting BenchTimeStats are registered on the shared BenchTimeTest, which main prints after
 * the test returns. The static counters that feed generated values persist across rows and calls,
 * so a second data set continues where the first stopped.
 */
package com.dorvovia.pubsub.benchmark;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpPlatformParms;
import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpPublication;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDataRecord;
import com.dorvovia.pubsub.SpStreamDefinition;
import com.dorvovia.pubsub.impl.SpFactory;
import com.dorvovia.pubsub.impl.SpUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

/* 
 * The purpose of the BenchPub class is to:
 *    attempt to determine the performance of the connection between the client and the platform that the client is
 *                      connected to
 */
public class BenchPub {
  /**
   * Starting value for short columns; it is incremented after each use, so every short column in
   * every row and every call shares one running count.
   */
  static short shortData = 0;
  /**
   * Next value for int columns; string columns also read it, as intData - 1, to reuse the last int
   * emitted.
   */
  static int intData = 1;
  static long longData = 2;
  /**
   * Incremented by 1.0 per double column, so values run 3.314, 4.314, 5.314 and so on.
   */
  static double doubleData = 3.314;
  /**
   * Grows by 1.10 per money column, giving 99.89, then about 100.99 and 102.09; because the sum is
   * a double, small rounding drift can appear in later values.
   */
  static double doubleMoneyData = 99.89;
  static String stringData = "test string ";

  /**
   * Fills dataSet with numRows records for a base stream, generating one value per column from the
   * definition's type codes. Returns -1 when the stream is not base, has no definition or has an
   * unknown column type. Returns the status error code when a record cannot be created, and
   * records appended before such a failure stay in dataSet. Returns 0 otherwise, including for
   * numRows of zero, which adds nothing.
   */
  public static int createDataToPublish(
  		SpPlatform platform,
  		SpStream publishedStream,
      Collection dataSet,
      int numRows,
      SpPlatformStatus status) {

    // If the stream is not a base stream, then do not allow it to proceed
    if (!publishedStream.isBase()) {
      System.out.println(
          "Stream: "
              + publishedStream.getName()
              + ", is not a base stream.  You can only publish data to a base stream.");
      return -1;
    }

    // The definition supplies the column count and the type codes that drive the switch below.
    SpStreamDefinition streamDef = publishedStream.getDefinition();
    if (streamDef == null) {
      System.out.println(
          "Couldn't get the schema for the stream: "
              + publishedStream.getName()
              + ", please make sure it exists.");
      return -1;
    }

    int rc = 0;

    int numCols = streamDef.getNumColumns();
    Vector columnTypes = streamDef.getColumnTypes();
    Vector columnNames = streamDef.getColumnNames();
    // Taken once per call, so date columns count up from the call's start time instead of reading
    // the clock for each row.
    long startTime = (new Date()).getTime();
    
    SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS zzz");
    for (int i = 0; i < numRows; i++) {
      // numCols is only the initial capacity; the row can end up shorter because void columns add
      // nothing.
      Collection rowData = new Vector(numCols);

      Object colData = null;
      // Iterates the type list rather than numCols, so the generated values follow the order and
      // count of columnTypes.
      for (int j = 0; j < columnTypes.size(); j++) {
        int columnType = ((Integer) (columnTypes.elementAt(j))).intValue();
        switch (columnType) {
          case 0: // short
            colData = new Short(shortData);
            shortData++;
            break;
          case 1: // int
            colData = new Integer(intData);
            intData++;
            break;
          case 2: // long
            colData = new Long(longData);
            longData++;
            break;
          case 3: // double
            colData = new Double(doubleData);
            doubleData++;
            break;
          // Timestamp columns read the current clock, so rows built within the same millisecond
          // can share a value.
          case 4: // timestamp
            colData = new Date();
            break;
          // Pairs the text with the most recent int value. In a row whose int column comes before
          // the string column, the first row gives int 1 and "test string 1". With no int column,
          // intData stays 1 and every string is "test string 0".
          case 5: // string
            colData = (stringData + (intData - 1));
            break;
          // Void columns produce no value, and the null check below keeps them out of the row.
          case 6: // void
            colData = null;
            break;
          case 7: // money
            colData  = new Double(doubleMoneyData);
            doubleMoneyData += 1.10;
            break;

          // Each date column advances the base time by one millisecond, so date values are
          // distinct and increasing across rows: start, start+1, start+2.
          case 8: // date
          		colData = new Date(startTime);
          		startTime += 1;
          		break;
          default:
            System.out.println(
                "Unknown column type: "
                  + columnType
                  + ", detected for field index="
                  + j);
            // Abandons the whole data set on the first unrecognised type code; rows already built
            // stay in dataSet.
            return -1;
        }

        if (colData != null) rowData.add(colData);
      }

      // Opcode 7 is an upsert
      SpStreamDataRecord record =
          SpFactory.createStreamDataRecord(
              publishedStream,
              rowData,
              SpGatewayConstants.SO_UPSERT,
              0,
              status);

      // On failure the shared status holds the error, and the loop stops so no further rows are
      // attempted; that error code becomes the return value.
      if (record == null) {
        System.out.println(
            "Could not createStreamDataRecord, status=" + status.getErrorCode());
        System.out.println("Error Message:" + status.getErrorMessage());

        rc = status.getErrorCode();
        break;
      }
      else dataSet.add(record);
    }
    return rc;
  }


  /**
   * Prints and returns the timing figures for one phase. For example, 100 rows in 250 ms gives
   * 0.25 seconds; 100 / 0.25 * 1000 = 400000, which stays 400000 as a long, and dividing by 1000
   * yields 400.0 rows/sec. For 1000 rows in 3000 ms the product 333333.33 truncates to 333333,
   * giving 333.333.
   */
  private static BenchTimeStats outputTimeStats( 
			String methodName, 
      long startTime,
      long endTime,
      int numRows) {

    long millisPerSec = 1000;
    
    // Both times come from System.currentTimeMillis in the callers, so the difference is in
    // milliseconds.
    long millis = endTime - startTime;

    // Avoid dividing by zero when the elapsed time is too short to measure
    if (millis == 0) millis = 1;
    
    double seconds = ((double)millis / millisPerSec);
    if (seconds == 0) seconds = 1;

    // Truncate the rate to three decimal places
    long rowsPerMiliSec = (long)(numRows / seconds * millisPerSec);
    double rowsPerSec = (double)rowsPerMiliSec / millisPerSec;
    
    System.out.println(
    		methodName + " stats, elapsed millis: " + millis + ", " + 
      		seconds + " secs, " + rowsPerSec + " rows/sec\n");

    return new BenchTimeStats(methodName, millis, seconds, rowsPerSec);
  }
  
  /**
   * Connects, publishes a generated data set to objectName and commits, registering the timing of
   * creation, publish and commit on timeTest. Returns -1 when the platform, stream or publication
   * cannot be obtained, and the nonzero code from start, data creation or publish. Returns 0
   * otherwise; the commit result is only printed. Once the publication has started, each later
   * error path calls stop before returning.
   */
  public static int doPublicationTest (
      String hostName,
      int portNumber,
      String userName,
      String password,
      boolean isEncrypted,
      String objectName,
      int numRows,
      int numRowsPerTxn,
      String pubMethod,
      int streamCode,
      boolean waitForAck,
      BenchTimeTest timeTest) {
  	
    int rc = 0;

    // Attempt to create the SpPlatformParms() instance
    SpPlatformParms platformParms =
        SpFactory.createPlatformParms(
            hostName,
            portNumber,
            userName,
            password,
            isEncrypted);

    // Platform creation, publication creation and record creation share this one status object, so
    // each reads the error left by the most recent failing call.
    SpPlatformStatus status = SpFactory.createPlatformStatus();
    SpPlatform platform = SpFactory.createPlatform(platformParms, status);
    if (platform == null) {
      System.out.println(
          "Couldn't create a Platform object, status.getErrorCode="
              + status.getErrorCode());
      System.out.println("Error Message:" + status.getErrorMessage());
      return -1;
    }

    // Attempt to retrieve a Stream object for the published object
    SpStream publishedStream = platform.getStream(objectName);
    if (publishedStream == null) {
      System.out.println(
          "Couldn't retrieve the stream information for: "
              + objectName
              + ", please make sure it exists.");
      return -1;
    }
    // Stored so that outputResults can show column and key counts; if an earlier step fails, the
    // stream stays unset and those counts print as "?".
    timeTest.setStream(publishedStream);

    // Create the Publication Object
    String pubName = "BenchPub_1";

    // Every run uses the same publication name.
    SpPublication pub = platform.createPublication(pubName, status);
    if (pub == null) {
      System.out.println(
          "Couldn't create the publication object named: "
              + pubName
              + ", status="
              + status);
      return -1;
    }

    // Attempt to start the publication
    rc = pub.start();
    if (rc != 0) {
      System.out.println(
          "Couldn't start the publication object, error message="
              + SpUtils.getErrorMessage(rc));
      return rc;
    }

    // Go create some data
    Vector dataSet = new Vector();
    System.out.println(
        "\nAttempting to create the data set for stream <"
            + objectName
            + ">, numRows = "
            + numRows);
    // The creation timer covers only createDataToPublish, not the connection or publication setup.
    long start = System.currentTimeMillis();
    
    rc =
        createDataToPublish(
          	platform,
            publishedStream,
            dataSet,
            numRows,
            status);
    
    // Stats are registered before rc is checked, so a failed creation still appears in the
    // results, measured against the full numRows.
    BenchTimeStats timeStats = outputTimeStats("createDataSet", start, System.currentTimeMillis(), numRows);

    // Add the stats object to the test object, so they can be processed later
    timeTest.registerTimeStats(timeStats);
      
    if (rc != 0) {
      System.out.println(
          "\nCouldn't create the data set that was going to be published to the Platform.");
      pub.stop();
      return rc;
    }

    // Now attempt to publish them to the Platform
    System.out.println(
        "Attempting to publish the data set to the Platform for stream <" + objectName + ">.");
      	
    // Without waiting for an ack, publish with flag 4 (asynchronous)
    if (timeTest.getTransferMethod().compareToIgnoreCase("publishTransaction") == 0) {
    		// The branch is chosen from the full method name that main stored in timeTest, not
    		// from pubMethod. Restarting the timer inside each branch keeps the console output
    		// above out of the publish timing.
    		start = System.currentTimeMillis();
      	// When waitForAck is set the flag is SF_NULLFLAG, otherwise SF_NOACK; numRowsPerTxn is the
      	// rows-per-transaction value read from the command line.
      	rc = pub.publishTransaction(
      				dataSet,
      				streamCode,
      				waitForAck ? SpGatewayConstants.SF_NULLFLAG : SpGatewayConstants.SF_NOACK,
      				numRowsPerTxn);
    }
    else if (timeTest.getTransferMethod().compareToIgnoreCase("publishEnvelope") == 0) {
    		start = System.currentTimeMillis();
      	rc = pub.publishEnvelope(
      				dataSet,
      				streamCode,
      				waitForAck ? SpGatewayConstants.SF_NULLFLAG : SpGatewayConstants.SF_NOACK,
      				numRowsPerTxn);
    }
    else {
    		start = System.currentTimeMillis();
    		// Reached for any name other than the two above, which main produces for the "r" flag;
    		// this call takes no per-block size.
    		rc = pub.publish(
      				dataSet,
      				streamCode,
      				waitForAck ? SpGatewayConstants.SF_NULLFLAG : SpGatewayConstants.SF_NOACK);
    }
    // The stats label is the transfer method name, so the results show publishTransaction,
    // publishEnvelope or publish.
    timeStats = outputTimeStats(timeTest.getTransferMethod(), start, System.currentTimeMillis(), numRows);
      
    // Add the stats object to the test object, so they can be processed later
    timeTest.registerTimeStats(timeStats);
    
    if (rc != 0) {
      System.out.println(
          "An error was encountered while trying to published the dataSet to the Platform, error message="
              + SpUtils.getErrorMessage(rc));
      pub.stop();
      return rc;
    } 
    System.out.println(
    		"Finished publishing the data set to the Platform using the transaction mechanism.");

    System.out.println("\nAbout to issue a commit() call to the Platform.");
    start = System.currentTimeMillis();
    // Commit is timed with the same numRows, so its rows/sec is numRows divided by the commit time
    // alone.
    rc = pub.commit();
    timeStats = outputTimeStats("commit", start, System.currentTimeMillis(), numRows);
      
    // Add the stats object to the test object, so they can be processed later
    timeTest.registerTimeStats(timeStats);
      
    System.out.println("After issuing the commit() call, rc=" + rc);
    System.out.println();

    // Stop the publish
    pub.stop();
    System.out.println(
        "Finished with the publication bench mark test.");
    System.out.println();

    // Reached whatever commit returned, so callers see 0 after any successful publish.
    return 0;
  }

  /**
   * Entry point that expects exactly eleven arguments in the order given by the usage text; any
   * other count prints the usage and exits without connecting.
   */
  public static void main(String args[]) {

    String hostName;
    int portNumber;
    String userName;
    String password;
    boolean isEncrypted;
    String inputStreamName;
    int numRowsToPublish;
    int numRowsPerTxn;
    String pubTypeFlag;
    int streamCode;
    boolean waitForAck;

    // Check the number of command line arguments
    if (args.length != 11) {
      System.out.println(
          "Invalid number of arguments specified: " + args.length);
      System.out.println(
          "Please pass the following 11 command line arguments:");
      System.out.println(
          "   host  port  user  password  encryptionFlag(0|1) streamName numRowsToPublish numRowsPerTransaction transferMethod (t|e|r) streamOpCode (i|u|p|d) waitForAck(0|1)");
      System.out.println(
          "i.e.) java -cp.... testmachine 53421 foo bar 0 inputstream 100 25 t i 0");
      return;
    }

    hostName = args[0];

    // Verify that the port number is an integer
    try {
      portNumber = Integer.parseInt(args[1]);
    } catch (NumberFormatException nfe) {
      System.out.println("Invalid port number specified: " + args[1]);
      return;
    }

    userName = args[2];
    password = args[3];

    // Verify that the encryption flag is valid
    try {
      // Only the value 1 enables encryption; any other integer, such as 0 or 2, means unencrypted,
      // and a non-integer stops the program.
      isEncrypted = (Integer.parseInt(args[4]) == 1) ? true : false;
    } catch (NumberFormatException nfe) {
      System.out.println("Invalid isEncrypted flag specified: " + args[4]);
      return;
    }

    inputStreamName = args[5];

    // Verify the number of rows to publish
    try {
      // Zero is accepted and yields an empty data set; only negative values are rejected.
      numRowsToPublish = Integer.parseInt(args[6]);
      if (numRowsToPublish < 0) {
        System.out.println(
            "Invalid number of rows to publish specified: " + args[6]);
        return;
      }
    } catch (NumberFormatException nfe) {
      System.out.println(
          "Invalid number of rows to publish specified: " + args[6]);
      return;
    }

    // Verify the number of rows to publish per transaction
    try {
      // Zero passes this check; only negative values are rejected.
      numRowsPerTxn = Integer.parseInt(args[7]);
      if (numRowsPerTxn < 0) {
        System.out.println(
            "Invalid number of rows per transaction specified: " + args[7]);
        return;
      }
    } catch (NumberFormatException nfe) {
      System.out.println(
          "Invalid number of rows per transaction specified: " + args[7]);
      return;
    }

    // Check the pub type (transaction|envelope|raw)
    pubTypeFlag = args[8];
    // Any flag other than "e" or "r", including "t" or an unknown letter, falls back to
    // publishTransaction. doPublicationTest later compares against this full name.
    String pubType = "publishTransaction";
    if (pubTypeFlag.compareToIgnoreCase("e") == 0)
      pubType = "publishEnvelope";
    else if (pubTypeFlag.compareToIgnoreCase("r") == 0)
      pubType = "publish";

    // Check the stream opcode setting (insert=1, update=3, upsert=7, delete=5)
    String streamOpCode = args[9];
    // Defaults to insert for "i" and for any unrecognised letter; the label goes into the report
    // and streamCode goes to the publish call.
    String opCode = "INSERT";
    streamCode = SpGatewayConstants.SO_INSERT;
    if (streamOpCode.compareToIgnoreCase("u") == 0) {
      opCode = "UPDATE";
      streamCode = SpGatewayConstants.SO_UPDATE;
    } else if (streamOpCode.compareToIgnoreCase("p") == 0) {
      opCode = "UPSERT";
      streamCode = SpGatewayConstants.SO_UPSERT;
    } else if (streamOpCode.compareToIgnoreCase("d") == 0) {
      opCode = "DELETE";
      streamCode = SpGatewayConstants.SO_DELETE;
    }

    // Verify that the waitForAck flag is valid
    try {
      // Same rule as the encryption flag: only 1 means wait.
      waitForAck = (Integer.parseInt(args[10]) == 1) ? true : false;
    } catch (NumberFormatException nfe) {
      System.out.println("Invalid waitForAck flag specified: " + args[10]);
      return;
    }

    // Create a time test object to store the machine, test data, and time stats in.  
    BenchTimeTest timeTest = new BenchTimeTest(
    		hostName,
    		portNumber,
    		isEncrypted,
    		inputStreamName,
    		pubType,
    		numRowsToPublish,
    		numRowsPerTxn,
    		opCode,
    		waitForAck);
    
    // Ok, now print out a summary of the desired settings for the test
    System.out.println("In BenchPub:");
    System.out.println();
    System.out.println(
        "\tPlatform is running on the host machine <" + hostName + ">, port number <" + portNumber + ">.");
    System.out.println(
        "\tAttempting to publish <"
            + numRowsToPublish
            + "> "
            + (numRowsToPublish == 1 ? "row" : "rows")
            + " of data.");
    
    System.out.println(
        "\tUsing transaction blocks of size <"
            + numRowsPerTxn
            + ">, waitForAck <"
            + waitForAck
            + ">.");
    System.out.println("\tUsing transferMethod <" 
    		+ pubType 
    		+ ">, using stream opcode of <" 
    		+ opCode
    		+ ">.");
    
    System.out.println(
        "\tTargeting the base stream named <"
            + inputStreamName
            + ">.");
    // Ends the summary. The test below runs next, its return code is not checked, and
    // outputResults prints whichever phase stats were registered before any early return.
    System.out.println();

    // Now run the test
    doPublicationTest(
        hostName,
        portNumber,
        userName,
        password,
        isEncrypted,
        inputStreamName,
        numRowsToPublish,
        numRowsPerTxn,
        pubTypeFlag,
        streamCode,
        waitForAck,
        timeTest);
    
    // At this point we have the test.  Output the test results (machine, test parameters, time stats)
    timeTest.outputResults();
    
  }
}

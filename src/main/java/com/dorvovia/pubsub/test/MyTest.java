/*
 * Exercises the platform's publish and subscribe calls from the command line. main parses host,
 * port, user, password and an encryption flag, then runs doPublicationTest. That method connects,
 * starts a publication and fills a Vector with two stream records from createSomeDataToPublish. It
 * publishes the same pair in four transaction blocks with different stream op codes, then commits,
 * waits and stops. doSubscriptionTest follows the matching path for a subscription, registering a
 * ClientSpObserver on the "input" stream for fifteen seconds. main ends by checking how a scaled
 * BigDecimal converts to and from its unscaled long.
 */
package com.dorvovia.pubsub.test;

import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpPlatformParms;
import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpPublication;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDataRecord;
import com.dorvovia.pubsub.SpSubscription;
import com.dorvovia.pubsub.impl.SpFactory;
import com.dorvovia.pubsub.impl.SpUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

public class MyTest {

	/**
	 * Returns the non-positive result of addStreamObserver, or a non-zero start or stop code. When
	 * the platform or subscription can't be created, it returns the status error code, or 0 if
	 * status is null. After a clean start and stop it returns 0.
	 */
	public static int doSubscriptionTest(String theHost, int thePort, String theUser, String thePassword, boolean theIsEncrypted) {
		int rc = 0;
		SpPlatformParms platParms;
		SpPlatformStatus status;
		SpPlatform platform;
		SpSubscription sub;

		platParms = SpFactory.createPlatformParms(theHost, thePort, theUser, thePassword, theIsEncrypted);
		status = SpFactory.createPlatformStatus();
		platform = SpFactory.createPlatform(platParms, status);
		if (platform != null) {
			sub = platform.createSubscription("testSub_1", 0, 1, status);
			if (sub != null) {
				rc = sub.addStreamObserver("input", new ClientSpObserver("myTestObserver1"));
				// A positive result counts as success; zero or negative is returned unchanged, and
				// the subscription is never started on that path.
				if(rc <= 0) {
					return rc;
				}
				System.out.println("Starting the subscription.");
				rc = sub.start();
				if ( rc != 0) {
					System.out.println("Subscription could not be started, rc=" + rc);
					return rc;
				} else {
					System.out.println("Before calling sleep(15000)...");
					// The sleep keeps the subscription running so the observer can print incoming
					// events. An interrupt only shortens the wait, and stop() still runs below.
					try {
						Thread.sleep(15000);
					} catch (InterruptedException ex) {
						;
					}
					System.out.println("After calling sleep(15000)...");
				}
				System.out.println("Stopping the subscription.");
				rc = sub.stop();
				if ( rc != 0) {
					System.out.println("Problems stopping the subscription, rc=" + rc);
					return rc;
				}

			} else {
				rc = status.getErrorCode();
				System.out.println("Could not create subscription object, error=" + rc);
			}
		} else {
			if(status != null) {
				rc = status.getErrorCode();
				System.out.println("Could not create platform object, status.getErrorCode()=" + rc);
				System.out.println("TESTING: SpUtils.getErrorMessage(" + rc + ")=" + SpUtils.getErrorMessage(rc));
			} else {
				System.out.println("The status object is null.");
			}
		}
		return rc;
	}

	/**
	 * Builds two stream data records for stream 0 and appends them to the caller's collection. It
	 * returns 0 on success, or the status error code if either record can't be built. Both records
	 * are built before either is added, so a failure leaves the collection unchanged. The records
	 * differ only in the first integer (104 vs 105), the second date (now vs now plus 1000 ms) and
	 * the money amount (1000000 vs 2000000 unscaled). At a money scale of 4, those amounts are
	 * 100.0000 and 200.0000.
	 */
	public static int createSomeDataToPublish(SpPlatform thePlatform, Collection theCollectionToFill, SpPlatformStatus theStatus) {
		int rc = 0;
		Collection valueCollection;
		Collection valueCollection2;
		SpStreamDataRecord dr;
		SpStreamDataRecord dr2;
		SpStream stream;
		int initialCapacity = 10;
		Date date;

		valueCollection = new Vector(initialCapacity);

		// This single timestamp feeds testDate2 and testDate23. The trailing Long in each record
		// reads the clock again, so the two longs can differ from it and from each other.
		date = new Date();

		//The order/type that the values are added to the Collection here must exactly match the order
		//and type of the stream's columns.
		valueCollection.add(new Integer(104));
		valueCollection.add("do_mystring");
		valueCollection.add(new Double(5.7));
		Date testDate = new Date(0);
		valueCollection.add(testDate);
		valueCollection.add(new Integer(200));
		valueCollection.add("do_mystring2");
		valueCollection.add(new Double(8.9));
		Date testDate2 = new Date(date.getTime());
		valueCollection.add(testDate2);
		// The money value is an unscaled long combined with the platform's scale, so the same
		// literal gives a different amount if getMoneyScale changes.
		valueCollection.add(BigDecimal.valueOf(1000000, thePlatform.getMoneyScale()));
		// The time (as a long):
		valueCollection.add(new Long(new Date().getTime()));

		stream = thePlatform.getStream(0);
		// 7: upsert
		dr = SpFactory.createStreamDataRecord(stream, valueCollection, 7, 0, theStatus);
		if(dr == null) {
			System.out.println("Could not createStreamDataRecord, status=" + theStatus.getErrorCode());
			System.out.println("Error Message:" + theStatus.getErrorMessage());
			return theStatus.getErrorCode();
		}

		valueCollection2 = new Vector(initialCapacity);

		//The order/type that the values are added to the Collection here must exactly match the order
		//and type of the stream's columns.
		valueCollection2.add(new Integer(105));
		valueCollection2.add("do_mystring");
		valueCollection2.add(new Double(5.7));
		Date testDate22 = new Date(0);
		valueCollection2.add(testDate22);
		valueCollection2.add(new Integer(200));
		valueCollection2.add("do_mystring2");
		valueCollection2.add(new Double(8.9));
		// Adding 1000 ms keeps this record's date exactly one second after the first record's,
		// since both derive from the same date.
		Date testDate23 = new Date(date.getTime() + 1000);
		valueCollection2.add(testDate23);
		valueCollection2.add(BigDecimal.valueOf(2000000, thePlatform.getMoneyScale()));
		// The time (as a long):
		valueCollection2.add(new Long(new Date().getTime()));

		dr2 = SpFactory.createStreamDataRecord(stream, valueCollection2, 7, 0, theStatus);
		if(dr2 == null) {
			System.out.println("Could not createStreamDataRecord 2, status=" + theStatus.getErrorCode());
			System.out.println("Error Message:" + theStatus.getErrorMessage());
			return theStatus.getErrorCode();
		}

		theCollectionToFill.add(dr);
		theCollectionToFill.add(dr2);

		return rc;
	}

	/**
	 * Returns -1 if the platform or publication can't be created, and the error from start() or
	 * from building the records. Otherwise it returns 0, because the codes from the transaction
	 * blocks, commit and stop are only printed.
	 */
	public static int doPublicationTest(String theHost, int thePort, String theUser, String thePassword, boolean theIsEncrypted) {
		int rc = 0;
		SpPlatformParms platParms;
		SpPlatformStatus status;
		SpPlatform platform;
		SpPublication pub;

		platParms = SpFactory.createPlatformParms(theHost, thePort, theUser, thePassword, theIsEncrypted);
		status = SpFactory.createPlatformStatus();
		platform = SpFactory.createPlatform(platParms, status);
		if (platform == null) {
			System.out.println("Couldn't create a Platform object, status.getErrorCode=" + status.getErrorCode());
			System.out.println("Error Message:" + status.getErrorMessage());
			return -1;
		}

		pub = platform.createPublication("testPub_1", status);
		if (pub == null) {
			System.out.println("Couldn't create a publication object, status=" + status);
			return -1;
		}

		rc = pub.start();
		if ( rc != 0) {
			System.out.println("Couldn't start the publication object.");
			return rc;
		}

		Vector streamRecordsToPublish = new Vector();
		rc = createSomeDataToPublish(platform, streamRecordsToPublish, status);
		if(rc != 0) {
			System.out.println("Couldn't create the data to be published.");
			pub.stop();
			return rc;
		}

		// Stream op codes: 1 insert, 7 upsert, 5 delete, 0 no-op
		System.out.println("About to publish some transactional data.");
		// The same two records are sent in every block. The first number is the stream op code,
		// and the other two numbers are passed through as given. getErrorMessage is called only
		// for non-zero codes.
		rc = pub.publishTransaction(streamRecordsToPublish, 1, 0, 10);
		System.out.println("After TX BLOCK OF: SO_INSERT, rc=" + rc + (rc != 0 ? ", Error Message:" + SpUtils.getErrorMessage(rc) : ""));
		rc = pub.publishTransaction(streamRecordsToPublish, 7, 5, 0);
		System.out.println("After TX BLOCK OF: SO_UPSERT, rc=" + rc + (rc != 0 ? ", Error Message:" + SpUtils.getErrorMessage(rc) : ""));
		rc = pub.publishTransaction(streamRecordsToPublish, 5, 0, 2);
		System.out.println("After TX BLOCK OF: SO_DELETE, rc=" + rc + (rc != 0 ? ", Error Message:" + SpUtils.getErrorMessage(rc) : ""));
		rc = pub.publishTransaction(streamRecordsToPublish, 0, 4, 2);
		System.out.println("After TX BLOCK OF: SO_NOOP, rc=" + rc + (rc != 0 ? ", Error Message:" + SpUtils.getErrorMessage(rc) : ""));
		System.out.println("Finished publish transactional data.");

		System.out.println("About to call commit()");
		rc = pub.commit();
		System.out.println("After issuing commit call, rc=" + rc);

		// The pause sits between commit and stop(); an interrupt only shortens it.
		System.out.println("Before calling sleep(3000)...");
		try {
			Thread.sleep(3000);
		} catch (InterruptedException ex) {
			;
		}
		System.out.println("After calling sleep(3000)...");

		pub.stop();

		System.out.println("Finished with the publication test.");

		return 0;
	}

	public static void main(String[] theArgv) {
		String host;
		int port;
		String user;
		String password;
		boolean isEncrypted;
		int rc = 0;
		// Exactly five arguments are required. The flag must parse as an integer, and only 1
		// enables encryption, so 0, 2 or -1 all mean unencrypted.
		if(theArgv.length != 5) {
			System.out.println("Invalid number of arguments specified: " + theArgv.length);
			System.out.println("Please pass the following 5 command line arguments:");
			System.out.println("   host  port  user  password  encryptionFlag(0|1)");
			System.out.println("i.e.) java -cp.... pubsub-host.example 53421 foo bar 0");
			return;
		}
		host = theArgv[0];
		try {
			port = Integer.parseInt( theArgv[1] );
		} catch (NumberFormatException nfe) {
			System.out.println("Invalid port number specified: " + theArgv[1]);
			return;
		}
		user = theArgv[2];
		password = theArgv[3];
		try {
			int encFlagAsInt = Integer.parseInt( theArgv[4] );
			isEncrypted = (encFlagAsInt == 1) ? true : false;
		} catch (NumberFormatException nfe) {
			System.out.println("Invalid isEncrypted flag specified: " + theArgv[4]);
			return;
		}

		System.out.println("In MyTest, just about to call doPublicationTest().");
		rc = doPublicationTest(host, port, user, password, isEncrypted);
		System.out.println("Finished with MyTest.doPublicationTest(), rc=" + rc);

		// 3000000 at scale 4 is 300.0000, and its unscaled value is 3000000 again, so bdTest2
		// equals bdTest. longValue() drops the fraction to give 300, and multiplying by 10000
		// restores 3000000.
		BigDecimal bdTest = BigDecimal.valueOf(3000000, 4);
		System.out.println("bdTest=" + bdTest);
		long ll = bdTest.unscaledValue().longValue();
		System.out.println("ll=" + ll);
		BigDecimal bdTest2 = BigDecimal.valueOf(ll, 4);
		System.out.println("bdTest2=" + bdTest2);

		long lll = bdTest.longValue() * 10000;
		System.out.println("lll=" + lll);

	}

}

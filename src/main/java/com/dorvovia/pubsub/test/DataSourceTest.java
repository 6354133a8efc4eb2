/*
 * Uploads a file to the pub/sub platform through a publication, as a command-line tool. main
 * checks that there are six arguments, maps the file-type word to a type code and calls
 * doPublicationTest. That method connects to the platform, creates and starts a publication, and
 * builds a delimited, XML or binary data source over the file. It publishes each record the source
 * yields, prints the bad records with their messages, and stops the publication.
 */
package com.dorvovia.pubsub.test;

import com.dorvovia.pubsub.SpDataSource;
import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpPlatformParms;
import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpPublication;
import com.dorvovia.pubsub.impl.SpDataSourceFactory;
import com.dorvovia.pubsub.impl.SpFactory;

import java.util.Vector;

public class DataSourceTest {

    /**
     * main picks one of these codes from the "csv", "xml" or "bin" argument and passes it as the
     * type parameter of doPublicationTest.
     */
    private static final int CSV_TYPE = 0;
    private static final int XML_TYPE = 1;
    private static final int BIN_TYPE = 2;
    
	/**
	 * Returns -1 when the platform, publication or data source can't be created, and the non-zero
	 * code from start() when the publication won't start. Otherwise it returns the code from the
	 * last publish call, or 0 if the file yields no records. Exits before start() leave nothing to
	 * stop.
	 */
	public static int doPublicationTest(String theHost, 
                                        int thePort, 
                                        String theUser, 
                                        String thePassword, 
                                        int type,
                                        String filename) {
		int rc = 0;
		SpPlatformParms platParms;
		SpPlatformStatus status;
		SpPlatform platform;
		SpPublication pub;
        SpDataSource source;

		platParms = SpFactory.createPlatformParms(theHost, thePort, theUser, thePassword, false);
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

        // The default branch covers BIN_TYPE and any other value, so an unrecognised code still
        // builds a binary source. CSV input is split on commas.
        switch (type) {
            case CSV_TYPE: source = SpDataSourceFactory.createDelimited(platform, filename, ',', status); break;
            case XML_TYPE: source = SpDataSourceFactory.createXml(platform, filename, status); break;
            default: source = SpDataSourceFactory.createBinary(platform, filename, status); break;
        }
		if (source == null) {
			System.out.println("Couldn't create a DataSource");
			pub.stop();
			return -1;
		}

		// Each publish overwrites rc, so only the result of the last record survives, and
		// publishing continues after a non-zero result.
		while (source.hasNext()) {
			rc = pub.publish(source.next());
		}

		System.out.println("Uploaded file " + filename);

        // Bad records and messages are read pairwise by index: entry ii of errors is printed
        // beside entry ii of badRecords. The header shows the source's getMaxErrors value.
        Vector badRecords = source.getBadRecords();
        Vector errors = source.getErrors();
        int errs = badRecords.size();
        if (errs > 0) {
            System.out.println("Errors found (limited to "+source.getMaxErrors()+" errors)");
            for (int ii = 0; ii<errs; ii++) {
                System.out.println("  Err "+ii+": " + (String)badRecords.get(ii));
                System.out.println("  Msg "+ii+": " + (String)errors.get(ii));
            }
        }
		// The publication started above is stopped on this path and on the missing-source path.
		// The earlier exits never started it.
		pub.stop();
		return rc;
	}

	public static void main(String theArgv[])
	{
        String host, user, password, filename;
        int port, filetype;
        // a little optparse
		if(theArgv.length != 6) {
			System.out.println("Invalid number of arguments specified: " + theArgv.length);
			System.out.println("Please pass the following 6 command line arguments:");
			System.out.println("   host  port  user  password  [csv|xml|bin] filename");
            System.out.println("Example: java -cp.... pubsub-host.example 53421 foo bar csv baz.csv");
			return;
		}

        host = theArgv[0];
        try {
            port = Integer.parseInt( theArgv[1] );
        } catch (NumberFormatException e) {
            System.out.println("Invalid port number specified: " + theArgv[1]);
            return;
        }
        user = theArgv[2];
        password = theArgv[3];
        // Type words are matched case-sensitively with equals, so "CSV" or "Xml" is rejected.
        if (theArgv[4].equals("csv")) {
            filetype = CSV_TYPE;
        } else if (theArgv[4].equals("xml")) {
            filetype = XML_TYPE;
        } else if (theArgv[4].equals("bin")) {
            filetype = BIN_TYPE;
        } else {
            System.out.println("Invalid file type specified: " + theArgv[4]);
            return;
        }
        filename = theArgv[5];

		int rc = 0;
		System.out.println("Starting doPublicationTest().");
		rc = doPublicationTest(host, 
                               port, 
                               user, 
                               password, 
                               filetype,
                               filename);
		System.out.println("Finished doPublicationTest(), rc=" + rc);
	}

}

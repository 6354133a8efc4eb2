package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpDebuggerDataRows;
import com.dorvovia.pubsub.SpDebuggerMultiDataRows;
import com.dorvovia.pubsub.SpDebuggerParameter;
import com.dorvovia.pubsub.SpDebuggerRLS;
import com.dorvovia.pubsub.SpDebuggerRLSList;
import com.dorvovia.pubsub.SpDebuggerVariable;
import com.dorvovia.pubsub.SpDebuggerVariableList;
import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpPlatformParms;
import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpPlayback;
import com.dorvovia.pubsub.SpPublication;
import com.dorvovia.pubsub.SpRecorder;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDefinition;
import com.dorvovia.pubsub.SpSubscription;
import com.dorvovia.pubsub.SpSubscriptionProjection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class stores Streams in three Vectors, one each to hold 
 * base streams, derived streams and another to hold all the streams.
 * The reason for this is that sometimes the user wants to get one 
 * type of stream, but all the streams are also needed and so having
 * it precalculated avoids recalculating it each time.
 */
class SpPlatformBaseImpl implements SpPlatform
{
    
    /*
     * The moneyScale and moneyUnscaleFactor member of SpPlatformBaseImpl
     * are used to convert to and from money data type
     * The getter for moneyScale is passed to SpStream instances that
     * will at runtime know how to do money conversion.
     */
    private int moneyScale = 4;
    /**
     * This factor belongs to this platform instance; its load() sets it. It always equals 10 to
     * the power of the loaded moneyScale, and it starts as 10000 to match the default scale of 4.
     */
    long moneyUnscaleFactor = 10000L;
    
    private String host;	// Hostname of DORVOVIA Server
    private int port;	// Port number of the DORVOVIA Server
    private String hotSpareHost = null; // null if no Hot Spare used
    private int hotSparePort = 0;
    private boolean isHotSpareMode = false;

    private String user; 	// user name
    private String password;	// password

    private boolean isEncrypted;
    private boolean clusterIsEncrypted;
    private boolean useRsa;
    private String workspaceName = null;
    private String projectName = null;
    private String keystoreFileName = null;
    private String keystorePassword = null;
    private String sessionId = null;

    private boolean isConnected;	// are we connected?

    /**
     * This stays null until connect() runs. Every trace, debugger, clock and connector call uses
     * it without a check, so calling any of them first throws NullPointerException.
     */
    private SpXMLRpc spXmlRpc;	// the XML RPC instance
    
    private String url;		// the URL of the connection

    private String gatewayHost;	// gateway to server host name
    private int gatewayPort;	// gateway to server port

    private int addressSize;	// address size of the connected server

    private int dateSize;	// date size of the connected server

    private SpPlatformParms parms = null;

    private String errorDetails = null; // Error message from a login failure

    private boolean isBigEndian;

    private String xmlModelVersion;

    /**
     * These vectors stay null until load() succeeds, and so do their getters. After a failed load
     * a vector can be left partly filled.
     */
    private Vector baseStreams = null;
    private Vector derivedStreams = null;
    private Vector allStreams = null;

    // allStreamsByName contains the same SpStream objects as allStreamsById
    // however stored as (String, SpSteam) pairs instead of (Integer, SpStream)
    private HashMap allStreamsByName = new HashMap();
    // allStreamsById contains the same SpSteam objects as allStreamsByName
    // however stored as (Integer, SpStream) pairs instead of (String, SpStream)
    private HashMap allStreamsById = new HashMap();

    // list of all the subscriptions
    // key = Integer (hash code of subscription)
    // value = reference to the subscription
    private HashMap subscriptions = new HashMap();

    /**
     * Each lock is built with new Integer(0), so it is its own object and its own monitor.
     * Integer.valueOf(0) or autoboxing would hand both fields the same cached instance, and the
     * two locks would then block each other.
     */
    private Integer connectionStateLock = new Integer(0);
    private Integer isHotSpareStateLock = new Integer(0);

    private String connectionName = null;
    
    /**
     * time and clock rate information
     */
    public SpClockInfo	ci = new SpClockInfo();

    private static final String TR_PAUSE = "pause";
    private static final String TR_RUN = "run";
    private static final String TR_STEP = "step";
    private static final String TR_STEP_TRANS = "stepTrans";
    private static final String TR_WAIT = "wait";
    private static final String TR_RUN_WAIT = "runwait";
    private static final String TR_IS_PAUSED = "isPaused";
    private static final String TR_QUIESCE_STREAM = "stepQuiesceStream";
    private static final String TR_QUIESCE_DOWN_STREAMS =
	"stepQuiesceDownstream";
    private static final String TR_QUIESCE_DERIVED_STREAMS =
	"stepQuiesceFromBase";

    SpPlatformBaseImpl(SpPlatformParms parms)
    {
	host = parms.getHost();
	port = parms.getPort();
	user = parms.getUser();
	gatewayHost = parms.getGatewayHost();
	password = parms.getPassword();
	isEncrypted = parms.isEncrypted();
	// This is copied from the same parameter as isEncrypted. The cluster login keeps using the
	// requested value after connect() overwrites isEncrypted.
	clusterIsEncrypted = parms.isEncrypted();
	workspaceName = parms.getWorkspaceName();
	projectName = parms.getProjectName();
	keystoreFileName = parms.getKeystoreFileName();
	keystorePassword = parms.getKeystorePassword();

	hotSpareHost = parms.getHotSpareHost();
	hotSparePort = parms.getHotSparePort();
	// Hot-spare mode needs both a non-empty host and a positive port. A host with port 0 leaves
	// the mode off.
	isHotSpareMode = (hotSpareHost != null && hotSpareHost.length() > 0
			  && hotSparePort > 0);

	useRsa = parms.useRsa();
	this.parms = parms;
	errorDetails = null;
    }

    public String getErrorDetails()
    {
	return errorDetails;
    }

    /**
     * get the workspace name
     *
     * @return workspace name (null if this connection does not use it)
     */
    public String getWorkspaceName()
    {
	return workspaceName;
    }

    /**
     * get the project name
     *
     * @return project name (null if this connection does not use it)
     */
    public String getProjectName()
    {
	return projectName;
    }

    /**
     * get the session id for a secure session
     *
     * @return the session id
     */
    public String getSessionId()
    {
      return sessionId;
    }

    /**
     * get the login user name
     *
     * @return the user name used to login to this context
     */
    public String getUser()
    {
	return user;
    }

    /**
     * get password being used to connect
     *
     * @return the password used to login to this context
     */
    public String getPassword()
    {
	return password;
    }

    /**
     * get the URL of the connection
     *
     * @return the url of the SpPlatform.  Built from the host + port
     */
    public String getUrl()
    {
	return url;
    }

    /**
     * get the Server host
     *
     * @return the host name of the DORVOVIA Server
     */
    public String getHost()
    {
	return host;
    }

    /**
     * get version of the xml model
     *
     * @return the version of the xml model (models/1.0 etc)
     */
    public String getXMLModelVersion()
    {
	return xmlModelVersion;
    }

    /**
     * get the Server port number
     *
     * @return the port number of the DORVOVIA Server
     */
    public int getPort()
    {
	return port;
    }

    /**
     * get the Server host to use in RMI subscriptions
     *
     * @return the hostname of the DORVOVIA Server for RMI subscriptions
     */
    public String getGatewayHost()
    {
	return gatewayHost;
    }

    /**
     * get the Server port number to use in RMI subscriptions
     *
     * @return the port number of the DORVOVIA Server for RMI subscriptions
     */
    public int getGatewayPort()
    {
	return gatewayPort;
    }

    /**
     * get the address size of the connected server
     *
     * @return the addressSize of the connected server
     */
    public int getAddressSize()
    {
	return addressSize;
    }

    /**
     * get the date size of the connected server
     *
     * @return the dateSize of the connected server
     */
    public int getDateSize()
    {
	return dateSize;
    }

    /**
     * figure out the money scaling factor to handle with money 
     * instances in the server
     */
    public int getMoneyScale()
    {
	return moneyScale;
    }

    /**
     * is the connected server big endian?
     *
     * @return true if the server is big endian, false otherwise
     */
    public boolean isBigEndian()
    {
	return isBigEndian;
    }

    public boolean isConnected()
    {
	// synchronize so that if a shutdown is occurring, we get
	// the current state of the 'isConnected' variable
	boolean value;
	// Reading under connectionStateLock means the caller sees the value as of any shutdown() that
	// has already set the flag.
	synchronized (connectionStateLock) {
	    value = isConnected;
	}
	return value;
    }

    /**
     * is the platform connected to the server with encryption?
     *
     * @return true if the platform is connected, flase otherwise
     */
    public boolean isEncrypted()
    {
	return isEncrypted;
    }

    /**
     * is the platform connected to the server with encryption allowing RSA?
     *
     * @return true if the platform is connected, flase otherwise
     */
    public boolean useRsa()
    {
	return useRsa;
    }

    /**
     * convert and return a money field for the current connection
     *
     * @param 	aValue the value to convert scaling by the moneyUnscaleFactor
     * @return the money() value that will be sent to the server
     */
    public long doubleToMoney(double aValue)
    {
	// Rounds to the nearest unit. For example, with factor 10000, 12.34567 becomes 123456.7,
	// which rounds to 123457, and -1.5 becomes -15000.
	return Math.round(aValue * moneyUnscaleFactor) ;
    }

    /**
     * convert and return money() field to double 
     *
     * @param 	aLongValue the money value to convert to double
     * @return the  money value aLongValue scaled down by moneyUnscaleFactor
     */
    public double moneyToDouble(long aLongValue)
    {
	// This is the reverse of doubleToMoney at the current factor. With factor 10000, 123457
	// becomes 12.3457. It only round-trips if the factor has not changed between the two
	// conversions.
	return ((double) aLongValue) / moneyUnscaleFactor;
    }

    /**
     * Get the runtime parameters that created this SpPlatform.
     *
     * @return the SpPlatformParms.
     */
    public SpPlatformParms getParms()
    {
	return this.parms;
    }

    /**
     * can this server execute tracing functions.
     */
    int isPrimaryServer()
    {
	return spXmlRpc.isPrimaryServer();
    }

    public int setTraceMode(int onOffState)
    {
	return spXmlRpc.setTraceMode(onOffState);
    }

    public int getTraceMode()
    {
	return spXmlRpc.getTraceMode();
    }

    public int runTraceCommand(String cmd, String p1)
    {
      return spXmlRpc.runTraceCommand(cmd, p1, 0);
    }

    /**
     * pause execution
     *
     * @return 0 for success, negative number on failure
     */
    public int pause()
    {
	return spXmlRpc.runTraceCommand(TR_PAUSE, null, 0);
    }

    /**
     * resume execution
     *
     * @return 0 for success, negative number on failure
     */
    public int resume()
    {
        return spXmlRpc.runTraceCommand(TR_RUN, null, 0);
    }

    /**
     * single step all streams
     *
     * @return 0 for success, negative number on failure
     */
    public int step()
    {
        return spXmlRpc.runTraceCommand(TR_STEP, null, 0);
    }

    /**
     * single step the feed to streamName.
     *
     * @param streamName stream to step
     *
     * @return 0 for success, negative number on failure
     */
    public int step(String streamName)
    {
        return spXmlRpc.runTraceCommand(TR_STEP, streamName, 0);
    }

    /**
     * single step a feed.
     *
     * @param streamName stream to step
     * @param count number of transactions to step
     *
     * @return 0 for success, negative number on failure
     */
    public int stepTrans(String streamName, int count)
    {
        return spXmlRpc.runTraceCommand(TR_STEP_TRANS, streamName, count);
    }

    /**
     * wait for a pause in execution (breakpoint/no outstanding work)
     *
     * @return 0 for success, negative number on failure
     */
    public int waitForBreak()
    {
	return spXmlRpc.runTraceCommand(TR_WAIT, null, 0);
    }

    /**
     * resume and wait for a pause in execution
     *
     * @return 0 for success, negative number on failure
     */
    public int resumeAndWaitForBreak()
    {
	return spXmlRpc.runTraceCommand(TR_RUN_WAIT, null, 0);
    }
	
    /**
     * is the server currently paused?
     *
     * @return 0 if not paused, 1 if paused, negative number on failure
     */
    public int isPaused()
    {
	int rc;

	rc = spXmlRpc.runTraceCommand(TR_IS_PAUSED, null, 0);
        // The trace result is remapped. A result of 0 becomes 1 (paused), and 15 becomes 0 (not
        // paused). Any other code is returned unchanged, so callers must check for negative values
        // before treating the result as a flag.
        if (rc == 0) {
          rc = 1;
        } else if (rc == 15) {
	       rc = 0;
	}

	return rc;
    }

    /**
     * single step streamName and wait for quiesce.
     *
     * @param streamName stream to step
     * @param noTrans number of transactions to step
     *
     * @return 0 for success, negative number on failure
     */

    public int stepStream(String streamName, int noTrans)
    {
	int rc;

	// A non-positive count is sent as Integer.MAX_VALUE, so 0 or -5 step with no practical limit.
	// The same rule applies in stepDependants and stepDerivedStreams.
	if (noTrans <= 0) {
	    noTrans = Integer.MAX_VALUE;
	}

	rc = spXmlRpc.runTraceCommand(TR_QUIESCE_STREAM, streamName, noTrans);
	// This one negative result is reported as 1, so callers that test for a negative return do not
	// see it as a failure. Every other code passes through unchanged.
	if (rc == -0x02d4) {
	    rc = 1;
	}

	return rc;
    }

    /**
     * Step dependants of streamName and wait for dependants to quiesce.
     *
     * @param streamName stream to step
     * @param noTrans number of transactions to step of streamName
     *
     * @return 0 for success, negative number on failure
     */
    public int stepDependants(String streamName, int noTrans)
    {
	int rc;

	if (noTrans <= 0) {
	    noTrans = Integer.MAX_VALUE;
	}

	rc = spXmlRpc.runTraceCommand(TR_QUIESCE_DOWN_STREAMS,
				      streamName, noTrans);
	if (rc == -0x02d4) {
	    rc = 1;
	}

	return rc;
    }

    /**
     * single step all derived streams and wait for them to quiesce.
     *
     * @param noTrans number of transactions to step all the base streams
     *
     * @return 0 for success, negative number on failure
     */
    public int stepDerivedStreams(int noTrans)
    {
	int rc;

	if (noTrans <= 0) {
	    noTrans = Integer.MAX_VALUE;
	}

	rc = spXmlRpc.runTraceCommand(TR_QUIESCE_DERIVED_STREAMS, "", noTrans);
	if (rc == -0x02d4) {
	    rc = 1;
	}

	return rc;
    }

    /**
     * add a breakpoint to a stream.
     *
     * @param streamName 	the stream to add the breakpoint to
     * @param cond 		breakpoint condition
     * @param expression 	threshold that triggers break
     * @param isEnabled 	non-zero if the breakpoint should be enabled
     *
     * @return >= 0 for success (this is the BreakPointID), negative number on failure
     */
    public int addBreakPoint(String streamName,
			     String cond,
			     String expression,
			     int isEnabled)
    {
	return spXmlRpc.addBreakPoint(streamName, cond, expression, isEnabled);
    }

    /**
     * remove the breakpoint specified by breakPointID.
     *
     * @param breakPointID 	breakpoint to delete
     *
     * @return 0 for success, negative number on failure
     */
    public int deleteBreakPoint(int breakPointID)
    {
	return spXmlRpc.deleteBreakPoint(breakPointID);
    }

    /**
     * enable or disable breakpoint(s)
     *
     * @param breakpointID	breakpoint to enable/disable (-1 for all)
     * @param enable_flag	non-zero if the breakpoint should be enabled, 0 if disabled.
     * @return 0 for success, negative number on failure
     */
    public int enableBreakPoint(int breakpointID,
				int enable_flag)
    {
	return spXmlRpc.enableBreakPoint(breakpointID, enable_flag);
    }
    
    /**
     * returns information on all breakpoints
     *
     * @param breakpointsV	Vector with SpDebuggerBreakPoint objects
     * @return The number of breakpoints found
     */
    public int getBreakpoints(Vector breakpointsV)
    {
	    return (spXmlRpc.getBreakPoints(breakpointsV));
    }

    /**
     * returns information on paused states on stream(s)
     *
     * @param pauseV	Vector with SpDebuggerPauseState objects
     * @return The number of streams found
     */
    public int getPauseStates(Vector pauseV)
    {
      return (spXmlRpc.getPauseStates(pauseV, false));
    }

    /**
     * returns information on paused states on all streams
     *
     * @param pauseV	Vector with SpDebuggerPauseState objects
     * @return The number of streams found
     */
    public int getAllPauseStates(Vector pauseV)
    {
	    return (spXmlRpc.getPauseStates(pauseV, true));
    }

    /**
     * returns current output row on stream
     *
     * @param streamName	name of stream to get rows
     * @param eventType 	The event to query (input, output, error).
     * @param rowsInfo 		This is the place to put the rows returned
     * 
     * @return The number of rows found in this cummulative output
     */
    public int getCurrentOutputRows(	String streamName,
						String eventType,
						SpDebuggerDataRows rowsInfo)
    {
	    // Every debugger query here casts its result holder to the matching BaseImpl class.
	    // Passing any other implementation of the interface throws ClassCastException before any
	    // request is sent.
	    return (spXmlRpc.getDataRows("outRow", streamName, "", eventType, 2, 0, 
					(SpDebuggerDataRowsBaseImpl)rowsInfo));

    }

    /** 
     * Returns all rows that have been generated since the input
     * transaction count (inputCount).
     *
     * @param streamName	name of stream to get rows
     * @param eventType		the event to query (input, output, error).
     * @param inputCount	Number of input transactions to go back: -1 is
     * 				current row.
     * @param rowsInfo 		This is the place to put the rows returned
     * 
     * @return The number of rows found in this cummulative output
     */
    public int getOutputRows(		String streamName,
						String eventType,
						int inputCount,
						SpDebuggerDataRows rowsInfo)
    {
	    return (spXmlRpc.getDataRows("outTrans", streamName, "", eventType, 
			Integer.MAX_VALUE, inputCount, 
				(SpDebuggerDataRowsBaseImpl)rowsInfo));
    }

    /** 
     * Returns all rows that have been generated on the stream.
     *
     * @param streamName	name of stream to get rows
     * @param eventType	the event to query (input, output, error).
     * @param startIndex 	Must be >= 1
     * @param items		Items to return; 0 for all items
     * @param rowsInfo 		The place to put the rows that are returned
     * 
     * @return The number of rows found in this cummulative output
     */
    public int getOutputRows(		String streamName,
						String eventType,
						int startIndex,
						int items,
						SpDebuggerDataRows rowsInfo)
    {
	    return (spXmlRpc.getDataRows("outTrans", streamName, 
				"", eventType, items, startIndex, 
				(SpDebuggerDataRowsBaseImpl)rowsInfo));
    }

    /**
     * returns variable value from stream
     *
     * @param streamName	name of stream
     * @param varName		name of variable to get
     * @param info		where to put result
     *
     * @return 0 if value found, negative number if not
     */
    public int getVariable(	String streamName, 
				String varName,
				SpDebuggerVariable info)
    {
	    return (spXmlRpc.getVariable(streamName, varName,
					(SpDebuggerVariableBaseImpl)info));
    }

    /** 
     * returns all variables that have been set on the stream.
     *
     * @param streamName	name of stream
     * @param variablesInfo	info about the variables are put into this object
     *
     * @return number of variables in this collection
     */
    public int getVariableList(	String streamName,
					SpDebuggerVariableList variablesInfo)
    {
	    return spXmlRpc.getDataRows("listVar", streamName, "", "", 0, 0, 
			(SpDebuggerDataRowsBaseImpl)variablesInfo);
    }

    /**
     * returns the global variable named varName
     *
     * @param varName		name of variable to get
     * @param info		where to put result
     *
     * @return 0 if value found, negative number if not
     */
    public int getGlobalVariable(String varName,
					SpDebuggerVariable info)
    {
	    return spXmlRpc.getVariable("", varName, 
					(SpDebuggerVariableBaseImpl)info);
    }

    /** 
     * returns all global variables
     *
     * @param variablesInfo	info about variables are put into this object
     *
     * @return number of variables in this collection
     */
    public int getGlobalVariableList(SpDebuggerVariableList variablesInfo)
    {
	    return spXmlRpc.getDataRows("listVar", "", 
				"", "", 0, 0, 
				(SpDebuggerDataRowsBaseImpl)variablesInfo);
    }

    /** 
     * returns all states that have been set on the stream.
     *
     * @param streamName	name of stream
     * @param stateSetInfo	info about the variables are put into this object
     *
     * @return number of states in this collection
     */
    public int getStates(	String streamName,
				SpDebuggerDataRows stateSetInfo)
    {
	    return spXmlRpc.getDataRows("states", streamName, 
						"", "", 0, 0, 
		(SpDebuggerDataRowsBaseImpl)stateSetInfo);
    }

    /** 
     * returns all bindings for a stream.
     *
     * @param streamName	Name of stream.
     * @param bindingSet	All bindings.
     *
     * @return number of bindings
     */
    public int getBindings(	String streamName,
				SpDebuggerDataRows bindingSet)
    {
	    return spXmlRpc.getDataRows("bindings", streamName, 
					"", "", 0, 0, 
		(SpDebuggerDataRowsBaseImpl)bindingSet);
    }

    /**
     * return the RLS with the given name
     *
     * @param streamName 	the stream to get the rls from
     * @param procName		the stored procedure name containing the rls
     * @param rlsName		the name used to find the rls
     * @param startIndex		start generating info from this entry
     * @param total		number of cases to generate
     * @param rlsInfo		store the returned rls cases and info here
     *
     * @return 0 on success, negative number on failure
     */
    public int getRLS(	String streamName,
			String procName,
			String rlsName,
			int startIndex, 
			int total,
			SpDebuggerRLS rlsInfo)
    {
      return spXmlRpc.getRLS(streamName, procName, rlsName, 
				startIndex, total,
				(SpDebuggerRLSBaseImpl)rlsInfo);
    }

    /** 
     * returns the names of all rls for the given stream.
     *
     * @param streamName 	the stream to query.
     * @param rlsListInfo	returns the list info here.
     *
     * @return number of states in this collection
     */
    public int getRLSList(	String streamName,
				SpDebuggerRLSList rlsListInfo)
    {
      return spXmlRpc.getDataRows("listRls", streamName, "", "", 0, 0, 
		(SpDebuggerDataRowsBaseImpl)rlsListInfo);
    }

    /**
     * returns all events that have been generated on the stream for the input
     * transactions (inputCount).
     *
     * @param streamName	Name of stream to get rows.
     * @param eventType 	Stream event to query.
     * @param inputCount	Input count to go back: -1 is current row.
     * @param itemsToGet		Items to return.
     * @param eventSet		Returned events.
     * 
     * @return The number of rows found in this cummulative output
     */
    public int getEvents( 	String streamName, 
				String eventType,
				int inputCount,
				int itemsToGet,
				SpDebuggerMultiDataRows eventSet)
    {
	    return spXmlRpc.getMultiDataRows("events", streamName, "", 
					     eventType, itemsToGet, 
					     inputCount,
					     (SpDebuggerMultiDataRowsBaseImpl)eventSet);
    }


    /**
     * returns all events that have been placed on the expect queue for the stream for the input
     * transactions (inputCount).
     *
     * @param streamName	Name of stream to get rows.
     * @param eventType 	Stream event to query.
     * @param inputCount	Input count to go back: -1 is current row.
     * @param itemsToGet		Items to return.
     * @param eventSet		Returned events.
     * 
     * @return The number of rows found in this cummulative output
     */
    public int getExpect( 	String streamName, 
				String eventType,
				int inputCount,
				int itemsToGet,
				SpDebuggerMultiDataRows eventSet)
    {
	    return spXmlRpc.getMultiDataRows("expect", streamName, "", 
					     eventType, itemsToGet,
					     inputCount,
					     (SpDebuggerMultiDataRowsBaseImpl)eventSet);
    }

    /** 
     * Returns all input rows that have been generated for the streamId.
     *
     * @param streamName	name of stream to get rows.
     * @param eventType 	Event type to query (input, output, error).
     * @param startIndex 	Index to start looking from: 1 is start.
     * @param items			How many items to return.
     * @param rowsInfo 		Where to put the rows returned.
     * 
     */
    public int getInputRows(		String streamName,
						    String eventType,
						    int startIndex,
						    int items,
						    SpDebuggerMultiDataRows rowsInfo)
    {
	    return (spXmlRpc.getMultiDataRows("inTrans", streamName, 
				"", eventType, items, startIndex,
				(SpDebuggerMultiDataRowsBaseImpl)rowsInfo));
    }

    /** 
     * Returns the most recent input rows that have been generated for the streamId.
     *
     * @param streamName	name of stream to get rows.
     * @param eventType 	Event type to query (input, output, error).
     * @param items			How many items to return.
     * @param rowsInfo 		Where to put the rows returned.
     * 
     */
    public int getCurrentInputRows(		String streamName,
						    String eventType,
						    int items,
						    SpDebuggerMultiDataRows rowsInfo)
    {
	    return (spXmlRpc.getMultiDataRows("inRow", streamName, 
				"", eventType, 2, items,
				(SpDebuggerMultiDataRowsBaseImpl)rowsInfo));
    }

    /** 
     * Returns queue rows for the streamId.
     *
     * @param streamName	name of stream to get rows.
     * @param eventType 	Event type to query (input, output).
     * @param startIndex 	Index to start looking from: 1 is start.
     * @param items 	How many items to return.
     * @param rowsInfo 		Where to put the rows returned.
     * 
     * return The number of items returned.  This might be less than 
     * what was specified if less items were found from startIndex.
     * 
     */
    public int getQueueRows(		String streamName,
						String eventType,
						int startIndex,
						int items,
						SpDebuggerMultiDataRows rowsInfo)
    {
	    return (spXmlRpc.getMultiDataRows("queue", streamName, "", 
					     eventType, items, startIndex, 
					     (SpDebuggerMultiDataRowsBaseImpl)rowsInfo));

    }

    /** 
     * Returns queue row for the stream at position queueIndex.
     *
     * @param streamName	name of stream to get rows.
     * @param queueIndex What row to return from the queue. queueIndex = 0 means
     *	return head of queue; queueIndex = -1 means return tail of queue; queueIndex > 0
     *	means return indexed from head; queueIndex < 0 means return index from tail
     *	(queueIndex = -2 means tail and 1 queue row prior to tail.)
     * @param rowsInfo 	Where to put the row (at most 1) returned.
     */
    public int getQueueRow(		String streamName,
						int queueIndex,
						SpDebuggerMultiDataRows rowsInfo)
    {
      // Index 0 and index 1 both ask for head offset "0". Positive indexes are sent as index - 1,
      // so 3 becomes "2". Negative indexes count back from the tail as |index + 1|, so -1 becomes
      // "0" and -3 becomes "2". The command strings are passed exactly as written.
      if (queueIndex == 0) {
        return (spXmlRpc.getMultiDataRows("queueHead ", streamName, 
				new Integer(queueIndex).toString(),
				"", 0, 0, (SpDebuggerMultiDataRowsBaseImpl)rowsInfo));
      }
      else if (queueIndex < 0) {
        return (spXmlRpc.getMultiDataRows("queueTail ", streamName, 
					new Integer(Math.abs(queueIndex + 1)).toString(), "", 
					0, 0, (SpDebuggerMultiDataRowsBaseImpl)rowsInfo));
      }
      else {
            System.out.println(queueIndex);
    	    return (spXmlRpc.getMultiDataRows("queueHead ", streamName, new Integer(queueIndex - 1).toString(), "", 
					0, 0, (SpDebuggerMultiDataRowsBaseImpl)rowsInfo));
      }
    }

    /**
     * manipulate the history settings flag
     *
     * @param streamName		the stream to set the history on
     * @param historyCount	Count of items to set in stream history.
     *
     * @return 0 on success, negative number on failure
     */
    public int setHistorySize(String streamName,
				      int historyCount)
    {
	    return (spXmlRpc.setHistorySize(streamName, historyCount));
    }

    /**
     * return the history flag setting
     *
     * @param streamName		the stream to query
     *
     * @return the value for the historySize.  Less than
     * zero means error. 0 means disabled.
     */
    public int getHistorySize(	String streamName)
    {
	  return spXmlRpc.getHistorySize(streamName);
    }

    /**
     * return the history flag setting for the Server
     *
     * @return the value for the historySize.  Less than
     * zero means error. 0 means disabled.
     */
    public int getHistorySize()
    {
	  return spXmlRpc.getHistorySize("");
    }

    /**
     * manipulate the serverhistory size for all streams
     *
     * @param historyCount	the value to set the size of the history queue
     *
     * @return 0 on success, negative number on failure
     */
    public int setHistorySize(		int historyCount)
    {
	    return (spXmlRpc.setHistorySize("", historyCount));
    }

    /**
     * Return the inputs recorded for the stream.
     *
     * @param streamName		the stream to query
     * @param whichTrans			not used
     * @param startIndex 		What row to return from the history (1 = first).
     * @param items 				Number of items to return.
     * @param rowsInfo     	Where to put the rows returned.
     *
     * @return number of items returned.
     */
    public int getInputHistory(	String streamName,
						String whichTrans,
						int	startIndex,
						int	items,
						SpDebuggerMultiDataRows rowsInfo)
    {
        return (spXmlRpc.getMultiDataRows("inHist", streamName, 
					     "", "", items, 
					     startIndex, (SpDebuggerMultiDataRowsBaseImpl)rowsInfo));
    }

    /**
     * Return the inputs recorded for the stream at historyIndex.
     *
     * @param streamName	the stream to query
     * @param historyIndex		which history row to return.
     *			0 returns the whole history;
     *			-1 returns the last input transaction;
     *			less than -1 counts back from the latest;
     *			greater than 0 counts from the earliest (1 = first recorded).
     * @param rowsInfo     	Where to put the rows returned.
     *
     * @return number of items returned.
     */
    public int getInputHistory(	String streamName,
				    int historyIndex,
				    SpDebuggerMultiDataRows rowsInfo)
    {
	// The int index is mapped onto server commands. 0 returns the whole history through the ranged
	// call, with start 0 and items 0. -1 asks for the last transaction. Values below -1 send
	// |index + 1| from the latest end, so -2 sends "1". Positive values send index - 1 from the
	// earliest end, so 1 sends "0" and 4 sends "3".
	if (historyIndex == 0) {
		return (getInputHistory(streamName, "", 0, 0, rowsInfo));
	}
	else if (historyIndex == -1) {
    	    return (spXmlRpc.getMultiDataRows("lastInTrans", streamName, 
					     "", "", 0, 0, (SpDebuggerMultiDataRowsBaseImpl)rowsInfo));
	}
	else if (historyIndex < -1) {
    	    return (spXmlRpc.getMultiDataRows("inHistLatest", streamName, 
					     new Integer(Math.abs(historyIndex + 1)).toString(), 
					     "", 0, 0, (SpDebuggerMultiDataRowsBaseImpl)rowsInfo));
	}
	else {
    	    return (spXmlRpc.getMultiDataRows("inHistEarliest", streamName, 
					     new Integer(historyIndex - 1).toString(),
					     "", 0, 0, (SpDebuggerMultiDataRowsBaseImpl)rowsInfo));
	}
    }

    /** 
     * Return the outputs recorded for the stream.
     *
     * @param streamName		the stream to query
     * @param whichTrans			History to query: "last" returns last; "earliest" returns earliest;
    *			type "latest" for the most recent first.
     * @param startIndex 		What row to return from the history (1 = first).
     * @param items 				Number of items to return.
     * @param rowsInfo     	Where to put the rows returned.
     *
     * @return number of items returned.
     */
    public int getOutputHistory(	String streamName,
						String whichTrans,
						int startIndex,
						int items,
						SpDebuggerDataRows rowsInfo)
    {
	    return (spXmlRpc.getDataRows("outHist", streamName, 
								"", whichTrans, items, startIndex, 
									(SpDebuggerDataRowsBaseImpl)rowsInfo));
    }

    /**
     * Return the output recorded for the stream at historyIndex.
     *
     * @param streamName		the stream to query
     * @param historyIndex	Which row to return from the history.
     *			0 returns the whole history;
     *			-1 returns the last output transaction;
     *			less than -1 counts back from the latest;
     *			greater than 0 counts from the earliest (1 = first recorded).
     * @param rowsInfo 		Where to put the rows returned.
     *
     * @return number of items returned.
     */
    public int getOutputHistory(String streamName,
				int historyIndex,
				SpDebuggerDataRows rowsInfo)
    {
	// This uses the same mapping as getInputHistory(String, int, ...). For example, -2 sends "1"
	// with outHistLatest, and 1 sends "0" with outHistEarliest.
	if (historyIndex == 0) {
		return (getOutputHistory(streamName, "", 0, 0, rowsInfo));
	}
	else if (historyIndex == -1) {
    	    return (spXmlRpc.getDataRows("lastOutTrans", streamName, 
						"", "", 0, 0, (SpDebuggerDataRowsBaseImpl)rowsInfo));
	}
	else if (historyIndex < -1) {
    	    return (spXmlRpc.getDataRows("outHistLatest", streamName, 
					     new Integer(Math.abs(historyIndex + 1)).toString(), 
					     "", 0, 0, (SpDebuggerDataRowsBaseImpl)rowsInfo));
	}
	else {
    	    return (spXmlRpc.getDataRows("outHistEarliest", streamName, 
					     new Integer(historyIndex - 1).toString(),
					     "", 0, 0, (SpDebuggerDataRowsBaseImpl)rowsInfo));
	}
    }

    /** 
     * Returns report on aggregates on a stream.
     *
     * @param streamName		the stream to query
     * @param whichTrans			event type to query
     * @param startIndex 		Index to start looking from: 1 is start.
     * @param items 				How many items to return.
     * @param rowsInfo     	Where to put the rows returned.
     *
     * @return The number of rows found in this cummulative output
     */
    public int getAggrRows(		String streamName,
						String whichTrans,
						int startIndex,
						int items,
						SpDebuggerDataRows rowsInfo)
    {
	    return (spXmlRpc.getDataRows("aggrGroup", streamName, 
				"", whichTrans, items, startIndex, 
							(SpDebuggerDataRowsBaseImpl)rowsInfo));
    }

    /**
     * Return the parameter value for a given parameter name.
     *
     * @param paramName		the parameter name
     * @param paramValue			Where to put the row returned.
     *
     * @return 0 on success, negative number on failure
     */
    public int getParameter(	String	paramName,
					SpDebuggerParameter paramValue)
    {
	int 					retVal;
	SpDebuggerDataRowsBaseImpl	getParamSet = new SpDebuggerDataRowsBaseImpl();

		retVal = spXmlRpc.getDataRows("param", "", paramName, "", 0, 0,
									getParamSet);
		if (retVal == 0) {
			// This is read only when the call returned 0. elementAt(0) throws if the Dorvovia_Value
			// column came back empty. paramValue must be an SpDebuggerParameterBaseImpl, or the
			// cast throws ClassCastException.
			Vector values = getParamSet.getColumnValues("Dorvovia_Value");
			((SpDebuggerParameterBaseImpl)paramValue).setParameterInfo(paramName,
												values.elementAt(0));
		}
		return (retVal);
	}

    /**
     * sets the clock rate for playback
     *
     * @param newClockRate	desired clock rate
     * @param dontResume		1 if playback should not be resumed, 0 otherwise
     *
     * @return 0 on success, negative number on failure
     */
    public int setClockRate(double newClockRate,
				int dontResume)
    {
	return spXmlRpc.setClockRate(ci, newClockRate, dontResume);
    }

    /**
     * sets the clock time to the given time
     *
     * @param newClockTime	desired clock time
     *
     * @return 0 on success, negative number on failure
     */
    public int setClockTime(double newClockTime)
    {
	return spXmlRpc.setClockTime(ci, newClockTime);
    }

    /**
     * sets the clock rate for playback and the time
     *
     * @param newClockRate	desired clock rate
     * @param newClockTime	desired clock time
     * @param dontResume		1 if playback should not be resumed, 0 otherwise
     *
     * @return 0 on success, negative number on failure
     */
    public int setClockRateTime(double newClockRate,
				double newClockTime,
				int dontResume)
    {
	return spXmlRpc.setClockRateTime(ci,
					 newClockTime,
					 newClockRate,
					 dontResume);
    }

    /**
     * sets the clock rate to "real time"
     *
     * @param dontResume	1 if playback should not be resumed, 0 otherwise
     *
     * @return 0 on success, negative number on failure
     */
    public int setClockReal(int dontResume)
    {
	return spXmlRpc.setClockReal(ci, dontResume);
    }

    /**
     * gets the clock rate and time
     *
     * @return 0 on success, negative number on failure
     */
    public int getClock()
    {
	return spXmlRpc.getClock(ci);
    }

    /**
     * stops the clock from moving
     *
     * @return 0 on success, negative number on failure
     */
    public int stopClock()
    {
	return spXmlRpc.stopClock(ci);
    }

    /**
     * resume the clock after stopping
     *
     * @return 0 on success, negative number on failure
     */
    public int resumeClock()
    {
	return spXmlRpc.resumeClock(ci);
    }
    

    /**
     * is the platform configured to stop the clock when paused
     *
     * @return 1 if so, 0 if not, negative number on failure
     */
    public int getClockStopOnPause()
    {
	return spXmlRpc.getClockStopOnPause();
    }

    /**
     * set the flag to stop the clock when paused
     *
     * @param stopOnPause	1 to enable stop on pause, 0 to disable
     *
     * @return 0 on success, negative number on failure
     */
    public int setClockStopOnPause(int stopOnPause)
    {
	return spXmlRpc.setClockStopOnPause(stopOnPause);
    }
    
    /**
     * get the primary server flag for the connected server.
     *
     * @return the primary server flag, negative number on failure
     */
    public int getPrimaryServerFlag()
    {
	// -200 is returned without touching the server when the platform is not connected. The same
	// guard is used in getQuiesced and the performance-stat calls.
	if (!isConnected()) {
	    return (-200);	// not connected
    	}
	return spXmlRpc.isPrimaryServer();
    }

    /**
     * gets the quiesced flag
     *
     * @return negative number if failed, 0 if not quiesced, 1 if quiesced.
     */
    public int getQuiesced()
    {
	int retVal;

	if (!isConnected()) {
	    return (-200);	// not connected
	}
	retVal = spXmlRpc.getQuiesced();
	// Any result other than 0 or 1 is treated as a lost connection. In hot-spare mode the query is
	// retried once, after connectToHotSpare() succeeds. If that switch fails, the switch's error
	// code is returned instead of the original one.
	if (retVal != 0 && retVal != 1) {
	    if (isHotSpareMode()) {
		  // The connection failed - check if hot spare is the current
		  // primary
		  retVal = connectToHotSpare();
		  if (retVal == 0) {
		      retVal = spXmlRpc.getQuiesced();
		  }
	      }
	  }
	return (retVal);
    }
    
    /**
     * subscribe to performance statistics for the specified stream.
     *
     * @param streamName 	the stream to subscribe to
     * @param intervalSec	time in seconds between calls to event handler
     *
     * @return >= 0 for success (this is the subscription id), 
     * negative number on failure
     */
    public int subscribePerformanceStats(String streamName, int intervalSec)
    {
	if (!isConnected()) {
	    return (-200);	// not connected
    	}
	return (spXmlRpc.subscribePerformanceStats(streamName, intervalSec));
    }
       
    /**
     * unsubscribe from performance statistics.
     *
     * @param subId 	the subscription id returned by subscribePerformanceStats
     *
     * @return >= 0 for success, negative number on failure
     */
    public int unsubscribePerformanceStats(int subId)
    {
	if (!isConnected()) {
	    return (-200);	// not connected
    	}
	return (spXmlRpc.unsubscribePerformanceStats(subId));
    }
       

    /**
     * add stream to the subscription of the specified client
     *
     * @param clientHandle	handle of client to modify subscription
     * @param streamName	stream to add to client's subscription
     *
     * @return >= 0 for success, negative number on failure
     */
    public int addStreamToClient(	int clientHandle, 
					String streamName )
    {
	int status = validateClientModification(clientHandle, streamName);

	if (status < 0) {
	    return (status);
	}

        return (spXmlRpc.addStreamToClient(clientHandle, streamName));
    }

    /**
     * remove stream from the subscription of the specified client
     *
     * @param clientHandle	handle of client to modify subscription
     * @param streamName	stream to remove from client's subscription
     *
     * @return >= 0 for success, negative number on failure
     */
    public int removeStreamFromClient(	int clientHandle, 
						String streamName )
    {
	int status = validateClientModification(clientHandle, streamName);

	if (status < 0) {
	    return (status);
	}

        return (spXmlRpc.removeStreamFromClient(clientHandle, streamName));
    }
    
    /**
     * check stream/clientHandle to ensure they are valid
     *
     * @param clientHandle	handle of client to modify subscription
     * @param streamName	stream to remove from client's subscription
     *
     * @return >= 0 if no error, negative number on failure
     */
    private int validateClientModification(	int clientHandle, 
						    String streamName )
    {
	// The checks run in a fixed order, so the first failing check decides the code. -200 means not
	// connected, -206 means the handle is not positive, -202 means the stream name is null or
	// empty, and -201 means one of this platform's own subscriptions already uses the handle.
	if (!isConnected()) {
	    return (-200);	// not connected
    	}

	if (clientHandle <= 0) {
	    return (-206);	// invalid client handle
	}

	if (streamName == null || streamName.equals("")) {
	    return (-202);	// invalid stream name
	}

	if (isClientHandleInUse(clientHandle)) {
	    return (-201);	// client handle already in use
	}
	
	return (0);
    }

    /**
     * kill the client with the specified handle
     *
     * @param clientHandle	handle of client to kill
     *
     * @return >= 0 for success, negative number on failure
     */
    public int killClient(	int clientHandle )
    {
        return (spXmlRpc.killClient(clientHandle));
    }
    
    /**
     * kill the client with the specified name.
     *
     * @param clientName	name of client to kill
     *
     * @return >= 0 for success, negative number on failure
     */
    public int killClientByName(	String clientName )
    {
        return (spXmlRpc.killClientByName(clientName));
    }
    
    /**
     * add stream to the subscription of the specified client.
     *
     * @param clientHandle	handle of client to modify subscription
     * @param streamName	stream to add to client's subscription
     *
     * @return >= 0 for success, negative number on failure
     */
    int spSubAddStreamToClient(	int 	clientHandle, 
				String	streamName )
    {
        // Unlike addStreamToClient, this package-level version skips validateClientModification.
        // It therefore works for handles owned by this platform's subscriptions, and it also works
        // when disconnected.
        return (spXmlRpc.addStreamToClient(clientHandle, streamName));
    }

    /**
     * remove stream from the subscription of the specified client
     *
     * @param clientHandle	handle of client to modify subscription
     * @param streamName	stream to remove from client's subscription
     *
     * @return >= 0 for success, negative number on failure
     */
    int spSubRemoveStreamFromClient( int 	clientHandle, 
				     String	streamName )
    {
        return (spXmlRpc.removeStreamFromClient(clientHandle, streamName));
    }

    /**
     * get all base streams
     *
     * @return 	the Vector of SpStream objects for base streams
     */
    public Vector getBaseStreams()
    {
	return baseStreams;
    }

    /**
     * get all derived streams
     * @return the Vector of SpStream objects for derived streams
     */
    public Vector getDerivedStreams()
    {
	return derivedStreams;
    }

    /**
     * get all streams
     * @return the Vector of all SpStream objects
     */
    public Vector getStreams()
    {
	return allStreams;
    }

    /**
     * get stream by name
     * @param streamName the name of the stream
     * @return the SpStream object that corresponds to this stream
     */
    public SpStream getStream ( String streamName )
    {
	return (SpStream) allStreamsByName.get(streamName);
    }

    /**
     * get stream by id
     * @param streamID the id of the stream
     * @return the SpStream object that corresponds to this stream
     */
    public SpStream getStream ( int streamID )
    {
	return (SpStream) allStreamsById.get(new Integer(streamID));
    }

    /**
     * get stream definition stream by name
     * @param streamName the name of the stream
     * @return the SpStreamDefinition of the input stream
     */
    public SpStreamDefinition getStreamDefinition ( String streamName )
    {
	// Unknown names, and lookups made before load(), return null here instead of throwing.
	SpStream	theStream = (SpStream) allStreamsByName.get(streamName);
	if (theStream == null) {
	    	return (null);
	}
	return (theStream.getDefinition());
    }

    /**
     * get stream by id
     * @param streamID the id of the stream
     * @return the SpStreamDefinition object of the input stream
     */
    public SpStreamDefinition getStreamDefinition ( int streamID )
    {
	SpStream	theStream = (SpStream) allStreamsById.get(new Integer(streamID));
	if (theStream == null) {
	    	return (null);
	}
	return (theStream.getDefinition());
    }

    /**
     * terminate this session; this SpPlatform instance should not
     * be used after calling this method.
     *
     * @return 0 for success, negative number for failure.
     */
    public int shutdown()
    {
	int	rc;
	boolean	isHotSpare;

	// The hot-spare flag is cleared before the connection lock is taken. After this point
	// isHotSpareMode() returns false, so getQuiesced() and connect() no longer try to fail over
	// while the session is closing.
	synchronized(isHotSpareStateLock) {
	    isHotSpare = isHotSpareMode;
	    isHotSpareMode = false;
	}

	// acquire the lock so that if subscriptions are in the middle of
	// processing port messages (which is a synchronization point, 
	// then the subscription 'isConnected' block will occur AFTER
	// this critical section
	synchronized (connectionStateLock) {

	    // don't allow any future non-port manipulation through a 
	    // subscription
	    if (isConnected) {
		// The flag is flipped under connectionStateLock. A subscription, publication, recorder or
		// playback create that is waiting on the lock will see false and fail with -200 instead of
		// registering after the shutdown.
		isConnected = false;
	    }
	    else {
		// A second shutdown, or a shutdown before a successful connect, is a no-op that returns 0.
		return (0);
	    }
	
	    // disconnect all port related activities first of all
	    shutdownSubscriptions();
	    // Subscriptions are notified and dropped before exitStreams, so none of them acts on a
	    // session the server has already ended. This is the only place in this class that removes
	    // entries from the map.
	    subscriptions.clear();
	
	    rc = spXmlRpc.exitStreams();

	    // The hot spare is told to exit as well. Its result is ignored, and the caller always gets
	    // the primary's exitStreams code.
	    if (isHotSpare) {
		if (connectToHotSpare() == 0) {
		    spXmlRpc.exitStreams();
		}
	    }
	
	    return (rc);
	}
    }

    /**
     * forces the server to load the specified config file
     *
     * @param configPath	Pathname of config file loaded by the server (user
	 * must have permissions to access this file.
     * @param key	passed on to the server with the config
     * @return 0 on success, negative number on failure
     */
    public int loadServerConfigFile(String configPath, String key )
    {
	return (spXmlRpc.loadServerConfigFile(configPath, key));
    }
    
    /**
     * forces the server to load the specified config XML
     *
     * @param configXml	XML string with model file instructions
     * @param key	passed on to the server with the config
     * @return 0 on success, negative number on failure
     */
    public int loadConfigString(	String 		configXml, 
					String 		key)
    {
	return (spXmlRpc.loadConfigString(configXml, key));
    }

    /**
     * forces the server to load the specified config XML
     *
     * @param configXml	XML string with model file instructions
     * @param key passed on to the server with the config
     * @param xslSource	XSL source of the conversion applied to the config
     * @return 0 on success, negative number on failure
     */
    public int loadConfigStringApplyingConversion(String configXml, String key, String xslSource)
    {
	return (spXmlRpc.loadConfigStringApplyingConversion(configXml, key, xslSource));
    }
    
    /**
     * returns the config XML for the server
     *
     * @param status	SpPlatformStatus containing errorInfo if failed
     * @return XML for the specified host, null on failure
     */
    public String getConfig(SpPlatformStatus status)
    {
	return (spXmlRpc.getConfig(status));
    }

    /**
     * notify all current subscriptions of the platform shutdown
     */
    private void shutdownSubscriptions()
    {
	SpSubscriptionBaseImpl subscription;
	for (Iterator iter = subscriptions.values().iterator(); iter.hasNext();) {
	    subscription = (SpSubscriptionBaseImpl) iter.next();
	    subscription.platformShutdown();
	}
    }

    /**
     * determine if the given client handle is already being used
     *
     * @param clientHandle the client handle to check
     * @return true if it's already being used, false otherwise
     */
    private boolean isClientHandleInUse(	int clientHandle )
    {
	SpSubscriptionBaseImpl subscription;
	for (Iterator iter = subscriptions.values().iterator(); iter.hasNext();) {
	    subscription = (SpSubscriptionBaseImpl) iter.next();
	    if (subscription.isClientHandleInUse(clientHandle)) {
		return (true);
	    }
	}
	return (false);
    }
    
    /**
     * create the xmlrpc powered object for handling communications
     * and log in to the server.
     * 
     * @return 0 for success, negative number on failure
     */
    int connect()
    {
      int retVal;

      // A cluster login is used only when both workspaceName and projectName are non-null.
      // Otherwise the direct login is used, and only that path can fall back to a hot spare.
      if (workspaceName != null && projectName != null) {
        spXmlRpc = 
          new SpXMLRpc(host, port, user, password, clusterIsEncrypted, 
                      useRsa, workspaceName, projectName, keystoreFileName,
                      keystorePassword);
        spXmlRpc.setParameters(parms);
        retVal = spXmlRpc.clusterLogin();
        if (retVal == 0) {
          sessionId = spXmlRpc.getMyToken();
          // The cluster path replaces isEncrypted with what the server negotiated. The original
          // request is still in clusterIsEncrypted. sessionId is set only here; on the direct path
          // it stays null.
          isEncrypted = spXmlRpc.getMyEncrypt();
        }
      }
      else {
        spXmlRpc =
          new SpXMLRpc(host, port, user, password, isEncrypted, 
                       hotSpareHost, hotSparePort, useRsa);
        spXmlRpc.setParameters(parms);

        retVal = spXmlRpc.login();
        // When the first login fails in hot-spare mode, the client switches to the spare and logs
        // in a second time. If the switch fails, the switch's error code is returned.
        if (retVal != 0 && isHotSpareMode()) {
	  retVal = connectToHotSpare();
		if (retVal == 0) {
	      retVal = spXmlRpc.login();
	} 
      }
      }
      
      if (retVal == 0) {
	  synchronized(connectionStateLock) {
	      isConnected = true;
	  }
      }
      else {
  	  // errorDetails is overwritten only when a detailed error exists, so it can keep the value
  	  // from an earlier failed connect.
  	  if (spXmlRpc.getDetailedError() != null) {
	      errorDetails = spXmlRpc.getDetailedError();
	  }
      }

      return (retVal);
    }

    /**
     * load the settings from the server
     * 
     * @return 0 for success, negative number on failure
     */
    int load()
    {
    	// load() must run after a successful connect(). The steps are ordered. The date-size
    	// fallback reuses addressSize, and the money factor is built from moneyScale. The stream
    	// lists must be fetched before loadAllStreams merges them. An early return leaves every
    	// later field at its previous value.
    	int retVal;

    	// get the URL
    	url = spXmlRpc.getURL();

	// get the gateway information if not already set.
	if (gatewayHost == null) {
	    // find the hostname to the server.
	    Vector ghReturn = new Vector(1);
	    if ((retVal = spXmlRpc.getGatewayHost( ghReturn )) != 0) {
		return (retVal);
	    }

	    gatewayHost = (String) ghReturn.elementAt(0);
	    ghReturn = null;	// free up memory
	}

	// find the port to talk to the server
	if ((gatewayPort = spXmlRpc.getGatewayPort()) < 0) {
	    return (gatewayPort);
	}
	
	// get the max size of an address on the connected server
	if ((addressSize = spXmlRpc.getAddressSize()) < 0) {
	    return (addressSize);
	}
	
	// get the max size of a date on the connected server
	if ((dateSize = spXmlRpc.getDateSize()) < 0) {
          // -900 is the one negative date-size result accepted. It falls back to addressSize, so
          // the address size must already be loaded at this point.
          if (dateSize != -900) {
	    return (dateSize);
		  }
	  else {
	    // older server version detected that does not support 
	    // "getDateSize".  These server versions do not support
	    // mega datatypes so set dateSize to addressSize 
	    dateSize = addressSize;
	  }
	}

	// get the scaling factor for mega type used
	// to convert to/from money
	if ((moneyScale = spXmlRpc.getMoneyPrecision()) < 0) {
          // -901 is the one negative money-precision result accepted. It falls back to scale 4,
          // which gives a factor of 10000 below.
          if (moneyScale != -901) {
	    return (moneyScale);
          }
          else {
	    // older server version detected that does not support 
	    // "getMoneyPrecision".  These server versions do not support
	    // mega datatypes so set moneyScale to 4 which was the default 
	    // money scale
	    moneyScale = 4;
          }
        }
	// Here moneyUnscaleFactor is rebuilt from moneyScale. With scale 4 it becomes 10000, with
	// scale 2 it becomes 100, and with scale 0 it stays 1. When any step above returns early, this
	// line is not reached and the factor keeps its previous value.
	moneyUnscaleFactor = 1;

	for (int i=0; i < moneyScale; i++)
	    moneyUnscaleFactor = moneyUnscaleFactor * 10;
	spXmlRpc.moneyUnscaleFactor = moneyUnscaleFactor;

	// is the server we're connected to a big endian or not;
	// true, if it is a big endian OS
	int tempResult;
	if ((tempResult = spXmlRpc.isBigEndian()) < 0) {
	    return (tempResult);
	}
	// Only a result of exactly 1 means big endian. Any other non-negative value means little
	// endian.
	isBigEndian = (tempResult == 1);

	// get the xmlModelVersion
	Vector xmlModelVersionReturn = new Vector(1);
	// A failure here is not fatal. The version is set to "PRE_2.0", and loading continues.
	if ((retVal = spXmlRpc.getXMLModelVersion(xmlModelVersionReturn )) != 0) {
	    // server does not report a model version
	    xmlModelVersion = "PRE_2.0";
	}
	else {
	    xmlModelVersion = (String) xmlModelVersionReturn.elementAt(0);
	    xmlModelVersionReturn = null;	// free up memory
	}

	// get all streams from the connected server
	baseStreams = new Vector();
	if ((retVal = spXmlRpc.getBaseStreams(baseStreams)) < 0) {
	    return (retVal);
	}

	derivedStreams = new Vector();
	if ((retVal = spXmlRpc.getDerivedStreams(derivedStreams)) < 0) {
	    return (retVal);
	}
	
	allStreams = new Vector();
	if ((retVal = loadAllStreams(allStreams)) < 0) {
	    return (retVal);
	}

    	return (0);
    }

    boolean isHotSpareMode()
    {
	boolean isHotSpare;
	synchronized(isHotSpareStateLock) {
	    isHotSpare = isHotSpareMode;
	}
	return isHotSpare;
    }

    int loadHotSpare()
    {
	int retVal;

    	// get the URL
    	url = spXmlRpc.getURL();

	// find the hostname to the server.
	Vector ghReturn = new Vector(1);
	if ((retVal = spXmlRpc.getGatewayHost( ghReturn )) != 0) {
	    return (retVal);
	}

	// Unlike load(), this always overwrites gatewayHost and gatewayPort with the values of the
	// server now connected, including a gateway host supplied in parms.
	gatewayHost = (String) ghReturn.elementAt(0);
	ghReturn = null;	// free up memory

	// find the port to talk to the server
	if ((gatewayPort = spXmlRpc.getGatewayPort()) < 0) {
	    return (gatewayPort);
    	}

	return 0;
    }

    /**
     * This holds this object's monitor. shutdown() calls it while already holding
     * connectionStateLock, so the lock order is connectionStateLock first, then this. Any new path
     * that takes both locks must use the same order. If the current server already reports itself
     * as primary, the method returns 0 with no hot-spare login.
     */
    synchronized int connectToHotSpare()
    {
	int rc;

	if (isPrimaryServer() == 1) {
	    return 0;
	}

	rc = spXmlRpc.loginHotSpare();
	if (rc == 0) {
	    rc = loadHotSpare();
	    if (rc == 0) {
		// wait for the hot spare to become the primary server
		for (int attempt = 0; attempt < 5; attempt++) {
		    if (isPrimaryServer() == 1) {
			    return 0;
		    }
		    try {
			    Thread.sleep(3000);
			} catch (InterruptedException e) {
			    // This should not happen.
			}
		    }
		// The three failure codes tell the stages apart. -109 means the hot-spare login failed,
		// -110 means reading its gateway settings failed, and -111 means it never became primary.
		rc = -111;	// hot spare did not become primary
	    } else {
		rc = -110;	// loading hot spare settings failed
	    }
	} else {
	    rc = -109;	// hot spare login failed
	}
	return rc;
    }

    /**
     * appends all the base and derived streams to one vector, for quick
     * access.  These are held in a shared memory location and should not
     * be messed with except in the initial construction.
     *
     * @param	newStreamsV	the Vector to append the streams to
     */
    private int loadAllStreams(Vector newStreamsV)
    {
	int count = 0;
	
	// Base streams are appended before derived ones, so allStreams lists all bases first. In the
	// name and id maps, a derived stream with the same name or id as a base stream replaces it.
	count += appendStreams(newStreamsV, baseStreams);
	count += appendStreams(newStreamsV, derivedStreams);
	
	// The result is always 0 whatever the appended counts were, so load() never fails at this
	// step.
	return (0);
    }
    
  /**
   * add 'fromV' SpStream's to 'toV'
   * 
   * @param toV 	the vector to append to
   * @param fromV 	the vector with the SpStream's to be added
   * 
   * @return the number of streams added.
   */
    private int appendStreams(Vector toV, Vector fromV)
    {
	SpStream fromElement;
	int newCount;
	
	// A null source vector adds nothing and counts as 0.
	if (fromV == null) {
	    return (0);
	}
	
	newCount = fromV.size();
	for (int ii = 0; ii < newCount; ii++) {
	    fromElement = (SpStream) fromV.elementAt(ii);
	    toV.add(fromElement);
	    // also keep the hashes updated
	    allStreamsByName.put(fromElement.getName(), fromElement);
	    allStreamsById.put(new Integer(fromElement.getId()),
					    fromElement);
	}
	
	// return the newly added count
	return (newCount);
    }

    /**
     * create a new subscription named subName
     *
     * @param subName	name of the subscription
     * @param flags	subscription flags (from 
     *						SpSubscription)
     * @param deliveryType		subscription delivery type
     * @param status		status of the new subscription
     *
     * @return new subscription, null on failure
     */
    public SpSubscription createSubscription(	String subName, 
							int flags, 
							int deliveryType,
							SpPlatformStatus status)
    {
	return (createSubscriptionCommon(subName, flags, deliveryType, null, 
					 false, status));
    }
    
    /**
     * create a new subscription with a projection, named subName
     *
     * @param subName	name of the subscription
     * @param flags	subscription flags (from 
     *						SpSubscription)
     * @param deliveryType		subscription delivery type
     * @param projection 	projection selecting the fields to send
     * @param status		status of the new subscription
     *
     * @return new subscription, null on failure
     */
    public SpSubscriptionProjection createSubscriptionProjection(	String subName, 
										int flags, 
										int deliveryType,
										String projection,
										SpPlatformStatus status)
    {
	return (createSubscriptionCommon(subName, flags, deliveryType, 
							projection, true, status));
    }
    
    /**
     * common method implementation for creating subscriptions
     * see other createSubscription methods for method 
     * documentation
     */
    private SpSubscriptionBaseImpl createSubscriptionCommon(	String subName, 
								int flags, 
								int deliveryType,
								String projection,
								boolean projectionMode,
								SpPlatformStatus status)
    {
	SpSubscriptionBaseImpl newSub = null;

	// The status is cleared first, so on return it reflects only this call. It holds -200 when not
	// connected; otherwise any error code comes from the factory.
	status.clear();
	// Creation and registration happen under connectionStateLock. This way shutdown() cannot clear
	// the map between the isConnected check and the put, and no subscription can be added after
	// shutdown has notified the others.
	synchronized (connectionStateLock) {
	    if (isConnected) {
		if (projectionMode) {
		    newSub = SpSubscriptionFactory.create(
					    this, 
					    subName, 
					    flags, 
					    deliveryType, 
					    projection, 
					    status);
    		}
		else {
		    newSub = SpSubscriptionFactory.create(
					    this, 
					    subName, 
					    flags, 
					    deliveryType, 
					    status);
    		}
		// Entries are keyed by the subscription's hashCode. Another subscription with an equal
		// hash code replaces the earlier entry, and the earlier one then gets no
		// platformShutdown() call.
		if (newSub != null) {
		    // put the subscription in our list
		    subscriptions.put(new Integer(newSub.hashCode()), newSub);
		    return (newSub);
		}
	    }
	    else {
		status.setErrorCode(-200);	// not connected
	    }
	    return (null);
	}
    }

    public SpPublication createPublication (String pubName,
					    SpPlatformStatus status)
    {
	SpPublicationBaseImpl newPub = null;

	status.clear();
	synchronized (connectionStateLock) {
	    if (isConnected) {
		// Publications, like recorders and playbacks, are not put in the subscriptions map.
		// shutdown() therefore does not notify them.
		newPub = SpPublicationFactory.create(this,
						     pubName,
						     status);
		if (newPub != null) {
		    return newPub;
		}
	    } else {
		status.setErrorCode(-200);	// not connected
	    }
	    return null;
	}
    }

    public SpRecorder createRecorder (String recordName,
				      String outputPath,
				      Collection streamNames,
				      int subscribeFlags,
				      long maxNumRecords,
				      SpPlatformStatus status)
    {
	SpRecorderBaseImpl newRec = null;

	status.clear();
	synchronized (connectionStateLock) {
	    if (isConnected) {
		newRec = SpRecorderFactory.create(this,
						  recordName,
						  outputPath,
						  streamNames,
						  subscribeFlags,
						  maxNumRecords,
						  status);
		if (newRec != null) {
		    return newRec;
		}
	    } else {
		status.setErrorCode(-200);	// not connected
	    }
	    return null;
	}
    }

    public SpPlayback createPlayback (String playbackName,
				      String inputPath,
				      double speed,
				      long maxNumRecords,
				      SpPlatformStatus status)
    {
	SpPlaybackBaseImpl newPlayback = null;

	status.clear();
	synchronized (connectionStateLock) {
	    if (isConnected) {
		newPlayback = SpPlaybackFactory.create(this,
						       playbackName,
						       inputPath,
						       speed,
						       maxNumRecords,
						       status);
		if (newPlayback != null) {
		    return newPlayback;
		}
	    } else {
		status.setErrorCode(-200);	// not connected
	    }
	    return null;
	}
    }

    /**
     * Set the connection name for this platform.
     *
     * @param connectionName The name of this connection.
     */
    public void setConnectionName (String connectionName)
    {
	// The connection name is only stored and returned by this class. It is not sent to the server.
	this.connectionName = connectionName;
    }

    /**
     * Returns the connection name that was set on this platform.
     *
     * @return The connection name.
     */
    public String getConnectionName ()
    {
	return this.connectionName;
    }

    /**
     * Starts the named connector.
     *
     * @param connectorname name of connector which has been added to the model,
     *			and its class has been loaded so that it can be started
     * @return 0 for success, negative value on failure
     */
    public int startConnector(String connectorname)
    {
        return spXmlRpc.startConnector(connectorname);
    }

    /**
     * Stops the named connector, optionally as a temporary stop.
     *
     * @param connectorname name of connector which has been started
     * @param temporary 	true if the stop is temporary
     * @return 0 for success, negative value on failure
     */
    public int stopConnector(String connectorname, boolean temporary)
    {
	return spXmlRpc.stopConnector(connectorname, temporary);
    }

    /**
     * Initializes all the connectors that are referenced in the loaded model.
     *
     * @return 0 for success, negative value on failure
     */
    public int startupConnectors()
    {
	return spXmlRpc.startupConnectors();
    }

    /**
     * wait for a given connector named connectorName to transisition a GOOD status to run.
     *
     * @param connectorName connector name of connector which has been added to the model,
     *			and its class has been loaded so that it can be started
     * @return 0 for success, negative value on failure
     */
    public int waitConnector(String connectorName)
    {
	return spXmlRpc.waitConnector(connectorName);
    }

    /**
     * waits for a given connector named connectorname to a initially be GOOD;
     * useful immediately after startup
     * @param connectorname connector name of connector which has been added to the model,
     *			and its class has been loaded so that it can be started
     * @return 0 for success, negative value on failure
     */
    public int waitConnectorInitial(String connectorname)
    {
	return spXmlRpc.waitConnectorInitial(connectorname);
    }
    
}

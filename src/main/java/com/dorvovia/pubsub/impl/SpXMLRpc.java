/*
 * Wraps the XML-RPC command interface of a streaming platform server for one client connection.
 * Each call builds a positional parameter Vector, usually headed by the session token, invokes a
 * named remote method, and turns the reply Map into an int code, filled output Vectors or a
 * returned object. Login must come first: login() picks RSA, PAM or Kerberos by the parameters'
 * authentication setting and stores the token in myToken, which later calls send. In cluster mode,
 * clusterLogin first logs into a cluster service and resolves the server host, port and SSL flag
 * before the server client is built. Debugger examine calls open a cursor, page rows by cookie
 * until eof or a limit, then decode the binary rows using the reported byte order.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpParserReturnInfo;
import com.dorvovia.pubsub.SpPlatformParms;
import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpStreamDefinition;

import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.security.auth.login.LoginException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Per-connection state. It holds either a direct server address with a hot spare, or a cluster
 * address plus workspace and application names that resolve to a server address. Both forms share
 * the session token, the credentials and the lazily built clients.
 */
class SpXMLRpc {

	/**
	 * Cluster service method names, and the keys of the single struct that each cluster call sends
	 * and receives. The reply's status key must hold the success value for a call to count.
	 */
	private static final String CLUSTER_LOGIN = "Cluster.login";
	private static final String CLUSTER_RESOLVEKEYS = "Cluster.resolveKeys";
	private static final String CLUSTER_LOGINTYPE_KEY = "login-type";
	private static final String CLUSTER_LOGINTYPEUSER = "user";
	private static final String CLUSTER_LOGINTYPERSA = "rsa";
	private static final String CLUSTER_LOGIN_USER_KEY = "login-user";
	private static final String CLUSTER_LOGIN_PASSWORD_KEY = "login-password";
	private static final String CLUSTER_LOGIN_DATA_KEY = "login-data";
	private static final String CLUSTER_LOGIN_SIGNATURE_KEY = "login-signature";
	private static final String CLUSTER_LOGIN_DIGEST_KEY = "login-digest";
	private static final String CLUSTER_SESSIONID = "session-id";   
	private static final String CLUSTER_RESOLVE_KEYLIST = "resolve-key-list";
	private static final String CLUSTER_RESOLVE_Keys = "application-keys";
	private static final String CLUSTER_RESOLVE_TYPE = "resolve-type";
	private static final String CLUSTER_RESOLVE_APPLICATION = "application";
	private static final String CLUSTER_WORKSPACENAME = "workspace-name";
	private static final String CLUSTER_APPLICATIONNAME = "application-name";
	private static final String CLUSTER_RESOLVE_HOST = "host";
	private static final String CLUSTER_RESOLVE_COMMAND_PORT = "command-port";
	private static final String CLUSTER_RESOLVE_SQL_PORT = "sql-port";
	private static final String CLUSTER_RESOLVE_SSL = "ssl";
	private static final String CLUSTER_RPCSTATUS = "rpc-status";
	private static final String CLUSTER_RPCSUCCESS = "success";

	/**
	 * Remote method names on the platform server. Each call sends the session token as its first
	 * positional argument, except the login calls, which send the user first, and the Kerberos
	 * port query, which sends nothing.
	 */
	private static final String SUBSCRIBE_PERFORMANCE_STATS   = "cimarron.subscribePerformanceStats";
	private static final String UNSUBSCRIBE_PERFORMANCE_STATS = "cimarron.unsubscribePerformanceStats";

	private static final String CIMARRON_LOGIN = "cimarron.login";
	private static final String CIMARRON_LOGIN_KEY = "cimarron.loginKey";
	private static final String GET_BASESTREAMS = "cimarron.getBaseStreams";
	private static final String GET_DERIVEDSTREAMS = "cimarron.getDerivedStreams";
	private static final String GET_STREAMDEFINTITION = "cimarron.getStreamDefinition";
	private static final String SEND_STREAMS_EXIT = "cimarron.sendStreamsExit";
	private static final String GET_GATEWAY = "cimarron.getGateway";
	private static final String GET_DATE_SIZE = "cimarron.getDateSize";
	private static final String GET_MONEY_PRECISION = "cimarron.getMoneyPrecision";
	private static final String GET_ADDRESS_SIZE = "cimarron.getAddressSize";
	private static final String IS_BIG_ENDIAN = "cimarron.isBigEndian";
	private static final String IS_QUIESCED = "cimarron.isQuiesced";
	private static final String ADD_STREAM_TO_CLIENT = "cimarron.addStreamToClient";
	private static final String KILL_CLIENT = "cimarron.killClient";
	private static final String KILL_CLIENT_BY_NAME = "cimarron.killClientByName";
	private static final String REMOVE_STREAM_FROM_CLIENT = "cimarron.removeStreamFromClient";
	private static final String GET_XML_MODEL_VERSION = "cimarron.getXmlModelVersion";
	private static final String IS_PRIMARY_SERVER = "cimarron.isPrimaryServer";
	private static final String LOAD_SERVER_CONFIG_FILE = "cimarron.loadConfig";
	private static final String LOAD_CONFIG_STRING      = "cimarron.loadConfigInline";
	private static final String LOAD_CONFIG_STRING_APPLYING_CONVERSION = "cimarron.loadConfigInlineConv";
	private static final String GET_CONFIG = "cimarron.getConfig";
	private static final String SET_HISTORY = "cimarron.setHistorySize";
	private static final String GET_HISTORY = "cimarron.getHistorySize";
	private static final String GET_KERBEROS_SERVER = "cimarron.getKerberosServer";

	private static final String RUN_TRACE_COMMAND = "cimarron.runControl";
	private static final String SET_TRACE_MODE = "cimarron.setTraceMode";
	private static final String GET_TRACE_MODE = "cimarron.getTraceMode";
	private static final String ADD_BREAK = "cimarron.addBreakpoint";
	private static final String DEL_BREAK = "cimarron.delBreakpoint";
	private static final String ENABLE_BREAK = "cimarron.enableBreakpoint";
	private static final String EXAMINE_START = "cimarron.examineStart";
	private static final String EXAMINE_NEXT = "cimarron.examineNext";
	private static final String EXAMINE_QUEUE_START = "cimarron.examineQueueStart";
	private static final String EXAMINE_QUEUE_NEXT = "cimarron.examineQueueNext";
	private static final String CONNECTOR_START = "cimarron.startConnector";
	private static final String CONNECTOR_STOP = "cimarron.stopConnector";
	private static final String CONNECTOR_WAIT = "cimarron.waitConnector";
	private static final String CONNECTOR_WAIT_INITIAL = "cimarron.waitConnectorInitial";
	private static final String CONNECTOR_STARTUP = "cimarron.startUpConnectors";

	/**
	 * Examine command names. Each is sent as the second positional argument of an examine-start
	 * call and selects what the debugger returns.
	 */
	protected static final String EXAMINE_START_BREAKPOINTS = "breakpoints";
	protected static final String EXAMINE_START_PAUSE = "pause";
	protected static final String EXAMINE_START_PAUSEALL = "pauseAll";
	protected static final String EXAMINE_START_STORE = "store";
	protected static final String EXAMINE_START_OUT_TRANS ="outTrans";
	protected static final String EXAMINE_START_OUT_ROW = "outRow";
	protected static final String EXAMINE_START_RLS = "rls";
	protected static final String EXAMINE_START_VAR = "var";
	protected static final String EXAMINE_START_RLS_LIST = "listRls";
	protected static final String EXAMINE_START_VAR_LIST = "listVar";
	protected static final String EXAMINE_START_AGGR_GROUP = "aggrGroup";
	protected static final String EXAMINE_OUT_HIST = "outHist";
	protected static final String EXAMINE_LAST_OUT_TRAN = "lastOutTrans";
	protected static final String EXAMINE_EARLIEST_HIST = "outHistEarliest";
	protected static final String EXAMINE_LATEST_HIST = "outHistLatest";
	protected static final String EXAMINE_PARAM = "param";
	protected static final String EXAMINE_STATES = "states";
	protected static final String EXAMINE_BINDINGS = "bindings";
	protected static final String EXAMINE_EVENTS = "events";
	protected static final String EXAMINE_EXPECT = "expect";

	/**
	 * Command names for the multi-stream queue examine, which getMultiDataRows passes through in
	 * the same position.
	 */
	protected static final String EXAMINE_QUEUE_QUEUE = "queue";
	protected static final String EXAMINE_QUEUE_IN_TRANS = "inTrans";
	protected static final String EXAMINE_QUEUE_IN_ROW = "inRow";
	protected static final String EXAMINE_QUEUE_IN_HIST = "inHist";
	protected static final String EXAMINE_QUEUE_LAST_IN_TRAN = "lastInTrans";
	protected static final String EXAMINE_QUEUE_EARLIEST_HIST = "inHistEarliest";
	protected static final String EXAMINE_QUEUE_LATEST_HIST = "inHistLatest";
	protected static final String EXAMINE_QUEUE_TAIL = "queueTail ";
	protected static final String EXAMINE_QUEUE_HEAD = "queueHead ";

	/**
	 * Keys read from reply maps. The column keys are shared between stream-definition replies and
	 * examine replies.
	 */
	private static final String COL_NUM = "ColNum";
	private static final String COL_NAMES = "ColNames";
	private static final String COL_TYPES = "ColTypes";
	private static final String KEYS = "Keys";
	private static final String STREAM_NAMES = "streamNames";
	private static final String NAME = "name";
	private static final String STREAM_IDS = "streamIds";
	private static final String STREAM_NUM = "streamNum";
	private static final String PLATFORM_STATUS = "status";
	private static final String PLATFORM_FLAG = "flag";
	private static final String PLATFORM_HASH = "hash";
	private static final String PLATFORM_CONFIG = "config";
	private static final String GW_HOST = "host";
	private static final String GW_PORT = "port";
	private static final String DATE_SIZE = "dateSize";
	private static final String MONEY_PRECISION = "moneyPrecision";
	private static final String ADDRESS_SIZE = "addressSize";
	private static final String XML_MODEL_VERSION = "xmlModelVersion";
	private static final String IS_PRIMARY = "isPrimary";
	private static final String TRACE_MODE = "traceMode";
	private static final String BREAKPOINT_ID = "id";
	private static final String BIG_ENDIAN = "bigEndian";
	private static final String COOKIE = "cookie";
	private static final String COUNT = "count";
	private static final String EOF = "eof";

	private static final String FLAGS = "flags";
	private static final String ROWS = "rows";
	private static final String STREAMDEFS = "streamDefs";
	private static final String STREAMCOUNT = "streamCount";
	private static final String ROWSTREAMINDEX = "srcIdx";
	private static final String SIZE = "SIZE";

	/**
	 * Message fragments that getConnectionErrorCode looks for by substring to tell connection
	 * failures apart.
	 */
	private static final String CONN_ERROR_CONNECTION_RESET = "Connection reset";
	private static final String ECONN_ERROR_CN_FIELD_MISMATCH = "HTTPS hostname wrong:";
	private static final String ECONN_ERROR_CERTIFICATE_NOT_FOUND = "No trusted certificate found";
	private static final String ECONN_ERROR_UNRECOGNIZED_SSL_MESSAGE = "Unrecognized SSL message, plaintext connection?";
	
	/**
	 * Error text fragment that getDateSize and getMoneyPrecision map to their own distinct codes
	 * instead of -101.
	 */
	private static final String PLATFORM_INTERFACE_MISMATCH = "not defined";
	private static final String EMPTY_STRING = "";
	/**
	 * Row cap for debugger fetches that take no caller limit; getRLS also clamps its limit to this
	 * value.
	 */
	private static final int DEBUGGER_FETCH_LIMIT = 1000;

	/**
	 * Cluster endpoint and identity, set only by the cluster constructor. myClusterClient is built
	 * from them on first use.
	 */
	private int myClusterPort = 0;
	private String myClusterHost = null;
	private String myWorkspace = null;
	private String myProject = null;
	private boolean myClusterEncrypt = false;
	private XmlRpcClient myClusterClient = null;
	private String myKeyStoreFile = null;
	private String myKeyStorePassword = null;
	
	/**
	 * Platform server endpoint and hot spare. In cluster mode, getClusterResolve fills the server
	 * host and port (and myEncrypt) instead of the constructor.
	 */
	private int myAsapPort = 0;
	private String myAsapHost = null;
	private int myHotSparePort = 0;
	private String myHotSpareHost = null;
	private XmlRpcClient myXMLRPCClient = null;
	private int myListenerCookie = 0;

	/**
	 * Session token from the last login that stored one. Every command sends it, so commands
	 * issued before login carry a null token.
	 */
	private String myToken = null;
	private String myUser = null;
	private String myPassword = null;
	private boolean myEncrypt = false;
	/**
	 * Platform parameters. login, clusterLogin and loginKerberos read them, so setParameters must
	 * run before any login.
	 */
	private SpPlatformParms parms = null;
	/**
	 * URL of whichever client was built last, cluster or server; getURL reports this value.
	 */
	private String connectURL = null;
	/** The money factor of the platform that loaded through this client, for examined rows. */
	long moneyUnscaleFactor = 10000L;

	/**
	 * Extra error text. Only the Kerberos paths write it; other failures leave the previous value
	 * in place.
	 */
	private String detailedError = null;

	/**
	 * Direct-server form. The hot spare address is kept for switchToHotSpare, and the cluster
	 * fields keep their defaults.
	 */
	SpXMLRpc(String theHost, int thePort, String theUser, String thePassword,
			boolean theEncrypt, String theHotSpareHost, int theHotSparePort, boolean theUseRsa) {
		myAsapPort = thePort;
		myAsapHost = theHost;
		myUser = theUser;
		myPassword = thePassword;
		myEncrypt = theEncrypt;
		myHotSparePort = theHotSparePort;
		myHotSpareHost = theHotSpareHost;
	}

	/**
	 * Cluster form. Only the cluster endpoint and key store details are stored. The server host,
	 * port and SSL flag stay empty until clusterLogin resolves them, and there is no hot spare.
	 */
	SpXMLRpc(String theHost, int thePort, String theUser, String thePassword,
			boolean theEncrypt, boolean theUseRsa, 
			String theWorkspace, String theProject, String theKeyStoreFile, String theKeyStorePassword ) {
		myClusterPort = thePort;
		myClusterHost = theHost;
		myWorkspace = theWorkspace;
		myProject = theProject;
		myUser = theUser;
		myPassword = thePassword;
		myClusterEncrypt = theEncrypt;
		myKeyStoreFile = theKeyStoreFile;
		myKeyStorePassword = theKeyStorePassword;
	}


	public void setParameters(SpPlatformParms theParameters) {
		parms = theParameters;
	}

	/**
	 * Session token; null until a login stores one.
	 */
	public String getMyToken() {
		return myToken;
	}

	public boolean getMyEncrypt() {
		return myEncrypt;
	}

	private XmlRpcClient getXMLClient() {

		try {
			if (myXMLRPCClient == null) {

				//Create client
				XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
				String protocol = myEncrypt ? "https" : "http";
				connectURL = MessageFormat.format("{0}://{1}:{2,number,#}/RPC2", protocol, myAsapHost, new Integer(myAsapPort));
				config.setServerURL(new URL(connectURL));
				config.setEnabledForExtensions(false);
				// Both the connect timeout and the reply timeout are 60,000 ms, so a stalled
				// server fails a call instead of blocking it indefinitely.
				config.setConnectionTimeout(60 * 1000);
				config.setReplyTimeout(60 * 1000);
				myXMLRPCClient = new XmlRpcClient();
				myXMLRPCClient.setConfig(config);
			}
		} catch (Exception e) {}
		return myXMLRPCClient;
	}
	/**
	 * Same lazy build for the cluster service, but from the cluster fields and with the "/xmlrpc"
	 * path. It shares connectURL with the server client, so whichever client is built later
	 * determines what getURL shows.
	 */
	private XmlRpcClient getClusterXMLClient() {

		try {
			if (myClusterClient == null) {

				//Create client
				XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
				String protocol = myClusterEncrypt ? "https" : "http";
				connectURL = MessageFormat.format("{0}://{1}:{2,number,#}/xmlrpc", protocol, myClusterHost, new Integer(myClusterPort));
				config.setServerURL(new URL(connectURL));
				config.setEnabledForExtensions(false);
				config.setConnectionTimeout(60 * 1000);
				config.setReplyTimeout(60 * 1000);
				myClusterClient = new XmlRpcClient();
				myClusterClient.setConfig(config);
			}
		} catch (Exception e) {}
		return myClusterClient;
	}
	
	/**
	 * Sends one struct holding the login type and the user and password as
	 * platform-default-charset bytes. A reply whose status is not the success value becomes a
	 * LoginException, which getConnectionErrorCode maps to -102. On success, the session id
	 * becomes myToken for the resolve step that follows.
	 */
	private int loginClusterUserPassword()
	{
		int result = 0;
		try {

			XmlRpcClient client = getClusterXMLClient();

			if (client == null) {
				return -100;
			}

			Map params = new HashMap(5);
			params.put(CLUSTER_LOGINTYPE_KEY, CLUSTER_LOGINTYPEUSER);
			params.put(CLUSTER_LOGIN_USER_KEY, myUser.getBytes());
			params.put(CLUSTER_LOGIN_PASSWORD_KEY, myPassword.getBytes());
			Vector v = new Vector();
			v.add(params);
			
			Map resp = (Map)client.execute(CLUSTER_LOGIN, v);
			
			// The constant is the receiver of compareTo, so a reply without a status key throws
			// here and is mapped like a connection failure instead of as -102.
			if (CLUSTER_RPCSUCCESS.compareTo((String)resp.get(CLUSTER_RPCSTATUS)) != 0)
				throw new LoginException("Authentication failure");
			myToken = (String) resp.get(CLUSTER_SESSIONID);
			
			result = 0;
		} catch (Exception e) {
			result = getConnectionErrorCode(e);
		}
		return result;
	}
	/**
	 * Proves the user's identity by signing a fixed byte message with the private key read from
	 * the key store under the user's name. The message, its digest and its signature travel
	 * together in one struct. Key store or signing failures land in the same catch block and
	 * become a connection error code.
	 */
	private int loginClusterRsa()
	{
		int result = 0;
		try {

			XmlRpcClient client = getClusterXMLClient();

			if (client == null) {
				return -100;
			}
			Map params = new HashMap(5);
			params.put(CLUSTER_LOGINTYPE_KEY, CLUSTER_LOGINTYPERSA);
			params.put(CLUSTER_LOGIN_USER_KEY, myUser.getBytes());
			byte[] msgBytes = "Northwind Streaming Group".getBytes();
			byte[] msgDigest = SpCryptUtils.getDigest( msgBytes );
			byte[] msgSigned = SpCryptUtils.getSignature( msgBytes, 
					SpCryptUtils.getPrivateKey(myKeyStoreFile, myUser, myKeyStorePassword) );
			
			params.put(CLUSTER_LOGIN_DATA_KEY, msgBytes );
			params.put(CLUSTER_LOGIN_DIGEST_KEY, msgDigest );
			params.put(CLUSTER_LOGIN_SIGNATURE_KEY, msgSigned );
			Vector v = new Vector();
			v.add(params);
			
			Map resp = (Map)client.execute(CLUSTER_LOGIN, v);
			if (CLUSTER_RPCSUCCESS.compareTo((String)resp.get(CLUSTER_RPCSTATUS)) != 0)
				throw new LoginException("Authentication failure");
			myToken = (String) resp.get(CLUSTER_SESSIONID);
			
			result = 0;
		} catch (Exception e) {
			result = getConnectionErrorCode(e);
		}
		return result;
	}
	/**
	 * Needs the session id from a cluster login. It asks the service to resolve the application
	 * within the workspace, then copies the host, command port and SSL flag into the server
	 * fields. Example: port "9000" and ssl "true" give myAsapPort 9000 and an https URL. It must
	 * run before the first server call, because getXMLClient caches the client built from these
	 * fields.
	 */
	private int getClusterResolve() {
		int result = 0;
		try {
System.out.println("sss");
			XmlRpcClient client = getClusterXMLClient();

			if (client == null) {
				return -100;
			}

			Map params = new HashMap(5);
			params.put(CLUSTER_SESSIONID, myToken);
			params.put(CLUSTER_WORKSPACENAME, myWorkspace);
			params.put(CLUSTER_APPLICATIONNAME, myProject);
			List l = new LinkedList();
			l.add(CLUSTER_RESOLVE_HOST);
			l.add(CLUSTER_RESOLVE_COMMAND_PORT);
			l.add(CLUSTER_RESOLVE_SQL_PORT);
			l.add(CLUSTER_RESOLVE_SSL);
			params.put(CLUSTER_RESOLVE_KEYLIST, l);
			params.put(CLUSTER_RESOLVE_TYPE, CLUSTER_RESOLVE_APPLICATION);
			
			Vector v = new Vector();
			v.add(params);
			
			Map resp = (Map)client.execute(CLUSTER_RESOLVEKEYS, v);

			if (CLUSTER_RPCSUCCESS.compareTo((String)resp.get(CLUSTER_RPCSTATUS)) != 0)
				throw new LoginException("Get Resolve failure");

			// The resolved values arrive as a nested map of strings, keyed by the names requested
			// in the key list.
			Map keys = (Map)resp.get(CLUSTER_RESOLVE_Keys);
			myAsapHost = (String) keys.get(CLUSTER_RESOLVE_HOST);
			// The port arrives as a string; a non-numeric or missing value throws and is reported
			// through getConnectionErrorCode.
			myAsapPort = Integer.parseInt((String) keys.get(CLUSTER_RESOLVE_COMMAND_PORT));
			// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
			// different value leaves encryption off.
			myEncrypt = Boolean.parseBoolean((String) keys.get( CLUSTER_RESOLVE_SSL));
			
			result = 0;
		} catch (Exception e) {
			result = getConnectionErrorCode(e);
		}
		return result;
	}
	/**
	 * Sends user and password as two positional strings; status 0 gives 0 and anything else gives
	 * -102. The returned hash is stored as the token before the status is checked, so a rejected
	 * login still overwrites myToken.
	 */
	private int loginUserPassword() {

		int result = 0;
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			//Setup Parameters
			Vector v = new Vector();
			v.add(myUser);
			v.add(myPassword);
			Map results = (Map) client.execute(CIMARRON_LOGIN, v);
			Object status = results.get("status");
			Object hash = results.get("hash");
			int ok = ((Integer) status).intValue();
			myToken = (String) hash;
			result = (ok == 0) ? 0 : -102;
		} catch (Exception e) {
			result = getConnectionErrorCode(e);
		}
		return result;
	}

	/**
	 * Like loginUserPassword, but sends a login message that SpCryptUtils builds from the
	 * password. If the message cannot be built, no call is made and -113 is returned; a rejected
	 * login gives -112.
	 */
	private int loginRsa() {

		int result = 0;
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			String loginMsg = SpCryptUtils.encryptPrivateRsaLoginMsg(myPassword);
			if (loginMsg == null)
			{
				return -113;
			}

			Vector v = new Vector();
			v.add(myUser);
			v.add(loginMsg);
			Map results = (Map) client.execute(CIMARRON_LOGIN_KEY, v);
			Object status = results.get("status");
			Object hash = results.get("hash");
			int ok = ((Integer) status).intValue();
			myToken = (String) hash;
			result = (ok == 0) ? 0 : -112;
		} catch (Exception e) {
			result = getConnectionErrorCode(e);
		}
		return result;
	}

	/**
	 * Runs in two steps: it asks the server which port its Kerberos service uses, then performs a
	 * GSS handshake against the server host on that port, and the handshake result becomes the
	 * token. A failure in either step fills detailedError before mapping to a code: from the
	 * exception text in the first step, from the GSS object in the second.
	 */
	private int loginKerberos() {

		int result = 0;

		XmlRpcClient client = getXMLClient();
		if (client == null) {
			return -100;
		}

		//First Get the kerberos server port
		Map results;

		try {
			Vector v = new Vector();
			// The port query sends no token, since none exists before login.
			results = (Map) client.execute(GET_KERBEROS_SERVER, v) ;
		}
		catch (XmlRpcException e) {
			detailedError = e.getMessage();
			return getConnectionErrorCode(e);
		} catch (Exception e) {
			detailedError = e.getMessage();
			return getConnectionErrorCode(e);
		}

		int ok = ((Integer) results.get("status")).intValue();
		// A non-zero status from the port query counts as an authentication failure, -102.
		if (ok != 0)
			return -102;
		int port = ( (Integer) results.get("port")).intValue();
		// The GSS client is named after the application from parms, so parms must already be set.
		SpClientGSS theGSS = new SpClientGSS( parms.getAppName() );

		try {
			myToken = theGSS.authenticateWithPeer(myAsapHost, port, myUser, myPassword);
			result = 0;
		}
		catch (LoginException e) {
			detailedError = theGSS.getErrorMessage();
			result = getConnectionErrorCode(e);
		}
		catch (IOException e) {
			detailedError = theGSS.getErrorMessage();
			result = getConnectionErrorCode(e);
		}
		return result;
	}

	/**
	 * login
	 * @return
	 */
	int login() {
		// Chooses the login method by an exact, case-sensitive authentication string: "RSA", "PAM"
		// or "KERBV5". Any other value returns -1 without contacting the server.
		int result;
		if (parms.getAuthentication().compareTo("RSA") == 0) {
			result = loginRsa();
		} else if (parms.getAuthentication().compareTo("PAM") == 0) {
			result = loginUserPassword();
		} else if (parms.getAuthentication().compareTo("KERBV5") == 0) {
			result = loginKerberos();
		}
		else {
			result = -1;
		}
		return result;
	}

	/**
	 * clusterLogin
	 * @return
	 */
	int clusterLogin() {
		// Cluster login treats "RSA" as key-based and every other authentication value as user and
		// password. The resolve step runs only after a successful login; otherwise the login's own
		// code is returned.
		int result;
		if (parms.getAuthentication().compareTo("RSA") == 0) {
			result = loginClusterRsa();
		} else 
			result = loginClusterUserPassword();
		if (result != 0)
			return result;
		return getClusterResolve();
	}
	/**
	 * getDetailedError
	 * @return
	 */
	public String getDetailedError() {
		return detailedError;
	}

	/**
	 * getKerberosServer
	 * @return
	 */
	public int getKerberosServer() {

		// Returns the Kerberos port on success, -102 when the server reports a non-zero status,
		// and -1 with detailedError set for any exception. Unlike loginKerberos, it does not map
		// exceptions to connection codes, and it sends no token.
		try {
			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			Map results;
			results = (Map) client.execute(GET_KERBEROS_SERVER, v);
			if ( ((Integer) results.get("status")).intValue() != 0) {
				return -102;
			} else {
				return ( (Integer) results.get("port")).intValue();
			}
		}
		catch (XmlRpcException e) {
			detailedError = e.getMessage();
			return -1;
		} catch (Exception e) {
			detailedError = e.getMessage();
			return -1;
		}
	}

	/**
	 * switchToHotSpare
	 */
	private void switchToHotSpare() {
		// swap to the backed up server
		String savedHost = myAsapHost;
		// Swapping instead of overwriting means a second call restores the first server. Example:
		// primary A:1 with spare B:2 becomes B:2 with spare A:1. The encryption flag is not
		// swapped, so the spare is reached with the same protocol.
		int savedPort = myAsapPort;
		myAsapHost = myHotSpareHost;
		myAsapPort = myHotSparePort;
		myHotSpareHost = savedHost;
		myHotSparePort = savedPort;
		// create a brand new xml rpc client
		myXMLRPCClient = null;
	}

	/**
	 * loginHotSpare
	 * @return
	 */
	int loginHotSpare() {
		// The token is replaced only if the new login stores one; if login fails before that
		// point, myToken still holds the old server's token.
		switchToHotSpare();
		return login();
	}

	/**
	 * subscribePerformanceStats
	 * @param theInterval
	 * @return
	 */
	public int subscribePerformanceStats(
			String theStreamName, int theInterval) {
		// Rejects a null or empty stream name, or an interval below 1, with -600 before any call.
		// A non-zero status gives -602; otherwise the reply's flag value is returned as is. Any
		// exception, including a missing flag, gives -101.
		try {
			if (theStreamName == null || theStreamName.length() == 0)
				return -600;
			if (theInterval < 1)
				return -600;
			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			//Setup Parameters
			Vector v = new Vector();
			v.add(myToken);
			v.add(theStreamName);
			v.add(new Integer(theInterval));

			Map results = (Map) client.execute(SUBSCRIBE_PERFORMANCE_STATS, v);
			Object result = results.get("flag");
			if (((Integer) results.get("status")).intValue() != 0) {
				return -602;
			}
			return (Integer) result;
		}
		catch (Exception e) {
			return -101;
		}
	}

	/**
	 * unsubscribePerformanceStats
	 * @param theId
	 * @return
	 */
	public int unsubscribePerformanceStats(int theId) {
		// The server signals success with flag 1; any other flag gives -603. The status key is not
		// read here.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(new Integer(theId));

			Map results = (Map) client.execute(
					UNSUBSCRIBE_PERFORMANCE_STATS, v);
			int success = ((Integer) results.get("flag")).intValue();
			if (success == 1)
				return 0;
			else
				return -603;
		}
		catch (Exception e) {
			return -101;
		}
	}

	/**
	 * getStreams
	 * @param theStreams
	 * @param theMap
	 * @param theBaseStream
	 * @return
	 */
	private int getStreams(Vector theStreams, Map theMap, boolean theBaseStream) {
		// Reads parallel arrays of names and ids plus a count from a stream-list reply, and
		// appends one stream object per entry. A missing name array gives empty names; a missing
		// id array gives id -1. Each stream costs one more remote call for its definition, so
		// three streams mean four calls in total. A stream whose definition fails is silently left
		// out. Always returns 0; an array shorter than the count throws into the caller's catch.
		Object[] theNames = (Object[]) theMap.get(STREAM_NAMES);
		Object[] theIds = (Object[]) theMap.get(STREAM_IDS);
		int theNumStreams = ( (Integer) theMap.get(STREAM_NUM)).intValue();
		for (int i = 0; i < theNumStreams; i++) {
			String name = (theNames != null) ? new String((String) theNames[i]) : EMPTY_STRING ;
			int id = (theIds != null) ? ((Integer) theIds[i]).intValue() : -1 ;
			SpStreamDefinition streamDef = getStreamDefinition(name);
			if (streamDef != null) {
				SpStreamBaseImpl theStream = new SpStreamBaseImpl(name, id, theBaseStream, streamDef) ;
				theStreams.add(theStream);
			}
		}
		return 0;
	}

	/**
	 * getBaseStreams
	 * @param theStreams
	 * @return
	 */

	public int getBaseStreams(Vector theStreams) {
		// Appends to theStreams without clearing it. A non-zero status gives -103 and any
		// exception gives -101. A result of 0 means the list was read, even if some streams were
		// dropped for lack of a definition.
		try {
			int theErrorCode = 0;

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(GET_BASESTREAMS, v);
			theErrorCode = ( (Integer) results.get("status")).intValue();
			if (theErrorCode == 0) {
				getStreams(theStreams, results, true);
			}
			else {
				theErrorCode = -103;
			}
			return theErrorCode;
		}
		catch (Exception e) {
			return -101;
		}
	}

	/**
	 * getDerivedStreams
	 * @param theStreams
	 * @return
	 */
	public int getDerivedStreams(Vector theStreams) {

		// Same as getBaseStreams but for derived streams. The false flag passed to getStreams
		// marks them as not base, and a non-zero status gives -104.
		try {
			int theErrorCode = 0;

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(GET_DERIVEDSTREAMS, v);
			theErrorCode = ( (Integer) results.get("status")).intValue();
			if (theErrorCode == 0) {
				getStreams(theStreams, results, false);
			}
			else {
				theErrorCode = -104;
			}
			return theErrorCode;
		}
		catch (Exception e) {
			return -101;
		}
	}

	/**
	 * getStreamDefinition
	 * @param theStreamName
	 * @return
	 */
	SpStreamDefinition getStreamDefinition(String theStreamName) {
		// Returns null for a missing client, a non-zero status or any exception, so callers cannot
		// tell these cases apart. The column count drives the loop, so the name, type and key
		// arrays must each hold at least that many entries.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return null;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.addElement(theStreamName);

			Map results = (Map) client.execute(GET_STREAMDEFINTITION, v);
			if ( ((Integer) results.get("status")).intValue() != 0) {
				return null;
			} else {
				int colNum = ( (Integer) results.get(COL_NUM)).intValue();
				Integer result = new Integer(colNum);
				Object[] colNames = (Object[]) results.get(COL_NAMES);
				Object[] colTypes = (Object[]) results.get(COL_TYPES);
				Object[] keys = (Object[]) results.get(KEYS);
				Vector names = new Vector();
				Vector types = new Vector();
				Vector mykeys = new Vector();
				for (int i = 0; i < colNum; i++) {
					names.add( (String) colNames[i]);
					types.add( (Integer) colTypes[i]);
					mykeys.add( (Integer) keys[i]);
				}
				// Collects the indexes of columns whose key flag is exactly 1. Example: key flags
				// [1, 0, 1] give primary keys [0, 2]. The raw flags are passed on as well.
				int i = 0;
				Vector primaryKeys = new Vector();
				for (Iterator itr = mykeys.iterator(); itr.hasNext(); ) {
					Integer val = (Integer) itr.next();
					if (val.intValue() == 1)
						primaryKeys.add(new Integer(i));
					i++;
				}
				return new SpStreamDefinitionBaseImpl(result, names, types, primaryKeys, mykeys);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * exitStreams
	 * @return
	 */
	int exitStreams() {

		// Tells the server this client is leaving its streams. Any exception is ignored and 0 is
		// returned, so only a missing client yields a failure code (-100).
		int result = 0;

		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			v.add(myToken);
			client.execute(SEND_STREAMS_EXIT, v);

		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	/**
	 * setHistorySize
	 * @param theStream
	 * @param theSize
	 * @return
	 */
	int setHistorySize(String theStream, int theSize) {

		// Sends the stream and the size. The raw status goes through SpUtils.getDebuggerErrorCode;
		// transport failures give -101.
		int theErrorCode = 0;
		try {
			XmlRpcClient client = getXMLClient();
			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(theStream);
			v.add(new Integer(theSize));

			Map results = (Map) client.execute(SET_HISTORY, v);
			theErrorCode = ( (Integer) results.get("status")).intValue();
			return SpUtils.getDebuggerErrorCode(theErrorCode);
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * getHistorySize
	 * @param theStream
	 * @return
	 */
	int getHistorySize(String theStream) {
		// Returns the SIZE value itself when status is 0, and the mapped debugger code otherwise,
		// so one int carries either a size or an error.
		int theErrorCode = 0;
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(theStream);

			Map results = (Map) client.execute(GET_HISTORY, v);
			theErrorCode = ( (Integer) results.get("status")).intValue();
			if (theErrorCode == 0) {
				theErrorCode = ( (Integer) results.get(SIZE)).intValue();
			} else {
				theErrorCode = SpUtils.getDebuggerErrorCode(theErrorCode);
			}
			return theErrorCode;
		} catch (Exception e) {
			return -101;
		}
	}

	//GATEWAY HOST
	/**
	 * getGatewayHost
	 * @param theHost
	 * @return
	 */
	int getGatewayHost(Vector theHost) {
		// Puts the host into theHost on success. On -100 and -101 an empty string is added so the
		// caller finds an element, but on -105 (non-zero status) nothing is added.
		try {
			int theErrorCode = 0;
			XmlRpcClient client = getXMLClient();

			if (client == null) {
				theHost.add(EMPTY_STRING);
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(GET_GATEWAY, v);
			theErrorCode = ( (Integer) results.get("status")).intValue();

			if (theErrorCode == 0) {
				String host = (String) results.get(GW_HOST);
				theHost.add(host);
				return 0;
			}
			else {
				return -105;
			}
		} catch (Exception e) {
			theHost.add(EMPTY_STRING);
			return -101;
		}
	}

	/**
	 * getGatewayPort
	 * @return
	 */
	int getGatewayPort() {
		// Issues the same gateway call as getGatewayHost and returns the port on success, or -204
		// on a non-zero status. The port and the error share the return value.
		int theErrorCode = 0;
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(GET_GATEWAY, v);
			theErrorCode = ( (Integer) results.get("status")).intValue();

			if (theErrorCode == 0) {
				theErrorCode = ( (Integer) results.get(GW_PORT)).intValue();
			}
			else {
				theErrorCode = -204;
			}
			return theErrorCode;
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * getXMLModelVersion
	 * @param theModel
	 * @return
	 */
	int getXMLModelVersion(Vector theModel) {
		// Adds the model version string on success and an empty string on -100 or -101. A non-zero
		// status gives -108 and adds nothing.
		int theErrorCode = 0;
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				theModel.add(EMPTY_STRING);
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(GET_XML_MODEL_VERSION, v);
			theErrorCode = ( (Integer) results.get("status")).intValue();

			if (theErrorCode == 0) {
				theModel.add( (String) results.get(XML_MODEL_VERSION));
			}
			else {
				theErrorCode = -108;
			}
			return theErrorCode;
		} catch (Exception e) {
			theModel.add(EMPTY_STRING);
			return -101;
		}
	}

	/**
	 * getAddressSize
	 * @return
	 */
	int getAddressSize() {

		// Returns the server's address size, or -205 for a non-zero status; the size and the error
		// share the return value.
		int theErrorCode = 0;

		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(GET_ADDRESS_SIZE, v);
			theErrorCode = ( (Integer) results.get("status")).intValue();
			if (theErrorCode == 0) {
				theErrorCode = ( (Integer) results.get(ADDRESS_SIZE)).intValue();
			}
			else {
				theErrorCode = -205;
			}
			return theErrorCode;

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * Method getDateSize.
	 * @return int
	 */
	int getDateSize() {

		// Returns the date size on success, -210 for a non-zero status, -900 when the failure text
		// contains "not defined", and -101 for any other failure.
		int theErrorCode = 0;

		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(GET_DATE_SIZE, v);

			if (results instanceof Exception) {
				throw ((Exception)results);
			}
			else {
				theErrorCode = ( (Integer) results.get(PLATFORM_STATUS)).intValue();
				if (theErrorCode != 0) {
					return -210;
				}
			}
			return ( (Integer) results.get(DATE_SIZE)).intValue();
		} catch (Exception e) {
			if (e.getMessage().indexOf(PLATFORM_INTERFACE_MISMATCH) > -1) {
				return -900;
			}
			return -101;
		}
	}

	/**
	 * Method getMoneyPrecision.
	 * @return int
	 */
	int getMoneyPrecision() {

		// Same pattern as getDateSize: the precision on success, -211 for a non-zero status, -901
		// for the "not defined" error text, and -101 otherwise.
		int theErrorCode = 0;

		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(GET_MONEY_PRECISION, v);

			if (results instanceof Exception) {
				throw ((Exception)results);
			}
			else {
				theErrorCode = ( (Integer) results.get(PLATFORM_STATUS)).intValue();
				if (theErrorCode != 0) {
					return -211;
				}
			}
			return ( (Integer) results.get(MONEY_PRECISION)).intValue();
		} catch (Exception e) {
			if (e.getMessage().indexOf(PLATFORM_INTERFACE_MISMATCH) > -1) {
				return -901;
			}
			return -101;
		}
	}

	/**
	 * isBigEndian
	 * @return
	 */
	int isBigEndian() {

		// Returns the raw flag without checking a status, so the reply's flag key must be present;
		// any failure gives -101.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(IS_BIG_ENDIAN, v);

			return ( (Integer) results.get(PLATFORM_FLAG)).intValue();
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * setClockRate
	 * @param theClockInfo
	 * @param theRate
	 * @param isReal
	 * @return
	 */
	int setClockRate(SpClockInfo theClockInfo, double theRate, int isReal) {
		// Sends the rate and the real-time flag, and on status 0 copies the five clock values from
		// the reply into theClockInfo. The theRate parameter is reused to hold the status, so
		// after the check it is 0 and the method returns 0. A non-zero status and a transport
		// failure both give -101.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(new Double(theRate));
			v.add(new Integer(isReal));
			Map results = (Map) client.execute("cimarron.setClockRate", v);

			if (results instanceof Exception) {
				throw ((Exception)results);
			}
			else {
				theRate = ( (Integer) results.get(PLATFORM_STATUS)).intValue();
				if (theRate != 0) {
					return -101;
				}
			}
			// All five clock keys must be present. A missing key throws and gives -101, possibly
			// after some fields of theClockInfo have already been updated.
			theClockInfo.time = ( (Integer) results.get("clockTime")).intValue();
			theClockInfo.rate = ( (Integer) results.get("clockRate")).intValue();
			theClockInfo.isReal = ( (Integer) results.get("clockReal")).intValue();
			theClockInfo.stopDepth = ( (Integer) results.get("stopDepth")).intValue();
			theClockInfo.maxSleep = ( (Integer) results.get("maxSleep")).intValue();
			return (int)theRate;
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * setClockTime
	 * @param theClockInfo
	 * @param theTime
	 * @return
	 */
	int setClockTime(SpClockInfo theClockInfo, double theTime) {
		// Same flow as setClockRate, with the time as the only argument; the theTime parameter is
		// reused to hold the status.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(new Double(theTime));
			Map results = (Map) client.execute("cimarron.setClockTime", v);

			if (results instanceof Exception) {
				throw ((Exception)results);
			}
			else {
				theTime = ( (Integer) results.get(PLATFORM_STATUS)).intValue();
				if (theTime != 0) {
					return -101;
				}
			}
			theClockInfo.time = ( (Integer) results.get("clockTime")).intValue();
			theClockInfo.rate = ( (Integer) results.get("clockRate")).intValue();
			theClockInfo.isReal = ( (Integer) results.get("clockReal")).intValue();
			theClockInfo.stopDepth = ( (Integer) results.get("stopDepth")).intValue();
			theClockInfo.maxSleep = ( (Integer) results.get("maxSleep")).intValue();

			return 0;
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * setClockRateTime
	 * @param theClockInfo
	 * @param theTime
	 * @param theRate
	 * @param isReal
	 * @return
	 */
	int setClockRateTime(SpClockInfo theClockInfo, double theTime, double theRate, int isReal) {
		// Sends time, rate and real-time flag in that order, then fills theClockInfo like the
		// other clock setters.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(new Double(theTime));
			v.add(new Double(theRate));
			v.add(new Integer(isReal));

			Map results = (Map) client.execute("cimarron.setClockRateTime", v);

			if (results instanceof Exception) {
				throw ((Exception)results);
			}
			else {
				theTime = ( (Integer) results.get(PLATFORM_STATUS)).intValue();
				if (theTime != 0) {
					return -101;
				}
			}
			theClockInfo.time = ( (Integer) results.get("clockTime")).intValue();
			theClockInfo.rate = ( (Integer) results.get("clockRate")).intValue();
			theClockInfo.isReal = ( (Integer) results.get("clockReal")).intValue();
			theClockInfo.stopDepth = ( (Integer) results.get("stopDepth")).intValue();
			theClockInfo.maxSleep = ( (Integer) results.get("maxSleep")).intValue();
			return 0;
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * setClockReal
	 * @param theClockInfo
	 * @param isReal
	 * @return
	 */
	int setClockReal(SpClockInfo theClockInfo, int isReal) {
		// Sends only the real-time flag. isReal is reused to hold the status, and theClockInfo is
		// filled from the reply.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(new Integer(isReal));
			Map results = (Map) client.execute("cimarron.setClockReal", v);

			if (results instanceof Exception) {
				throw ((Exception)results);
			}
			else {
				isReal = ( (Integer) results.get(PLATFORM_STATUS)).intValue();
				if (isReal != 0) {
					return -101;
				}
			}
			theClockInfo.time = ( (Integer) results.get("clockTime")).intValue();
			theClockInfo.rate = ( (Integer) results.get("clockRate")).intValue();
			theClockInfo.isReal = ( (Integer) results.get("clockReal")).intValue();
			theClockInfo.stopDepth = ( (Integer) results.get("stopDepth")).intValue();
			theClockInfo.maxSleep = ( (Integer) results.get("maxSleep")).intValue();
			return 0;
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * getClock
	 * @param theClockInfo
	 * @return
	 */
	int getClock(SpClockInfo theClockInfo) {
		// Reads the clock without changing it. Status 0 fills theClockInfo and returns 0; any
		// other outcome returns -101.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			Map results = (Map) client.execute("cimarron.getClock", v);

			if (results instanceof Exception) {
				throw ((Exception)results);
			}
			else {
				int statusCode = ( (Integer) results.get(PLATFORM_STATUS)).intValue();
				if (statusCode != 0) {
					return -101;
				}
			}
			theClockInfo.time = ( (Integer) results.get("clockTime")).intValue();
			theClockInfo.rate = ( (Integer) results.get("clockRate")).intValue();
			theClockInfo.isReal = ( (Integer) results.get("clockReal")).intValue();
			theClockInfo.stopDepth = ( (Integer) results.get("stopDepth")).intValue();
			theClockInfo.maxSleep = ( (Integer) results.get("maxSleep")).intValue();
			return 0;
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * stopClock
	 * @param theClockInfo
	 * @return
	 */
	int stopClock(SpClockInfo theClockInfo) {
		// Asks the server to stop the clock, then records the resulting clock state the same way
		// getClock does.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute("cimarron.stopClock", v);

			if (results instanceof Exception) {
				throw ((Exception)results);
			}
			else {
				int statusCode = ( (Integer) results.get(PLATFORM_STATUS)).intValue();
				if (statusCode != 0) {
					return -101;
				}
			}
			theClockInfo.time = ( (Integer) results.get("clockTime")).intValue();
			theClockInfo.rate = ( (Integer) results.get("clockRate")).intValue();
			theClockInfo.isReal = ( (Integer) results.get("clockReal")).intValue();
			theClockInfo.stopDepth = ( (Integer) results.get("stopDepth")).intValue();
			theClockInfo.maxSleep = ( (Integer) results.get("maxSleep")).intValue();
			return 0;
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * resumeClock
	 * @param theClockInfo
	 * @return
	 */
	int resumeClock(SpClockInfo theClockInfo) {
		// Counterpart of stopClock; on success, the reply's clock state is copied into
		// theClockInfo.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute("cimarron.resumeClock", v);

			if (results instanceof Exception) {
				throw ((Exception)results);
			}
			else {
				int statusCode = ( (Integer) results.get(PLATFORM_STATUS)).intValue();
				if (statusCode != 0) {
					return -101;
				}
			}
			theClockInfo.time = ( (Integer) results.get("clockTime")).intValue();
			theClockInfo.rate = ( (Integer) results.get("clockRate")).intValue();
			theClockInfo.isReal = ( (Integer) results.get("clockReal")).intValue();
			theClockInfo.stopDepth = ( (Integer) results.get("stopDepth")).intValue();
			theClockInfo.maxSleep = ( (Integer) results.get("maxSleep")).intValue();
			return 0;
		} catch (Exception e) {
			return -101;
		}
	}
	/**
	 * getClockStopOnPause
	 * @return
	 */
	int getClockStopOnPause() {
		// Returns the stop-on-pause setting from the reply's value key when status is 0, and -101
		// otherwise, so the setting and the error share the int.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			Map results = (Map) client.execute("cimarron.getClockStopOnPause", v);

			if (results instanceof Exception) {
				throw ((Exception)results);
			}
			else {
				int statusCode = ( (Integer) results.get(PLATFORM_STATUS)).intValue();
				if (statusCode != 0) {
					return -101;
				}
			}
			return ( (Integer) results.get("value")).intValue();
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * setClockStopOnPause
	 * @param theFlag
	 * @return
	 */
	int setClockStopOnPause(int theFlag) {
		// Returns the server status itself (0 on success) without copying any value back.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(new Integer(theFlag));
			Map results = (Map) client.execute("cimarron.setClockStopOnPause", v);

			if (results instanceof Exception) {
				throw ((Exception)results);
			}

			return ( (Integer) results.get(PLATFORM_STATUS)).intValue();
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * isPrimaryServer
	 * @return
	 */
	int isPrimaryServer() {

		// Returns the raw isPrimary value without a status check; -100 or -101 on failure.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(IS_PRIMARY_SERVER, v);

			return ( (Integer) results.get(IS_PRIMARY)).intValue();

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * getQuiesced
	 * @return
	 */
	int getQuiesced() {

		// Returns the raw quiesced flag; no status key is read.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(IS_QUIESCED, v);

			return ( (Integer) results.get(PLATFORM_FLAG)).intValue();

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * loadServerConfigFile
	 * @param theFile
	 * @param theKey
	 */
	int loadServerConfigFile(String theFile, String theKey) {

		// Sends the file name and the key as given; status 0 gives 0, anything else gives -800.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(theFile);
			v.add(theKey);

			Map results = (Map) client.execute(LOAD_SERVER_CONFIG_FILE, v);

			return ((Integer)results.get("status")).intValue() == 0 ? 0 : -800;

		} catch (Exception e) {
			return -101;
		}
	}
	
	/**
	 * loadConfigString
	 * @param theConfig
	 * @return
	 */
	int loadConfigString(String theConfig, String theKey) {

		// Sends the configuration text inline instead of a file name; a non-zero status gives
		// -801.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(theConfig);
			v.add(theKey);

			Map results = (Map) client.execute(LOAD_CONFIG_STRING, v);

			return ((Integer)results.get("status")).intValue() == 0 ? 0 : -801;

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * loadConfigStringApplyingConversion
	 * @param theConfig
	 * @param theKey
	 * @param theConversion
	 * @return
	 */
	int loadConfigStringApplyingConversion(
			String theConfig,
			String theKey,
			String theConversion) {

		// Inline load with an extra conversion argument after the key; a non-zero status gives
		// -803.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(theConfig);
			v.add(theKey);
			v.add(theConversion);

			Map results = (Map) client.execute(LOAD_CONFIG_STRING_APPLYING_CONVERSION, v);

			return ((Integer)results.get("status")).intValue() == 0 ? 0 : -803;

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * getConfig
	 * @param theStatus
	 * @return
	 */
	String getConfig(SpPlatformStatus theStatus) {
		// Clears theStatus first so an earlier error does not linger, then reports -100, -802 or
		// -101 through it. The return value is the config text on success and an empty string on
		// every failure.
		String config = EMPTY_STRING;
		theStatus.clear();
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				theStatus.setErrorCode(-100);
				return config;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);

			Map results = (Map) client.execute(GET_CONFIG, v);
			if (((Integer)results.get("status")).intValue() != 0) {
				theStatus.setErrorCode(-802);
			}
			else {
				// A missing config key yields null here, even though the status was 0.
				config = (String)results.get(PLATFORM_CONFIG);
			}

		}
		catch (Exception e) {
			theStatus.setErrorCode(-101);
		}
		return config;
	}



	/**
	 * addStreamToClient
	 * @param theClientId
	 * @param theStreamName
	 * @return
	 */
	int addStreamToClient(int theClientId, String theStreamName) {
		// Takes the status from the first value of the reply map rather than by key, so the reply
		// must hold exactly one entry; with more entries, the value read depends on the map's
		// iteration order. Status 0 gives 0, otherwise -106.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(new Integer(theClientId));
			v.add(theStreamName);

			Map results = (Map) client.execute(ADD_STREAM_TO_CLIENT, v);
			int statusCode = ( (Integer) new Vector(results.values()).elementAt(0)).intValue() ;
			return (statusCode == 0) ?
					0 : -106;

		} catch (Exception e) {
			return -101;
		}
	}
	/**
	 * killClient
	 * @param theClientId
	 * @return
	 */
	int killClient(int theClientId) {
		// Same single-value status read as addStreamToClient; a non-zero status gives -127.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(new Integer(theClientId));
			Map results = (Map) client.execute(KILL_CLIENT, v);
			int statusCode = ( (Integer) new Vector(results.values()).elementAt(0)).intValue() ;
			return (statusCode == 0) ? 0 : -127;

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * killClientByName
	 * @param name
	 * @return
	 */
	int killClientByName(String name) {
		// Targets a client by name instead of by id. The name must be non-null, because copying a
		// null name throws, and that failure gives -101. A non-zero status gives -128.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(new String(name));

			Map results = (Map) client.execute(KILL_CLIENT_BY_NAME, v);
			int statusCode = ( (Integer) new Vector(results.values()).elementAt(0)).intValue() ;
			return (statusCode == 0) ? 0 : -128;

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * removeStreamFromClient
	 * @param theClientId
	 * @param theStreamName
	 * @return
	 */
	int removeStreamFromClient(int theClientId, String theStreamName) {
		// Mirror of addStreamToClient; a non-zero status gives -107.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(new Integer(theClientId));
			v.add(theStreamName);

			Map results = (Map) client.execute(REMOVE_STREAM_FROM_CLIENT, v);
			int statusCode = ( (Integer) new Vector(results.values()).elementAt(0)).intValue() ;
			return (statusCode == 0) ?
					0 : -107;

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * getConnectionErrorCode
	 * @param theException
	 * @return
	 */
	private int getConnectionErrorCode(Exception theException) {
		// Maps a login or connection exception to a negative code. The message is taken before the
		// cause is unwrapped, so text checks look at the outer message while type checks look at
		// the cause. Example: an XmlRpcException caused by UnknownHostException yields -117. The
		// certificate and plaintext checks run only when the server connection is encrypted, and
		// anything unmatched gives -116.
		String message = theException.getMessage();
		// The XML-RPC client wraps a transport failure; its cause tells what went wrong.
		if (theException instanceof XmlRpcException && theException.getCause() instanceof Exception) {
			theException = (Exception) theException.getCause();
		}

		// The SSL text checks run first, so a hostname mismatch (-114) or a missing trusted
		// certificate (-115) takes precedence over any type-based code.
		if (isEncrypted()) {
			if (message.indexOf(ECONN_ERROR_CN_FIELD_MISMATCH) > -1) {
				return -114;
			}
			if (message.indexOf(ECONN_ERROR_CERTIFICATE_NOT_FOUND) > -1) {
				return -115;
			}

			/*
			 * ssl is enabled while connecting to a non ssl port.
			 */
			if (theException instanceof SSLException && message.indexOf(ECONN_ERROR_UNRECOGNIZED_SSL_MESSAGE) > -1) {
				return -119;
			}
		}

		if (theException instanceof UnknownHostException) {
			return -117;
		}
		// A reset connection needs both the socket exception type and the reset text; other socket
		// errors fall through to -116.
		if (theException instanceof SocketException && message.indexOf(CONN_ERROR_CONNECTION_RESET) > -1) {
			return -118;
		}
		// The cluster logins throw LoginException on a non-success status, which lands here as
		// -102.
		if (theException instanceof SecurityException ||
				theException instanceof LoginException) {
			return -102;
		}
		return -116;
	}

	/**
	 * setTraceMode
	 * @param theMode
	 * @return
	 */
	int setTraceMode(int theMode) {
		// Reads the status as the reply's only value, like addStreamToClient, and returns it
		// through the debugger code mapping.
		try {
			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			v.add(new Integer(theMode));

			Map results = (Map) client.execute(SET_TRACE_MODE, v);

			int statusCode = ( (Integer) new Vector(results.values()).elementAt(0)).intValue();

			return SpUtils.getDebuggerErrorCode( statusCode );
		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * getTraceMode
	 * @return
	 */
	int getTraceMode() {
		// Reads both the status and the trace mode before choosing between them, so the trace mode
		// key must be present even on failure. Status 0 returns the mode; anything else returns
		// the mapped code.
		try {
			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector v = new Vector();
			//Setup Parameters
			v.add(myToken);
			Map results = (Map) client.execute(GET_TRACE_MODE, v);
			int statusCode = ( (Integer) results.get("status")).intValue();
			int traceMode = ((Integer)results.get(TRACE_MODE)).intValue();

			return statusCode == 0 ? traceMode : SpUtils.getDebuggerErrorCode( statusCode );
		}
		catch (Exception e) {
			return -101;
		}
	}

	/**
	 * runTraceCommand
	 * @param theType
	 * @param theArgument
	 * @param theCommand
	 * @return
	 */
	int runTraceCommand(String theType, String theArgument, int theCommand)
	{
		// Runs a debugger control command; a null or empty argument is sent as an empty string.
		// Status 0 is returned as is, and for the "isPaused" type, status 15 is also returned
		// unmapped. Every other status goes through the debugger code mapping.
		try {
			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			// Setup Parameters
			Vector params = new Vector();
			params.add(myToken);
			params.add(theType);
			if((theArgument == null) || theArgument.equals(""))
				params.add("");
			else
				params.add(theArgument);
			params.add(new Integer(theCommand));

			// Make the call
			Map ret = (Map)client.execute(RUN_TRACE_COMMAND, params);
			int statusCode = ((Integer) (ret.get("status"))).intValue();

			return (statusCode == 0 || (theType.equals("isPaused") && statusCode == 15)) ? statusCode : SpUtils.getDebuggerErrorCode(statusCode);
		}
		catch (Exception e) {
			return -101;
		}
	}

	/**
	 * addBreakPoint
	 * @param theStream
	 * @param theEvent
	 * @param theCondition
	 * @param theLimit
	 * @return
	 */
	int addBreakPoint(
			String theStream,
			String theEvent,
			String theCondition,
			int theLimit)
	{
		// On status 0, returns the new breakpoint id; otherwise returns the mapped status. The id
		// key is read before the status is checked, so a reply without it gives -101 even when the
		// server reported an error.
		try {
			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			// Setup Parameters
			Vector params = new Vector();
			params.add(myToken);
			params.add(theStream);
			params.add(theEvent);
			params.add(theCondition);
			params.add(new Integer(theLimit));

			// Make the call
			Map ret = (Map)client.execute(ADD_BREAK, params);
			int statusCode = ((Integer) (ret.get("status"))).intValue();
			int id = ((Integer)(ret.get(BREAKPOINT_ID))).intValue();

			return statusCode != 0 ? SpUtils.getDebuggerErrorCode(statusCode) : id;
		}
		catch (Exception e) {
			return -101;
		}
	}

	/**
	 * deleteBreakPoint
	 * @param theId
	 * @return
	 */
	int deleteBreakPoint(int theId)
	{
		// Deletes a breakpoint by id and returns the mapped status, including on success.
		try {
			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			// Setup Parameters
			Vector params = new Vector();
			params.add(myToken);
			params.add(new Integer(theId));

			// Make the call
			Map ret = (Map)client.execute(DEL_BREAK, params);
			int statusCode = ((Integer) (ret.get("status"))).intValue();

			return SpUtils.getDebuggerErrorCode(statusCode);
		}
		catch (Exception e) {
			return -101;
		}
	}

	/**
	 * enableBreakPoint
	 * @param theId
	 * @param isEnabled
	 * @return
	 */
	int enableBreakPoint(int theId,int isEnabled)
	{
		// Sends the id and the enabled value as integers; the result is the mapped status.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			// Setup Parameters
			Vector params = new Vector();
			params.add(myToken);
			params.add(new Integer(theId));
			params.add(new Integer(isEnabled));

			// Make the call
			Map ret = (Map)client.execute(ENABLE_BREAK, params);
			int statusCode = ((Integer) (ret.get("status"))).intValue();

			return SpUtils.getDebuggerErrorCode(statusCode);
		}
		catch (Exception e) {
			return -101;
		}
	}

	/**
	 * examineStart
	 * @param theParams
	 * @param theStart
	 * @return
	 */
	private int examineStart(Vector theParams, Map theStart) {

		// Opens an examine cursor using a caller-built argument list (token, command, stream, key,
		// skip, filter). It copies the whole reply into theStart, where examine later finds the
		// cookie, the column data and the byte-order flag. Returns the raw status.
		XmlRpcClient client = getXMLClient();
		if (client == null) {
			return -100;
		}

		try {
			Map start = (Map) client.execute(EXAMINE_START, theParams);
			theStart.putAll(new HashMap(start));
			return ( (Integer) theStart.get(PLATFORM_STATUS)).intValue();

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * examineNext
	 * @param theCookie
	 * @param theLimit
	 * @param theResultsMap
	 * @return
	 */
	private int examineNext(Object theCookie, Integer theLimit, Map theResultsMap) {

		// Fetches up to theLimit rows for the cursor cookie. The reply is merged into
		// theResultsMap, so on repeated calls with the same map, each page overwrites the previous
		// page's rows, flags and eof.
		XmlRpcClient client = getXMLClient();
		if (client == null) {
			return -100;
		}

		try {
			Vector params = new Vector();
			params.add(myToken);
			params.add(theCookie);
			params.add(theLimit);

			Map resultsMap = (Map) client.execute(EXAMINE_NEXT, params);
			theResultsMap.putAll( resultsMap );

			return ( (Integer) theResultsMap.get(PLATFORM_STATUS)).intValue();

		} catch (Exception e) {
			return -101;
		}

	}

	/**
	 * examine
	 * @param theParams
	 * @param theLimit
	 * @param theColNames
	 * @param theColTypes
	 * @param theKeys
	 * @param theCookie
	 * @param theFlags
	 * @param theOpCodes
	 * @param theRows
	 * @return
	 */
	private int examine(Vector theParams, int theLimit,
			Vector theColNames, Vector theColTypes, Vector theKeys,
			Integer theCookie, Vector theFlags, Vector theOpCodes, Vector theRows) {
		// Drives one examine cursor: it opens the cursor, pages through it, then decodes the rows.
		// A limit of 0 means no limit. Each page asks only for the rows still wanted, and paging
		// stops when eof is non-zero or the limit is reached. Column names, types and keys are
		// appended to the caller's vectors after paging, and each raw row is parsed into theRows
		// and theOpCodes using those types. Errors from start or next go through the debugger
		// mapping; a parse error is returned as the parser reports it.
		Map results = new HashMap();
		Map next = new HashMap();
		int eof = 0;
		Vector rows = new Vector();

		if (theLimit == 0) {
			theLimit = Integer.MAX_VALUE;
		}

		int onefetchLimit = theLimit;

		int statusCode = examineStart(theParams,results);
		if (statusCode == 0) {
			// Example: with a limit of 1000, a first page of 400 rows and eof 0 leads to a request
			// for 600. A second page of 600 rows drops the remaining count to 0 and ends the loop.
			while (onefetchLimit > 0 && ( eof == 0)) {
				int next_result = examineNext(results.get(COOKIE),new Integer(onefetchLimit),next);

				if (next_result == 0) {
					// Pages accumulate in rows rather than in next, because next is overwritten by
					// each page.
					rows.addAll( Arrays.asList((Object[]) next.get(ROWS)));
					eof = ( (Integer) next.get(EOF)).intValue();
					theFlags.addAll( Arrays.asList((Object[]) next.get(FLAGS)));
				}
				else
				{
					return SpUtils.getDebuggerErrorCode(next_result);
				}

				onefetchLimit = theLimit - rows.size();
			}

			// Column metadata and the byte-order flag come from the start reply, not from the
			// pages.
			Integer bigEndianFlag = (Integer) results.get(BIG_ENDIAN);
			theColNames.addAll( Arrays.asList((Object[]) results.get(COL_NAMES)));
			theColTypes.addAll( Arrays.asList((Object[]) results.get(COL_TYPES)));
			theKeys.addAll( Arrays.asList((Object[]) results.get(KEYS)));
			int bigEndian = bigEndianFlag.intValue();

			for (int j = 0; j < rows.size(); j++) {
				byte[] arr = (byte[]) rows.elementAt(j);
				// Each row is copied into its own buffer and flipped, so parsing starts at
				// position 0 and stops at the row's length.
				ByteBuffer buf = ByteBuffer.allocate(arr.length);
				buf.put(arr);
				buf.flip();
				// Only a flag of 1 selects big-endian; any other value decodes as little-endian.
				if (bigEndian == 1) {
					buf.order(ByteOrder.BIG_ENDIAN);
				}
				else {
					buf.order(ByteOrder.LITTLE_ENDIAN);
				}
				// The parser appends to theRows and theOpCodes, and receives moneyUnscaleFactor so
				// that money fields are decoded with this client's factor.
				SpParserReturnInfo theFieldInfo = SpParseFieldData.parse(theRows, theOpCodes, theColTypes, buf, moneyUnscaleFactor);

				// Decoding stops at the first row that fails. Rows decoded before it stay in
				// theRows and theOpCodes.
				if (theFieldInfo.getErrorCode() != 0 )
				{
					return theFieldInfo.getErrorCode() ;
				}
			}

			return 0;
		} else {
			return SpUtils.getDebuggerErrorCode(statusCode);
		}
	}

	//EXAMINE QUEUE
	/**
	 * examineQueueStart
	 * @param theParams
	 * @param theStart
	 * @return
	 */
	private int examineQueueStart(Vector theParams, Map theStart) {

		// Queue counterpart of examineStart; its reply also carries the per-stream definitions and
		// their count.
		XmlRpcClient client = getXMLClient();

		if (client == null) {
			return -100;
		}

		try {

			Map start = (Map) client.execute(EXAMINE_QUEUE_START, theParams);

			theStart.putAll(new HashMap(start));

			return ( (Integer) theStart.get(PLATFORM_STATUS)).intValue();

		} catch (Exception e) {
			return -101;
		}

	}

	/**
	 * examineQueueNext
	 * @param theCookie
	 * @param theLimit
	 * @param theResultsMap
	 * @return
	 */
	private int examineQueueNext(Object theCookie, Integer theLimit, Map theResultsMap) {

		// Queue counterpart of examineNext; each page also carries the source stream index of
		// every row.
		XmlRpcClient client = getXMLClient();

		if (client == null) {
			return -100;
		}

		try {
			Vector params = new Vector();
			params.add(myToken);
			params.add(theCookie);
			params.add(theLimit);

			Map resultsMap = (Map) client.execute(EXAMINE_QUEUE_NEXT, params);
			theResultsMap.putAll( resultsMap );
			return ( (Integer) theResultsMap.get(PLATFORM_STATUS)).intValue();

		} catch (Exception e) {
			return -101;
		}

	}

	/**
	 * examineQueue
	 * @param theParams
	 * @param theLimit
	 * @param theQueueName
	 * @param theColNames
	 * @param theColTypes
	 * @param theKeys
	 * @param theCookie
	 * @param theStreamToName
	 * @param theFlags
	 * @param theOpCodes
	 * @param theRows
	 * @return
	 */
	private int examineQueue(Vector theParams, int theLimit, Vector theQueueName,
			Vector theColNames, Vector theColTypes, Vector theKeys,
			Integer theCookie, 	Vector theStreamToName,Vector theFlags, Vector theOpCodes, Vector theRows) {
		// Like examine, but rows can come from several streams. Each page adds its rows, flags and
		// per-row source stream indexes. After paging, each stream definition adds its name plus
		// its own vectors of column names, types and keys, so the output vectors are nested one
		// level deeper than in examine. Each row is then decoded with the types of the stream its
		// index names.
		Map results = new HashMap();
		Map next = new HashMap();
		int eof = 0;
		Vector rows = new Vector();

		if (theLimit == 0) {
			theLimit = Integer.MAX_VALUE;
		}

		int onefetchLimit = theLimit;

		int statusCode = examineQueueStart(theParams,results);
		if (statusCode == 0) {
			while (onefetchLimit > 0 && ( eof == 0)) {

				int next_result = examineQueueNext(results.get(COOKIE),new Integer( onefetchLimit),next);
				if (next_result == 0) {
					rows.addAll( Arrays.asList((Object[]) next.get(ROWS)));
					eof = ((Integer) next.get(EOF)).intValue();
					theFlags.addAll(Arrays.asList((Object[])next.get(FLAGS)));
					// The source indexes stay in step with the rows, one per row, which is what
					// later pairs each row with its stream.
					theStreamToName.addAll(Arrays.asList((Object[])next.get(ROWSTREAMINDEX)));
				}
				else
				{
					return SpUtils.getDebuggerErrorCode(next_result);
				}

				onefetchLimit = theLimit - rows.size();
			}

			Vector theStreamDefs = new Vector(Arrays.asList((Object[]) results.get(STREAMDEFS)));
			// The loop trusts the stream count, so the definition array must hold at least that
			// many entries.
			int streamCount = ((Integer)results.get(STREAMCOUNT)).intValue();
			for (int i= 0; i<streamCount ; i++) {
				Map thisDef = (Map) theStreamDefs.elementAt(i);
				theQueueName.add(thisDef.get(NAME));
				theColNames.add(new Vector(Arrays.asList((Object[]) thisDef.get(COL_NAMES))));
				theColTypes.add(new Vector(Arrays.asList((Object[]) thisDef.get(COL_TYPES))));
				theKeys.add(new Vector(Arrays.asList((Object[]) thisDef.get(KEYS))));
			}

			int bigEndian = ((Integer)results.get(BIG_ENDIAN)).intValue();

			for (int j = 0; j < theStreamToName.size(); j++) {
				byte[] arr = (byte[]) rows.elementAt(j);

				int streamIndex = ((Integer)theStreamToName.elementAt(j)).intValue();
				ByteBuffer buf = ByteBuffer.allocate(arr.length);
				buf.put(arr);
				buf.flip();
				if (bigEndian == 1) {
					buf.order(ByteOrder.BIG_ENDIAN);
				}
				else {
					buf.order(ByteOrder.LITTLE_ENDIAN);
				}
				// Example: a row with source index 1 is decoded with the column types of the
				// second stream definition.
				Vector theTypes = (Vector)theColTypes.elementAt(streamIndex);

				SpParserReturnInfo theFieldInfo = SpParseFieldData.parse(theRows, theOpCodes, theTypes, buf, moneyUnscaleFactor);
				if (theFieldInfo.getErrorCode() != 0 )
				{
					return theFieldInfo.getErrorCode() ;
				}
			}

			return 0;
		} else {
			return SpUtils.getDebuggerErrorCode(statusCode);
		}

	}

	//BREAKPOINT
	/**
	 * getBreakPoints
	 * @param theBreakPoints
	 * @return
	 */
	int getBreakPoints(Vector theBreakPoints) {

		// Examines the breakpoint list with no stream, key or filter and a fixed cap of 1000 rows.
		// Each decoded row becomes a breakpoint object built from its seven leading columns: id,
		// stream, event, condition, enabled, limit and count. The same column names and types are
		// passed to every breakpoint created.
		Vector args = new Vector();
		args.add(myToken);
		args.add(EXAMINE_START_BREAKPOINTS);
		args.add(EMPTY_STRING);
		args.add(EMPTY_STRING);
		args.add(new Integer(0));
		args.add(EMPTY_STRING);

		Vector colNames = new Vector();
		Vector colTypes = new Vector();
		Vector colKeys = new Vector();
		Vector theRows = new Vector();
		Vector theFlags = new Vector();
		Vector theOpCodes = new Vector();
		Integer isHistory = new Integer(0);
		int limit = DEBUGGER_FETCH_LIMIT;


		int theErrorCode = examine(args, limit, colNames, colTypes, colKeys,
				isHistory,theFlags,theOpCodes, theRows);

		if (theErrorCode != 0) {
			return theErrorCode;
		}

		for (int x = 0; x < theRows.size(); x++) {
			Vector theBP = (Vector) theRows.elementAt(x);
			int id = ( (Integer) theBP.elementAt(0)).intValue();
			String theStream = (String) theBP.elementAt(1);
			String theEvent = (String) theBP.elementAt(2);
			String theCondition = (String) theBP.elementAt(3);
			int enabled = ( (Integer) theBP.elementAt(4)).intValue();
			int limit2 = ( (Integer) theBP.elementAt(5)).intValue();
			int count = ( (Integer) theBP.elementAt(6)).intValue();
			theBreakPoints.add(new SpBreakpointBaseImpl(id, theStream,
					theEvent, theCondition, enabled, limit2, count,colNames,colTypes));
		}
		return 0;
	}

	/**
	 * getPauseStates
	 * @param thePauseStates
	 * @param isPauseAll
	 * @return
	 */
	int getPauseStates(Vector thePauseStates, boolean isPauseAll) {

		// The flag selects the pause or pause-all listing. The first three columns of each row
		// become the thread, the blocked-on value and the count, and the same column metadata is
		// passed to every pause state.
		Vector args = new Vector();
		args.add(myToken);
		if(isPauseAll)
			args.add(EXAMINE_START_PAUSEALL);
		else
			args.add(EXAMINE_START_PAUSE);
		args.add(EMPTY_STRING);
		args.add(EMPTY_STRING);
		args.add(new Integer(0));
		args.add(EMPTY_STRING);

		Vector colNames = new Vector();
		Vector colTypes = new Vector();
		Vector colKeys = new Vector();
		Vector theRows = new Vector();
		Vector theFlags = new Vector();
		Vector theOpCodes = new Vector();
		Integer isHistory = new Integer(0);
		int limit = DEBUGGER_FETCH_LIMIT;

		int theErrorCode = examine(args, limit, colNames, colTypes,colKeys,
				isHistory,theFlags,theOpCodes, theRows);

		if (theErrorCode != 0) {
			return theErrorCode;
		}

		for (int x = 0; x < theRows.size(); x++) {
			Vector thePauseState = (Vector) theRows.elementAt(x);
			String theThread = (String) thePauseState.elementAt(0);
			String theBlockedOn = (String) thePauseState.elementAt(1);
			int theCount = ( (Integer) thePauseState.elementAt(2)).intValue();
			thePauseStates.add(new SpPauseStateBaseImpl(theThread, theBlockedOn,
					theCount,colNames,colTypes));
		}
		return 0;

	}

	/**
	 * getDataRows
	 * @param theCommand
	 * @param theStream
	 * @param theKey
	 * @param theFilter
	 * @param theLimit
	 * @param theSkip
	 * @param theDataRows
	 * @return
	 */
	int getDataRows(
			String theCommand,
			String theStream,
			String theKey,
			String theFilter,
			int theLimit,
			int theSkip,
			SpDebuggerDataRowsBaseImpl theDataRows) {

		// Negative skips are raised to 0, and a limit of 0 or less becomes unlimited before
		// examine runs. Stream and key are copied with new String, so both must be non-null; a
		// null would throw out of this method instead of returning a code. Decoded rows, column
		// data, opcodes and flags are handed to theDataRows only on success.
		if(theSkip < 0) theSkip = 0;

		Vector args = new Vector();
		args.add(myToken);
		args.add(theCommand);
		args.add(new String(theStream));
		args.add(new String(theKey));
		args.add(new Integer(theSkip));
		args.add(theFilter);

		Vector colNames = new Vector();
		Vector colTypes = new Vector();
		Vector colKeys = new Vector();
		Vector theRows = new Vector();
		Vector theFlags = new Vector();
		Vector theOpCodes = new Vector();

		Integer isHistory = new Integer(0);
		int limit;

		if(theLimit <=0 )
		{
			limit = Integer.MAX_VALUE;
		}
		else
		{
			limit = theLimit;
		}

		int theErrorCode = examine(args, limit, colNames, colTypes,colKeys,
				isHistory,theFlags,theOpCodes, theRows);

		if (theErrorCode != 0) {
			return theErrorCode;
		}
		else
		{
			theDataRows.setDataRows(theStream, theRows, colNames,
					colTypes,theOpCodes,theFlags);
			return 0;
		}
	}

	/**
	 * getVariable
	 * @param theStream
	 * @param theVarName
	 * @param theVariable
	 * @return
	 */
	int getVariable(String theStream, String theVarName, SpDebuggerVariableBaseImpl theVariable) {

		// Fetches a variable's value with the variable command and passes the first column of the
		// first row to theVariable. The reply must contain at least one row; otherwise elementAt
		// throws out of this method.
		Vector args = new Vector();
		args.add(myToken);
		args.add(EXAMINE_START_VAR);
		args.add(theStream);
		args.add(theVarName);
		args.add(new Integer(0));
		args.add(EMPTY_STRING);

		Vector colNames = new Vector();
		Vector colTypes = new Vector();
		Vector colKeys = new Vector();
		Vector theRows = new Vector();
		Vector theFlags = new Vector();
		Vector theOpCodes = new Vector();
		Integer isHistory = new Integer(0);
		int limit = DEBUGGER_FETCH_LIMIT;

		int theErrorCode = examine(args, limit, colNames, colTypes,colKeys,
				isHistory,theFlags,theOpCodes, theRows);

		if (theErrorCode != 0) {
			return theErrorCode;
		}
		else
		{
			theVariable.setVariableInfo(theVarName, theStream,
					((Vector)theRows.elementAt(0)).elementAt(0));
			return 0;
		}
	}
	/**
	 * getRLS
	 * @param theStream
	 * @param theProcName
	 * @param theRlsName
	 * @param theSkip
	 * @param theLimit
	 * @param theRLS
	 * @return
	 */
	int getRLS(String theStream, String theProcName, String theRlsName,int theSkip,
			int theLimit, SpDebuggerRLSBaseImpl theRLS) {

		// Caps the limit at 1000. In examine, 0 then fetches without bound and a negative value
		// fetches no rows. The procedure name travels in the key position and the RLS name in the
		// filter position.
		if(theLimit > DEBUGGER_FETCH_LIMIT) theLimit = DEBUGGER_FETCH_LIMIT;

		Vector args = new Vector();
		args.add(myToken);
		args.add(EXAMINE_START_RLS);
		args.add(theStream);
		args.add(theProcName);
		args.add(new Integer(theSkip));
		args.add(theRlsName);

		Vector colNames = new Vector();
		Vector colTypes = new Vector();
		Vector colKeys = new Vector();
		Vector theRows = new Vector();
		Vector theFlags = new Vector();
		Vector theOpCodes = new Vector();
		Integer isHistory = new Integer(0);

		int theErrorCode = examine(args, theLimit, colNames, colTypes,colKeys,
				isHistory,theFlags,theOpCodes, theRows);

		if (theErrorCode != 0) {
			return theErrorCode;
		}
		else
		{
			Vector rules = new Vector();
			for(int i =0;i<theRows.size();i++)
			{
				Vector vec1 =(Vector) theRows.elementAt(i);
				rules.add(vec1.elementAt(0));
			}

			// Row data goes to theRLS together with the RLS name, the stream, and the column
			// names, types and keys.
			theRLS.setRLSInfo(theRlsName, theStream, colNames, colTypes,colKeys,
					theRows);

			return 0;
		}
	}

	/**
	 * getMultiDataRows
	 * @param theCommand
	 * @param theStream
	 * @param theKey
	 * @param theFilter
	 * @param theLimit
	 * @param theSkip
	 * @param theDataRows
	 * @return
	 */
	int getMultiDataRows(
			String theCommand,
			String theStream,
			String theKey,
			String theFilter,
			int theLimit,
			int theSkip,
			SpDebuggerMultiDataRowsBaseImpl theDataRows) {

		// Same argument handling as getDataRows, but through the queue examine. On success,
		// theDataRows receives the per-stream names, nested column data, decoded rows, opcodes,
		// flags and each row's source stream index.
		if(theSkip < 0) theSkip = 0;

		Vector args = new Vector();
		args.add(myToken);
		args.add(theCommand);
		args.add(new String(theStream));
		args.add(new String(theKey));
		args.add(new Integer(theSkip));
		args.add(theFilter);

		Vector theStreams = new Vector();
		Vector theNumbers = new Vector();
		Vector theColNames = new Vector();
		Vector theColTypes = new Vector();
		Vector theColKeys = new Vector();
		Vector theRows = new Vector();
		Vector theFlags = new Vector();
		Vector theOpCodes = new Vector();
		int limit;


		if (theLimit <= 0 )
			limit = Integer.MAX_VALUE;
		else
			limit = theLimit;

		int theErrorCode = examineQueue(args, limit, theStreams, theColNames, theColTypes,
				theColKeys,	new Integer(0),theNumbers,theFlags,theOpCodes, theRows);

		if (theErrorCode != 0) {
			return theErrorCode;
		}
		else
		{
			theDataRows.setDataRows(theStream, theStreams, theRows, theColNames,
					theColTypes,theColKeys,theOpCodes,theFlags,theNumbers);
			return 0;
		}
	}

	/**
	 * startConnector
	 * @param theName
	 * @return
	 */
	int startConnector(String theName){

		// Starts a named connector and returns the server status unmapped; only a missing client
		// (-100) and exceptions (-101) produce local codes.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector params = new Vector();
			params.add(myToken);
			params.add(theName);

			//Make the call
			Map statusMap = (Map) client.execute(CONNECTOR_START, params);

			return ((Integer) statusMap.get("status")).intValue();

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * stopConnector
	 * @param theName
	 * @param isAbort
	 * @return
	 */
	int stopConnector(String theName, boolean isAbort){

		// Sends the abort choice as 1 or 0 after the name; the status is returned unmapped.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector params = new Vector();
			params.add(myToken);
			params.add(theName);
			params.add((isAbort)? 1:0);

			//Make the call
			Map statusMap = (Map) client.execute(CONNECTOR_STOP, params);

			return ((Integer) statusMap.get("status")).intValue();

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * waitConnector
	 * @param theName
	 * @return
	 */
	int waitConnector(String theName){

		// Waits on the named connector through the server. A reply slower than the configured
		// reply timeout fails the call with -101.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector params = new Vector();
			params.add(myToken);
			params.add(theName);

			//Make the call
			Map statusMap = (Map) client.execute(CONNECTOR_WAIT, params);

			return ((Integer) statusMap.get("status")).intValue();

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * waitConnectorInitial
	 * @param theName
	 * @return
	 */
	int waitConnectorInitial(String theName){

		// Initial-wait variant of waitConnector, with the same argument list and an unmapped
		// status.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector params = new Vector();
			params.add(myToken);
			params.add(theName);

			//Make the call
			Map statusMap = (Map) client.execute(CONNECTOR_WAIT_INITIAL, params);

			return ((Integer) statusMap.get("status")).intValue();

		} catch (Exception e) {
			return -101;
		}
	}

	/**
	 * startupConnectors
	 * @return
	 */

	int startupConnectors()
	{
		// Sends only the token and returns the unmapped status of starting the connectors.
		try {

			XmlRpcClient client = getXMLClient();

			if (client == null) {
				return -100;
			}

			Vector params = new Vector();
			params.add(myToken);

			//Make the call
			Map statusMap = (Map) client.execute(CONNECTOR_STARTUP, params);

			return ((Integer) statusMap.get("status")).intValue();

		} catch (Exception e) {
			return -101;
		}
	}
	/**
	 * getURL
	 * @return
	 */
	String getURL() {
		// Null until a client has been built. After a cluster login it may hold the cluster URL
		// until the server client is built.
		return connectURL;
	}

	/**
	 * In cluster mode these reflect the resolved server only after clusterLogin; after
	 * switchToHotSpare they report the spare.
	 */
	String getHost() {
		return myAsapHost;
	}

	int getPort() {
		return myAsapPort;
	}

	String getUser() {
		return myUser;
	}

	String getPassword() {
		return myPassword;
	}

	/**
	 * getConnectionErrorCode uses this flag to decide whether certificate-related messages are
	 * checked.
	 */
	boolean isEncrypted() {
		return myEncrypt;
	}
}

package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpDebuggerDataRows;
import com.dorvovia.pubsub.SpDebuggerMultiDataRows;
import com.dorvovia.pubsub.SpDebuggerParameter;
import com.dorvovia.pubsub.SpDebuggerRLS;
import com.dorvovia.pubsub.SpDebuggerVariable;
import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpPlatformParms;
import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDataRecord;

import java.util.Collection;
import java.util.HashMap;
import java.util.MissingResourceException;

 /**
 * <code>SpFactory</code> factory class is the main creator for
 * all the needed infrastructure objects. The factory asures that
 * all the interface objects work seamlessly among each other.
 * For example, a <code>SpPlatform</code> must be created before
 * a <code>SpSubscription</code> or <code>SpPublication</code> objects.
 * In summary, this is the only class that external developers should
 * know about in order to start writing pub/sub applications. It provides
 * a great level of insulation from underlying implementations.
 */
public final class SpFactory {

    //------------------------------------------------------------------------
    /** Name of resource bundle for error and event strings */
    static final String BUNDLE_NAME = "pubsub";

    /**
     * This is the message map. Keys are strings such as "SpError.-207=", and the trailing "=" is
     * part of the key, so a lookup must use that exact form. The map stays null until
     * loadResourceBundleAsHashMap runs. It is package visible and not final, so anything in this
     * package that sets it back to null causes the next initResourceBundle call to rebuild it.
     */
    static HashMap  RESOURCE_BUNDLE = null;

//----------------------------------------------------------------------------

    /**
     * Static block will cause initialization of SpSSLFactory
     * to occur immediately when this class is first accessed by user's code.
     */
    static {
        // This block runs once, on the first use of any SpFactory member. So every factory call,
        // including the debugger factories that take no status object, first builds the message
        // map and sets up SSL with the HTTPS-default flag set to true.
        int rc;
        // A nonzero code from init means either the message map could not be built (-9999) or the
        // SSL setup returned an error. Both are handled the same way here.
        if ((rc = init(true)) != 0) {
            // The code is turned into text by SpUtils.getErrorMessage and printed to standard
            // output, not standard error.
            System.out.println(SpUtils.getErrorMessage(rc));
            // The process goes on: a missing message map is reported as -9999 by the factory
            // methods, and a failed SSL setup by the encrypted connections that need it.
        }
    }

    /** This is a private constructor, since this class should never be instantiated */
    private SpFactory() {
    }

    //--------------------------------------------------------------------------
    /**
     * Initialize both the SSL scheme, and the resource bundle.
     *
     * @param: setHttpsDefault - flag passed on to the SSL initialization.
     *
     * @return: 0 unless a serious error has occurred; -9999 if the resource
     *          bundle could not be loaded, otherwise the SSL initialization result.
     */
    private static int init(boolean setHttpsDefault) {

        // Initialize the resource access methods
        if (!initResourceBundle()) {
            // The message map must be built before SSL is set up. When it cannot be built,
            // SpSSLFactory.init is never called and -9999 is returned instead of an SSL code. The
            // map holds no "SpError.-9999=" entry for this code.
            return -9999;
        }

        // Initialize SSL access
        return SpSSLFactory.init(setHttpsDefault);
    }

    //--------------------------------------------------------------------------
    /**
     * This method will create an SpPlatform based on the specified SpPlatformParms.
     * The method returns the created SpPlatform object, or null if an error occurrs.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * <P>Possible SpPlatformStatus Error Codes:<BR>
     *     -207    -  If the parms object has not been created.
     *     -9999   -  If the resource bundle could not be initialized.
     *     Otherwise the error code returned by connecting to or loading the platform.
     *
     * @return SpPlatform - The create platform object, null if a problem has occurred during
     *                      platform creation.
     */
    public static SpPlatform createPlatform(
            SpPlatformParms   parms,
            SpPlatformStatus  status
    ) {

        // The steps run in a fixed order: check status, clear it, check parms, make sure the map
        // exists, build, connect, load. Each failure returns null at once, so no later step runs.
        int rc;

        // Do not proceed unless we have a status object
        if (status == null) {
            // With no status object there is nowhere to put an error code, so the caller gets only
            // null and cannot tell why.
            return null;
        }

        // Clearing here means a reused status object reports only the result of this call, not one
        // left over from an earlier call.
        status.clear();

        // Catch null parms object
        if (parms == null) {
            // -207 maps to "PLATFORM ERROR-207: Empty parms passed to the createPlatform factory
            // method." The method must return right after setting it, because
            // initResourceBundle(status) clears the status and would erase the -207.
            status.setErrorCode(-207);
            return null;
        }

        // Catch any serious resource bundle initialization problems
        if (!initResourceBundle(status)) {
            // initResourceBundle(status) has already stored -9999 in status. The static block has
            // already loaded the map, so this path runs only if RESOURCE_BUNDLE was set back to
            // null and building it again failed.
            return null;
        }

        // Create the base implementation object
        SpPlatformBaseImpl platform = new SpPlatformBaseImpl(parms);

        // Connect to the platform
        if ((rc = platform.connect()) != 0) {
            // Connect must succeed before load is tried. On failure the platform object is dropped
            // and never returned, so a caller never holds a platform that failed to connect.
            status.setErrorCode(rc);
            // The cast assumes status is an SpPlatformStatusBaseImpl, which is what
            // createPlatformStatus returns. Any other SpPlatformStatus implementation throws
            // ClassCastException here whenever the platform has error details. Details are copied
            // only when present, and since status was cleared above, a failure without details
            // leaves none in status.
            if (platform.getErrorDetails() != null) {
                ((SpPlatformStatusBaseImpl) status).setErrorDetails(platform.getErrorDetails());
            }
            return null;
        }

        // Load the platform
        if ((rc = platform.load()) != 0) {
            // Reporting works as for a failed connect. A platform that connected but failed to
            // load is likewise dropped, and null is returned.
            status.setErrorCode(rc);
            if (platform.getErrorDetails() != null) {
                ((SpPlatformStatusBaseImpl) status).setErrorDetails(platform.getErrorDetails());
            }
            return null;
        }

        // This is reached only when both connect and load return 0. Status is left as cleared
        // above, and this method sets no error code on success.
        return platform;
    }

    //--------------------------------------------------------------------------
    /**
     * This method will create an SpPlatformParms parameter object based on the specified
     * host name, port, user name, password and encrypted flag settings.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @param host = The Platform Server host name or IP address.
     * @param port = The Platform Server port.
     * @param userName = The user name needed to authenticate the connection to the server.
     * @param password = The password needed used to authenticate the connection to the server.
     * @param encrypted = When set to true the connection to the Platform Server will be
     *                    SSL encrypted, when set to false the connection will be done
     *                    in the clear.
     *
     * @return SpPlatformParms - The Platform parameter object.
     */
    public static SpPlatformParms createPlatformParms(
            String   host,
            int      port,
            String   userName,
            String   password,
            boolean  encrypted
    ) {
        // This five-argument form always passes false for the useRsa flag. Nothing is
        // checked here, so a null host, null credentials or any port number go to the constructor
        // as given.
        return new SpPlatformParmsBaseImpl(host, port, userName, password, encrypted, false);
    }
    
    //--------------------------------------------------------------------------
    /**
     * This method will create an SpPlatformParms parameter object based on the specified
     * host name, port, user name, password, encrypted flag settings, and RSA
     * flag settings.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @param host = The Platform Server host name or IP address.
     * @param port = The Platform Server port.
     * @param userName = The user name needed to authenticate the connection to the server.
     * @param password = The password needed used to authenticate the connection to the server.
     * @param encrypted = When set to true the connection to the Platform Server will be
     *                    SSL encrypted, when set to false the connection will be done
     *                    in the clear.
     * @param useRsa = When set to true the password is the path of the RSA key file.
     *
     * @return SpPlatformParms - The Platform parameter object.
     */
    public static SpPlatformParms createPlatformParms(
            String   host,
            int      port,
            String   userName,
            String   password,
            boolean  encrypted,
            boolean  useRsa
    ) {
        // This matches the five-argument form except that the caller's useRsa flag is passed on
        // instead of false.
        return new SpPlatformParmsBaseImpl(host, port, userName, password, encrypted, useRsa);
    }

    //--------------------------------------------------------------------------
    /**
     * This method will create an SpPlatformParms parameter object based on the specified
     * host name, port, user name, password, encrypted flag settings, backup host name
     * and port.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @param host = The Platform Server host name or IP address.
     * @param port = The Platform Server port.
     * @param userName = The user name needed to authenticate the connection to the server.
     * @param password = The password needed used to authenticate the connection to the server.
     * @param encrypted = When set to true the connection to the Platform Server will be
     *                    SSL encrypted, when set to false the connection will be done
     *                    in the clear.
     * @param backupHost = The backup Platform Server host name or IP address.
     * @param backupPort = The backup Platform Server port.
     *
     * @return SpPlatformParms - The Platform parameter object.
     */
    public static SpPlatformParms createPlatformParms(
            String   host,
            int      port,
            String   userName,
            String   password,
            boolean  encrypted,
            String   backupHost,
            int      backupPort
    ) {
        // This is the backup-server form with the useRsa flag fixed at false. The backup host and
        // port are passed on unchecked, like the primary ones.
        return new SpPlatformParmsBaseImpl(host, port, userName, password, encrypted, false, backupHost, backupPort);
    }

    //--------------------------------------------------------------------------
    /**
     * This method will create an SpPlatformParms parameter object based on the specified
     * host name, port, user name, password, encrypted flag settings, RSA flag
     * settings, backup host name and port.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @param host = The Platform Server host name or IP address.
     * @param port = The Platform Server port.
     * @param userName = The user name needed to authenticate the connection to the server.
     * @param password = The password needed used to authenticate the connection to the server.
     * @param encrypted = When set to true the connection to the Platform Server will be
     *                    SSL encrypted, when set to false the connection will be done
     *                    in the clear.
     * @param useRsa = When set to true the password is the path of the RSA key file.
     * @param backupHost = The backup Platform Server host name or IP address.
     * @param backupPort = The backup Platform Server port.
     *
     * @return SpPlatformParms - The Platform parameter object.
     */
    public static SpPlatformParms createPlatformParms(
            String   host,
            int      port,
            String   userName,
            String   password,
            boolean  encrypted,
            boolean  useRsa,
            String   backupHost,
            int      backupPort
    ) {
        // This form and the KERBV5 form both take eight arguments and differ only in the fifth
        // and sixth. Here they are boolean encrypted, boolean useRsa; there they are String
        // password, boolean encrypted. A null fifth argument can only match the KERBV5 form.
        return new SpPlatformParmsBaseImpl(host, port, userName, password, encrypted, useRsa, backupHost, backupPort);
    }

    //--------------------------------------------------------------------------
    /**
     * This method will create an SpPlatformParms parameter object based on the specified
     * host name, port, application name, user name, password, backup host name, and backup port.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @param host = The Platform Server host name or IP address.
     * @param port = The Platform Server port.
     * @param appName = The application name used for the KERBV5 login.
     * @param userName = The user name needed to authenticate the connection to the server.
     * @param password = The password needed used to authenticate the connection to the server.
     * @param encrypted = When set to true the connection to the Platform Server will be
     *                    SSL encrypted, when set to false the connection will be done
     *                    in the clear.
     * @param backupHost = The backup Platform Server host name or IP address.
     * @param backupPort = The backup Platform Server port.
     *
     * @return SpPlatformParms - The Platform parameter object.
     */
    public static SpPlatformParms createPlatformParms(
            String   host,
            int      port,
            String   appName,
            String   userName,
            String   password,
            boolean  encrypted,
            String   backupHost,
            int      backupPort
    ) {
        // This form has no useRsa flag parameter. The application name is passed to the
        // constructor as given, and it is not checked here.
        return new SpPlatformParmsBaseImpl(host, port, appName, userName, password, encrypted, backupHost, backupPort);
    }

    //--------------------------------------------------------------------------
    /**
     * This method will create an SpPlatformParms parameter object based on the specified
     * host name, port, user name, password, encrypted flag, RSA flag, the
     * workspace name, the project name, the key store file, and the
     * password for the key store file.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @param host = The Platform Server host name or IP address.
     * @param port = The Platform Server port.
     * @param userName = The user name needed to authenticate the connection to the server.
     * @param password = The password needed used to authenticate the connection to the server.
     * @param encrypted = When set to true the connection to the Platform Server will be
     *                    SSL encrypted, when set to false the connection will be done
     *                    in the clear.
     * @param useRsa = When set to true the login signs with the user's key from the key store.
     * @param workspaceName = The name of the workspace to connect to.
     * @param projectName = The name of the project to connect to.
     * @param keystoreFileName = Full path to the key store file to use for client authentication to
     *                  the server.
     * @param keystorePassword = The password for the key store file.
     *
     * @return SpPlatformParms - The Platform parameter object.
     */
    public static SpPlatformParms createPlatformParms(
            String   host,
            int      port,
            String   userName,
            String   password,
            boolean  encrypted,
            boolean  useRsa,
            String   workspaceName,
            String   projectName,
            String   keystoreFileName,
            String   keystorePassword
    ) {
        // The workspace and project names, the key store path and its password are passed to the
        // constructor as plain strings. None of them is checked or opened here.
        return new SpPlatformParmsBaseImpl(host, port, userName, password, encrypted, useRsa, workspaceName, projectName, keystoreFileName, keystorePassword);
    }

    //--------------------------------------------------------------------------
    /**
     * This method creates and returns an SpPlatformStatus object.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @return SpPlatformStatus - The platform status object.
     */
    public static SpPlatformStatus createPlatformStatus() {

        // Create the status object
        SpPlatformStatusBaseImpl status = new SpPlatformStatusBaseImpl();

        // Resource initialization problems are recorded in the status object
        initResourceBundle(status);

        // initResourceBundle(status) clears the new status and sets -9999 if the map cannot be
        // built. The status is returned either way, so a caller should check its error code before
        // use. The object returned is the SpPlatformStatusBaseImpl that the cast in createPlatform
        // needs.
        return status;
    }
    
    //--------------------------------------------------------------------------
    /**
     * This method creates an SPDebuggerDataRows object for inserting and modifying 
     * simple query data rows.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @return SpDebuggerDataRows
     */
     public static SpDebuggerDataRows createDebuggerDataRows()
     {
     	// The debugger factories set no status and check nothing. Each call returns a new object,
     	// and their only setup comes from the static block on first use of the class.
     	return new SpDebuggerDataRowsBaseImpl();
     }
    
    //--------------------------------------------------------------------------
    /**
     * This method creates an SPDebuggerMultiDataRows object for inserting and modifying 
     * subquery data rows.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @return SpDebuggerMultiDataRows
     */
     public static SpDebuggerMultiDataRows createDebuggerMultiDataRows()
     {
     	return new SpDebuggerMultiDataRowsBaseImpl();
     }
    
    //--------------------------------------------------------------------------
    /**
     * This method creates an SpDebuggerRLS object for creating the New RLS or
     * copying an existing RLS.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @return SpDebuggerRLS
     */
     public static SpDebuggerRLS createDebuggerRLS()
     {
     	return new SpDebuggerRLSBaseImpl();
     }
    
    //--------------------------------------------------------------------------
    /**
     * This method creates a SpDebuggerVariable object for creating the New Variable or
     * copying an existing Variable.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @return SpDebuggerVariable
     */
     public static SpDebuggerVariable createDebuggerVariable()
     {
     	return new SpDebuggerVariableBaseImpl();
     }
    
    //--------------------------------------------------------------------------
    /**
     * This method creates an SpDebuggerParameter object for setting the new or existing Parameter.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @return SpDebuggerParameter
     */
     public static SpDebuggerParameter createDebuggerParameter()
     {
     	return new SpDebuggerParameterBaseImpl();
     }
    
    //--------------------------------------------------------------------------
    /**
     * This method creates an SpDebuggerRLSListBaseImpl object for populating the
     * existing RLS.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @return SpDebuggerRLSListBaseImpl
     */
     public static SpDebuggerRLSListBaseImpl createDebuggerRLSList()
     {
     	// This returns the implementation type rather than an interface, as
     	// createDebuggerVariableList does. Callers of these two are therefore bound to the
     	// concrete classes.
     	return new SpDebuggerRLSListBaseImpl();
     }
    
    //--------------------------------------------------------------------------
    /**
     * This method creates an SpDebuggerVariableListBaseImpl object for populating the
     * existing Variable(s).
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * @return SpDebuggerVariableListBaseImpl
     */
     public static SpDebuggerVariableListBaseImpl createDebuggerVariableList()
     {
     	return new SpDebuggerVariableListBaseImpl();
     }

    //--------------------------------------------------------------------------
    /**
     * This method creates and returns an SpStreamDataRecord object.
     *
     * @param stream                  = An instance of an SpStream object.
     * @param streamFieldDataValues   = A list of SpStreamFieldDataValue objects.
     * @param opCode                  = The operation code of the data record.
     * @param flags                   = The flags of the data record.
     * @param status                  = SpPlatformStatus object returned with a
     *                                   status/error code.
     *
     * <P>Thread Reentrancy: This method is reentrant.
     *
     * <P>Possible Error Codes:<BR>
     *      -9999 if the resource bundle could not be initialized, otherwise the
     *      error code returned by the data record parameter validation.
     *
     * @return SpStreamDataRecord - The created stream data record.
     */
    public static SpStreamDataRecord createStreamDataRecord(
            SpStream                   stream,
            Collection                 streamFieldDataValues,
            int                        opCode,
            int                        flags,
            SpPlatformStatus           status
    ) {

        // The steps run in a fixed order: check status, clear it, make sure the map exists,
        // validate, construct. The constructor only ever sees arguments for which
        // validateDataRecordParams returned 0.
        int rc;

        // Do not proceed unless we have a status object
        if (status == null) {
            // As in createPlatform, a null status gives a bare null with no error code.
            return null;
        }

        // Create the status block, and catch any serious resource
        // bundle initialization problems
        status.clear();
        // The status.clear() just above is repeated inside initResourceBundle(status). Anything
        // set on status between the two calls would be lost.
        if (!initResourceBundle(status)) {
            return null;
        }

        // Validate parms
        if ((rc = SpStreamDataRecordBaseImpl.validateDataRecordParams(stream, streamFieldDataValues, opCode, flags)) != 0) {
            // The validation code is passed through unchanged. No record is built, so a bad
            // stream, field list, opcode or flags never reaches the
            // SpStreamDataRecordBaseImpl constructor.
            status.setErrorCode(rc);
            return null;
        }

        // Create the SpStreamDataRecord object
        SpStreamDataRecord dataRecord = new SpStreamDataRecordBaseImpl(stream, streamFieldDataValues, opCode, flags);

        // Status is left as cleared above, and this method sets no error code on success.
        return dataRecord;
    }

    //--------------------------------------------------------------------------
    /**
     * Initialize the resource bundle, recording failures in the status object.
     *
     * @param status = Used to stash error code and message for resource failures.
     */
    private static boolean initResourceBundle(SpPlatformStatus status) {

        // This clears any code already in status, so callers must call it before recording their
        // own errors, never after. In createPlatform the -207 path returns before reaching this
        // call, so that code is kept. A null status throws NullPointerException here, which is why
        // both public callers check for null first.
        status.clear();

        if (!initResourceBundle()) {
            // -9999 is the only code this helper sets, and it always returns false when it does.
            status.setErrorCode(-9999);
            return false;
        }

        return true;
    }

    //--------------------------------------------------------------------------
    /**
     * Initialize the resource bundle if it has not been loaded yet.
     */
    private static boolean initResourceBundle() {

        // The map is built at most once while it stays non-null. After a successful load every
        // call returns true without touching it.
        if (RESOURCE_BUNDLE == null) {
            try {
            	loadResourceBundleAsHashMap();
            } catch (MissingResourceException e) {
                // The map reference is assigned before any entry is added. It is reset to null on
                // failure so that a half-filled map is not left non-null, which would stop it from
                // ever being rebuilt.
                RESOURCE_BUNDLE = null;
                return false;
            }
        }

        return true;
    }
    
    /**
     * This builds the message map in code instead of reading a properties file. Each key is a
     * prefix, a dot, a number and "=". Error codes are negative and grouped by block: -100 to -126
     * XMLRPC, -200 to -212 platform, -300 to -356 subscription, -400 to -412 parser, -425 to -428
     * pack, -440 to -462 publication, -470 to -495 stream data, -600 to -603 performance, -630 to
     * -648 playback, -670 to -683 recorder, -700 to -724 debugger, -800 to -803 dynamic services,
     * -900 interface mismatch, -1000 to -1002 data source. A new code should go in its block and
     * use the same key form.
     */
    private static void loadResourceBundleAsHashMap() {
    	// Each call makes a new map and then replaces the old reference. A later put with the same
    	// key would overwrite an earlier one, so each code must appear only once.
    	RESOURCE_BUNDLE = new HashMap();
    	// Code 0 has an entry so that a success result can also be printed as text.
    	RESOURCE_BUNDLE.put("SpError.0=", "NO ERROR HAS BEEN DETECTED.");
    	RESOURCE_BUNDLE.put("SpError.-100=", "XMLRPC ERROR-100: Could not get the XMLRPC client object.");
    	RESOURCE_BUNDLE.put("SpError.-101=", "XMLRPC ERROR-101: Internal failure detected.");
    	RESOURCE_BUNDLE.put("SpError.-102=", "XMLRPC ERROR-102: Authentication failure.");
    	RESOURCE_BUNDLE.put("SpError.-103=", "XMLRPC ERROR-103: Get base streams failure.");
    	RESOURCE_BUNDLE.put("SpError.-104=", "XMLRPC ERROR-104: Get derived streams failure.");
    	RESOURCE_BUNDLE.put("SpError.-105=", "XMLRPC ERROR-105: Get gateway host failure.");
    	RESOURCE_BUNDLE.put("SpError.-106=", "XMLRPC ERROR-106: Add stream to client failure.");
    	RESOURCE_BUNDLE.put("SpError.-107=", "XMLRPC ERROR-107: Remove stream from client failure.");
    	RESOURCE_BUNDLE.put("SpError.-108=", "XMLRPC ERROR-108: Get XML Model Version failure.");
    	RESOURCE_BUNDLE.put("SpError.-109=", "XMLRPC ERROR-109: Unable to connect to the hot spare machine.");
    	RESOURCE_BUNDLE.put("SpError.-110=", "XMLRPC ERROR-110: Unable to load the hot spare information.");
    	RESOURCE_BUNDLE.put("SpError.-111=", "XMLRPC ERROR-111: The hot spare machine never switched state over to the primary server.");
    	RESOURCE_BUNDLE.put("SpError.-112=", "XMLRPC ERROR-112: RSA Authentication failure.  Please make sure the server was started with the -k option pointing to the directory where the user's public RSA key file is located.");
    	RESOURCE_BUNDLE.put("SpError.-113=", "XMLRPC ERROR-113: RSA Authentication failure, could not read in private RSA key file.  Please make sure the specified file exists, and the file permissions are set appropriately.");
    	RESOURCE_BUNDLE.put("SpError.-114=", "XMLRPC ERROR-114: The specified hostname does not match the CN field of the certificate installed on the server.");
    	RESOURCE_BUNDLE.put("SpError.-115=", "XMLRPC ERROR-115: The certificate for the specified hostname has not been installed in the java environment used to launch this client application.");
    	RESOURCE_BUNDLE.put("SpError.-116=", "XMLRPC ERROR-116: The connection to the server could not be established.  Please make sure the server is up, and check the specified host name/port, user name/password, and encryption settings.  If a host name is specified, make sure that it can be resolved through a DNS lookup.");
    	RESOURCE_BUNDLE.put("SpError.-117=", "XMLRPC ERROR-117: The specified host name could not be resolved.  Please make sure the host name can be resolved through a DNS lookup.");
    	RESOURCE_BUNDLE.put("SpError.-118=", "XMLRPC ERROR-118: The connection to the server could not be established.  Please make sure the client's encryption settings, match those used by the server.");
    	RESOURCE_BUNDLE.put("SpError.-119=", "XMLRPC ERROR-119: The connection to the server could not be established.  It appears as though the client is attempting to make an encrypted connection to a non-encrypted server.  Please make sure the client's encryption settings, match those used by the server.");
    	RESOURCE_BUNDLE.put("SpError.-120=", "XMLRPC ERROR-120: Unable to set the trace mode.  Check if the connection to the Platform is valid.");
    	RESOURCE_BUNDLE.put("SpError.-121=", "XMLRPC ERROR-121: Unable to get the trace mode.  Check if the connection to the Plaform is valid and the trace mode is turned on.");
    	RESOURCE_BUNDLE.put("SpError.-122=", "XMLRPC ERROR-122: Cannot run trace command.  Possibly an invalid argument was specified or the trace mode was not turned on.");
    	RESOURCE_BUNDLE.put("SpError.-123=", "XMLRPC ERROR-123: Error adding breakpoint.  Possibly an invalid argument was specified or the trace mode was not turned on.");
    	RESOURCE_BUNDLE.put("SpError.-124=", "XMLRPC ERROR-124: Error deleting breakpoint.  Possibly an invalid Breakpoint Id was specified or the trace mode was not turned on.");
    	RESOURCE_BUNDLE.put("SpError.-125=", "XMLRPC ERROR-125: Error enabling breakpoint.  Possibly an invalid Breakpoint Id was specified or the trace mode was not turned on.");
    	RESOURCE_BUNDLE.put("SpError.-126=", "XMLRPC ERROR-126: Error disabling breakpoint.  Possibly an invalid Breakpoint Id was specified or the trace mode was not turned on.");    	
    	
    	RESOURCE_BUNDLE.put("SpError.-200=", "PLATFORM ERROR-200: The platform is currently down.");
    	RESOURCE_BUNDLE.put("SpError.-201=", "PLATFORM ERROR-201: The client handle is currently being used by a subscription object.");
    	RESOURCE_BUNDLE.put("SpError.-202=", "PLATFORM ERROR-202: Invalid stream name detected.");
    	RESOURCE_BUNDLE.put("SpError.-203=", "PLATFORM ERROR-203: Invalid stream name list detected.");
    	RESOURCE_BUNDLE.put("SpError.-204=", "PLATFORM ERROR-204: Invalid gateway port detected.");
    	RESOURCE_BUNDLE.put("SpError.-205=", "PLATFORM ERROR-205: Invalid address size detected.");
    	RESOURCE_BUNDLE.put("SpError.-206=", "PLATFORM ERROR-206: Invalid client handle detected.");
    	// -207 is the code createPlatform sets for a null parms, so this text must match that use.
    	RESOURCE_BUNDLE.put("SpError.-207=", "PLATFORM ERROR-207: Empty parms passed to the createPlatform factory method.");
    	// -208 and -209 are the SSL setup messages in this block. The static block prints
    	// SpSSLFactory.init results through SpUtils.getErrorMessage.
    	RESOURCE_BUNDLE.put("SpError.-208=", "PLATFORM ERROR-208: Could not install the default trust-all-certificates mechanism used for SSL communications.");
    	RESOURCE_BUNDLE.put("SpError.-209=", "PLATFORM ERROR-209: Could not acquire the default SSL context.");
    	RESOURCE_BUNDLE.put("SpError.-210=", "PLATFORM ERROR-210: Invalid date size detected.");
    	RESOURCE_BUNDLE.put("SpError.-211=", "PLATFORM ERROR-211: Invalid money precision detected.");
    	RESOURCE_BUNDLE.put("SpError.-212=", "PLATFORM ERROR-212: Could not set exit action.");    	
    	
    	RESOURCE_BUNDLE.put("SpError.-300=", "SUBSCRIPTION ERROR-300: Stream lookup failed.");
    	RESOURCE_BUNDLE.put("SpError.-301=", "SUBSCRIPTION ERROR-301: The subscription has not been previously started.");
    	RESOURCE_BUNDLE.put("SpError.-302=", "SUBSCRIPTION ERROR-302: There is no observer for the specified stream.");
    	RESOURCE_BUNDLE.put("SpError.-310=", "SUBSCRIPTION ERROR-310: Internal failure detected while attempting to create the subscription.");
    	RESOURCE_BUNDLE.put("SpError.-311=", "SUBSCRIPTION ERROR-311: A name was not specified during subscription creation.");
    	RESOURCE_BUNDLE.put("SpError.-312=", "SUBSCRIPTION ERROR-312: The specified subscription flags are invalid.");
    	RESOURCE_BUNDLE.put("SpError.-313=", "SUBSCRIPTION ERROR-313: The specified subscription delivery type is invalid.");
    	RESOURCE_BUNDLE.put("SpError.-314=", "SUBSCRIPTION ERROR-314: The sql query is empty.");
    	RESOURCE_BUNDLE.put("SpError.-315=", "SUBSCRIPTION ERROR-315: The sql query produced an invalid parse, inspect server output messages.");
    	RESOURCE_BUNDLE.put("SpError.-316=", "SUBSCRIPTION ERROR-316: The sql query could not be sent to the server for parsing.");
    	RESOURCE_BUNDLE.put("SpError.-317=", "SUBSCRIPTION ERROR-317: The parsed sql query schema information could not be read from the server.");
    	RESOURCE_BUNDLE.put("SpError.-320=", "SUBSCRIPTION ERROR-320: The subscription has already been started.");
    	RESOURCE_BUNDLE.put("SpError.-321=", "SUBSCRIPTION ERROR-321: The subscription has an empty observer list.");
    	RESOURCE_BUNDLE.put("SpError.-322=", "SUBSCRIPTION ERROR-322: The subscription has no registered observers.");
    	RESOURCE_BUNDLE.put("SpError.-323=", "SUBSCRIPTION ERROR-323: The subscription could not open a socket connection to the gateway process, make sure the host and port can be resolved.");
    	RESOURCE_BUNDLE.put("SpError.-324=", "SUBSCRIPTION ERROR-324: Internal failure detected while starting the subscription.");
    	RESOURCE_BUNDLE.put("SpError.-325=", "SUBSCRIPTION ERROR-325: The initial subscribe failed during subscription start up.");
    	RESOURCE_BUNDLE.put("SpError.-326=", "SUBSCRIPTION ERROR-326: The subscription has already been stopped.");
    	RESOURCE_BUNDLE.put("SpError.-330=", "SUBSCRIPTION ERROR-330: A subscription observer was not specified.");
    	RESOURCE_BUNDLE.put("SpError.-331=", "SUBSCRIPTION ERROR-331: Internal error detected while trying to add an observer.");
    	RESOURCE_BUNDLE.put("SpError.-340=", "SUBSCRIPTION ERROR-340: The subscription received a gateway exception while trying to stop.");
    	RESOURCE_BUNDLE.put("SpError.-350=", "SUBSCRIPTION ERROR-350: The subscription has received an update for which there is no observer to notify.");
    	RESOURCE_BUNDLE.put("SpError.-351=", "SUBSCRIPTION ERROR-351: Internal error, the subscription has a NULL observer list.");
    	RESOURCE_BUNDLE.put("SpError.-352=", "SUBSCRIPTION ERROR-352: The record buffer memory allocation failed.");
    	RESOURCE_BUNDLE.put("SpError.-353=", "SUBSCRIPTION ERROR-353: The event vector memory allocation failed.");
    	RESOURCE_BUNDLE.put("SpError.-354=", "SUBSCRIPTION ERROR-354: The parser could not be allocated.");
    	RESOURCE_BUNDLE.put("SpError.-355=", "SUBSCRIPTION ERROR-355: Error setting maximum queue size.");
    	RESOURCE_BUNDLE.put("SpError.-356=", "SUBSCRIPTION ERROR-356: Error setting base drain timeout.");
    	
    	RESOURCE_BUNDLE.put("SpError.-400=", "PARSER ERROR-400: An internal parsing failure was detected.");
    	RESOURCE_BUNDLE.put("SpError.-401=", "PARSER ERROR-401: The parser detected an invalid stream id.");
    	RESOURCE_BUNDLE.put("SpError.-402=", "PARSER ERROR-402: The parser could not retrieve the column types for the specified stream id.");
    	RESOURCE_BUNDLE.put("SpError.-403=", "PARSER ERROR-403: The parser could not extract the submessage from the transaction block.");
    	RESOURCE_BUNDLE.put("SpError.-404=", "PARSER ERROR-404: The parser detected invalid metadata just prior to parsing the field list.");
    	RESOURCE_BUNDLE.put("SpError.-405=", "PARSER ERROR-405: The parser received a string encoding exception while parsing the string field.");
    	RESOURCE_BUNDLE.put("SpError.-406=", "PARSER ERROR-406: The parser detected an invalid column type while parsing the field list.");
    	RESOURCE_BUNDLE.put("SpError.-407=", "PARSER ERROR-407: The allocation of the parser return info structure failed.");
    	RESOURCE_BUNDLE.put("SpError.-408=", "PARSER ERROR-408: The parser could not allocate the data value vector.");
    	RESOURCE_BUNDLE.put("SpError.-409=", "PARSER ERROR-409: The parser could not allocate the data value structure.");
    	RESOURCE_BUNDLE.put("SpError.-410=", "PARSER ERROR-410: The parser could not allocate the data value string.");
    	RESOURCE_BUNDLE.put("SpError.-411=", "PARSER ERROR-411: The parser could not allocate storage for the binary data.");
    	RESOURCE_BUNDLE.put("SpError.-412=", "PARSER ERROR-412: The parser could not allocate storage for the SpObserver event.");
    	
    	// Unlike the other blocks, the pack block starts at -425, in the middle of a hundred,
    	// between the parser and publication blocks.
    	RESOURCE_BUNDLE.put("SpError.-425=",  "PACK ERROR-425: Internal packing error detected.");
    	RESOURCE_BUNDLE.put("SpError.-426=",  "PACK ERROR-426: The setPosition method invoked with a negative value.");
    	RESOURCE_BUNDLE.put("SpError.-427=",  "PACK ERROR-427: An attempt was made to pack the buffer onto itself recursively.");
    	RESOURCE_BUNDLE.put("SpError.-428=",  "PACK ERROR-428: A string encoding exception detected while attempting to pack the string field.");
    	
    	RESOURCE_BUNDLE.put("SpError.-440=", "PUBLICATION ERROR-440: The publication has already been started.");
    	RESOURCE_BUNDLE.put("SpError.-441=", "PUBLICATION ERROR-441: The publication could not open a socket connection to the gateway process, make sure the host and port can be resolved.");
    	RESOURCE_BUNDLE.put("SpError.-442=", "PUBLICATION ERROR-442: The send method of this publication object failed.");
    	RESOURCE_BUNDLE.put("SpError.-443=", "PUBLICATION ERROR-443: An internal error was detected in the send method of this publication object.");
    	RESOURCE_BUNDLE.put("SpError.-444=", "PUBLICATION ERROR-444: An unknown column type was detected while trying to pack the record.");
    	RESOURCE_BUNDLE.put("SpError.-445=", "PUBLICATION ERROR-445: An invalid object type was passed into the publish method.");
    	RESOURCE_BUNDLE.put("SpError.-446=", "PUBLICATION ERROR-446: The publication has already been stopped.");
    	RESOURCE_BUNDLE.put("SpError.-447=", "PUBLICATION ERROR-447: The publication received a gateway exception while trying to stop.");
    	RESOURCE_BUNDLE.put("SpError.-448=", "PUBLICATION ERROR-448: The opcode specified was invalid.");
    	RESOURCE_BUNDLE.put("SpError.-449=", "PUBLICATION ERROR-449: The specified flags were invalid.");
    	RESOURCE_BUNDLE.put("SpError.-450=", "PUBLICATION ERROR-450: An attempt was made to publish an empty data set.");
    	RESOURCE_BUNDLE.put("SpError.-451=", "PUBLICATION ERROR-451: An attempt was made to publish an empty list of data.");
    	RESOURCE_BUNDLE.put("SpError.-452=", "PUBLICATION ERROR-452: The specified maximum number of records per block was invalid.");
    	RESOURCE_BUNDLE.put("SpError.-453=", "PUBLICATION ERROR-453: An attempt to publish a transaction or envelope block, having more than one stream definition was detected.");
    	RESOURCE_BUNDLE.put("SpError.-454=", "PUBLICATION ERROR-454: An internal error was encountered while trying to get the stream id.");
    	RESOURCE_BUNDLE.put("SpError.-455=", "PUBLICATION ERROR-455: The commit request failed.");
    	RESOURCE_BUNDLE.put("SpError.-456=", "PUBLICATION ERROR-456: Internal failure detected while trying to create the publication object.");
    	RESOURCE_BUNDLE.put("SpError.-457=", "PUBLICATION ERROR-457: A name was not specified during publication object creation.");
    	RESOURCE_BUNDLE.put("SpError.-458=", "PUBLICATION ERROR-458: setFinalizer method is not supported.");
    	RESOURCE_BUNDLE.put("SpError.-459=", "PUBLICATION ERROR-459: setFinalizer method failed.");
    	RESOURCE_BUNDLE.put("SpError.-460=", "PUBLICATION ERROR-460: Finalizer action already set.");
    	RESOURCE_BUNDLE.put("SpError.-461=", "PUBLICATION ERROR-461: Exit on timeout already set.");
    	RESOURCE_BUNDLE.put("SpError.-462=", "PUBLICATION ERROR-462: Could not set exit action.");

    	    
    	RESOURCE_BUNDLE.put("SpError.-470=", "STREAM_DATA ERROR-470: Invalid stream opcode detected.");
    	RESOURCE_BUNDLE.put("SpError.-471=", "STREAM_DATA ERROR-471: Invalid stream flag settings detected.");
    	RESOURCE_BUNDLE.put("SpError.-472=", "STREAM_DATA ERROR-472: No stream was specified.");
    	RESOURCE_BUNDLE.put("SpError.-473=", "STREAM_DATA ERROR-473: This operation requires a base stream.");
    	RESOURCE_BUNDLE.put("SpError.-474=", "STREAM_DATA ERROR-474: An empty field data list was detected.");
    	RESOURCE_BUNDLE.put("SpError.-475=", "STREAM_DATA ERROR-475: An empty stream definition was detected.");
    	RESOURCE_BUNDLE.put("SpError.-476=", "STREAM_DATA ERROR-476: The number of fields in the stream definition does not match the number in the field data list.");
    	RESOURCE_BUNDLE.put("SpError.-477=", "STREAM_DATA ERROR-477: The list of column types for this stream is empty.");
    	RESOURCE_BUNDLE.put("SpError.-478=", "STREAM_DATA ERROR-478: A null value was detected for a key field.");
    	RESOURCE_BUNDLE.put("SpError.-479=", "STREAM_DATA ERROR-479: A field data type mismatch was detected for an expected type of INT16.");
    	RESOURCE_BUNDLE.put("SpError.-480=", "STREAM_DATA ERROR-480: A field data type mismatch was detected for an expected type of INT32.");
    	RESOURCE_BUNDLE.put("SpError.-481=", "STREAM_DATA ERROR-481: A field data type mismatch was detected for an expected type of INT64.");
    	RESOURCE_BUNDLE.put("SpError.-482=", "STREAM_DATA ERROR-482: A field data type mismatch was detected for an expected type of DOUBLE.");
    	RESOURCE_BUNDLE.put("SpError.-483=", "STREAM_DATA ERROR-483: A field data type mismatch was detected for an expected type of DATE.");
    	RESOURCE_BUNDLE.put("SpError.-484=", "STREAM_DATA ERROR-484: A field data type mismatch was detected for an expected type of STRING.");
    	RESOURCE_BUNDLE.put("SpError.-485=", "STREAM_DATA ERROR-485: An unknown column type was detected.");
    	RESOURCE_BUNDLE.put("SpError.-486=", "STREAM_DATA ERROR-486: The DELETE_BLOCK stream flag is currently not supported.");
    	RESOURCE_BUNDLE.put("SpError.-487=", "STREAM_DATA ERROR-487: The CHAINED stream flag is currently not supported.");
    	RESOURCE_BUNDLE.put("SpError.-488=", "STREAM_DATA ERROR-488: The UPDATE_BLOCK stream opcode is currently not supported.");
    	RESOURCE_BUNDLE.put("SpError.-489=", "STREAM_DATA ERROR-489: The SAFE_DELETE stream opcode is currently not supported.");
    	RESOURCE_BUNDLE.put("SpError.-490=", "STREAM_DATA ERROR-490: A field data type mismatch was detected for an expected type of MONEY.");
    	RESOURCE_BUNDLE.put("SpError.-491=", "STREAM_DATA ERROR-491: A field data type mismatch was detected for an expected type of TIMESTAMP.");
    	RESOURCE_BUNDLE.put("SpError.-492=", "STREAM_DATA ERROR-492: A native SpDataValue object could not be allocated for the specified field data item.");
    	RESOURCE_BUNDLE.put("SpError.-493=", "STREAM_DATA ERROR-493: The vector of native SpDataValue objects could not be allocated.");
    	RESOURCE_BUNDLE.put("SpError.-494=", "STREAM_DATA ERROR-494: The native marshalling call for the SpDataValue object of type string failed.");
    	RESOURCE_BUNDLE.put("SpError.-495=", "STREAM_DATA ERROR-495: The native memory allocation call for the SpDataValue object of type string failed.");
    	
    	RESOURCE_BUNDLE.put("SpError.-600=", "PERFORMANCE_SUB ERROR-600: Invalid monitor host name.");
    	RESOURCE_BUNDLE.put("SpError.-601=", "PERFORMANCE_SUB ERROR-601: Invalid monitor port number.");
    	RESOURCE_BUNDLE.put("SpError.-602=", "PERFORMANCE_SUB ERROR-602: The performance subscription request failed.");
    	RESOURCE_BUNDLE.put("SpError.-603=", "PERFORMANCE_SUB ERROR-603: The performance unsubscription request failed.");
    	
    	RESOURCE_BUNDLE.put("SpError.-630=", "PLAYBACK ERROR-630: No playback file name specified.");
    	RESOURCE_BUNDLE.put("SpError.-631=", "PLAYBACK ERROR-631: Could not open up the playback file name specified.");
    	RESOURCE_BUNDLE.put("SpError.-632=", "PLAYBACK ERROR-632: The playback file was closed previously.");
    	RESOURCE_BUNDLE.put("SpError.-633=", "PLAYBACK ERROR-633: Could not close the playback file.");
    	RESOURCE_BUNDLE.put("SpError.-634=", "PLAYBACK ERROR-634: Could not read in the header from the playback file.");
    	RESOURCE_BUNDLE.put("SpError.-635=", "PLAYBACK ERROR-635: Unexpected null playback file pointer detected.");
    	RESOURCE_BUNDLE.put("SpError.-636=", "PLAYBACK ERROR-636: Unsupported version number detected in playback file header.");
    	RESOURCE_BUNDLE.put("SpError.-637=", "PLAYBACK ERROR-637: Unknown byte order indicator detected in playback file header.");
    	RESOURCE_BUNDLE.put("SpError.-638=", "PLAYBACK ERROR-638: Could not read in the playback file metadata size.");
    	RESOURCE_BUNDLE.put("SpError.-639=", "PLAYBACK ERROR-639: Could not read in the playback file metadata.");
    	RESOURCE_BUNDLE.put("SpError.-640=", "PLAYBACK ERROR-640: The playback object has already been started.");
    	RESOURCE_BUNDLE.put("SpError.-641=", "PLAYBACK ERROR-641: The playback files byte order does not match that of the target Platform.");
    	RESOURCE_BUNDLE.put("SpError.-642=", "PLAYBACK ERROR-642: The playback object has already been stopped.");
    	RESOURCE_BUNDLE.put("SpError.-643=", "PLAYBACK ERROR-643: A null SpPlatform object specified during playback creation.");
    	RESOURCE_BUNDLE.put("SpError.-644=", "PLAYBACK ERROR-644: No name was specified for the playback object being created.");
    	RESOURCE_BUNDLE.put("SpError.-645=", "PLAYBACK ERROR-645: No file name was specified during playback creation.");
    	RESOURCE_BUNDLE.put("SpError.-646=", "PLAYBACK ERROR-646: The maxNumRecords must be greater or equal to zero.");
    	RESOURCE_BUNDLE.put("SpError.-647=", "PLAYBACK ERROR-647: Could not compute the total available records in the playback file.");
    	RESOURCE_BUNDLE.put("SpError.-648=", "PLAYBACK ERROR-648: The streams in the playback file and in the platform don't match.");
    	
    	RESOURCE_BUNDLE.put("SpError.-670=", "RECORDER ERROR-670: No recorder file name specified.");
    	RESOURCE_BUNDLE.put("SpError.-671=", "RECORDER ERROR-671: Could not open up the recorder file name specified.");
    	RESOURCE_BUNDLE.put("SpError.-672=", "RECORDER ERROR-672: The recorder file was closed previously.");
    	RESOURCE_BUNDLE.put("SpError.-673=", "RECORDER ERROR-673: Could not close the recorder file.");
    	RESOURCE_BUNDLE.put("SpError.-674=", "RECORDER ERROR-674: Unexpected null recorder file pointer detected.");
    	RESOURCE_BUNDLE.put("SpError.-675=", "RECORDER ERROR-675: Could not write out the binary recorder.");
    	RESOURCE_BUNDLE.put("SpError.-676=", "RECORDER ERROR-676: Could not write out the header information.");
    	RESOURCE_BUNDLE.put("SpError.-677=", "RECORDER ERROR-677: A null SpPlatform object specified during recorder creation.");
    	RESOURCE_BUNDLE.put("SpError.-678=", "RECORDER ERROR-678: No name was specified for the recorder object being created.");
    	RESOURCE_BUNDLE.put("SpError.-679=", "RECORDER ERROR-679: No file name was specified during recorder creation.");
    	RESOURCE_BUNDLE.put("SpError.-680=", "RECORDER ERROR-680: The maxNumRecords must be greater or equal to zero.");
    	RESOURCE_BUNDLE.put("SpError.-681=", "RECORDER ERROR-681: The recorder object has already been started.");
    	RESOURCE_BUNDLE.put("SpError.-682=", "RECORDER ERROR-682: The recorder object has already been stopped.");
    	RESOURCE_BUNDLE.put("SpError.-683=", "RECORDER ERROR-683: Unknown Stream name specified.");
   
    	// Codes -700, -703 and -705 to -709 share the same text, so only the number inside the
    	// message tells them apart.
    	RESOURCE_BUNDLE.put("SpError.-700=", "DEBUGGER ERROR-700: An unknown error occurred while issuing a debugger command.");    	
    	RESOURCE_BUNDLE.put("SpError.-701=", "DEBUGGER ERROR-701: Platform internal error: could not get gateway information.");    	
    	RESOURCE_BUNDLE.put("SpError.-702=", "DEBUGGER ERROR-702: The specified stream does not exist.");    	
    	RESOURCE_BUNDLE.put("SpError.-703=", "DEBUGGER ERROR-703: An unknown error occurred while issuing a debugger command.");    	
    	RESOURCE_BUNDLE.put("SpError.-704=", "DEBUGGER ERROR-704: Not authorized to run this command.");    	
    	RESOURCE_BUNDLE.put("SpError.-705=", "DEBUGGER ERROR-705: An unknown error occurred while issuing a debugger command.");    	
    	RESOURCE_BUNDLE.put("SpError.-706=", "DEBUGGER ERROR-706: An unknown error occurred while issuing a debugger command.");  
    	RESOURCE_BUNDLE.put("SpError.-707=", "DEBUGGER ERROR-707: An unknown error occurred while issuing a debugger command."); 
    	RESOURCE_BUNDLE.put("SpError.-708=", "DEBUGGER ERROR-708: An unknown error occurred while issuing a debugger command.");
    	RESOURCE_BUNDLE.put("SpError.-709=", "DEBUGGER ERROR-709: An unknown error occurred while issuing a debugger command.");
    	RESOURCE_BUNDLE.put("SpError.-710=", "DEBUGGER ERROR-710: Cannot run command; the platform is shutting down.");
    	RESOURCE_BUNDLE.put("SpError.-711=", "DEBUGGER ERROR-711: An invalid argument was specified.");
    	RESOURCE_BUNDLE.put("SpError.-712=", "DEBUGGER ERROR-712: Platform internal error: cannot find client.");
    	RESOURCE_BUNDLE.put("SpError.-713=", "DEBUGGER ERROR-713: Already in requested state.");
    	RESOURCE_BUNDLE.put("SpError.-714=", "DEBUGGER ERROR-714: Platform not in trace mode.  Turn the trace mode on to run this command.");
    	RESOURCE_BUNDLE.put("SpError.-715=", "DEBUGGER ERROR-715: The Platform needs to be in a paused state to run this command.");
    	RESOURCE_BUNDLE.put("SpError.-716=", "DEBUGGER ERROR-716: An invalid breakpoint id was specified.");
    	RESOURCE_BUNDLE.put("SpError.-717=", "DEBUGGER ERROR-717: An invalid cookie was specified.");
    	RESOURCE_BUNDLE.put("SpError.-718=", "DEBUGGER ERROR-718: Invalid data was specified for the given stream.");
    	RESOURCE_BUNDLE.put("SpError.-719=", "DEBUGGER ERROR-719: The specified object does not exist.");
    	RESOURCE_BUNDLE.put("SpError.-720=", "DEBUGGER ERROR-720: An invalid syntax or a bad format was detected in the supplied arguments.");
    	RESOURCE_BUNDLE.put("SpError.-721=", "DEBUGGER ERROR-721: Internal Error: Invalid or malformed arguments was supplied");
    	RESOURCE_BUNDLE.put("SpError.-722=", "DEBUGGER ERROR-722: Syntax error detected in one or more supplied expressions");
    	RESOURCE_BUNDLE.put("SpError.-723=", "DEBUGGER ERROR-723: Could not complete operations due to blocked I/O");
    	RESOURCE_BUNDLE.put("SpError.-724=", "DEBUGGER ERROR-724: The multi-step operation could not be completed in specified number of steps.");
    	
    	RESOURCE_BUNDLE.put("SpError.-800=", "DYNAMIC_SERVICES ERROR-800: The specified configuration file located on the server could not be loaded successfully, inspect server output messages.");    	
    	RESOURCE_BUNDLE.put("SpError.-801=", "DYNAMIC_SERVICES ERROR-801: The specified configuration string could not be loaded by the server, inspect server output messages.");    	
    	RESOURCE_BUNDLE.put("SpError.-802=", "DYNAMIC_SERVICES ERROR-802: Could not retrieve the configuration information from the server.");    	
    	RESOURCE_BUNDLE.put("SpError.-803=", "DYNAMIC_SERVICES ERROR-803: The specified configuration and conversion strings could not be loaded by the server; inspect server output messages.");    	
    	
    	// -900 is the only code in its block.
    	RESOURCE_BUNDLE.put("SpError.-900=", "INTERFACE_MISMATCH ERROR-900: The getDateSize() method is not supported by the Platform being connected too.");   
    	
    	RESOURCE_BUNDLE.put("SpError.-1000=", "DATA_SOURCE ERROR-1000: Internal failure detected while attempting to create the data source.");
    	RESOURCE_BUNDLE.put("SpError.-1001=", "DATA_SOURCE ERROR-1001: No name was specified for the data source object being created.");
    	RESOURCE_BUNDLE.put("SpError.-1002=", "DATA_SOURCE ERROR-1002: Could not open the data source file name specified.");
    	
    	// Event type names use the prefix "SpSubEventType." and positive numbers, and their values
    	// are symbolic names rather than sentences. Only 1, 3, 5 and 100 have entries.
    	RESOURCE_BUNDLE.put("SpSubEventType.1=", "EVTYPE_PARSED_DATA");
    	RESOURCE_BUNDLE.put("SpSubEventType.3=", "EVTYPE_BINARY_DATA");
    	RESOURCE_BUNDLE.put("SpSubEventType.5=", "EVTYPE_STREAM_OPCODE_DATA");
    	RESOURCE_BUNDLE.put("SpSubEventType.100=", "EVTYPE_SYSTEM");

    	// Event id names use the prefix "SpSubEventId.". Ids in the gaps, such as 196 or 2002,
    	// have no entry in the map.
    	RESOURCE_BUNDLE.put("SpSubEventId.194=", "EVID_GATEWAY_SYNC_START");
    	RESOURCE_BUNDLE.put("SpSubEventId.195=", "EVID_GATEWAY_SYNC_END");
    	RESOURCE_BUNDLE.put("SpSubEventId.197=", "EVID_GATEWAY_STREAM_EXIT");
    	RESOURCE_BUNDLE.put("SpSubEventId.198=", "EVID_GATEWAY_WIPEOUT");
    	RESOURCE_BUNDLE.put("SpSubEventId.199=", "EVID_GATEWAY_DATALOST");
    	RESOURCE_BUNDLE.put("SpSubEventId.1000=", "EVID_BINARY_DATA");
    	RESOURCE_BUNDLE.put("SpSubEventId.2000=", "EVID_PARSED_FIELD_DATA");
    	RESOURCE_BUNDLE.put("SpSubEventId.2001=", "EVID_PARSED_PARTIAL_FIELD_DATA");
    	RESOURCE_BUNDLE.put("SpSubEventId.3000=", "EVID_COMMUNICATOR_HALTED");
    	RESOURCE_BUNDLE.put("SpSubEventId.3100=", "EVID_PLATFORM_SHUTDOWN");
    	RESOURCE_BUNDLE.put("SpSubEventId.3200=", "EVID_PARSING_ERROR");
    	RESOURCE_BUNDLE.put("SpSubEventId.3201=", "EVID_UNKNOWN_PARSING_ERROR");
    	RESOURCE_BUNDLE.put("SpSubEventId.3202=", "EVID_READ_STREAM_RECORD_ERROR");
    	RESOURCE_BUNDLE.put("SpSubEventId.3203=", "EVID_BAD_RECORD_LENGTH_ERROR");
    	RESOURCE_BUNDLE.put("SpSubEventId.3204=", "EVID_BAD_GATEWAY_OPCODE_ERROR");
    	RESOURCE_BUNDLE.put("SpSubEventId.3300=", "EVID_HOT_SPARE_SWITCH_OVER_INITIATED");
    	RESOURCE_BUNDLE.put("SpSubEventId.3301=", "EVID_HOT_SPARE_SWITCH_OVER_SUCCEEDED");
    	RESOURCE_BUNDLE.put("SpSubEventId.3302=", "EVID_HOT_SPARE_SWITCH_OVER_FAILED");    	
    }
}

/*
 * Manages one client subscription to a gateway. It keeps observers registered per stream id and
 * for all streams, opens and authenticates a gateway connection on start, and sends the subscribe
 * request. It then hands delivered events to observers through notifyListeners. Full-stream
 * subscriptions need at least one stream with an observer. SQL projection subscriptions first
 * fetch their stream definition over a short-lived connection in loadDynamicStream, and their
 * events go to every observer. Observers must be added before start, subscribe and unsubscribe
 * need a started subscription, and the observer, start, stop and delivery methods synchronize on
 * the instance, which guards the listener maps.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpObserver;
import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDefinition;
import com.dorvovia.pubsub.SpStreamProjection;
import com.dorvovia.pubsub.SpSubscription;
import com.dorvovia.pubsub.SpSubscriptionEvent;
import com.dorvovia.pubsub.SpSubscriptionProjection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

class SpSubscriptionBaseImpl implements SpSubscription, SpSubscriptionProjection {

    //--------------------------------------------------------------------------
    // Constants definition.
    public static final int SERVICE_FULL_STREAM_SUB     = 0;
    public static final int SERVICE_SQL_PROJECTION_SUB  = 1;

    //--------------------------------------------------------------------------
    // Instance variables.
    private SpPlatformBaseImpl platform = null;
    /**
     * Connection used while started; start and restartOnHotSpare set it and
     * closeGatewayCommunicator clears it.
     */
    private SpGatewayCommunicator gateway = null;
    private String name = null;
    private int flags = 0;
    private int deliveryType = 0;
    private boolean isStarted = false;
    private boolean isPlatformShutdown = false;
    private SpSubscriptionThread subThread = null;
    /**
     * Holds -206 until a subscribe request succeeds, then the rc2 value the gateway returned; stop
     * resets it to -206 first.
     */
    private int clientHandle = -206;
    /**
     * Fixed at construction from the platform and used to encode every gateway message this object
     * sends.
     */
    private java.nio.ByteOrder byteOrder;
    private int pulseInterval = 0;

    /**
     * Maps stream id (Integer) to an inner map of cookie to observer; allListeners maps cookie to
     * observer for every observer added by any add method.
     */
    private HashMap listeners = new HashMap();
    private HashMap allListeners = new HashMap();
    private String sqlQuery;
    private int serviceType;
    private SpStreamProjection projStream;
    private String connectionName = null;
    /**
     * -1 means no buffer size is sent; openGatewayCommunicator sends it only when it is zero or
     * more and a status object was given.
     */
    private int queueSize = -1;
    /**
     * Sent to the gateway only when positive.
     */
    private int drainTimeout = 0;
    /**
     * Status object from the last setter call; openGatewayCommunicator records errors in it, and
     * start returns its error code when the connection fails.
     */
    private SpPlatformStatus pStatus = null;
    private boolean exitOnClose = false;

    //--------------------------------------------------------------------------
    // Constructors for SpSubscription

    SpSubscriptionBaseImpl (
        SpPlatformBaseImpl platform,
        String name,
        int flags,
        int deliveryType)
    {
        this.platform = platform;
        this.name = name;
        this.flags = flags;
        this.deliveryType = deliveryType;
        // Encoding follows the platform's byte order so messages match what the platform reports
        // for the gateway.
        this.byteOrder = this.platform.isBigEndian() ?
            java.nio.ByteOrder.BIG_ENDIAN :
            java.nio.ByteOrder.LITTLE_ENDIAN;

        serviceType = SERVICE_FULL_STREAM_SUB;
        pStatus = null;
    }
    
    //--------------------------------------------------------------------------
    // Constructors for SpSubscriptionProjection

    SpSubscriptionBaseImpl (
        SpPlatformBaseImpl platform,
        String name,
        int flags,
        int deliveryType,
        String sqlQuery)
    {
        this(platform, name, flags, deliveryType);
        this.sqlQuery = sqlQuery;
        // Overrides the full-stream type set by the chained constructor; the factory calls
        // loadDynamicStream right after this to fetch the projected stream's definition.
        serviceType = SERVICE_SQL_PROJECTION_SUB;
    }

    //--------------------------------------------------------------------------
    // SpSubscription methods

    /**
     * Returns subscription name.
     *
     * @return String containing the subscription name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns subscription flags.
     *
     * @return int containing the subscription flags.
     */
    public int getFlags() {
        return this.flags;
    }

    /**
     * Returns subscription delivery type.
     *
     * @return int containing the subscription delivery type.
     */
    public int getDeliveryType() {
        return this.deliveryType;
    }

    /**
     * The value takes effect on the next connection opened; the status object is kept and cleared
     * so that errors from sending the size are reported there and surface from start.
     */
    public void setQueueSize(int queueSize, SpPlatformStatus status) {
        this.queueSize = queueSize;
        pStatus = status;
        pStatus.clear();
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * Stored for the next connection; the status object is kept and cleared like in setQueueSize.
     */
    public void setBaseDrainTimeout(int drainTimeout, SpPlatformStatus status) {
        this.drainTimeout = drainTimeout;
        pStatus = status;
        pStatus.clear();
    }

    public int getBaseDrainTimeout() {
        return drainTimeout;
    }

    /**
     * One-way switch: once set there is no method here to turn it off, and the request is sent on
     * each later connection.
     */
    public void setExitOnClose(SpPlatformStatus status) {
        exitOnClose = true;
        pStatus = status;
        pStatus.clear();
    }

    public boolean getExitOnClose() {
        return exitOnClose;
    }

    /**
     * Setting an interval also turns on the PULSED flag, so the flags sent in the subscribe
     * request change too.
     */
    public void setPulseInterval (int pulseInterval) {
        this.pulseInterval = pulseInterval;
        this.flags |= PULSED;
    }

    public int getPulseInterval () {
        return this.pulseInterval;
    }

    /**
     * Returns client handle received from gateway response.  If 
     * subscription is not started successfully then return value will
     * be less than zero (0).
     *
     * @return int containing the client handle.
     */
    public synchronized int getClientHandle () {
        return clientHandle;
    }

    /**
     * Adds a observer to a single stream.
     *
     * @param String containing stream name.
     *
     * @param SpObserver object that will be notified upon updates.
     *
     * @return observer cookie.
     */
    public synchronized int addStreamObserver (String streamName, SpObserver
        observer)
    {
        // Checks run in order (shutdown, null name, null observer, stream lookup), and on any
        // failure the negative code is returned and nothing is registered.
        if (isPlatformShutdown) {
            return -200;
        }

        if (streamName == null) {
            return -202;
        }

        if (observer == null) {
            return -330;
        }

        // 
        // Validate Stream Name.
        //

        int streamId = getStreamId(streamName);
        if (streamId < 0) {
            return streamId;
        }

        // The cookie is the observer's hashCode, so adding the same observer again reuses its
        // cookie and replaces its entry instead of adding a second one.
        int cookie = observer.hashCode();
        addStreamListener(streamId, cookie, observer);
        return cookie;
    }

    /**
     * Adds a observer to all streams.
     *
     * @param SpObserver object that will be notified upon updates.
     *
     * @return observer cookie.
     */
    public synchronized int addObserver (SpObserver observer) {
        if(isPlatformShutdown) {
            return -200;
        }
        
        if (observer == null) {
            return -330;
        }

        // add to list of listeners interested in ALL events
        int cookie = observer.hashCode();
        // All-streams observers go only into allListeners; full-stream delivery in notifyListeners
        // reads only listeners, so such observers get shutdown events and projection events, and
        // they alone do not satisfy okayToStart for a full-stream subscription.
        allListeners.put(new Integer(cookie), observer);
        return cookie;
    }

    /**
     * Adds a observer to multiple streams.
     *
     * @param Collection of string objects containing stream names.
     *
     * @param SpObserver object that will be notified upon updates.
     *
     * @return observer cookie.
     */
    public synchronized int addStreamsObserver (Collection streamNames, SpObserver
        observer) 
    {
        if (isPlatformShutdown) {
            return -200;
        }

        if (streamNames == null) {
            return -203;
        }

        if (observer == null) {
            return -330;
        }

        // 
        // Validate Stream Names.
        //

        int[] streamIds = new int[streamNames.size()];
        int index = 0;
        for (Iterator it = streamNames.iterator(); it.hasNext(); ) {
            String streamName = (String)it.next();
            streamIds[index] = getStreamId(streamName);
            // The post-increment has already moved index on, so index-1 is the slot just checked.
            if (streamIds[index++] < 0) {
                return streamIds[index-1];
            }
        }

        int cookie = observer.hashCode();
        // add listener for streams interested in
        for (int i = 0; i < streamIds.length; i++) {
            addStreamListener(streamIds[i], cookie, observer);
        }
        return cookie;
    }

    /**
     * Removes a observer from receiving updates on streams.
     *
     * @param int cookie containing cookie of observer to be removed from notification
     * on stream updates.
     *
     * @return int error code; 0 == success, otherwise failure.
     */
    public synchronized int removeObserver(int cookie) {
        if (isPlatformShutdown) {
            return -200;
        }
        
        // 
        // Remove listener (observer) from all associated streams.
        //

        Integer observerCookie = new Integer(cookie);
        // For a projection subscription only allListeners is cleared; per-stream maps are left as
        // they are.
        if (serviceType == SERVICE_SQL_PROJECTION_SUB) {
            if (allListeners != null) {
                allListeners.remove(observerCookie);
            }
            return 0;
        }

        Collection col = listeners.values();
        if(col == null) {
            return 0;
        }

        // The cookie is removed from each stream's map, but emptied maps stay in listeners, which
        // is why loadStreamIds, subscribe and okayToStart check map size, not presence.
        for(Iterator it = col.iterator(); it.hasNext(); ) {
            HashMap map = (HashMap)it.next();
            if(map != null) {
                map.remove(observerCookie);
            }
        }

        // 
        // Remove listener (observer) from ALL listener observers.
        //
        if(allListeners != null) {
            allListeners.remove(observerCookie);
        }

        // Returns 0 even when the cookie was never registered.
        return 0;
    }

    // Returns a list of subscribed stream ids that have an associated
    // observer.
    private void loadStreamIds(Vector v) {
        // Only stream ids whose inner map still holds an observer are added; the order follows
        // HashMap iteration.
        for (Iterator it = listeners.keySet().iterator(); it.hasNext(); ) {
            Integer streamId = (Integer) it.next();
            HashMap map = (HashMap)listeners.get(streamId);
            if (map != null && map.size() > 0) {
                v.add(streamId);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Core SpSubscription methods.

    /**
     * Start delivery of updates to subscribed observers.
     *
     * @return int error code; 0 == success, otherwise failure.
     */
    public synchronized int start () {
        // Steps run in order: okayToStart fills the stream ids, the connection is opened (with one
        // hot-spare retry), the thread object is built, the pulse interval is settled, the request
        // is sent, and only then is the thread started.
        int rc;
        
        Vector streamIds = new Vector();
        rc = okayToStart(streamIds);
        if (rc != 0) {
            return rc;
        }

        // open server connection

        gateway = openGatewayCommunicator();
        if (gateway == null) {

            // Outside hot-spare mode an error already recorded in pStatus, such as a failed
            // buffer-size send, is returned in place of -323.
            if (!isHotSpareMode()) {
                if (pStatus != null && pStatus.isError()) {
                    return pStatus.getErrorCode();
                }
                return -323;
            }

            // Try reconnecting to hot spare.

            rc = connectToHotSpare();
            if (rc != 0) {
                return rc;
            }

            // Try opening gateway connection again.
            gateway = openGatewayCommunicator();
            if (gateway == null) {
                if (pStatus != null && pStatus.isError()) {
                    return pStatus.getErrorCode();
                }
                return -323;
            }
        }

        //----------------------------------------------------------------------
        // Start the subscription thread.
        //----------------------------------------------------------------------

        subThread = new SpSubscriptionThread(this);
        
        // A pulsed subscription with no interval set sends 1 instead of 0; for example flags with
        // PULSED and pulseInterval 0 go out with interval 1.
        if (((flags & PULSED) == PULSED) && (pulseInterval == 0)) {
            pulseInterval = 1;
        }
        
        // send join/create subscription messsage

        rc = sendSubscriptionRequest(streamIds);
        if (rc != 0) {
            closeSubscriptionThread();
            closeGatewayCommunicator();
            return rc;
        }

        // isStarted is set last, so any failed start leaves the object able to call start again.
        subThread.start();
        isStarted = true;
        return 0;
    }

    /**
     * Reopens the connection and resends the subscribe request for the streams that still have
     * observers; unlike start it skips okayToStart, creates and starts no thread, and does no
     * hot-spare retry itself.
     */
    synchronized int restartOnHotSpare () {
        int rc;
        
        Vector streamIds = new Vector();
        loadStreamIds(streamIds);

        // open server connection

        gateway = openGatewayCommunicator();
        if (gateway == null) {
            // An error recorded in pStatus takes precedence over -323, as in start.
            if (pStatus != null && pStatus.isError()) {
                return pStatus.getErrorCode();
            }
            return -323;
        }
        
        // send join/create subscription messsage

        rc = sendSubscriptionRequest(streamIds);
        if (rc != 0) {
            closeSubscriptionThread();
            closeGatewayCommunicator();
            return rc;
        }
        isStarted = true;

        return 0;
    }

    /**
     * Subscribe for updates on given stream.
     *
     * @return int error code; 0 == success, otherwise failure.
     */
    public synchronized int subscribe(String streamName) {
        // Order of checks: shutdown, not started (-301), null name, unknown stream, then no
        // observer on that stream (-302), so addStreamObserver must come first.
        if (isPlatformShutdown) {
            return -200;
        }
        
        if (!isStarted) {
            return -301;
        }
        
        //
        // Validate Stream name.
        //
        if (streamName == null) {
            return -202;
        }
        int streamId = getStreamId(streamName);
        if (streamId < 0) {
            return streamId;
        }
        
        HashMap map = (HashMap)listeners.get(new Integer(streamId));
        if (map == null || map.size() == 0) {
            return -302;
        }
        
        //
        // Send Subscribe Request to server and wait for response for streamId.
        //
        return platform.spSubAddStreamToClient(this.clientHandle, streamName);
    }

    /**
     * Unsubscribe from updates on given stream.
     *
     * @return int error code; 0 == success, otherwise failure.
     */
    public synchronized int unsubscribe (String streamName) {
        if (isPlatformShutdown) {
            return -200;
        }
        
        if (!isStarted) {
            return -301;
        }
        
        //
        // Validate Stream name.
        //
        if (streamName == null) {
            return -202;
        }
        // Unlike subscribe there is no observer check, and the stream's observers stay registered
        // after the request.
        int streamId = getStreamId(streamName);
        if (streamId < 0) {
            return streamId;
        }
        
        //
        // Send UnSubscribe Request to server and wait for response for
        // streamId.
        //
        return platform.spSubRemoveStreamFromClient(this.clientHandle, streamName);
    }

    /**
     * Stops delivery of stream update info to associated observers.
     *
     * @return int error code; 0 == success, otherwise failure.
     */
    public synchronized int stop() {
        // The handle is reset before the checks, so even a stop that returns -200 or -326 leaves
        // it at -206 and isClientHandleInUse false.
        this.clientHandle = -206;
        
        if(isPlatformShutdown) {
            return -200;
        }
        
        if (!isStarted) {
            return -326;
        }
        
        closeSubscriptionThread();
        int rc = closeGatewayCommunicator();
        // On -340 the connection field is already null but isStarted stays true; a second stop
        // then closes nothing, gets 0 and clears isStarted.
        if (rc == 0) {
            isStarted = false;
        }
        
        return rc;
    }

    /**
     * Opens a connection kept only in a local variable, not in gateway, with one hot-spare retry;
     * null gives no detail on which step failed.
     */
    private SpGatewayCommunicator createGatewayConnection()
    {
        int rc;
        
        SpGatewayCommunicator gate = openGatewayCommunicator();
        if (gate == null) {
            // If in hot spare mode, then call connect.   After that completes
            // try reopening the gateway connection.
            if (isHotSpareMode()) {
                rc = connectToHotSpare();
                if (rc != 0) {
                    return null;
                }
                gate = openGatewayCommunicator();
            }
        }
        return gate;
    }

    /**
     * IOException on close is swallowed because every caller is already returning its own code or
     * cleaning up.
     */
    private void stopLocalGateway(SpGatewayCommunicator gateway) {
        try {
            if (gateway != null) {
                gateway.stop();
            }
        } catch (java.io.IOException ex) {
            // ignore
        }
    }

    /**
     * Uses its own short-lived connection and closes it on every path: -323 when no connection,
     * -315 when rc2 is GWRC2_BADSQLSUBSCRIBE, -316 for other rejections or a send IOException,
     * -317 when the row definition cannot be read.
     */
    int loadDynamicStream() {

        SpGatewayCommunicator gate = createGatewayConnection();
        if (gate == null) {
            return -323;
        }

        SpGatewayReturnInfo ri = null;

        // Send subscribe SQL message across the wire
        try {
            ri = SpGatewayUtilities.sendSubscribeSqlRequest(
                    gate,
                    byteOrder,
                    sqlQuery,
                    flags,
                    pulseInterval);

            if (!ri.isSuccess()) {
                if (ri.getRc2() == SpGatewayConstants.GWRC2_BADSQLSUBSCRIBE) {
                    stopLocalGateway(gate);
                    return -315;
                }
                else {
                    stopLocalGateway(gate);
                    return -316;
                }
            }
        } catch (java.io.IOException ex) {
            stopLocalGateway(gate);
            return -316;
        }

        // Read back the stream name and stream definition
        try {
            Vector name = new Vector();
            Vector ddef = new Vector();
            // readRowDef fills both vectors; only the first stream name and first definition are
            // used to build projStream.
            int rc = gate.readRowDef(name, ddef);

            if (rc == 0) {
                String streamName = (String) name.elementAt(0);
                SpStream stream = platform.getStream(streamName);
                SpStreamDefinition def = (SpStreamDefinition) ddef.elementAt(0);
                projStream = new SpStreamProjectionBaseImpl(stream, def);
            }
            else {
                stopLocalGateway(gate);
                return -317;
            }
        } catch (java.io.IOException ex) {
            // A read failure is reported like an unreadable definition.
            stopLocalGateway(gate);
            return -317;
        }

        // Close gateway connection
        stopLocalGateway(gate);

        return 0;
    }

    /**
     * Null until loadDynamicStream succeeds; full-stream subscriptions never set it.
     */
    public SpStreamProjection getStreamProjection() {
        return projStream;
    }

    //--------------------------------------------------------------------------

    private void addStreamListener(
        int streamId,
        int cookie,
        SpObserver observer)
    {
        // Creates the inner map for a stream on its first observer, and also registers the
        // observer in allListeners so shutdown notices reach per-stream observers.
        HashMap map = (HashMap)listeners.get(new Integer(streamId));
        if(map != null) {
            map.put(new Integer(cookie), observer);
        } else {
            HashMap m = new HashMap();
            m.put(new Integer(cookie), observer);
            listeners.put(new Integer(streamId), m);
        }
        allListeners.put(new Integer(cookie), observer);
     }
    
    //--------------------------------------------------------------------------
    
    private int okayToStart(Vector streamIds) {
        // Codes: -200 after shutdown, -320 if already started, -321 with no observers of the kind
        // the type needs, -322 when every stream map is empty; for example, adding one stream
        // observer and then removing it leaves listeners at size 1 with an empty map, which gives
        // -322.
        if(isPlatformShutdown) {
            return -200;
        }
        
        if (isStarted) {
            return -320;
        }
        
        if (serviceType == SpSubscriptionBaseImpl.SERVICE_SQL_PROJECTION_SUB) {
            if (allListeners.size() == 0) {
                return -321;
            }
        }
        else {
            if (listeners.size() == 0) {
                return -321;
            }

            loadStreamIds(streamIds);
            if (streamIds.size() == 0) {
                return -322;
            }
        }

        return 0;
    }

    /**
     * Connects and authenticates, then sends optional settings in order: connection name, buffer
     * size, drain timeout, exit-on-close. A failed authentication, an error left in pStatus, or an
     * IOException closes the connection and returns null.
     */
    private SpGatewayCommunicator openGatewayCommunicator() {
        SpGatewayCommunicator ga = null;
        boolean bigEndian = platform.isBigEndian();
        String gatewayHost = platform.getGatewayHost();
        int gatewayPort = platform.getGatewayPort();
        boolean encryption = platform.isEncrypted();

        String workspace = platform.getWorkspaceName();
        String project = platform.getProjectName();
        String sessionId = platform.getSessionId();

        ga = SpGatewayCommunicatorFactory.create(
            bigEndian,
            gatewayHost,
            gatewayPort,
            encryption);

        try {
            ga.start();
            SpGatewayReturnInfo ri = null;

            // Cluster authentication is used only when workspace, project and session id are all
            // set; otherwise the platform's parameters are sent.
            if (workspace != null && project != null && sessionId != null) {
                ri = SpGatewayUtilities.sendClusterAuthenticationMessage(
                    ga,
                    byteOrder,
                    sessionId);
            }
            else {
                ri = SpGatewayUtilities.sendAuthenticationMessage(
                    ga,
                    byteOrder,
                    platform.getParms());
            }

            if (!ri.isSuccess()) {
                stopLocalGateway(ga);
                return null;
            }


            // --------------------------------------------------------------------
            // Send optional connection name and/or configure server parameters.
            // --------------------------------------------------------------------


            String name = getConnectionName();
            // The subscription's own connection name wins over the platform's.
            if (name == null) {
                name = platform.getConnectionName();
            }

            if (name != null) {
                SpGatewayUtilities.sendConnectionName(ga, byteOrder, name);
            }

            if (queueSize >= 0 && pStatus != null) {
                try {
                    SpGatewayUtilities.sendBufferSize(ga, byteOrder, queueSize, pStatus);
                } catch (java.io.IOException ex) {
                    // An IOException here is recorded as -355, which skips the later settings and
                    // makes the final check reject the connection.
                    pStatus.setErrorCode(-355);
                }
            }

            // Drain timeout and exit-on-close are skipped once an error is recorded; their
            // IOExceptions are ignored, and only errors they report through pStatus count.
            if (drainTimeout > 0 && pStatus != null && !pStatus.isError()) {
                try {
                    SpGatewayUtilities.sendDrainTimeout(ga, byteOrder, drainTimeout, pStatus);
                } catch (java.io.IOException ex) {
                    // ignore
                }
            }

            if (exitOnClose && pStatus != null && !pStatus.isError()) {
                try {
                    SpGatewayUtilities.sendExitOnClose(ga, byteOrder, pStatus);
                } catch (java.io.IOException ex) {
                    // ignore
                }
            }

            if (pStatus != null && pStatus.isError()) {
                stopLocalGateway(ga);
                return null;
            }
        } catch (java.io.IOException ex) {
            stopLocalGateway(ga);
            ga = null;
        }

        return ga;
    }

    /**
     * The field is cleared on both success and IOException, so a failed close is reported as -340
     * once and not tried again on the same object.
     */
    private int closeGatewayCommunicator() {
        int rc = 0;
        try {
            if (gateway != null) {
                gateway.stop();
                gateway = null;
            }
        } catch (java.io.IOException ex) {
            rc = -340;
            gateway = null;
        }
        return rc;
    }

    /**
     * Always returns 0; kill is called on the thread and the reference dropped.
     */
    private int closeSubscriptionThread() {
        int rc = 0;
        if (subThread != null) {
            subThread.kill();
            subThread = null;
        }
        return rc;
    }

    /**
     * Sends on the gateway field, so it must follow a successful open. Projection subscriptions
     * resend the SQL query and full-stream ones send the stream ids; success stores rc2 as the
     * client handle, a rejection gives -325 and an IOException -324.
     */
    private int sendSubscriptionRequest(Vector streamIds) {
        int rc = 0;
        try {
            SpGatewayReturnInfo ri = null;
            if (serviceType == SpSubscriptionBaseImpl.SERVICE_SQL_PROJECTION_SUB) {
                ri = SpGatewayUtilities.sendSubscribeSqlRequest(
                        gateway,
                        byteOrder,
                        sqlQuery,
                        flags,
                        pulseInterval);
            } else {
                ri = SpGatewayUtilities.sendSubscribeRequest(
                    gateway,
                    byteOrder,
                    streamIds,
                    flags,
                    pulseInterval);
            }

            if (!ri.isSuccess()) {
                rc = -325;
            } else {
                clientHandle = (int)ri.getRc2();
            }
        } catch (java.io.IOException ex) {
            rc = -324;
        }
        return rc;
    }

    //--------------------------------------------------------------------------
    // Package Methods
    
    SpPlatform getPlatform() {
        return this.platform;
    }
    
    SpGatewayCommunicator getGatewayCommunicator() {
        return gateway;
    }
    
    /**
     * -300 for an unknown stream name; callers pass any negative result straight back as their own
     * return code.
     */
    int getStreamId(String streamName) {
        SpStream stream = platform.getStream(streamName);
        if(stream == null) {
            return -300;
        }
        return stream.getId();
    }

    /**
     * A projection subscription delivers every batch to all observers whatever the stream id. A
     * full-stream subscription delivers only to that stream's observers, or returns -350 when it
     * has none. Observers run with this object's lock held, so other threads adding or removing
     * observers wait until delivery ends.
     */
    synchronized int notifyListeners(int streamId, Collection events) {
        if (serviceType == SpSubscriptionBaseImpl.SERVICE_SQL_PROJECTION_SUB) {
            return notifyAllListeners(events);
        }

        HashMap map = (HashMap)listeners.get(new Integer(streamId));
        if (map != null && map.size() > 0) {
            for(Iterator it = map.values().iterator(); it.hasNext(); ) {
                SpObserver o = (SpObserver)it.next();
                o.notify(events);
            }
        } else {
            return -350;
        }
        return 0;
    }
    
    synchronized int notifyAllListeners(Collection events) {
        for(Iterator it = allListeners.values().iterator(); it.hasNext(); ) {
            SpObserver o = (SpObserver)it.next();
            o.notify(events);
        }
        return 0;
    }

    //--------------------------------------------------------------------------

    synchronized boolean isClientHandleInUse(int clientHandle) {
        return this.clientHandle == clientHandle;
    }

    //--------------------------------------------------------------------------
    
    /**
     * This is used by the owner SpPlatform instance to force a shutdown
     * of the subscription when it goes away.
     */
    synchronized void platformShutdown() {
        // The flag is set first, so afterwards every guarded method returns -200. The shutdown
        // event goes to allListeners, which holds each observer added through any add method and
        // not removed.
        isPlatformShutdown = true;
        SpSubscriptionEventBaseImpl event = new SpSubscriptionEventBaseImpl(
                this.getName(),
                SpSubscriptionEvent.EVTYPE_SYSTEM,
                SpSubscriptionEvent.EVID_PLATFORM_SHUTDOWN);
        Vector events = new Vector();
        events.add(event);
        notifyAllListeners(events);
    }

    //--------------------------------------------------------------------------

    int connectToHotSpare() {
        return platform.connectToHotSpare();
    }
    boolean isHotSpareMode() {
        return platform.isHotSpareMode();
    }

    //--------------------------------------------------------------------------

    int getServiceType() {
        return serviceType;
    }

    //--------------------------------------------------------------------------

    public void setConnectionName(String name) {
        connectionName = name;
    }
    public String getConnectionName() {
        return connectionName;
    }
    
} // End SpSubscriptionBaseImpl

/*
 * Client-side handle to a streaming platform. It exposes connection settings, stream lookups and
 * definitions, and creates subscriptions, publications, recorders and playbacks, each with an
 * SpPlatformStatus argument. The rest is a debugging and control surface: pausing, stepping,
 * breakpoints, and reading rows, variables and history into caller-supplied SpDebugger* objects,
 * plus connector and clock control. Most operations return an int.
 */
package com.dorvovia.pubsub;

import java.util.Collection;
import java.util.Vector;

public interface SpPlatform
{
    public String getWorkspaceName();
    public String getProjectName();

    // Information about platform connection parameters
    public String getSessionId();
    public String getUrl();
    public String getUser();
    public String getPassword();
    public String getHost();
    public String getGatewayHost();
    public String getXMLModelVersion();
    /**
     * Unlike the other getters here, it takes an SpPlatformStatus, the same error holder the
     * create methods receive.
     */
    public String getConfig(SpPlatformStatus status);
    public int getPort();
    public int getGatewayPort();

    public int getAddressSize();
    public int getDateSize();
    public int getMoneyScale();
    public int getQuiesced();
    public int getPrimaryServerFlag();

    /**
     * The SpPlatformParms it returns repeats host, port, user, password, encryption, RSA and
     * gateway host values that also have direct getters above.
     */
    public SpPlatformParms getParms();

    //Server config file support
    public int loadServerConfigFile(String serverConfigFileName,
                                    String passwordResourceURL);

    /**
     * Configuration comes from a server config file with a password resource URL, from a string
     * plus key, or from a string converted with the given XSL source.
     */
    public int loadConfigString(String configString, String key);
    public int loadConfigStringApplyingConversion(String configString, String key,
                                                  String xslSource);

    // Return information about all streams
    public Vector getBaseStreams();
    public Vector getDerivedStreams();
    public Vector getStreams();
    public SpStream getStream(String streamName);
    public SpStream getStream(int streamId);

    // Methods to obtain all required Stream information
    public SpStreamDefinition getStreamDefinition(String streamName);
    public SpStreamDefinition getStreamDefinition(int streamId);

    public boolean isBigEndian();
    public boolean isConnected();
    public boolean isEncrypted();

    public boolean useRsa();
    public int shutdown();

    /**
     * Opposite conversions between a double amount and its long money form.
     */
    public long doubleToMoney(double dValue);
    public double moneyToDouble(long lValue);

    /**
     * clientHandle is an int of the kind SpSubscriptionCommon.getClientHandle returns, and both
     * calls identify the stream by name.
     */
    public int addStreamToClient(int clientHandle, String streamName);
    public int removeStreamFromClient(int clientHandle, String streamName);

    /**
     * flags and deliveryType take the bit flags and DELIVER_* constants declared in
     * SpSubscriptionCommon, which the returned SpSubscription extends.
     */
    public SpSubscription createSubscription(String subName, int flags, int deliveryType,
                                             SpPlatformStatus status);

    /**
     * Adds a query string, and the result exposes its output through getStreamProjection instead
     * of per-stream observers.
     */
    public SpSubscriptionProjection createSubscriptionProjection(String subName,
                                                                 int flags,
                                                                 int deliveryType,
                                                                 String query,
                                                                 SpPlatformStatus status);

    public SpPublication createPublication(String pubName, SpPlatformStatus status);

    /**
     * A client is removed either by its int handle or by name.
     */
    public int killClient(int clientHandle);
    public int killClientByName(String subName);

    /**
     * Debugger control covers pausing and resuming, and stepping by stream, by dependants, by
     * derived streams or by transactions; resumeAndWaitForBreak does a resume and a wait for a
     * break in one call.
     */
    public int setTraceMode(int mode);
    public int pause();
    public int resume();
    public int step();
    public int step(String streamName);
    public int stepStream(String streamName, int numSteps);
    public int stepDependants(String streamName, int numRows);
    public int stepDerivedStreams(int numRows);
    public int stepTrans(String streamName, int numTrans);
    public int waitForBreak();
    public int resumeAndWaitForBreak();
    public int isPaused();
    public int getTraceMode();
    /**
     * The parameters mirror the SpBreakpoint getters, and the int id that deleteBreakPoint and
     * enableBreakPoint take matches SpBreakpoint.getId; enableBreakPoint takes its on switch as an
     * int.
     */
    public int addBreakPoint(String streamName, String trigger, String expr,int enabledEveryNRecords);
    public int deleteBreakPoint(int id);
    public int enableBreakPoint(int id, int on);
    /**
     * Breakpoint ids, pause-state stream names and all pause states go into Vectors that the
     * caller passes in.
     */
    public int getBreakpoints(Vector ids);
    public int getPauseStates(Vector streamNames);
    public int getAllPauseStates(Vector rows);
    /**
     * Inspection calls take the object for their rows as the last argument: SpDebuggerDataRows for
     * one stream's rows, and SpDebuggerMultiDataRows where each row records the input stream it
     * came from.
     */
    public int getStates(String streamName, SpDebuggerDataRows rows);
    public int getBindings(String streamName, SpDebuggerDataRows rows);
    public int getCurrentOutputRows(String streamName, String trigger, SpDebuggerDataRows rows);
    public int getOutputRows(String streamName, String trigger, int numRows, SpDebuggerDataRows rows);
    /**
     * startId and numRows select a window of rows; the shorter overload takes only numRows.
     */
    public int getOutputRows(String streamName, String trigger, int startId, int numRows,
                             SpDebuggerDataRows rows);
    public int getInputRows(String streamName, String outputName, int startId, int numRows,
                            SpDebuggerMultiDataRows rows);
    public int getEvents(String streamName, String trigger, int startId, int numRows,
                         SpDebuggerMultiDataRows rows);
    public int getExpect(String streamName, String trigger, int startId, int numRows,
                         SpDebuggerMultiDataRows rows);
    /**
     * Variants with maxId take an upper id instead of a startId and numRows window.
     */
    public int getCurrentInputRows(String streamName, String outputName, int maxId,
                                   SpDebuggerMultiDataRows events);
    public int getQueueRows(String streamName, String inputName, int startId,
                            int numRows, SpDebuggerMultiDataRows rows);
    public int getQueueRow(String streamName, int queueIndex, SpDebuggerMultiDataRows rows);
    /**
     * Variables, RLS contents and parameters are read into the matching SpDebugger* holder, and
     * the global variants drop the stream name.
     */
    public int getVariable(String streamName, String name, SpDebuggerVariable var);
    public int getGlobalVariable(String name, SpDebuggerVariable var);
    public int getVariableList(String stream, SpDebuggerVariableList list);
    public int getGlobalVariableList(SpDebuggerVariableList list);
    public int getRLS(String streamName, String trigger, String key, int startId,
                      int numRows, SpDebuggerRLS rows);
    public int getRLSList(String streamName, SpDebuggerRLSList list);
    public int getParameter(String param, SpDebuggerParameter variable);
    /**
     * History size is set and read either per stream or, in the overloads without a stream name,
     * with no stream given.
     */
    public int setHistorySize(String streamName, int size);
    public int setHistorySize(int size);
    public int getHistorySize(String streamName);
    public int getHistorySize();
    public int getInputHistory(String streamName, String inputName, int startId, int numRows,
                               SpDebuggerMultiDataRows events);
    public int getInputHistory(String streamName, int maxId,
                               SpDebuggerMultiDataRows events);
    public int getOutputHistory(String streamName, String outputName, int startId, int numRows,
                                SpDebuggerDataRows rows);
    public int getOutputHistory(String streamName, int maxId, SpDebuggerDataRows rows);
    public int getAggrRows(String streamName, String aggrName, int startId, int numRows,
                           SpDebuggerDataRows rows);

    //Recorders
    public SpRecorder createRecorder(String recordName,
                                     String fileName,
                                     Collection streamNames,
                                     int subscribeFlags,
                                     long maxNumRecords,
                                     SpPlatformStatus status);

    //Playbacks
    public SpPlayback createPlayback(String playbackName,
                                     String fileName,
                                     double initialScaleRate,
                                     long maxNumRecords,
                                     SpPlatformStatus status);

    /**
     * unsubscribePerformanceStats takes the subscription id, not a stream name.
     */
    public int subscribePerformanceStats(String streamName, int intervalMs);
    public int unsubscribePerformanceStats(int subscriptionId);

    // Connector Control Methods
    public void setConnectionName(String connectionName);
    public String getConnectionName();
    /**
     * Connectors are controlled by name, except startupConnectors, which takes no name;
     * stopConnector's boolean selects a forced stop.
     */
    public int startConnector(String connectorName);
    public int stopConnector(String connectorName, boolean force);
    public int waitConnector(String connectorName);
    public int waitConnectorInitial(String connectorName);
    public int startupConnectors();

    /**
     * Clock calls set a scale rate, a time, both, or real time, each with a maxProjAge;
     * stop-on-pause is read and set as an int.
     */
    public int setClockRate(double scaleRate, int maxProjAge);
    public int setClockTime(double time);
    public int setClockRateTime(double scaleRate, double time, int maxProjAge);
    public int setClockReal(int maxProjAge);
    public int getClock();
    public int stopClock();
    public int resumeClock();
    public int getClockStopOnPause();
    public int setClockStopOnPause(int val);
}

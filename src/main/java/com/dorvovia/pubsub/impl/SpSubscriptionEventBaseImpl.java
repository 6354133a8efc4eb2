/*
 * Value object for one delivered event: subscription name, type and id codes, stream id, stream op
 * code and a collection of row data, all fixed at construction. The three-argument constructor
 * builds system events such as the platform-shutdown notice, with EV_EMPTY_STREAM_ID, op code 0
 * and no data; the binary parser uses the full constructor.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpSubscriptionEvent;

import java.util.Collection;

/**
 * Event delivered to subscription observers, e.g. shutdown notification.
 */
class SpSubscriptionEventBaseImpl implements SpSubscriptionEvent {
    
    private String subName;
    private int type;
    private int id;
    private int streamId;
    private int streamOpCode;
    private Collection data;
    
    /** Creates a new instance of SpSubscriptionEvent */
    SpSubscriptionEventBaseImpl (
        String subName,
        int type,
        int id,
        int streamId,
        int streamOpCode,
        Collection data)
    {
        this.subName = subName;
        this.type = type;
        this.id = id;
        this.streamId = streamId;
        this.streamOpCode = streamOpCode;
        this.data = data;
    }
    
    /** Creates a new instance of SpSubscriptionEvent */
    SpSubscriptionEventBaseImpl (String subName, int type, int id) {
        this.subName = subName;
        this.type = type;
        this.id = id;
        this.streamId = EV_EMPTY_STREAM_ID;
        this.streamOpCode = 0;
        this.data = null;
    }

    public String getSubName() { return subName; }
    public int getType() { return type; }
    /**
     * Only the raw codes are stored; the names are looked up through SpUtils on each call.
     */
    public String getTypeName() { return SpUtils.getEventTypeName(type); }
    public int getId() { return id; }
    public String getIdName() { return SpUtils.getEventIdName(id); }
    public int getStreamId() { return streamId; }
    public int getStreamOpCode() { return streamOpCode; }
    public Collection getData() { return data; }
    
    /**
     * Data is reported only as null or not null, so large row collections or packets are never
     * printed.
     */
    public String toString() {
        String s = "SpSubscriptionEvent: [" +
            "subName<" + subName + ">, " +
            "type<" + type + ">, " +
            "id<" + id + ">, " + 
            "streamId<" + streamId + ">, " +
            "streamOpCode<" + streamOpCode + ">, " +
            "data<" + ((data == null) ? "null" : "not null") + ">]";
        
        return s;
    }
        
}

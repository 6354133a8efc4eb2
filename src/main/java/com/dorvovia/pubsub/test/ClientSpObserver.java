/*
 * Prints every subscription event it receives to standard output, acting as a test observer that
 * MyTest registers on a stream. notify walks the delivered collection and logs each event's type,
 * id, names, stream id and stream op code. It then switches on the event type to print a
 * type-specific message. Parsing errors and parsed field data go through dumpEventData, which
 * recurses into nested events. The only state is the name, which tags the output lines.
 */
package com.dorvovia.pubsub.test;

import com.dorvovia.pubsub.SpObserver;
import com.dorvovia.pubsub.SpSubscriptionEvent;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ClientSpObserver implements SpObserver {

	/**
	 * Set once in the constructor and printed in each notify header, so output from several
	 * observers can be told apart.
	 */
	private String name;

	public ClientSpObserver(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Each element of the raw collection is cast to SpSubscriptionEvent, so an element of any
	 * other type throws ClassCastException and ends the loop. A null collection prints a warning
	 * and returns without touching any event.
	 */
	public void notify(Collection theEvents) {
		if (theEvents == null) {
			System.out.println("BAD EVENTS DETECTED IN ClientSpObserver<" + getName() + ">");
		} else {
			System.out.println("In ClientSpObserver.notify(Collection theEvents), theEvents.size()=" + theEvents.size());
			for (Iterator ii = theEvents.iterator(); ii.hasNext();) {
				SpSubscriptionEvent ev = (SpSubscriptionEvent) ii.next();
				int evType = ev.getType();
				int evId = ev.getId();
				String evTypeName = ev.getTypeName();
				String evIdName = ev.getIdName();
				String subName = ev.getSubName();
				System.out.println("ClientSpObserver notify: <" + getName() + ", " + subName + ", streamId=" + ev.getStreamId() + ">");
				System.out.println("\t evType=" + evType + ", evTypeName=" + evTypeName + ", evId=" + evId + ", evIdName=" + evIdName + ", streamOpCode=" + ev.getStreamOpCode());
				// Ids are read only within their type: the same id is compared with system ids
				// under EVTYPE_SYSTEM and with parsed-data ids under EVTYPE_PARSED_DATA.
				switch (evType) {
					case SpSubscriptionEvent.EVTYPE_STREAM_OPCODE_DATA:
						int opCode = ev.getId();
						System.out.println("In ClientSpObserver, STREAM OP DATA DETECTED: <" + opCode + ", streamOpCode=" + ev.getStreamOpCode() + ">");
						break;
					case SpSubscriptionEvent.EVTYPE_SYSTEM:
						evId = ev.getId();
						System.out.println("In ClientSpObserver, SYSTEM EVENT TYPE DETECTED, eventId=" + evId);
						if (ev.getId() == SpSubscriptionEvent.EVID_PLATFORM_SHUTDOWN) 
						{
							System.out.println("<BEGIN>*****************************************************");
							System.out.println("********* PLATFORM SHUTDOWN WAS DELIVERED TO OBSERVER ******");
							System.out.println("<END>*******************************************************");
						} 
						else if (evId == SpSubscriptionEvent.EVID_PARSING_ERROR)
						{
							dumpEventData(ev);
						}
						break;
					case SpSubscriptionEvent.EVTYPE_BINARY_DATA:
						System.out.println("In ClientSpObserver, BINARY DATA DETECTED.");
						break;
					case SpSubscriptionEvent.EVTYPE_PARSED_DATA:
						System.out.println("In ClientSpObserver, PARSED DATA DETECTED.");
						if (ev.getId() == SpSubscriptionEvent.EVID_GATEWAY_SYNC_START) 
						{
							System.out.println("Dumping event parsed sync event: BEGIN");
							System.out.println("\tEVID_GATEWAY_SYNC_START");
							System.out.println("Dumping event parsed sync event: END");
						}
						else if (ev.getId() == SpSubscriptionEvent.EVID_GATEWAY_SYNC_END)
						{
							System.out.println("Dumping event parsed sync event: BEGIN");
							System.out.println("\tEVID_GATEWAY_SYNC_END");
							System.out.println("Dumping event parsed sync event: END");
						}
						else if (ev.getId() == SpSubscriptionEvent.EVID_PARSED_FIELD_DATA)
						{
							System.out.println("Dumping event parsed field data: BEGIN <streamOpCode=" + ev.getStreamOpCode() + ">");
							dumpEventData(ev);
							System.out.println("Dumping event parsed field data: END");
						} 
						else 
						{
							evId = ev.getId();
							System.out.println("Dumping parsing error: BEGIN <" + evId + ", streamOpCode=" + ev.getStreamOpCode() + ">");
							dumpEventData(ev);
							System.out.println("Dumping parsing error: END");
						}
						break;
					default:
						System.out.println("In ClientSpObserver, UNKNOWN EVENT TYPE DETECTED.");
						break;
				}
			}
			System.out.println("AFTER ITERATATING OVER EVENTS.\n");
		}
	}

	/**
	 * Prints each item of the event's data collection. When an item is a Vector whose first
	 * element is an SpSubscriptionEvent, that event's data is dumped recursively, so nested events
	 * print depth first. Only element 0 of each Vector is followed; later elements appear only
	 * inside the Vector's own printed string.
	 */
	private void dumpEventData(SpSubscriptionEvent theEV) 
	{
	    if (theEV != null)
	    {
	        Collection data = theEV.getData();
	        if (data != null)
            {
	            for (Iterator iterator = data.iterator(); iterator.hasNext();) 
	            {
	                Object obj = iterator.next();
	                System.out.println("obj=" + obj);
	                if (obj != null)
	                {
	                    if (obj instanceof Vector)
	                    {
	                        Vector evVector = (Vector)obj;
	                        if (evVector != null)
	                        {
	                            obj = evVector.elementAt(0);
	                            if ((obj != null) && (obj instanceof SpSubscriptionEvent))
	                            {
	                                SpSubscriptionEvent tEV = (SpSubscriptionEvent)obj;
	                                dumpEventData(tEV);
	                            }
	                        }
	                    }
	                }
	            }
            }
	    }
	}

}

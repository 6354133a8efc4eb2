/*
 * One record: its stream, field values, op code and flags, where both setters return an int.
 */
package com.dorvovia.pubsub;

import java.util.Collection;

public interface SpStreamDataRecord
{
    public SpStream getStream();
    public Collection getFieldData();

    public int getOpCode();
    public int setOpCode(int opCode);

    public int getFlags();
    public int setFlags(int flags);
}

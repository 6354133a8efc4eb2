package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDefinition;

/**
 * SpStreamBaseImpl implements SpStream which is the Stream interface for the pub/sub
 * platform from the user perspective.
 */

class SpStreamBaseImpl implements SpStream {

    private String name;
    private int id;
    private boolean isBase;
    private SpStreamDefinition sDef = null;

    /**
     * All values are fixed at construction. sDef may be null, which validateFieldData rejects.
     */
    SpStreamBaseImpl (String name, int id, boolean isBase, SpStreamDefinition sDef) {
        this.name = name;
        this.id = id;
        this.isBase = isBase;
        this.sDef = sDef;
    }

    /**
     * Only base streams pass validateFieldData.
     */
    public boolean isBase () {
        return isBase;
    }

    public int getId () {
        return id;
    }

    public String getName () {
        return name;
    }

    public SpStreamDefinition getDefinition () {
        return sDef;
    }
}

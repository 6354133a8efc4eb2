package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDefinition;
import com.dorvovia.pubsub.SpStreamProjection;

/**
 * SpStreamProjectionBaseImpl implements SpStreamProjection, which is an interface for the
 * pub/sub platform from the user perspective.
 */

class SpStreamProjectionBaseImpl implements SpStreamProjection {

    private SpStream spStream = null;
    private SpStreamDefinition spProjDef = null;

    /**
     * Pairs a stream with a projection definition that can differ from the stream's own. Both are
     * stored as given, null included.
     */
    SpStreamProjectionBaseImpl (SpStream theStream, SpStreamDefinition projectionDef) {
        spStream = theStream;
        spProjDef = projectionDef;
    }

    public SpStream getStream() {
        return spStream;
    }

    public SpStreamDefinition getDefinition() {
        return spProjDef;
    }
}

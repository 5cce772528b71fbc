/*
 * Holds what SocketManager.onSpeechEvent sends: cmdIdx becomes the frame's message id and entity
 * is serialized as its JSON body.
 */
package com.milato.hihz.entity;

import java.util.Map;

/**
 * A socket-protocol request: the message id and the JSON fields sent with it.
 */
public class ParamsEntity {

    private int cmdIdx;
    private Map<String, Object> entity;

    public int getCmdIdx() {
        return cmdIdx;
    }

    public void setCmdIdx(int cmdIdx) {
        this.cmdIdx = cmdIdx;
    }

    public Map<String, Object> getEntity() {
        return entity;
    }

    public void setEntity(Map<String, Object> entity) {
        this.entity = entity;
    }
}

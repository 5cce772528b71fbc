/*
 * Immutable pair of an object and a tag; a receiver casts obj to the type its tag implies, as
 * SocketManager.onSpeechEvent casts it to ParamsEntity.
 */
package com.milato.hihz.entity;

/**
 * A payload with the EventBus tag it is meant for.
 */
public class EventBusBean {

    private final Object obj;
    private final String tag;

    public EventBusBean(Object obj, String tag) {
        this.obj = obj;
        this.tag = tag;
    }

    public Object getObj() {
        return obj;
    }

    public String getTag() {
        return tag;
    }
}

/*
 * Generic wrapper that Gson fills from the server reply; it has no setters, so only
 * deserialization sets its fields.
 */
package com.milato.hihz.entity;

/**
 * Reply of the app's server: {"success":true,"data":..}.
 */
public class BaseResponeEntity<T> {

    private boolean success;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}

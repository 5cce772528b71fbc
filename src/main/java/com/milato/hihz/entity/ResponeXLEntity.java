/*
 * Gson fills data through the generic type that is given at parse time.
 */
package com.milato.hihz.entity;

/**
 * Reply of the version server: {"data":{..}}, data null when there is nothing.
 */
public class ResponeXLEntity<T> {

    private T data;

    public T getData() {
        return data;
    }
}

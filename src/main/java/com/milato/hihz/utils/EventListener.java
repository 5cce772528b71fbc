package com.milato.hihz.utils;

/** Dialog result listener; override the form the dialog reports. */
public abstract class EventListener<T> {

    public void onAction(EnumUtils.EventListenerAction action) {
    }

    public void onAction(EnumUtils.EventListenerAction action, T value1, T value2) {
    }
}

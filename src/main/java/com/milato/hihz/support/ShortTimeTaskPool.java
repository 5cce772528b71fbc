package com.milato.hihz.support;

/**
 * Single-thread pool for CGI and server requests, separate from the JXW pool so that probes of
 * one protocol do not wait behind the other.
 */
public class ShortTimeTaskPool extends JXWShortTimeTaskPool {

    private static ShortTimeTaskPool instance;

    public static ShortTimeTaskPool getInstance() {
        if (instance == null) {
            instance = new ShortTimeTaskPool();
        }
        return instance;
    }
}

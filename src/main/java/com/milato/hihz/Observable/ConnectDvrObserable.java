/*
 * Shared observable that tells its observers a DVR connection event happened; it sends no argument
 * and holds no data they can read.
 */
package com.milato.hihz.Observable;

import java.util.Observable;

public class ConnectDvrObserable extends Observable {
    private String         tag      = null;

    private static         ConnectDvrObserable       instance = null;
    private ConnectDvrObserable()
    {

    }
    public static ConnectDvrObserable getInstance()
    {
        if(null == instance)
        {
            instance = new ConnectDvrObserable();
        }
        return instance;
    }
    public void update() {
        tag = tag;
        // The change is marked first because java.util.Observable only notifies while this flag is
        // set, and it clears the flag afterwards.
        setChanged();
        notifyObservers();
    }
}

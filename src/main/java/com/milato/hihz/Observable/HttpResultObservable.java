/*
 * Shared observable that stores a tag and a result string and then notifies its observers, who
 * read both values through the getters during the callback.
 */
package com.milato.hihz.Observable;

import java.util.Observable;

public class HttpResultObservable extends Observable {
    private String         tag      = null;
    private   String         result   = null;

    private static         HttpResultObservable       instance = null;
    private HttpResultObservable()
    {

    }
    public static HttpResultObservable getInstance()
    {
        if(null == instance)
        {
            instance = new HttpResultObservable();
        }
        return instance;
    }
    public void update(String tag, String result) {
        this.tag = tag;
        this.result = result;
        // The no-argument notify passes null, so observers must call getTag and getResult; the
        // next update overwrites both fields.
        setChanged();
        notifyObservers();
    }

    public String getTag() {
        return tag;
    }

    public String getResult() {
        return result;
    }
}

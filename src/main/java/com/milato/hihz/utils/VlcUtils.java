/*
 * Holds one lazily created list of player option strings, covering caching, audio output and
 * verbosity. Callers fetch it through getInstance().getOptions().
 */
package com.milato.hihz.utils;

import java.util.ArrayList;

public class VlcUtils {
    private static VlcUtils instance;
    private  ArrayList<String> list = null;
    private VlcUtils(){
        list = new ArrayList<>();
        list.add(":file-caching=500");
        list.add(":network-caching=500");
        list.add("--no-audio-time-stretch");
        list.add("--audio-resampler");
        list.add("--aout=opensles");
        list.add("--audio-time-stretch");
        list.add("-vvv");
    }
    public static VlcUtils getInstance(){
        if(instance == null){
            instance = new VlcUtils();
        }
        return instance;
    }
    public ArrayList<String> getOptions(){
        // Returns the field itself, so a caller's change to the list is seen by every later
        // caller.
        return list;
    }
}

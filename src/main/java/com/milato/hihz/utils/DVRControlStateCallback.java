/*
 * Callbacks reporting a successful connection and received device details.
 */
package com.milato.hihz.utils;

import com.milato.hihz.entity.RevEntity;

public interface DVRControlStateCallback {
    void onConnectedSuccess();
    void onDVRDetailINFO(RevEntity info);
}

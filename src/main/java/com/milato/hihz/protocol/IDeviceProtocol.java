/*
 * Contract for one device protocol: report its type and name, probe the device asynchronously,
 * supply its file and settings screens, and stop probing.
 */
package com.milato.hihz.protocol;

import androidx.fragment.app.Fragment;

public interface IDeviceProtocol {

    enum Type {
        HZ,
        HZPro,
        YZ,
        SGK,
        JXW,
        SOCKET,
        UNKNOWN
    }

    Type getType();

    String getProtocolName();

    void connect(ProtocolCallback callback);

    Fragment getFileFragment();

    Fragment getSettingFragment();

    void cancel();

    void release();
}

/*
 * Probes for a device over a socket by handing the detection callback, together with this
 * instance, to the shared SocketManager. SocketManager then reports the outcome. The screens
 * returned are the socket-specific file browser and settings fragments.
 */
package com.milato.hihz.protocol;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.milato.hihz.socket.SocketFileBrowserFragment;
import com.milato.hihz.socket.SocketSettingsFragment;
import com.milato.hihz.socket.utils.SocketManager;

public class SocketProtocol implements IDeviceProtocol {

    private Context context;

    /**
     * Volatile so that a cancel() on one thread is seen by code reading the flag on another.
     */
    private volatile boolean isCanceled = false;

    public SocketProtocol(Context context) {
        this.context = context;

    }


    @Override
    public Type getType() {
        return Type.SOCKET;
    }

    @Override
    public String getProtocolName() {
        return "SOCKET_PROTOCOL";
    }

    @Override
    public void connect(ProtocolCallback protocolCallback) {
        isCanceled = false;
        // This instance is passed along so that a success report can hand ProtocolManager the
        // protocol to make current.
        SocketManager.getInstance().start(protocolCallback,SocketProtocol.this);
    }

    @Override
    public Fragment getFileFragment() {
        return new SocketFileBrowserFragment();
    }

    @Override
    public Fragment getSettingFragment() {
        return new SocketSettingsFragment();
    }


    @Override
    public void cancel() {
        isCanceled = true;
    }

    @Override
    public void release() {
        cancel();
    }
}

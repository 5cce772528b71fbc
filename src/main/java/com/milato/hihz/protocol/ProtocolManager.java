/*
 * Singleton that finds which protocol the connected device speaks by trying each one in turn: HZ,
 * HZPro, YZ, SGK, JXW, then Socket. detect starts a run at index 0. Each failure callback moves to
 * the next index, and the first success cancels every protocol and records the winner. A
 * generation counter ties each callback to its run, so results from a superseded run are dropped.
 */
package com.milato.hihz.protocol;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ProtocolManager {

    private static ProtocolManager instance;

    private final Context context;

    private final List<IDeviceProtocol> protocols = new ArrayList<>();

    private IDeviceProtocol currentProtocol;
    private IDeviceProtocol.Type currentType = IDeviceProtocol.Type.UNKNOWN;

    private boolean isDetecting = false;
    private boolean isFinished = false;
    private int generation = 0;

    /**
     * Only the first call creates the instance, and later contexts are ignored. get() returns null
     * until this has run.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new ProtocolManager(context);
        }
    }

    public static ProtocolManager get() {
        return instance;
    }

    private ProtocolManager(Context context) {
        this.context = context.getApplicationContext();
        protocols.add(new HZProtocol(this.context));
        protocols.add(new HZProProtocol(this.context));
        protocols.add(new YZProtocol(this.context));
        protocols.add(new SGKProtocol(this.context));
        protocols.add(new JXWProtocol(this.context));
        protocols.add(new SocketProtocol(this.context));
    }

    public synchronized void detect(ProtocolCallback callback) {
        // A new detect cancels the run in progress. The old callbacks are still live and are
        // ignored because their generation no longer matches.
        if (isDetecting) {
            cancelAll();
        }
        // For example, a first run captures generation 1 and a second detect moves it to 2. A late
        // onSuccess from run 1 then sees 1 != 2 and returns without touching state.
        generation++;

        currentProtocol = null;
        currentType = IDeviceProtocol.Type.UNKNOWN;

        isDetecting = true;
        isFinished = false;

        tryNext(0, callback);
    }

    private void tryNext(int index, ProtocolCallback callback) {
        if (isFinished) return;

        // Running past the last protocol means every probe failed, so the run ends and the failure
        // goes to the caller.
        if (index >= protocols.size()) {
            isDetecting = false;
            currentProtocol = null;
            currentType = IDeviceProtocol.Type.UNKNOWN;
            callback.onFailure("No device connected");
            return;
        }

        IDeviceProtocol protocol = protocols.get(index);
        final int gen = generation;

        protocol.connect(new ProtocolCallback() {
            @Override
            public void onSuccess(IDeviceProtocol p) {
                if (isFinished || gen != generation) return;

                isFinished = true;
                isDetecting = false;

                // Stops probes that may still be running before the winner becomes current.
                cancelAll();
                currentProtocol = p;
                currentType = p.getType();

                callback.onSuccess(p);
            }

            @Override
            public void onFailure(String msg) {
                if (isFinished || gen != generation) return;

                // 当前协议失败，继续尝试下一个
                tryNext(index + 1, callback);
            }
        });
    }

    private void cancelAll() {
        for (IDeviceProtocol protocol : protocols) {
            protocol.cancel();
        }
    }

    /**
     * Resets state to "no device" and releases the current protocol after cancelling all probes.
     */
    public void release() {
        cancelAll();

        if (currentProtocol != null) {
            currentProtocol.release();
        }

        currentProtocol = null;
        currentType = IDeviceProtocol.Type.UNKNOWN;
        isDetecting = false;
        isFinished = false;
    }

    public IDeviceProtocol getCurrentProtocol() {
        return currentProtocol;
    }

    public IDeviceProtocol.Type getCurrentType() {
        return currentType;
    }

    public boolean isConnected() {
        return currentProtocol != null;
    }

    public boolean isDetecting() {
        return isDetecting;
    }
}

package com.milato.hihz.update;

/**
 * Result of HttpUtils.checkAppUpdate; called on a network thread.
 */
public interface AppCheckListeners {

    void onSuccess(AppBeans result);

    void onFailed();
}

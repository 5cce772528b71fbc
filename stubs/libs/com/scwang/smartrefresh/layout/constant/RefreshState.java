// Stand-in for SmartRefreshLayout 1.x RefreshState: the states the stand-in layout goes through.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    /**
     * The library's enum has more states, such as ReleaseToRefresh and RefreshFinish, which this
     * layout never reaches.
     */
    None, PullDownToRefresh, Refreshing, PullUpToLoad, Loading
}

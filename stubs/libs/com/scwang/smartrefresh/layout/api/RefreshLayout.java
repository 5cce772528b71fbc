// Stand-in for SmartRefreshLayout 1.x RefreshLayout: the layout as its listeners and header see it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    boolean autoRefresh();

    /**
     * These return void here, unlike the library, where finishRefresh and finishLoadMore return
     * the layout for chaining.
     */
    void finishRefresh();

    void finishLoadMore();
}

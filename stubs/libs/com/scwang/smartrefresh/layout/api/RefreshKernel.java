// Stand-in for SmartRefreshLayout 1.x RefreshKernel: handed to a header, gives it back its layout.
package com.scwang.smartrefresh.layout.api;

public interface RefreshKernel {
    /**
     * The library's kernel also moves the spinner and sets states; this one only hands back the
     * layout.
     */
    RefreshLayout getRefreshLayout();
}

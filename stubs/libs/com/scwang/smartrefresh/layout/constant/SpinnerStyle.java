// Stand-in for SmartRefreshLayout 1.x SpinnerStyle: how a header moves; the stand-in layout always translates.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    /**
     * The library also has Scale, FixedBehind, FixedFront and MatchLayout.
     */
    Translate
}

package com.renverix.YoungBoy.Never.Broke.Again;

/**
 * Hands on the generated resource ids that the views use.
 */
final class ResourceIds {
    private ResourceIds() {}

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}

/*
 * Computes a horizontal scroll offset that centers a tab within its strip. offsetFromRoot moves a
 * root-relative position into strip coordinates and then calls offset. For example, offset(300,
 * 100, 200, 500) gives anchor 350 and then 350 - 100 = 250.
 */
package com.talvavel.breakmonster;

final class PlaylistTabFollow {
    static int offsetFromRoot(
            int tabPosition,
            float rootPosition,
            float rootSize,
            float selectedSlotPosition,
            float tabStripSize,
            int maxOffset
    ) {
        // Shifts the root position by the selected slot's position and adds the tab's own index
        // position before centering.
        return offset(
                rootPosition - selectedSlotPosition + tabPosition,
                rootSize,
                tabStripSize,
                maxOffset
        );
    }

    // Scroll offset that centers the item in the container, clamped to [0, maxOffset].
    static int offset(float position, float size, float containerSize, int maxOffset) {
        // An unmeasured strip or a strip with nothing to scroll yields 0.
        if (containerSize <= 0f || maxOffset <= 0) return 0;
        float anchor = position + size / 2f;
        return Math.max(0, Math.min(Math.round(anchor - containerSize / 2f), maxOffset));
    }
}

/*
 * Computes a pixel position and size for a floating window that stays inside an 8dp screen margin
 * and follows an aspect ratio clamped to 0.5–2.4. computeBounds is the only way to build an
 * instance.
 */
package com.peldevia.pip;

final class FloatingWindowLayout {
    final int posX;
    final int posY;
    final int width;
    final int height;

    private FloatingWindowLayout(int posX, int posY, int width, int height) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
    }

    static FloatingWindowLayout computeBounds(
            int requestedX,
            int requestedY,
            int currentWidth,
            int screenWidth,
            int screenHeight,
            float density,
            float aspectRatio) {
        int margin = Math.round(8f * density);
        float safeAspectRatio = Math.max(0.5f, Math.min(2.4f, aspectRatio));

        int usableWidth = Math.max(1, screenWidth - margin * 2);
        int usableHeight = Math.max(1, screenHeight - margin * 2);
        int minWidth = Math.min(Math.round(280f * density), usableWidth);
        int desiredWidth = Math.max(
                minWidth,
                Math.round(Math.min(
                        480f * density,
                        Math.min(usableWidth, usableHeight * safeAspectRatio)
                )));
        // Example with density 2, a 1080x2340 screen, aspect 16/9, currentWidth 1000 and x 900:
        // margin 16, usable 1048x2308, minWidth 560, desiredWidth 960, width 960, height 540, maxX
        // 104, so x becomes 104.
        int width = Math.max(
                minWidth,
                Math.min(desiredWidth, currentWidth)
        );
        // The ratio gives way when height hits the 156dp floor or the usable height.
        int height = Math.min(
                usableHeight,
                Math.max(Math.round(156f * density), Math.round(width / safeAspectRatio))
        );

        int maxX = screenWidth - width - margin;
        int maxY = screenHeight - height - margin;
        int boundedX = Math.max(margin, Math.min(requestedX, maxX));
        int boundedY = Math.max(margin, Math.min(requestedY, maxY));
        return new FloatingWindowLayout(
                boundedX,
                boundedY,
                width,
                height
        );
    }
}

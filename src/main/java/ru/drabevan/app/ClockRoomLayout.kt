/*
 * Places a 3:2 image and a round clock in a width-by-height area; the clock, 34% of the image
 * width across, is always centred on the image point 30% across and 29% down.
 */
package ru.drabevan.app

import kotlin.math.min

internal data class ClockRoomLayout(
    val imageWidth: Float,
    val imageHeight: Float,
    val imageLeft: Float,
    val imageTop: Float,
    val clockLeft: Float,
    val clockTop: Float,
    val clockDiameter: Float,
)

internal fun clockRoomLayout(
    width: Float,
    height: Float,
    zoom: Boolean,
): ClockRoomLayout {
    val sourceAspect = 1.5f
    val imageWidth = if (zoom) {
        // Zoom scales the image to 2.5 times the smaller side, and the offsets below move that
        // 30%/29% point onto the centre of the area.
        min(width / 0.4f, height / 0.4f)
    } else {
        // Without zoom the image is fitted and centred: for 300×300, width is min(300, 450) = 300,
        // height is 200 and top is 50.
        min(width, height * sourceAspect)
    }
    val imageHeight = imageWidth / sourceAspect
    val imageLeft = if (zoom) width / 2f - imageWidth * 0.3f else (width - imageWidth) / 2f
    val imageTop = if (zoom) height / 2f - imageHeight * 0.29f else (height - imageHeight) / 2f
    val clockDiameter = imageWidth * 0.34f
    return ClockRoomLayout(
        imageWidth = imageWidth,
        imageHeight = imageHeight,
        imageLeft = imageLeft,
        imageTop = imageTop,
        clockLeft = imageLeft + imageWidth * (0.30f - 0.34f / 2f),
        clockTop = imageTop + imageHeight * 0.29f - clockDiameter / 2f,
        clockDiameter = clockDiameter,
    )
}

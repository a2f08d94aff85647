/*
 * Each call creates and starts a new HandlerThread named PixelCopy, so its looper is ready for a
 * Handler.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy

import android.os.HandlerThread

internal object PixelCopyThreadFactory : () -> HandlerThread {

    override fun invoke(): HandlerThread = HandlerThread("PixelCopy").apply { start() }
}

/*
 * Each call builds a new Handler on the looper of PixelCopyThreads.getHandlerThread().
 */
package com.instabug.library.instacapture.screenshot.pixelcopy

import android.os.Handler

internal object PixelCopyHandlerFactory : () -> Handler {

    override fun invoke(): Handler =
        Handler(PixelCopyThreads.getHandlerThread().looper)
}

package com.ralrador.ralrador

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Animator Listener that calls [MainActivity.InfoLayoutListener.onInfoLayoutUpdated] with true
 * when the animation ends.
 * @param listener The listener to notify, may be null.
 */
class InfoLayoutAnimatorListener(private val listener: MainActivity.InfoLayoutListener?) : AnimatorListenerAdapter() {
    /**
     * Fires only on a normal end; a null listener makes this a no-op, so it is safe to attach
     * without one.
     */
    override fun onAnimationEnd(animation: Animator) {
        listener?.onInfoLayoutUpdated(true)
    }
}

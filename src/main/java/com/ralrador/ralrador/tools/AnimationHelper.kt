/*
 * Fades a view in or out through its property animator.
 */
package com.ralrador.ralrador.tools

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

object AnimationHelper {
    fun animateView(view: View, visibility: Int, targetAlpha: Float, duration: Long) {
        val show = visibility == View.VISIBLE
        if (show) {
            // A fade-in starts fully transparent so it always rises from zero to the target alpha.
            view.alpha = 0f
        }
        // The view stays visible while fading out, and the requested visibility (e.g. GONE) is
        // applied only when the animation ends.
        view.visibility = View.VISIBLE
        view.animate()
            .alpha(if (show) targetAlpha else 0f)
            .setDuration(duration)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = visibility
                }
            });
    }
}

/*
 * Runs end-of-animation work once per shared flag: the optional callback first, then the
 * activity-wide pending callback, which is then cleared so it cannot run twice. All other animator
 * events do nothing.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.animation.Animator
import kotlin.jvm.internal.Ref

class AnimationEndOnceListener(
    private val endedFlag: Ref.BooleanRef,
    private val endCallback: (() -> Unit)?,
) : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {}

    override fun onAnimationEnd(animation: Animator) {
        // The flag is set before any callback runs, so a repeated end event, or another listener
        // holding the same BooleanRef, stops here.
        if (endedFlag.element) return
        endedFlag.element = true
        endCallback?.invoke()
        HSDoctorActivity.pendingCallback?.invoke()
        HSDoctorActivity.pendingCallback = null
    }

    override fun onAnimationStart(animation: Animator, isReverse: Boolean) {}
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}

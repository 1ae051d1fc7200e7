/*
 * When a popup animation ends, it either hides the popup or hands off to a page flip. If delayed
 * is set, a PageFlipListener carrying the callback is posted to the main looper 2000 ms later.
 * Otherwise the popup container, thumbnail, title and message are set to GONE at once and the
 * callback runs.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.animation.Animator
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dalvitro.mobile_sdk.R

/**
 * Animation listener for popup basic animation end
 */
class PopupAnimationListener(
    val activity: HSDoctorActivity,
    private val delayed: Boolean,
    private val callback: (() -> Unit)?,
) : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {}

    override fun onAnimationEnd(animation: Animator) {
        val controller = HSDoctorActivity.controller
        val popupContainer = activity.findViewById<View>(R.id.doctor_popup_view)
        val thumbnail = activity.findViewById<ImageView>(R.id.doctor_popup_thumbnail_image_view)
        val popupTitle = activity.findViewById<TextView>(R.id.doctor_popup_title_text_view)
        val popupMessage = activity.findViewById<TextView>(R.id.doctor_popup_message_text_view)
        // This branch changes no visibility itself; the callback is only handed on to
        // PageFlipListener.
        if (delayed) {
            val pageFlipRunnable = PageFlipListener(
                activity = activity,
                callback = callback,
            )
            // The Handler is bound to the main looper, so the runnable runs on the UI thread two
            // seconds later.
            Handler(Looper.getMainLooper()).postDelayed(pageFlipRunnable, 2000)
        } else {
            popupContainer.visibility = View.GONE
            thumbnail.visibility = View.GONE
            popupTitle.visibility = View.GONE
            popupMessage.visibility = View.GONE
            // The callback runs only after all four popup views are hidden.
            callback?.invoke()
        }
    }

    override fun onAnimationStart(animation: Animator, isReverse: Boolean) {}
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}

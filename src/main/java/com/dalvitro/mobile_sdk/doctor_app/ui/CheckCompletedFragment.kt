/*
 * Builds the screen shown after a native or web-view test run. It reads the current state and
 * results from the DefenderController singleton and picks a success or failure title and image
 * from them. Each of the two buttons gets a click handler and a touch handler. The click handler
 * dispatches StoreAction lists to the controller, and the touch handler passes regular and pressed
 * background bitmaps to applyTouchState. DefenderController.instance, and for touches
 * HSDoctorActivity.current, must be set before these run, or the non-null assertions throw.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.annotation.SuppressLint
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.doctor_app.DefenderController
import com.dalvitro.mobile_sdk.doctor_app.ActionType
import com.dalvitro.mobile_sdk.doctor_app.model.StoreAction
import com.dalvitro.mobile_sdk.doctor_app.DefenderMode
import com.dalvitro.mobile_sdk.doctor_app.state.NativeTestState
import com.dalvitro.mobile_sdk.doctor_app.state.WebViewTestState
import com.dalvitro.mobile_sdk.doctor_app.state.SaveSummaryState
import com.dalvitro.mobile_sdk.doctor_app.state.ResetState
import com.dalvitro.mobile_sdk.extensions.applyTouchState

class CheckCompletedFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_px_doctor_check_completed, container, false)
        // Throws NullPointerException if no controller instance exists when the view is inflated.
        val controller = DefenderController.instance!!
        val testState = controller.model

        val doctorCheckCompletedTitleTextView = view.findViewById<TextView>(R.id.doctor_check_completed_title_text_view)
        val doctorCheckCompletedResultsImageView = view.findViewById<ImageView>(R.id.doctor_check_completed_results_image_view)
        // Only the two test states set the title and image; any other state leaves both as the
        // inflated layout defines them.
        when (controller.stateHolder.current()) {
            is NativeTestState -> {
                val testingState = testState.nativeState
                // A null nativeState counts as failure through the elvis fallback, and mode!!
                // throws if no mode has been set.
                val isAllTrue = testingState?.let {
                    when (controller.mode!!) {
                        // NORMAL needs all six native steps to be true; a single false step
                        // selects the failure text and image.
                        DefenderMode.NORMAL ->
                            it.nativeStep1 && it.nativeStep2 && it.nativeStep3 &&
                                    it.nativeStep4 && it.nativeStep5 && it.nativeStep6
                        // flagK is only required when flagJ is set
                        DefenderMode.UNPROTECTED ->
                            it.modeStep1 && it.modeStep2 && it.modeStep3 &&
                                    (!it.flagJ || it.flagK)
                    }
                } ?: false

                // For example, in UNPROTECTED with modeStep1 to modeStep3 true, flagJ true and
                // flagK false, isAllTrue is false and the failure bitmap is loaded.
                if (isAllTrue) {
                    doctorCheckCompletedTitleTextView.setText("You have successfully completed tests for your native framework.")
                    doctorCheckCompletedResultsImageView.setImageBitmap(controller.images.load("native_test_success"))
                } else {
                    doctorCheckCompletedTitleTextView.setText("Your native framework tests failed and were not completed.")
                    doctorCheckCompletedResultsImageView.setImageBitmap(controller.images.load("native_test_failure"))
                }
            }

            is WebViewTestState -> {
                val webViewState = testState.webViewState
                val isAllTrue = webViewState?.let {
                    when (controller.mode!!) {
                        // NORMAL needs steps 1 to 3, while UNPROTECTED checks only step1, so a
                        // false step2 or step3 still shows success in that mode.
                        DefenderMode.NORMAL -> it.step1 && it.step2 && it.step3
                        DefenderMode.UNPROTECTED -> it.step1
                    }
                } ?: false

                if (isAllTrue) {
                    doctorCheckCompletedTitleTextView.setText("You have successfully completed tests for your web view framework.")
                    doctorCheckCompletedResultsImageView.setImageBitmap(controller.images.load("web_view_test_success"))
                } else {
                    doctorCheckCompletedTitleTextView.setText("Your web view tests failed and were not completed.")
                    doctorCheckCompletedResultsImageView.setImageBitmap(controller.images.load("web_view_test_failure"))
                }
            }

            else -> {}
        }

        // Button Continue Testing
        view.findViewById<Button>(R.id.doctor_check_completed_continue_testing_button).apply {
            text = "Continue testing"
            // Both listeners are attached; the touch handler returns false, so the click listener
            // still fires after the press styling.
            setOnClickListener { onContinueClicked(it) }
            setOnTouchListener { v, event -> onContinueTouch(v, event) }
        }
        // Button Open test results
        view.findViewById<Button>(R.id.doctor_check_completed_done_testing_button).apply {
            text = "Open test results"
            setOnClickListener { onDoneClicked(it) }
            setOnTouchListener { v, event -> onDoneTouch(v, event) }
        }

        // Button continue testing background
        view.findViewById<Button>(R.id.doctor_check_completed_continue_testing_button).background =
            BitmapDrawable(resources, controller.images.load("rectangle_full_regular"))

        // Button open test results background
        val btn = view.findViewById<Button>(R.id.doctor_check_completed_done_testing_button)
        // Both buttons start on the "regular" bitmaps, the same ones their touch handlers pass
        // next to the "pressed" bitmaps.
        val bitmap = controller.images.load("rectangle_empty_regular")
        btn.background = BitmapDrawable(resources, bitmap)

        return view
    }

    /**
     * The handlers look up the controller singleton on every event instead of capturing it, so
     * they hold no fragment state.
     */
    companion object {

        private fun onContinueClicked(view: View) {
            val controller = DefenderController.instance!!
            // Continue dispatches a single reset-state action wrapped in a one-element list.
            controller.dispatch(arrayListOf(StoreAction(ResetState())))
        }

        @SuppressLint("ClickableViewAccessibility")
        private fun onContinueTouch(view: View, event: MotionEvent): Boolean {
            val controller = DefenderController.instance!!
            (view as Button).applyTouchState(
                event,
                HSDoctorActivity.current!!,
                null,
                null,
                controller.images.load("rectangle_full_regular"),
                controller.images.load("rectangle_full_pressed"),
            )
            // Returning false leaves the touch event unconsumed, so the button's own handling and
            // its click listener still run.
            return false
        }

        private fun onDoneClicked(view: View) {
            val controller = DefenderController.instance!!
            // Both actions go to the controller in this order within one dispatch call: the
            // save-summary action type first, then the summary state.
            val actions = arrayListOf(
                StoreAction(ActionType.SAVE_CURRENT_SUMMARY),
                StoreAction(SaveSummaryState()),
            )
            controller.dispatch(actions)
        }

        @SuppressLint("ClickableViewAccessibility")
        private fun onDoneTouch(view: View, event: MotionEvent): Boolean {
            // HSDoctorActivity.current!! throws if no activity is registered when the button is
            // touched.
            val controller = DefenderController.instance!!
            (view as Button).applyTouchState(
                event,
                HSDoctorActivity.current!!,
                R.color.DOCTOR_BUTTON_COLOR,
                R.color.DOCTOR_BUTTON_TITLE_PRESSED_COLOR,
                controller.images.load("rectangle_empty_regular"),
                controller.images.load("rectangle_empty_pressed"),
            )
            return false
        }
    }
}

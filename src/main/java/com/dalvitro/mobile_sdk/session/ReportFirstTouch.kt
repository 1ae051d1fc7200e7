/*
 * Reports a FIRST_TOUCH_EVENT through SessionRegistry.reportEvent.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiEventType

class ReportFirstTouch {
    suspend operator fun invoke() = SessionRegistry.reportEvent(ApiEventType.FIRST_TOUCH_EVENT)
}

/*
 * Reports a SCHEDULED_REPORT event through SessionRegistry.reportEvent.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiEventType

class ReportScheduled {
    suspend operator fun invoke() = SessionRegistry.reportEvent(ApiEventType.SCHEDULED_REPORT)
}

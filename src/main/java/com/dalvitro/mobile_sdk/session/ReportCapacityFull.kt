/*
 * Reports a CAPACITY_IS_FULL event through SessionRegistry.reportEvent.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiEventType

class ReportCapacityFull {
    suspend operator fun invoke() = SessionRegistry.reportEvent(ApiEventType.CAPACITY_IS_FULL)
}

/*
 * Holds the locals of SessionManager.block between suspensions and re-enters block when resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalvitro.mobile_sdk.session

import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class BlockContinuation(
    val outer: SessionManager,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {

    var owner: SessionManager? = null
    var blockRef: Any? = null
    var reason: Any? = null
    var flag: Ref.BooleanRef? = null
    var mutex: Mutex? = null
    var result: Any? = null
    var state: Int = 0

    /**
     * Saves the result and sets the top bit of state. It then calls block with null arguments and
     * this continuation in place of the original ones.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        state = state or Integer.MIN_VALUE
        return outer.block(null, null, null, this)
    }
}

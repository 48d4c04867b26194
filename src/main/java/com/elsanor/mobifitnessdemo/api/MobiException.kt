package com.elsanor.mobifitnessdemo.api

import com.elsanor.mobifitnessdemo.utils.LogHelper
import rx.Subscriber

class MobiException(val code: Int, message: String) : Exception(message)

/** The caller overrides onNext; errors are only logged. */
abstract class SimpleRxSubscriber<T> : Subscriber<T>() {
    override fun onCompleted() {}

    override fun onError(e: Throwable) = LogHelper.printStackTrace(e)
}

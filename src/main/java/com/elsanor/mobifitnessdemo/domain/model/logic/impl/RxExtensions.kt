package com.elsanor.mobifitnessdemo.domain.model.logic.impl

import android.os.Handler
import android.os.Looper
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject

private val mainThread = Schedulers.from { Handler(Looper.getMainLooper()).post(it) }

/** Work on an io thread, results on the main looper. */
fun <T> Observable<T>.handleThreads(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(mainThread)

/** Pushes a changed copy of the current value; atomic, as the main and io threads both update. */
fun <T> BehaviorSubject<T>.update(change: (T) -> T) = synchronized(this) { onNext(change(value)) }

package com.elsanor.mobifitnessdemo.services

import android.app.Service
import android.content.Intent

/**
 * Stand-in: the push provider is not to be had here, so this service registers nothing and stops
 * itself at once.
 */
class PushMessagingRegistrationService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?) = null
}

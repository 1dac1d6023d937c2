package com.app.yoursingleradio.utilities

/**
 * Callbacks around a configuration sync: one when it starts, and one when it finishes with its
 * outcome and a message.
 */
interface OnConfigurationListener {
    fun onSyncConfigStart()
    fun onSyncConfigFinish(isSuccess: Boolean, message: String)
}

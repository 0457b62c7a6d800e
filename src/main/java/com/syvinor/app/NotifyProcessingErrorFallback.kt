/*
 * Has the same body as notifyProcessingError: it opens ResultActivity with the fixed
 * connection-error text in the "response" and "result" extras, and never suspends.
 */
package com.syvinor.app

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

suspend fun notifyProcessingErrorFallback(activity: AppCompatActivity) {
    val intent = Intent(activity, ResultActivity::class.java)
    intent.putExtra("response", "Access request not received, \n check your internet connection")
    intent.putExtra("result", "Error at processing your request:")
    activity.startActivity(intent)
}

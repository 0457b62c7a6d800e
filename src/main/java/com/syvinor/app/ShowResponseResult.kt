/*
 * Removes every double quote from the server text, passes it as "response", and picks the heading.
 * For example, "\"Access Denied\"" becomes Access Denied and gets the assistance prompt, while any
 * other text shows success.
 */
package com.syvinor.app

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

suspend fun showResponseResult(responseContent: String, activity: AppCompatActivity) {
    val filteredString = responseContent.replace("\"", "")
    val intent = Intent(activity, ResultActivity::class.java)
    intent.putExtra("response", filteredString)
    if (filteredString == "Access Denied"){
        intent.putExtra("result", "Please seek assistance")
    } else {
            intent.putExtra("result", "Tap successful for member:")
    }
    activity.startActivity(intent)
}

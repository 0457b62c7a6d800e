/*
 * Shows the starting intent's "result" extra in infoTextView and its "response" extra in
 * responseTextView; a missing extra gives null, which leaves that view blank.
 */
package com.syvinor.app

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.a247access.R

class ResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        findViewById<TextView>(R.id.infoTextView).text = intent.getStringExtra("result")
        findViewById<TextView>(R.id.responseTextView).text = intent.getStringExtra("response")
    }
}

/*
 * Scans with the camera for QR codes only and, on the first code decoded, returns its text to the
 * calling activity as an OK result under the key held in R.string.qr_code_result, then finishes.
 * The preview runs only while the activity is resumed: onResume starts the view and onPause stops
 * it.
 */
package com.syvinor.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.a247access.R
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

class QRCodeScannerActivity : AppCompatActivity() {

    private lateinit var qrCodeScannerView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_scanner)

        qrCodeScannerView = findViewById(R.id.qrCodeScannerView)
        qrCodeScannerView.barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        qrCodeScannerView.decodeSingle { result ->
            setResult(RESULT_OK, Intent().putExtra(getString(R.string.qr_code_result), result.text))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        qrCodeScannerView.resume()
    }

    override fun onPause() {
        super.onPause()
        qrCodeScannerView.pause()
    }
}

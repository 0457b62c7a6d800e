/*
 * Runs QRCodeScannerActivity on Robolectric's shadow camera and feeds it preview frames holding a
 * QR code until it finishes, then checks its OK result and text. Each pass idles the main looper,
 * attaches a surface once a preview size is chosen, and pushes a frame through the preview
 * callback.
 */
package com.syvinor.app

import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.TextureView
import com.example.a247access.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class QRCodeScannerActivityTest {

    /** An NV21 camera frame whose luma plane holds a QR code of [text] in its middle. */
    private fun frame(text: String, width: Int, height: Int): ByteArray {
        // The code is half the frame height on a side and centred: a 640x480 preview gives a 240
        // square from column 200, row 120.
        val size = height / 2
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // NV21 is width*height luma bytes then half as many chroma bytes; all start at 255, white,
        // and only dark modules are set to 0.
        val frame = ByteArray(width * height * 3 / 2) { 255.toByte() }
        for (y in 0 until size) for (x in 0 until size) if (code[x, y]) frame[(y + size / 2) * width + x + (width - size) / 2] = 0
        return frame
    }

    @Test
    fun returnsTheTextOfTheQrCodeThatTheCameraSees() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val activity = Robolectric.buildActivity(QRCodeScannerActivity::class.java).setup().get()
        val preview = activity.findViewById<DecoratedBarcodeView>(R.id.qrCodeScannerView).barcodeView
        val textureView = (0 until preview.childCount).map(preview::getChildAt).filterIsInstance<TextureView>().single()
        val cameraManager = CameraInstance::class.java.getDeclaredMethod("getCameraManager").apply { isAccessible = true }
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) break
            // When the view has no surface texture yet but a preview size is chosen, the test
            // attaches one and reports it available, which lets the preview start.
            if (textureView.surfaceTexture == null && preview.previewSize != null) {
                val surface = SurfaceTexture(0)
                textureView.setSurfaceTexture(surface)
                textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, textureView.width, textureView.height)
            }
            val manager = preview.cameraInstance?.let { cameraManager.invoke(it) as CameraManager }
            manager?.naturalPreviewSize?.let { shadowOf(manager.camera).invokePreviewCallback(frame("GYM-TAG-1", it.width, it.height)) }
            // Decoding runs off the main thread, so each pass waits 50 ms; 100 passes give it
            // about 5 s.
            Thread.sleep(50)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("GYM-TAG-1", shadowOf(activity).resultIntent.getStringExtra(activity.getString(R.string.qr_code_result)))
    }
}

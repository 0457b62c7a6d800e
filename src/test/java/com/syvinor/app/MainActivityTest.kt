/*
 * Drives MainActivity under Robolectric: permissions and a GPS last known location are set on the
 * shadows, then the tests check the "AppPreferences" values, toasts, permission requests and
 * started activities. Permission dialogs are answered by calling onRequestPermissionsResult
 * directly. The access tests run a local JDK HttpServer, point the app at it through the
 * access.request.url system property, hand MainActivity a scanner result and read the
 * ResultActivity it starts.
 */
package com.syvinor.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.a247access.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    /**
     * setup() runs create, start and resume, so start-up work is done when this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Grants are set before the activity is built so its checks see them; idling the main looper
     * after the click runs work the click queued, such as the location callback.
     */
    private fun tapScan(number: String, vararg granted: String): MainActivity {
        shadowOf(app).grantPermissions(*granted)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.125 })
        val activity = launch()
        activity.findViewById<EditText>(R.id.editText).setText(number)
        activity.findViewById<Button>(R.id.qrCodeScannerButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Replies to the activity's latest permission request as the system would, one result per
     * requested permission in request order.
     */
    private fun answerPermissionRequest(activity: MainActivity, vararg results: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertScannerOpened(activity: MainActivity) =
        assertEquals(QRCodeScannerActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component?.className)

    @Test
    fun startShowsSavedNumberStoresAppIdentifierOnceAndAsksForLocation() {
        prefs.edit().putString("membershipNumber", "1042").commit()
        val activity = launch()
        assertEquals("1042", activity.findViewById<EditText>(R.id.editText).text.toString())
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val appIdentifier = prefs.getString("uniqueAppIdentifier", null)
        assertNotNull(appIdentifier)
        launch()
        assertEquals(appIdentifier, prefs.getString("uniqueAppIdentifier", null))
    }

    @Test
    fun scanWithoutNumberAsksForIt() {
        tapScan("", ACCESS_FINE_LOCATION, CAMERA)
        assertEquals("Please enter your membership number", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanSavesNumberAndLocationThenOpensScanner() {
        val activity = tapScan("1042", ACCESS_FINE_LOCATION, CAMERA)
        assertEquals("1042", prefs.getString("membershipNumber", null))
        // Stored as floats; 51.5 and -0.125 are exact in binary, so the narrowed values compare
        // equal.
        assertEquals(51.5f, prefs.getFloat("latitude", 0f))
        assertEquals(-0.125f, prefs.getFloat("longitude", 0f))
        assertScannerOpened(activity)
    }

    @Test
    fun scanWithoutCameraPermissionAsksForItAndGrantingOpensScanner() {
        // Camera is withheld, so the click requests it; granting it on the shadow, then answering
        // the request, lets the result handler open the scanner.
        val activity = tapScan("1042", ACCESS_FINE_LOCATION)
        assertArrayEquals(arrayOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(CAMERA)
        answerPermissionRequest(activity, PERMISSION_GRANTED)
        assertScannerOpened(activity)
    }

    @Test
    fun deniedPermissionsShowTheirMessages() {
        // A fresh launch's pending request is fine and coarse location, so two denials; after
        // tapScan the pending request is camera alone, so one.
        answerPermissionRequest(launch(), PERMISSION_DENIED, PERMISSION_DENIED)
        assertTrue(ShadowToast.showedToast("The location services are required in order to ensure that you at the facility"))
        assertTrue(ShadowToast.showedToast("Please go to Settings -> Apps -> 24/7 Tile Access -> Permissions -> Location to allow them"))
        answerPermissionRequest(tapScan("1042", ACCESS_FINE_LOCATION), PERMISSION_DENIED)
        assertTrue(ShadowToast.showedToast("Camera permission is required to be able to scan the QR"))
        assertTrue(ShadowToast.showedToast("Please go to Settings -> Apps -> 24/7 Tile Access -> Permissions -> Camera to allow it"))
    }

    @Test
    fun grantingOnlyApproximateLocationFetchesIt() {
        // Answers fine denied and coarse granted; with only coarse held, the location is still
        // fetched and stored.
        answerPermissionRequest(tapScan("", ACCESS_COARSE_LOCATION), PERMISSION_DENIED, PERMISSION_GRANTED)
        assertEquals(51.5f, prefs.getFloat("latitude", 0f))
    }

    /**
     * Set by the server handler on its own thread and read after the wait: the body the app sent,
     * and whether its toast was still up.
     */
    private var request = ""
    private var toastShown = false

    /** Scans GYM-TAG-1 with the server answering [answer] with [status], or no server when null; returns the result screen's lines. */
    private fun requestAccess(status: Int?, answer: String = ""): List<String> {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/gym/AccessFullRequest") { exchange ->
            request = exchange.requestBody.readBytes().decodeToString()
            toastShown = !shadowOf(ShadowToast.getLatestToast()).isCancelled
            // Only reached with a status set, since a null status stops the server before any
            // request can arrive.
            exchange.sendResponseHeaders(status!!, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        System.setProperty("access.request.url", "http://127.0.0.1:${server.address.port}/api/gym/AccessFullRequest")
        server.start()
        if (status == null) server.stop(0)
        prefs.edit().putString("uniqueAppIdentifier", "app-7").commit()
        val shadow = shadowOf(tapScan("1042", ACCESS_FINE_LOCATION, CAMERA))
        // Delivers the scanner's OK result with GYM-TAG-1 to MainActivity, as if that code had
        // been scanned.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(app.getString(R.string.qr_code_result), "GYM-TAG-1"))
        var shown = shadow.nextStartedActivity
        // The request runs off the main thread, so this polls up to 200 times, 50 ms apart,
        // dropping started activities that are not ResultActivity.
        repeat(200) { if (shown?.component?.className != ResultActivity::class.java.name) shown = shadow.nextStartedActivity.also { Thread.sleep(50) } }
        server.stop(0)
        val result = Robolectric.buildActivity(ResultActivity::class.java, shown).setup().get()
        return listOf(R.id.infoTextView, R.id.responseTextView).map { result.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun grantedAccessShowsMemberName() {
        // The answer is a JSON string, so it arrives quoted and is shown without the quotes.
        assertEquals(listOf("Tap successful for member:", "Jane Doe"), requestAccess(200, "\"Jane Doe\""))
        assertTrue(toastShown)
        val json = Json.parseToJsonElement(request).jsonObject
        // JsonElement.toString keeps quotes on strings, so text fields compare quoted and
        // coordinates bare.
        assertEquals(listOf("\"GYM-TAG-1\"", "\"1042\"", "51.5", "-0.125", "\"app-7\""),
            listOf("Tag", "Member", "Latitude", "Longitude", "Imei").map { json[it].toString() })
    }

    @Test
    fun deniedAccessAsksToSeekAssistance() {
        // Same 200 status, different body: the screen shown depends on the answer text, not the
        // status.
        assertEquals(listOf("Please seek assistance", "Access Denied"), requestAccess(200, "\"Access Denied\""))
    }

    @Test
    fun failingOrMissingServerShowsProcessingError() {
        // 500 is an error response and null is no server at all; both give the same first line.
        assertEquals("Error at processing your request:", requestAccess(500)[0])
        assertEquals("Error at processing your request:", requestAccess(null)[0])
    }
}

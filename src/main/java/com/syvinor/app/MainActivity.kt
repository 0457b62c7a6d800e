/*
 * Runs the access check: the activity takes a membership number, asks for location and camera
 * permissions, opens the QR scanner, and sends the scanned tag to the server as JSON. Its state is
 * shared through the "AppPreferences" SharedPreferences, which hold membershipNumber, latitude,
 * longitude and uniqueAppIdentifier. onCreate, saveText and getLocation write these keys, and the
 * scanner result callback reads them. A button tap saves the number, starts a location lookup and
 * then opens the scanner. When a permission is missing, onRequestPermissionsResult picks up the
 * flow after the dialog.
 */
package com.syvinor.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.example.a247access.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import io.ktor.client.HttpClient
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class MainActivity : AppCompatActivity() {

    /**
     * The two request codes must differ, because onRequestPermissionsResult uses them to tell the
     * location dialog from the camera dialog.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 1
    private val CAMERA_PERMISSION_REQUEST_CODE = 2
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Created once in onCreate, so the send job's completion handler can cancel the same toast it
     * showed.
     */
    private lateinit var contactingServerToast: Toast

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it is started, as the Activity Result API requires.
     */
    private val qrCodeScannerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // The scanned text is read from the extra whose key is the qr_code_result string
            // resource. A cancelled scan or a missing extra sends nothing.
            val qrCodeData = result.data?.getStringExtra(getString(R.string.qr_code_result))
            qrCodeData?.let {
                contactingServerToast.show()
                val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                // When nothing is stored, these defaults are sent: empty strings for the member
                // number and ID, and 0.0 for both coordinates.
                val membershipNumber = sharedPreferences.getString("membershipNumber", "") ?: ""
                // Coordinates are stored as Float, which keeps about seven significant digits. A
                // latitude such as 51.1234567 therefore comes back only approximately, and
                // widening it to Double shows extra trailing digits.
                val latitude = sharedPreferences.getFloat("latitude", 0.0f).toDouble()
                val longitude = sharedPreferences.getFloat("longitude", 0.0f).toDouble()
                val uniqueAppIdentifier = sharedPreferences.getString("uniqueAppIdentifier", "") ?: ""

                Log.d("MainActivity", "QR Code Data: $qrCodeData")
                Log.d("MainActivity", "Latitude: $latitude")
                Log.d("MainActivity", "Longitude: $longitude")
                Log.d("MainActivity", "Member: $membershipNumber")
                Log.d("MainActivity", "App ID: $uniqueAppIdentifier")

                // The coordinates are whatever is stored when the scan returns. The lookup that
                // getLocation started on the button tap may or may not have finished by then.
                sendDataToServer(qrCodeData, latitude, longitude, membershipNumber, uniqueAppIdentifier)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Uses the application context so the toast does not depend on this activity's window.
        contactingServerToast = Toast.makeText(applicationContext, "Contacting the server...", Toast.LENGTH_SHORT)

        // Request the necessary permissions
        requestLocationPermissions()

        // Initialize the FusedLocationProviderClient
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Hide the default app bar title
        supportActionBar?.setDisplayShowTitleEnabled(false);

        val editText = findViewById<EditText>(R.id.editText)
        val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // Pre-fills the field with the last saved membership number, or empty text on first run.
        val savedText = sharedPreferences.getString("membershipNumber", "")
        editText.setText(savedText)

        findViewById<Button>(R.id.qrCodeScannerButton).setOnClickListener {
            val inputText = editText.text.toString()
            // Only empty input is rejected. Text made of spaces passes and is saved as the
            // membership number.
            if (inputText.isEmpty()) {
                Toast.makeText(this, "Please enter your membership number", Toast.LENGTH_SHORT).show()
            } else {
                // The number is saved before the permission checks, so it persists even when the
                // scanner is not opened on this tap.
                saveText(inputText)
                // Location is checked first, and the camera only when location is allowed. If
                // location is denied, a tap just asks again, and the user must tap once more after
                // granting.
                if (checkLocationPermissions()) {
                    getLocation()
                    if (checkCameraPermission()) {
                        val intent = Intent(this, QRCodeScannerActivity::class.java)
                        qrCodeScannerLauncher.launch(intent)
                    } else {
                        // If the camera is granted, onRequestPermissionsResult opens the scanner
                        // itself.
                        requestCameraPermission()
                    }
                } else {
                    requestLocationPermissions()
                }
            }
        }

        // Generate a unique app identifier if not already generated
        val uniqueAppIdentifier = sharedPreferences.getString("uniqueAppIdentifier", null)
        // The ID is generated only once and then kept across launches. apply updates the in-memory
        // preferences at once, so a later scan in this process reads the new ID.
        if (uniqueAppIdentifier == null) {
            val newUniqueId = UUID.randomUUID().toString()
            with(sharedPreferences.edit()) {
                putString("uniqueAppIdentifier", newUniqueId)
                apply()
            }
        }
    }

    private fun requestLocationPermissions() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            LOCATION_PERMISSION_REQUEST_CODE
        )
    }

    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            CAMERA_PERMISSION_REQUEST_CODE
        )
    }

    private fun checkLocationPermissions(): Boolean {
        // Either fine or coarse location is enough, matching the any-grant test in
        // onRequestPermissionsResult.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun checkCameraPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /** Getting location
     */
    private fun getLocation() {
        // The check is repeated here so that lastLocation is only queried while a location
        // permission is held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            // lastLocation gives the cached last fix and can be null. In that case the stored
            // coordinates stay as they were, or 0.0 if none were ever saved.
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                location?.let {
                    // Save the latitude and longitude to SharedPreferences
                    val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                    with(sharedPreferences.edit()) {
                        // SharedPreferences has no Double type, so the coordinates are narrowed to
                        // Float.
                        putFloat("latitude", it.latitude.toFloat())
                        putFloat("longitude", it.longitude.toFloat())
                        apply()
                    }
                }
            }
        }
    }

    /** Saving member number as text
     */
    private fun saveText(inputText: String) {
        val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        with(sharedPreferences.edit()) {
            putString("membershipNumber", inputText)
            apply()
        }
    }

    /** Location and camera permission handler
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Any granted entry counts. An empty grantResults array, from an interrupted request,
            // is handled as a denial.
            if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                // Permission granted, you can now access the location
                getLocation()
            } else {
                // Permission denied, handle accordingly
                Toast.makeText(this, "The location services are required in order to ensure that you at the facility", Toast.LENGTH_SHORT).show()
                Toast.makeText(this, "Please go to Settings -> Apps -> 24/7 Tile Access -> Permissions -> Location to allow them", Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // CAMERA is the only permission in this request, so index 0 is its result. An empty
            // array means the dialog was cancelled.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, you can now open the camera
                val intent = Intent(this, QRCodeScannerActivity::class.java)
                qrCodeScannerLauncher.launch(intent)
            } else {
                // Permission denied, handle accordingly
                Toast.makeText(this, "Camera permission is required to be able to scan the QR", Toast.LENGTH_SHORT).show()
                Toast.makeText(this, "Please go to Settings -> Apps -> 24/7 Tile Access -> Permissions -> Camera to allow it", Toast.LENGTH_SHORT).show()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** Prepare and send data to server as JSON
     */
    private fun sendDataToServer(qrCodeData: String?, latitude: Double, longitude: Double, membershipNumber: String, uniqueAppIdentifier: String) {
        // Builds a body such as
        // {"Tag":"<scan>","Member":"1234","CheckLoc":true,...,"MinImeiDays":7}. The random app ID
        // goes under "Imei", and qrCodeData is never null from its only caller.
        val jsonObject = JsonObject(
            mapOf(
                "Tag" to JsonPrimitive(qrCodeData),
                "Member" to JsonPrimitive(membershipNumber),
                "CheckLoc" to JsonPrimitive(true),
                "Latitude" to JsonPrimitive(latitude),
                "Longitude" to JsonPrimitive(longitude),
                "CheckImei" to JsonPrimitive(true),
                "Imei" to JsonPrimitive(uniqueAppIdentifier),
                "MinImeiDays" to JsonPrimitive(7)
            )
        )
        Log.d("MainActivity", "JSON: $jsonObject")

        // A new HttpClient is made for each send, configured by SendDataHttpClientConfig.
        val client = HttpClient(SendDataHttpClientConfig)
        // SendDataRoutine is the coroutine body, run on the IO dispatcher. invokeOnCompletion
        // cancels the toast whether the job succeeds, fails or is cancelled.
        CoroutineScope(Dispatchers.IO).launch(block = SendDataRoutine(client, jsonObject, this@MainActivity)).invokeOnCompletion { contactingServerToast.cancel() }
    }
}

// Stand-in for Google Play services' fused location provider, a service of the phone that is not had here:
// just what MainActivity calls, answering with the newest last known location of Android's LocationManager.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(private val context: Context) {

    val lastLocation: Task<Location?>
        @SuppressLint("MissingPermission")
        get() {
            val locationManager = context.getSystemService(LocationManager::class.java)
            return Tasks.forResult(locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

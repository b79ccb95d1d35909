/*
 * Stand-in for the phone's QR scanner. The real client hands the scan to Google Play services'
 * camera scanner on a phone; here the code that the camera would read comes from the system
 * property "tracker.qr". When it is set, a scan for QR codes succeeds with its text; when it isn't,
 * the scan fails as on a phone without the scanner. The Task is play-services-tasks' own.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

object GmsBarcodeScanning {
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner(options)
}

class GmsBarcodeScanner(private val options: GmsBarcodeScannerOptions) {
    fun startScan(): Task<Barcode> {
        val seen = System.getProperty("tracker.qr")
        return if (seen != null && Barcode.FORMAT_QR_CODE in options.formats) Tasks.forResult(Barcode(seen))
        else Tasks.forException(IllegalStateException("Kein QR-Scanner auf diesem Gerät"))
    }
}

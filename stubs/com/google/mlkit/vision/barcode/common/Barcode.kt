/*
 * Stand-in for the phone's QR scanner (ML Kit's code scanner hands the scan to Google Play services'
 * camera scanner, a device no machine here has): a scanned code with its text. See GmsBarcodeScanning.
 */
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}

/*
 * Stand-in for the phone's QR scanner: the formats the scan looks for. See GmsBarcodeScanning.
 */
package com.google.mlkit.vision.codescanner

class GmsBarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private var formats = emptySet<Int>()

        fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = setOf(format) + more.toSet() }

        fun build() = GmsBarcodeScannerOptions(formats)
    }
}

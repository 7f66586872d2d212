/*
 * Exposes a fixed set of named ad formats as static singletons that Java code can also reach.
 */
package io.cloudx.sdk

interface CloudXAdFormat {

    val name: String

    companion object {
        // Banner formats
        @JvmStatic
        val BANNER: CloudXAdFormat = of("BANNER")
        @JvmStatic
        val MREC: CloudXAdFormat = of("MREC")

        // Full screen formats
        @JvmStatic
        val INTERSTITIAL: CloudXAdFormat = of("INTERSTITIAL")
        @JvmStatic
        val REWARDED: CloudXAdFormat = of("REWARDED")

        @JvmStatic
        val NATIVE: CloudXAdFormat = of("NATIVE")

        @JvmStatic
        val APP_OPEN: CloudXAdFormat = of("APP_OPEN")

        /**
         * Each call makes a distinct anonymous object without equals, so formats match by
         * identity; compare name to match by value.
         */
        private fun of(name: String) = object : CloudXAdFormat {
            override val name: String = name
        }
    }
}

/*
 * Turns a manufacturer name and the battery-optimization exemption state into a PowerAdvice; the
 * warn flag depends only on the exemption.
 */
package app.torvador.gateway.health

object PowerRestrictionAdvisor {

    /**
     * Warn whenever the app is NOT exempted from battery optimizations,
     * regardless of vendor.
     */
    fun evaluate(manufacturer: String, ignoringBatteryOptimizations: Boolean): PowerAdvice {
        val shouldWarn = !ignoringBatteryOptimizations
        val vendor = vendorOf(manufacturer)
        return PowerAdvice(shouldWarn, vendor)
    }

    /**
     * Each branch lowercases and trims, then tests substrings top to bottom, so the first match
     * wins: "Redmi" gives XIAOMI, and an unmatched name gives GENERIC.
     */
    fun vendorOf(manufacturer: String): Vendor = when {
        manufacturer.lowercase().trim().let { it.contains("xiaomi") || it.contains("redmi") || it.contains("poco") } -> Vendor.XIAOMI
        manufacturer.lowercase().trim().let { it.contains("huawei") || it.contains("honor") } -> Vendor.HUAWEI
        manufacturer.lowercase().trim().contains("samsung") -> Vendor.SAMSUNG
        manufacturer.lowercase().trim().contains("oppo") -> Vendor.OPPO
        manufacturer.lowercase().trim().contains("realme") -> Vendor.REALME
        else -> Vendor.GENERIC
    }
}

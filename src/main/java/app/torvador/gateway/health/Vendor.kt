package app.torvador.gateway.health

/** Device manufacturer family used for power-restriction guidance. */
enum class Vendor { XIAOMI, HUAWEI, SAMSUNG, OPPO, REALME, GENERIC }

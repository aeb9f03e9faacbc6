/*
 * Classifies a phone string into an operator using the three digits after "+7", looked up in a
 * fixed table of ranges. The enum also parses stored operator codes back into values.
 */
package app.torvador.gateway.sms.routing

object DefCodeLookup {

    enum class Operator(val code: String) {
        MTS("mts"),
        BEELINE("beeline"),
        MEGAFON("megafon"),
        TELE2("tele2"),
        YOTA("yota"),
        OTHER("other"),
        UNKNOWN("unknown");

        companion object {
            /**
             * Matching ignores case, and null or any unlisted code yields UNKNOWN instead of
             * throwing.
             */
            fun fromCode(code: String?): Operator {
                return when (code?.lowercase()) {
                    "mts" -> MTS
                    "beeline" -> BEELINE
                    "megafon" -> MEGAFON
                    "tele2" -> TELE2
                    "yota" -> YOTA
                    "other" -> OTHER
                    else -> UNKNOWN
                }
            }
        }
    }

    // DEF code ranges; the first matching range wins.
    private val ranges: List<Pair<IntRange, Operator>> = listOf(
        (900..902) to Operator.TELE2,
        (903..909) to Operator.BEELINE,
        (910..919) to Operator.MTS,
        (920..939) to Operator.MEGAFON,
        (950..959) to Operator.TELE2,
        (960..969) to Operator.BEELINE,
        (970..979) to Operator.MEGAFON,
        (980..989) to Operator.MTS,
        (990..998) to Operator.OTHER,
        (999..999) to Operator.YOTA,
    )

    fun operatorFor(phone: String?): Operator {
        if (phone.isNullOrEmpty()) return Operator.UNKNOWN
        // This length check also keeps substring(2, 5) in bounds.
        if (phone.length < 6) return Operator.UNKNOWN
        if (!phone.startsWith("+79")) return Operator.UNKNOWN
        // Three digits after "+7" form the DEF code.
        val def = phone.substring(2, 5).toIntOrNull() ?: return Operator.UNKNOWN
        // For example, "+79161234567" gives 916 and so MTS. The gap 940..949 matches no range and
        // yields UNKNOWN, as does a non-numeric slice.
        return ranges.firstOrNull { (r, _) -> def in r }?.second ?: Operator.UNKNOWN
    }
}

package su.quaretec.proxyutility.dto.enums

/**
 * value is the text stored under "pref_fragment_type" (an item of R.array.fragment_type_pref).
 */
enum class FragmentationType(val value: String) {
    XRAY("Xray"),
    ADVANCED("Advanced");

    companion object {
        fun fromValue(value: String): FragmentationType? = entries.firstOrNull { it.value == value }
    }
}

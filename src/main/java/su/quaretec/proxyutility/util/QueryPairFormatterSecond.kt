package su.quaretec.proxyutility.util

private object QueryPairFormatterSecond : Function1<Pair<String, String>, String> {
    /**
     * Same output as QueryPairFormatter: ("x", "1") becomes "x=1", unescaped.
     */
    override operator fun invoke(pair: Pair<String, String>): String {
        return "${pair.first}=${pair.second}"
    }
}

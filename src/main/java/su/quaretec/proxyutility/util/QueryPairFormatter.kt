/*
 * Joins a pair into one "first=second" string, so ("id", "7") gives "id=7".
 */
package su.quaretec.proxyutility.util

internal object QueryPairFormatter : Function1<Pair<String, String>, String> {
    override operator fun invoke(pair: Pair<String, String>): String {
        return "${pair.first}=${pair.second}"
    }
}

package su.quaretec.proxyutility.dto

/**
 * A JSON value that is either one string or a list of strings (see util/adapters).
 */
class FlexibleStringList {
    var value: Any? = null
}

/*
 * Holds the result of MMKV.s for "SUB" and the encryption key, built on first access and then
 * reused.
 */
package su.quaretec.proxyutility.ui.adapters

import com.tencent.mmkv.MMKV
import su.quaretec.proxyutility.util.protection.MMKVEncryptionUtils

internal val subStorage by lazy {
    MMKV.s("SUB", MMKVEncryptionUtils.getEncryptionKey())
}

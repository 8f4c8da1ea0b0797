/*
 * Opens the MMKV store "SUB" in multi-process mode, encrypted with the key MMKVEncryptionUtils
 * returns.
 */
package su.quaretec.proxyutility.util

import com.tencent.mmkv.MMKV
import su.quaretec.proxyutility.util.protection.MMKVEncryptionUtils

internal object SubStorageFactory : Function0<MMKV> {
    override operator fun invoke(): MMKV =
        MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE, MMKVEncryptionUtils.getEncryptionKey())
}

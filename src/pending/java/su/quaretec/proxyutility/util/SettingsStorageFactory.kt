/*
 * Returns MMKV.s for the ID "SETTING", passing the encryption key from MMKVEncryptionUtils.
 */
package su.quaretec.proxyutility.util

import com.tencent.mmkv.MMKV
import su.quaretec.proxyutility.util.protection.MMKVEncryptionUtils

private object SettingsStorageFactory : Function0<MMKV> {
    override operator fun invoke(): MMKV =
        MMKV.s("SETTING", MMKVEncryptionUtils.getEncryptionKey())
}

/*
 * Keeps received push messages as JSON strings in a single string-set preference and exposes them
 * as flows. messagesFlow decodes the stored set on every DataStore change. messagesState narrows
 * that result to pending FORCE messages and stays hot in the application scope. Each suspend
 * mutator does its read, change and write inside one DataStore edit transaction, so the set is
 * replaced as a whole. getInstance hands out one lazily built instance.
 */
package su.quaretec.proxyutility.firebase

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.firebase.entity.RemoteMessageEntity

class FirebaseMessagingStore(
    private val context: Context
) {
    /**
     * Because storage is a set, two entities that encode to identical JSON are kept once, and
     * adding such an entity a second time changes nothing.
     */
    private val messagesKey: Preferences.Key<Set<String>> = stringSetPreferencesKey("remote_messages")

    /**
     * The delegate is a member property, so every new FirebaseMessagingStore would open its own
     * DataStore on this file.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "remote_messages")

    val messagesFlow: Flow<List<RemoteMessageEntity>> = context.dataStore.data
        .map { preferences ->
            preferences[messagesKey].orEmpty().mapNotNull {
                try {
                    Json.Default.decodeFromString<RemoteMessageEntity>(it)
                } catch (e: Throwable) {
                    // unparsable entries are skipped, cancellation and interruption are not
                    if (e is InterruptedException || e is CancellationException) {
                        throw e
                    }
                    null
                }
            }
        }

    val messagesState: StateFlow<List<RemoteMessageEntity>?> = messagesFlow.map {
        // For example, stored entries [FORCE unwatched, FORCE watched, another type] emit a list
        // with just the first. If nothing is pending, null is emitted, the same value held before
        // the first load.
        it.filter { entity -> entity.pushType == RemoteMessageEntity.PushType.FORCE && !entity.isWatched }.takeIf { it.isNotEmpty() }
    }.distinctUntilChanged().stateIn(HappApplication.applicationScope, SharingStarted.Eagerly, null)

    suspend fun addMessage(entity: RemoteMessageEntity) {
        context.dataStore.edit { preferences ->
            val newSet = preferences[messagesKey].orEmpty() + Json.Default.encodeToString(entity)
            preferences[messagesKey] = newSet
        }
    }

    suspend fun clearAllMessages() {
        context.dataStore.edit { preferences ->
            preferences.clear()
        }
    }

    /**
     * Очищает сообщения, у которых дата экспирации уже прошла.
     * Удаляет только просроченные сообщения, оставляя актуальные.
     */
    suspend fun clearExpiredMessages() {
        // expireTimestamp is compared in seconds. For example, 5_000_500 ms gives 5_000, so an
        // entry expiring at 5_000 is dropped and one at 5_001 is kept.
        val currentTimestamp = System.currentTimeMillis() / 1000 // в секундах
        context.dataStore.edit { preferences ->
            val existingSet = preferences[messagesKey] ?: emptySet()
            val filteredSet = existingSet
                .asSequence()
                .mapNotNull { runCatching { Json.Default.decodeFromString<RemoteMessageEntity>(it) }.getOrNull() }
                .filter { it.expireTimestamp > currentTimestamp }
                .map { Json.Default.encodeToString(it) }
                .toSet()

            preferences[messagesKey] = filteredSet
        }
    }

    /**
     * Пометить сообщение как просмотренное по его ключу.
     * Сохранит признак 'isWatched = true' в соответствующей JSON-строке.
     */
    suspend fun watchMessage(key: String) {
        context.dataStore.edit { preferences ->
            val updatedSet = (preferences[messagesKey] ?: emptySet())
                .asSequence()
                .mapNotNull { jsonStr -> runCatching { Json.Default.decodeFromString<RemoteMessageEntity>(jsonStr) }.getOrNull() }
                .map { entity ->
                    if (entity.id.value == key && !entity.isWatched) {
                        val updatedEntity = entity.copy(isWatched = true)
                        Json.Default.encodeToString(updatedEntity)
                    } else {
                        Json.Default.encodeToString(entity)
                    }
                }
                .toSet()
            preferences[messagesKey] = updatedSet
        }
    }

    companion object {
        // One instance per process: a second DataStore on the same file is an error.
        private val store by lazy { FirebaseMessagingStore(HappApplication.context()) }

        fun getInstance(): FirebaseMessagingStore = store
    }
}

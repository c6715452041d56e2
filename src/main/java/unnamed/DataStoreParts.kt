package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.io.OutputStream

// The file-backed store that MultiRoleHandler.get builds, and the clock that shares its name.

/** Reads and writes a store's value, a string map, as JSON. */
class StoreSerializer(val defaultValue: Map<String, String>) {
    fun readFrom(input: InputStream): Map<String, String> {
        val json = JSONObject(input.readBytes().decodeToString())
        return json.keys().asSequence().associateWith { json.getString(it) }
    }

    fun writeTo(value: Map<String, String>, output: OutputStream) = output.write(JSONObject(value).toString().toByteArray())
}

object StoreSerializers {
    val DEFAULT = StoreSerializer(emptyMap())
}

/** Role 0 makes the store's fresh value. */
class MultiRoleFactory(@JvmField val role: Int) {
    fun create(): Map<String, String> = emptyMap()
}

/** Role 5 is the store's corruption handler: a corrupt file is replaced by the wrapped factory's value. */
class MultiRoleWrapper(@JvmField val first: Any?, @JvmField val role: Int) {
    fun handleCorruption(@Suppress("UNUSED_PARAMETER") e: Exception): Map<String, String> = (first as MultiRoleFactory).create()
}

/** Gives the store file of a role under the app's files folder. */
class FileProducer(private val context: Context, private val role: Int) {
    operator fun invoke(): File = File(context.filesDir, "datastore/store_$role.json")
}

/** A string map kept in one file; reads and updates run in [scope], updates one at a time. */
class FileStore(
    private val serializer: StoreSerializer,
    private val corruptionHandler: MultiRoleWrapper,
    private val scope: CoroutineScope,
    private val produceFile: FileProducer,
) {
    private val lock = Mutex()

    suspend fun read(): Map<String, String> = withContext(scope.coroutineContext) { lock.withLock { load() } }

    /** Writes [transform] of the current value and returns the new value. */
    suspend fun update(transform: (Map<String, String>) -> Map<String, String>): Map<String, String> =
        scope.async {
            lock.withLock {
                transform(load()).also { save(it) }
            }
        }.await()

    private fun load(): Map<String, String> {
        val file = produceFile()
        if (!file.exists()) {
            return serializer.defaultValue
        }
        return try {
            file.inputStream().use { serializer.readFrom(it) }
        } catch (e: JSONException) {
            corruptionHandler.handleCorruption(e).also { save(it) }
        }
    }

    private fun save(value: Map<String, String>) {
        val file = produceFile()
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".tmp")
        temp.outputStream().use { serializer.writeTo(value, it) }
        temp.renameTo(file)
    }
}

/** A clock; its companion builds file-backed stores. */
interface ClockSource : TimeSource {
    companion object {
        fun createStore(
            serializer: StoreSerializer,
            corruptionHandler: MultiRoleWrapper,
            scope: CoroutineScope,
            produceFile: FileProducer,
        ): Any = FileStore(serializer, corruptionHandler, scope, produceFile)
    }
}

package unnamed

// Camera use-case configuration for stream sharing, and the registry of device quirks.

/** A use-case option set that can still change; options are keyed by name. */
class MutableConfig {
    internal val options = LinkedHashMap<String, Any?>()

    /** The stored value, or [default] when the option was never inserted. */
    fun retrieveOption(option: String, default: Any?): Any? = if (options.containsKey(option)) options[option] else default

    fun insertOption(option: String, value: Any?) {
        options[option] = value
    }
}

/** A copy of a config's options taken at one moment; later changes to the config do not reach it. */
class ConfigSnapshot private constructor(private val options: Map<String, Any?>) {
    fun retrieveOption(option: String, default: Any?): Any? = if (options.containsKey(option)) options[option] else default

    companion object {
        fun from(config: MutableConfig): ConfigSnapshot = ConfigSnapshot(LinkedHashMap(config.options))
    }
}

object TargetOptions {
    const val TARGET_CLASS = "camerax.core.target.class"
    const val TARGET_NAME = "camerax.core.target.name"
}

/** A finished use-case configuration. */
interface UseCaseConfiguration {
    companion object {
        const val CAPTURE_KIND = "camerax.core.useCase.captureType"
    }
}

enum class CaptureKind {
    STREAM_SHARING,
}

/** The use case that shares one camera stream among several outputs. */
class SharedStreamUseCase

/** The stream-sharing configuration, over a snapshot of the builder's options. */
class SharedStreamConfig(val snapshot: ConfigSnapshot) : UseCaseConfiguration

/** The quirks found on this device; [find] gives the first one of a class. */
class QuirkSet(private val quirks: List<Any>) {
    fun find(type: Class<*>): Any? = quirks.firstOrNull { type.isInstance(it) }
}

object QuirkRegistry {
    @Volatile
    private var quirks = QuirkSet(emptyList())

    fun getQuirks(): QuirkSet = quirks

    /** Replaces the device's quirks (none by default). */
    fun setQuirks(list: List<Any>) {
        quirks = QuirkSet(list.toList())
    }
}

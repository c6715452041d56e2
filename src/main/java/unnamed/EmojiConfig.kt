package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature

// The emoji font configuration (the pieces of androidx.emoji2's DefaultEmojiCompatConfig, under their
// library names): signature helpers, preconditions, the font request, its loader and the config.

/** Reads a package's signatures; [kind] selects a merged class and is not used. */
open class DefaultEmojiCompatConfigHelper(@Suppress("UNUSED_PARAMETER") kind: Int) {
    @Suppress("DEPRECATION")
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSigningSignatures(pm: PackageManager, packageName: String): Array<Signature> =
        pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
}

/**
 * The API 28+ helper. It reads the same GET_SIGNATURES list as the base, as the platform's font
 * provider check does, so a provider is accepted on every version alike.
 */
class DefaultEmojiCompatConfigHelperApi28(kind: Int) : DefaultEmojiCompatConfigHelper(kind)

/** Preconditions. */
object Preconditions {
    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T = value ?: throw NullPointerException(message)
}

/** A downloadable-font request: the provider, its query and the certificates it must be signed with. */
class FontRequest(
    val providerAuthority: String,
    val providerPackage: String,
    val query: String,
    val certificates: List<List<ByteArray>>,
    val certificatesArrayResId: Int?,
    val identifier: String?,
)

/** Loads the font that [request] describes. */
class FontRequestMetadataLoader(context: Context, val request: FontRequest) {
    val context: Context = context.applicationContext
}

/** The emoji config built on a font-request loader. */
class FontRequestEmojiCompatConfig(val loader: FontRequestMetadataLoader)

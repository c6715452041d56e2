package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature

// The emoji font configuration (androidx.emoji2's DefaultEmojiCompatConfig pieces, as the code names
// them): signature helpers, preconditions, the font request, its loader and the config.

/** Reads a package's signatures; [kind] selects a merged class and is not used. */
open class ey0(@Suppress("UNUSED_PARAMETER") kind: Int) {
    @Suppress("DEPRECATION")
    @Throws(PackageManager.NameNotFoundException::class)
    fun n(pm: PackageManager, packageName: String): Array<Signature> =
        pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
}

/**
 * The API 28+ helper. It reads the same GET_SIGNATURES list as the base, as the platform's font
 * provider check does, so a provider is accepted on every version alike.
 */
class uk1(kind: Int) : ey0(kind)

/** Preconditions. */
object bq8 {
    @JvmStatic
    fun <T> i(value: T?, message: String): T = value ?: throw NullPointerException(message)
}

/** A downloadable-font request: the provider, its query and the certificates it must be signed with. */
class wl2(
    val providerAuthority: String,
    val providerPackage: String,
    val query: String,
    val certificates: List<List<ByteArray>>,
    val certificatesArrayResId: Int?,
    val identifier: String?,
)

/** Loads the font that [request] describes. */
class xl2(context: Context, val request: wl2) {
    val context: Context = context.applicationContext
}

/** The emoji config built on a font-request loader. */
class yl2(val loader: xl2)

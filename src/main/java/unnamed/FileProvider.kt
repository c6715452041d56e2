/*
 * Requests resolve to files through the root map that attachInfo builds from the provider's
 * meta-data. openFile, getType and query each first pass the URI through fileFor, which finds the
 * root and checks that the resolved file stays inside it. getUriForFile goes the other way, from a
 * file to the URI, and reads the roots again for the given authority. Insert, update and delete
 * always throw, so other apps can only read and open files.
 */
package unnamed

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

/**
 * Shares app files as content://authority/<root name>/<path> URIs (the androidx.core FileProvider
 * concept). The roots come from the provider's android.support.FILE_PROVIDER_PATHS meta-data
 * (@xml/file_paths); other apps open them through the grant the share intent carries.
 */
class FileProvider : ContentProvider() {
    /**
     * Maps each root name to its canonical directory. It is only set in attachInfo, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var roots: Map<String, File>

    override fun onCreate() = true

    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        // The authority attribute may list several authorities separated by ';'. Only the first
        // one is used to look up the paths meta-data.
        roots = readRoots(context, info.authority.split(';').first())
    }

    private fun fileFor(uri: Uri): File {
        val segments = uri.pathSegments
        val root = roots[segments.firstOrNull()] ?: throw IllegalArgumentException("Unable to find configured root for $uri")
        // canonicalFile resolves ".." and symlinks, so the containment check below sees where the
        // file really is.
        val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
        if (!isUnder(file, root)) throw SecurityException("Resolved path jumped beyond configured root")
        return file
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String {
        // The extension is lowercased first. A missing or unknown extension gives
        // application/octet-stream.
        val extension = fileFor(uri).extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            // Values follow the projection's order. Any column other than the display name or size
            // is null.
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external deletes")

    companion object {
        private const val PATHS_META_DATA = "android.support.FILE_PROVIDER_PATHS"

        /** Throws IllegalArgumentException when [authority] is not declared or [file] lies outside its roots. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalFile
            // When several roots contain the file, the longest root path wins. With roots
            // all=/files and img=/files/images, the file /files/images/a.png becomes img/a.png.
            val (name, root) = readRoots(context, authority).entries
                .filter { isUnder(path, it.value) }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.path.removePrefix(root.path).trimStart('/')
            // Uri.encode is told to keep "/" in the relative part, so directory separators stay in
            // the path while other characters are escaped.
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(relative, "/")).build()
        }

        // The separator is appended, so a root /data/files does not match /data/files2/x.
        private fun isUnder(file: File, root: File) = file.path == root.path || file.path.startsWith(root.path + "/")

        private fun readRoots(context: Context, authority: String): Map<String, File> {
            // GET_META_DATA is needed for the returned info to carry the meta-data that
            // loadXmlMetaData reads.
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(context.packageManager, PATHS_META_DATA)
                ?: throw IllegalArgumentException("Missing $PATHS_META_DATA meta-data")
            val roots = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only files-path and cache-path tags make roots. Every other tag is skipped.
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name")
                // With no path attribute, the root is the base directory itself. A repeated name
                // replaces the earlier root.
                val path = parser.getAttributeValue(null, "path") ?: ""
                roots[name] = File(base, path).canonicalFile
            }
            return roots
        }
    }
}

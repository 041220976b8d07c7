package pellevan.saykit.ads

import android.content.Context
import java.io.File

/** The SDK's folder under the storage root. */
typealias DirectoryImpl = SayKitDirectory

interface StorageDirectories

/** The app's private storage: its files folder is the root. */
class AndroidStorageDirectories(context: Context) : StorageDirectories {
    @JvmField
    val rootDir: Lazy<File> = lazy { context.filesDir }
}

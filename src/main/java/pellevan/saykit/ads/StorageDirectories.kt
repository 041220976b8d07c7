package pellevan.saykit.ads

import android.content.Context
import java.io.File

/** SayKitDirectory plays the directory service that SayKit reads. */
typealias DirectoryImpl = SayKitDirectory

interface StorageDirectories

/** The app's private storage: its files folder is the root. */
class AndroidStorageDirectories(context: Context) : StorageDirectories {
    @JvmField
    val rootDir: Lazy<File> = lazy { context.filesDir }
}

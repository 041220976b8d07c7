/*
 * Supplies a SayKit folder under the storage root and creates it on first use, not at
 * construction. The directory and cacheDir fields hold the same Lazy, so whichever is read first
 * resolves both and mkdirs runs once.
 */
package pellevan.saykit.ads;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class SayKitDirectory implements Tagged, DirectoryProvider {

    public final DirectoryProvider provider;
    public final Lazy<File> directory;
    /** The folder the SDK keeps its cached files in: the SayKit folder itself. */
    public final Lazy<File> cacheDir;

    public SayKitDirectory(DirectoryProvider provider) {
        this.provider = provider;
        // kotlin.lazy defaults to synchronized mode, so even concurrent first reads run
        // createDirectory only once.
        this.directory = LazyKt.lazy(() -> createDirectory(this));
        this.cacheDir = this.directory;
    }

    public final File getDirectory() {
        return this.directory.getValue();
    }

    @Override
    public final StorageDirectories getStorageDirectories() {
        return this.provider.getStorageDirectories();
    }

    public static final File createDirectory(SayKitDirectory sayKitDirectory) {
        File file = new File(((AndroidStorageDirectories) sayKitDirectory.provider.getStorageDirectories()).rootDir.getValue(), "SayKit");
        file.mkdirs();
        return file;
    }
}

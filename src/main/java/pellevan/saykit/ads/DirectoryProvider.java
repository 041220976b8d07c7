/*
 * Supplies the StorageDirectories from which SayKit's file locations are built.
 */
package pellevan.saykit.ads;

public interface DirectoryProvider {
    StorageDirectories getStorageDirectories();
}

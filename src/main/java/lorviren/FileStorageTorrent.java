package lorviren;

/** Interface describing torrent related interactions with filesystem. User may provide
 * custom underlaying storage interface.
 */
public interface FileStorageTorrent {
    // ReadFileAt reads file data into buffer at offset off
    
    long readFileAt(String root, String path, Buffer buffer, long off) throws Exception;
    // Remove removes file
    
    void remove(String root, String path) throws Exception;
    // Rename renames file
    
    void rename(String root, String from, String to) throws Exception;
    // WriteFileAt writes bytes at offset off, returns number of bytes written
    
    long writeFileAt(String root, String path, byte[] bytes, long off) throws Exception;
}

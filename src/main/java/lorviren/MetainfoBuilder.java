package lorviren;

/** Source of the files of a torrent being made: its name, the folder its data is in, and the files' bytes.
 */
public interface MetainfoBuilder {
    // FilesCount returns the number of files
    long filesCount() throws Exception;
    // FilesLength returns the length of file i
    long filesLength(long i);
    // FilesName returns the path of file i below the torrent's top folder
    String filesName(long i);
    // Name returns the torrent name
    String name();
    // ReadFileAt reads file name into buffer at offset off, returns number of bytes read
    long readFileAt(String name, Buffer buffer, long off) throws Exception;
    // Root returns the folder the data is in
    String root();
}

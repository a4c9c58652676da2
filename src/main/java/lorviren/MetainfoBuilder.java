package lorviren;

/** Source of the files of a torrent being made: its name, the folder its data is in, and the files' bytes.
 */
public interface MetainfoBuilder {
    // FilesCount returns the number of files
    long filesCount() throws Exception;
    // FilesLength returns the length of file p0
    long filesLength(long p0);
    // FilesName returns the path of file p0 below the torrent's top folder
    String filesName(long p0);
    // Name returns the torrent name
    String name();
    // ReadFileAt reads file p0 into buffer p1 at offset p2, returns number of bytes read
    long readFileAt(String p0, Buffer p1, long p2) throws Exception;
    // Root returns the folder the data is in
    String root();
}

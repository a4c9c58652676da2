package lorviren;

import go.Seq;

/**
 * Java Lorviren wrapper
 */
public abstract class Lorviren {
    static {
        // Loads the native library. This must come before _init, since _init and every other
        // native method here need the library loaded.
        Seq.touch(); // for loading the native library
        // Runs once, when the class is first used. Other classes call Lorviren.touch() in their
        // static blocks so this has run before their own native methods are called.
        _init();
    }
    
    /**
     * The class holds only static members. The private constructor blocks both instances and
     * outside subclasses.
     */
    private Lorviren() {} // uninstantiable
    
    // touch is called from other bound packages to initialize this package
    public static void touch() {}
    
    /**
     * Native setup that the static block runs once, right after the library is loaded.
     */
    private static native void _init();
    
    // Amount of concurent running torrents
    public static native void setActiveCount(long v);
    
    // ActiveCount is max active torrents
    public static native long getActiveCount();
    
    // BEP20 uses as bittorent client id
    public static native void setBep20(String v);
    public static native String getBep20();
    
    // BindAddr listen and announce ip
    public static native void setBindAddr(String v);
    
    public static native String getBindAddr();
    
    // Set length of stalled queue timeout
    public static native void setQueueTimeout(long v);
    
    public static native long getQueueTimeout();
    
    public static native void setRefreshPort(long v);
    public static native long getRefreshPort();
    
    // SocketsPerTorrent use multiple different ports for single torrent
    public static native void setSocketsPerTorrent(long v);
    
    public static native long getSocketsPerTorrent();
    
    // Version uses as bittorent client version
    public static native void setVersion(String v);
    public static native String getVersion();
    
    // AddMagnet adds torrent from magnet link
    public static native long addMagnet(String path, String magnet);
    
    // AddTorrent adds torrent from file
    public static native long addTorrent(String file);
    
    // AddTorrentFromBytes adds torrent from bytes
    public static native long addTorrentFromBytes(String path, byte[] bytes);
    
    // AddTorrentFromURL adds torrent from url
    public static native long addTorrentFromURL(String path, String url);
    
    // CheckTorrent checks torrent data
    public static native void checkTorrent(long i);
    
    // Close calls Close on the client, destroying this client.
    public static native void close();
    
    public static native void closeMetaInfo();
    
    // Count return number of torrents
    public static native long count();
    
    public static native boolean create();
    
    // Create metainfo from dir
    public static native long createMetainfo(String path);
    
    // CreateMetainfoBuilder initalize creation of torrent from custom source.
    public static native long createMetainfoBuilder(MetainfoBuilder builder);
    
    // CreateTorrentFile creates torrent file bytes
    public static native byte[] createTorrentFile(String path);
    
    // CreateTorrentFileFromMetaInfo creates torrent using already initialized meta info.
    public static native byte[] createTorrentFileFromMetaInfo();
    
    // CreateTorrentFromMetaInfo creates torrent using already initialized meta info.
    public static native long createTorrentFromMetaInfo();
    
    // DownloadMetadata downloads torrent infodict
    public static native boolean downloadMetadata(long i);
    
    // Error return client error
    public static native String error();
    
    // GetTorrent returns buffer with encoded torrent information
    public static native byte[] getTorrent(long i);
    
    // HashMetaInfo start torrent hashing operation
    public static native boolean hashMetaInfo(long i);
    
    // ListenAddr return address of the bittorrent peer server
    public static native String listenAddr();
    
    // LoadTorrent loads torrent and return torrent index
    public static native long loadTorrent(String path, byte[] bytes);
    
    /**
     * i is a torrent index, as returned by loadTorrent.
     */
    public static native boolean metaTorrent(long i);
    
    // Stop torrents serving
    public static native void pause();
    
    // Paused return true if paused.
    public static native boolean paused();
    
    /**
     * i is a torrent index, as returned by loadTorrent.
     */
    public static native boolean pendingCompleted(long i);
    
    /**
     * i is a torrent index. The port comes back as a String, not a number.
     */
    public static native String port(long i);
    
    // PortCheck test port availability
    public static native boolean portCheck() throws Exception;
    
    // PortCount return number of ports
    public static native long portCount();
    
    // RemoveTorrent removes torrent
    public static native void removeTorrent(long i);
    
    // Resumes torrents serving
    public static native void resume();
    
    // SaveTorrent returns buffer with encoded torrent data
    public static native byte[] saveTorrent(long i);
    
    // SetDefaultAnnouncesList sets static list of the trackers added to torrents
    public static native void setDefaultAnnouncesList(String urls);
    
    // SetDownloadRate set download rate in bytes per second
    public static native void setDownloadRate(long v);
    
    // SetUploadRate set upload rate in bytes per second
    public static native void setUploadRate(long v);
    
    // StartTorrent starts torrent
    public static native boolean startTorrent(long i);
    
    // Stats return io stats such as Downloaded and Uploaded bytes.
    public static native BytesInfo stats();
    
    // StopTorrent stops torrent
    public static native void stopTorrent(long i);
    
    // TorrentActive returns true if torrent is active and may download pieces.
    public static native boolean torrentActive(long i);
    
    // TorrentBytesCompleted returns completed bytes of the torrent
    public static native long torrentBytesCompleted(long i);
    
    // TorrentBytesLength returns bytes length of the torrent
    public static native long torrentBytesLength(long i);
    
    // TorrentFileDeleteUnselected removes all non selected files from storage
    public static native void torrentFileDeleteUnselected(long i);
    
    // TorrentFileRename renames torrent file to new path
    public static native boolean torrentFileRename(long i, long f, String path);
    
    // TorrentFiles returns torrent file for given index
    public static native File torrentFiles(long i, long f);
    
    // TorrentFilesCheck selects file for download by index
    public static native void torrentFilesCheck(long i, long f, boolean check);
    
    // TorrentFilesCheckAll select all files to download
    public static native void torrentFilesCheckAll(long i, boolean check);
    
    // TorrentFilesCheckFilter select files matching filter
    public static native void torrentFilesCheckFilter(long i, String filter, boolean check);
    
    // TorrentFilesCount return torrent total files count to be used in for loop
    public static native long torrentFilesCount(long i);
    
    // TorrentHash returns torrent infohash
    public static native String torrentHash(long i);
    
    /**
     * Returns a proxy object whose getters each make a native call.
     */
    public static native InfoTorrent torrentInfo(long i);
    
    /**
     * i selects the torrent and comment is the new one.
     */
    public static native void torrentInfoComment(long i, String comment);
    
    /**
     * i selects the torrent and creator is the new one.
     */
    public static native void torrentInfoCreator(long i, String creator);
    
    /**
     * i selects the torrent and name is the new one.
     */
    public static native void torrentInfoName(long i, String name);
    
    // TorrentMagnet returns magnet link of the torrent
    public static native String torrentMagnet(long i);
    
    // TorrentName return torrent name
    public static native String torrentName(long i);
    
    // TorrentPeers returns torrent peer for given index
    public static native Peer torrentPeers(long i, long p);
    
    // TorrentPeersCount returns total peers count to be used in for loop
    public static native long torrentPeersCount(long i);
    
    // TorrentPendingBytesCompleted returns completed bytes including pending files
    public static native long torrentPendingBytesCompleted(long i);
    
    // TorrentPendingBytesLength returns bytes length including pending files
    public static native long torrentPendingBytesLength(long i);
    
    // TorrentPieceLength returns piece length of the torrent
    public static native long torrentPieceLength(long i);
    
    // TorrentPiecesCompact returns torrent pieces status for given index
    public static native int torrentPiecesCompact(long i, long g);
    
    // TorrentPiecesCompactCount returns compact pieces count to be used in for loop
    public static native long torrentPiecesCompactCount(long i, long size);
    
    // TorrentPiecesCount returns torrent piece count
    public static native long torrentPiecesCount(long i);
    
    // TorrentRename renames torrent
    public static native boolean torrentRename(long i, String name);
    
    /**
     * i selects the torrent and name is the new one. Unlike torrentRename, this method returns no
     * result.
     */
    public static native void torrentSetName(long i, String name);
    
    // TorrentStats return torrent stats
    public static native StatsTorrent torrentStats(long i);
    
    // TorrentStatus return torrent status (StatusPaused, StatusDownloading, StatusSeeding, ...)
    public static native int torrentStatus(long i);
    
    // TorrentStorageSet sets custom storage for torrent files
    public static native void torrentStorageSet(FileStorageTorrent storage);
    
    // TorrentTrackerAdd adds tracker to torrent
    public static native void torrentTrackerAdd(long i, String url);
    
    // TorrentTrackerRemove removes tracker from torrent
    public static native void torrentTrackerRemove(long i, String url);
    
    // TorrentTrackers returns torrent tracker for given index
    public static native Tracker torrentTrackers(long i, long t);
    
    // TorrentTrackersCount returns trackers count to be used in for loop
    public static native long torrentTrackersCount(long i);
    
    // TorrentWebSeeds returns torrent webseed for given index
    public static native WebSeedUrl torrentWebSeeds(long i, long w);
    
    // TorrentWebSeedsCount returns webseed count to be used in for loop
    public static native long torrentWebSeedsCount(long i);
    
    // WaitAll wait all torrents to load.
    public static native boolean waitAll();
    
    /**
     * Java view of a FileStorageTorrent that lives on the native side; each method forwards by
     * refnum. The class is private and only built from an existing handle, so callers see it only
     * as a FileStorageTorrent.
     */
    private static final class proxyFileStorageTorrent implements Seq.Proxy, FileStorageTorrent {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        /**
         * Registers this proxy so that the native implementation stays tied to it.
         */
        proxyFileStorageTorrent(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        @Override public native long readFileAt(String root, String path, Buffer buffer, long off) throws Exception;
        @Override public native void remove(String root, String path) throws Exception;
        @Override public native void rename(String root, String from, String to) throws Exception;
        @Override public native long writeFileAt(String root, String path, byte[] bytes, long off) throws Exception;
    }
    
    /**
     * Java view of a native MetainfoBuilder; every method forwards by refnum.
     */
    private static final class proxyMetainfoBuilder implements Seq.Proxy, MetainfoBuilder {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        /**
         * Built only from an existing handle, and registered so the native builder stays tied to
         * this proxy.
         */
        proxyMetainfoBuilder(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        @Override public native long filesCount() throws Exception;
        @Override public native long filesLength(long i);
        @Override public native String filesName(long i);
        @Override public native String name();
        @Override public native long readFileAt(String name, Buffer buffer, long off) throws Exception;
        @Override public native String root();
    }
    
    /**
     * Piece state codes run from 0 to 5 and must stay distinct. They are declared out of numeric
     * order, so check all six before adding another.
     */
    public static final int PieceChecking = 2;
    
    public static final int PieceComplete = 1;
    
    /**
     * 65536 bytes is 64 KiB. WEBSEED_SPLIT, 10485760 bytes, is 10 MiB, exactly 160 such buffers.
     */
    public static final long WEBSEED_BUF = 65536L;
    
    public static final long WEBSEED_CONCURENT = 4L;
    
    public static final long WEBSEED_SPLIT = 10485760L;
    
    public static final long WEBSEED_URL_CONCURENT = 2L;
    
    public static final int PieceEmpty = 0;
    public static final int PiecePartial = 3;
    public static final int PieceUnpended = 5;
    public static final int PieceWriting = 4;
    
    /**
     * These status codes run from 0 to 4. The torrentStatus comment names them as its return
     * values.
     */
    public static final int StatusChecking = 3;
    public static final int StatusDownloading = 1;
    public static final int StatusPaused = 0;
    public static final int StatusQueued = 4;
    public static final int StatusSeeding = 2;
}

/*
 * Runs transfers between this JVM's client and Example started in a second JVM, both on
 * system-chosen loopback ports. Most tests share a random folder from the peer, add the magnet it
 * prints into a fresh folder, then exercise metadata, pieces, queueing, checks, file selection,
 * trackers, web seeds or storage. await polls each condition, and stop restores every global
 * setting the tests change and ends the peer.
 */
package lorviren;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Torrents between this client and the example in another JVM, on 127.0.0.1. */
public class TransferTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Process peer;
    String into;

    @Before public void start() {
        Lorviren.setBindAddr("127.0.0.1:0");
        assertTrue(Lorviren.error(), Lorviren.create());
    }

    @After public void stop() {
        Lorviren.close();
        Lorviren.setActiveCount(3);
        Lorviren.setDownloadRate(0);
        Lorviren.torrentStorageSet(null);
        Lorviren.setDefaultAnnouncesList("");
        if (peer != null) peer.destroy();
    }

    /**
     * a.bin gets size random bytes, seeded by size so that equal sizes give equal data. b.txt
     * holds the folder name, so its length is the name's length.
     */
    Path folder(String name, int size) throws IOException {
        Path dir = tmp.newFolder(name).toPath();
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        Files.write(dir.resolve("a.bin"), b);
        Files.write(dir.resolve("b.txt"), name.getBytes());
        return dir;
    }

    /**
     * The folder is its own data, so the new torrent should reach seeding without any download.
     */
    long seed(Path dir) throws Exception {
        long pieces = Lorviren.createMetainfo(dir.toString());
        for (long i = 0; i < pieces; i++) Lorviren.hashMetaInfo(i);
        long t = Lorviren.createTorrentFromMetaInfo();
        Lorviren.closeMetaInfo();
        Lorviren.startTorrent(t);
        await(() -> Lorviren.torrentStatus(t) == Lorviren.StatusSeeding);
        return t;
    }

    /**
     * Passes on this JVM's native library path and class path so the peer loads the same classes
     * and libgojni.
     */
    Process example(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("java", "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), "Example"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).start();
    }

    long fetchFromPeer(Path dir) throws Exception {
        peer = example("share", dir.toString());
        into = tmp.newFolder().toString();
        // readLine blocks until the peer prints its magnet with its x.pe address, so the peer is
        // already listening when the magnet is added.
        return Lorviren.addMagnet(into, new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms for at most 300 rounds, about 30 s. The final check still passes if
        // the condition turned true after the last round.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Test public void magnetDownloadsFromAPeer() throws Exception {
        long t = fetchFromPeer(folder("shared", 1 << 20));
        // Only the info is fetched here; the torrent stays paused until startTorrent.
        assertTrue(Lorviren.downloadMetadata(t));
        assertTrue(Lorviren.metaTorrent(t));
        assertEquals(Lorviren.StatusPaused, Lorviren.torrentStatus(t));
        assertEquals(2, Lorviren.torrentPiecesCompactCount(t, Lorviren.torrentPiecesCount(t) - 1));
        assertEquals(Lorviren.PieceEmpty, Lorviren.torrentPiecesCompact(t, 1));
        assertTrue(Lorviren.startTorrent(t));
        await(() -> Lorviren.torrentPeersCount(t) > 0);
        assertTrue(Lorviren.torrentPeers(t, 0).getAddr().startsWith("127.0.0.1:"));
        assertTrue(Lorviren.waitAll());
        assertEquals(Lorviren.StatusSeeding, Lorviren.torrentStatus(t));
        assertEquals(Lorviren.PieceComplete, Lorviren.torrentPiecesCompact(t, 1));
        // a.bin alone is 1 << 20 = 1048576 bytes, so both the torrent's and the client's
        // downloaded counts must reach it.
        assertTrue(Lorviren.torrentStats(t).getDownloaded() >= 1 << 20);
        assertTrue(Lorviren.stats().getDownloaded() >= 1 << 20);
    }

    @Test public void rateLimitHoldsADownload() throws Exception {
        // In bytes per second. The 4 << 20 = 4194304 bytes need about 42 s at this rate, so the
        // download is still running while it is measured.
        long limit = 100_000;
        Lorviren.setDownloadRate(limit);
        long t = fetchFromPeer(folder("slow", 4 << 20));
        Lorviren.startTorrent(t);
        await(() -> Lorviren.metaTorrent(t));
        long begin = System.nanoTime(), before = Lorviren.torrentStats(t).getDownloaded();
        Thread.sleep(3000);
        // Bytes gained times 1e9 over elapsed nanoseconds: 300000 bytes in 3.0e9 ns gives 100000
        // per second. The check allows up to twice the limit.
        long rate = (Lorviren.torrentStats(t).getDownloaded() - before) * 1_000_000_000L / (System.nanoTime() - begin);
        assertTrue("rate " + rate, rate > 0 && rate < 2 * limit);
    }

    @Test public void startedTorrentsBeyondActiveCountWait() throws Exception {
        // With one active slot, seeding first and then starting second leaves one of them queued.
        // Which one is not fixed, so both are checked.
        Lorviren.setActiveCount(1);
        long first = seed(folder("one", 1000)), second = Lorviren.addTorrentFromBytes(tmp.newFolder().toString(),
                Lorviren.createTorrentFile(folder("two", 1000).toString()));
        Lorviren.startTorrent(second);
        await(() -> Lorviren.torrentStatus(first) == Lorviren.StatusQueued || Lorviren.torrentStatus(second) == Lorviren.StatusQueued);
        long queued = Lorviren.torrentStatus(first) == Lorviren.StatusQueued ? first : second;
        assertFalse(Lorviren.torrentActive(queued));
        // first + second - queued is the index of the other torrent. Stopping it frees the slot,
        // so the queued one should become active.
        Lorviren.stopTorrent(first + second - queued);
        await(() -> Lorviren.torrentActive(queued));
    }

    @Test public void pauseAndResumeAll() throws Exception {
        long t = seed(folder("p", 1000));
        Lorviren.pause();
        assertTrue(Lorviren.paused());
        assertEquals(Lorviren.StatusPaused, Lorviren.torrentStatus(t));
        Lorviren.resume();
        assertFalse(Lorviren.paused());
        assertEquals(Lorviren.StatusSeeding, Lorviren.torrentStatus(t));
    }

    @Test public void checkFindsDamagedPieces() throws Exception {
        Path dir = folder("d", 1 << 20);
        long t = seed(dir);
        // Mode rw writes 100 zero bytes at offset 0 of a.bin, damaging the start of the data while
        // keeping its length.
        try (RandomAccessFile f = new RandomAccessFile(dir.resolve("a.bin").toFile(), "rw")) {
            f.write(new byte[100]);
        }
        Lorviren.checkTorrent(t);
        await(() -> !Lorviren.pendingCompleted(t) && Lorviren.torrentStatus(t) != Lorviren.StatusChecking);
        assertTrue(Lorviren.torrentBytesCompleted(t) < Lorviren.torrentBytesLength(t));
        // The count call comes before reading compact entries, as in magnetDownloadsFromAPeer.
        // Entry 0 covers the damaged bytes and must be partial.
        Lorviren.torrentPiecesCompactCount(t, Lorviren.torrentPiecesCount(t));
        assertEquals(Lorviren.PiecePartial, Lorviren.torrentPiecesCompact(t, 0));
    }

    @Test public void savedTorrentLoadsWithItsSelectionAndProgress() throws Exception {
        long t = fetchFromPeer(folder("half", 1 << 20));
        assertTrue(Lorviren.downloadMetadata(t));
        // Unchecks file 0, a.bin, so only b.txt is downloaded.
        Lorviren.torrentFilesCheck(t, 0, false);
        Lorviren.torrentInfoComment(t, "half of it");
        Lorviren.startTorrent(t);
        assertTrue(Lorviren.waitAll());
        byte[] saved = Lorviren.saveTorrent(t);
        // The peer is gone before loading, so the loaded torrent can only complete from the data
        // already in into.
        peer.destroy();
        File b = Lorviren.torrentFiles(t, 1);
        Lorviren.removeTorrent(t);
        long loaded = Lorviren.loadTorrent(into, saved);
        await(() -> Lorviren.pendingCompleted(loaded));
        // The saved bytes must carry the file selection, the name and the edited comment.
        assertFalse(Lorviren.torrentFiles(loaded, 0).getCheck());
        assertEquals(b, Lorviren.torrentFiles(loaded, 1));
        assertEquals("half", Lorviren.torrentName(loaded));
        assertEquals("half of it", Lorviren.torrentInfo(loaded).getComment());
    }

    @Test public void filesAreSelectedRenamedAndDeleted() throws Exception {
        Path dir = folder("files", 1 << 20);
        long t = seed(dir);
        assertEquals(2, Lorviren.torrentFilesCount(t));
        Lorviren.torrentFilesCheckAll(t, false);
        assertEquals(0, Lorviren.torrentPendingBytesLength(t));
        // Selects b.txt by pattern; its 5 bytes are the text files written by folder.
        Lorviren.torrentFilesCheckFilter(t, "*.txt", true);
        assertEquals("b.txt", Lorviren.torrentFiles(t, 1).getPath());
        assertTrue(Lorviren.torrentFiles(t, 1).getCheck() && !Lorviren.torrentFiles(t, 0).getCheck());
        assertEquals(5, Lorviren.torrentPendingBytesLength(t));
        assertTrue(Lorviren.torrentFileRename(t, 1, "c.txt"));
        assertEquals("files", Files.readString(dir.resolve("c.txt")));
        Lorviren.torrentFileDeleteUnselected(t);
        assertFalse(Files.exists(dir.resolve("a.bin")));
    }

    @Test public void trackersAreListedAddedAndRemoved() throws Exception {
        String closed = "http://127.0.0.1:1/announce", other = "http://127.0.0.1:2/announce";
        // Entries are separated by newlines. Port 1 on loopback has no tracker, so the announce
        // fails and the tracker's error text fills in.
        Lorviren.setDefaultAnnouncesList(closed + "\n");
        long t = seed(folder("tracked", 1000));
        assertEquals(1, Lorviren.torrentTrackersCount(t));
        assertEquals(closed, Lorviren.torrentTrackers(t, 0).getAddr());
        await(() -> !Lorviren.torrentTrackers(t, 0).getError().isEmpty());
        Lorviren.torrentTrackerAdd(t, other);
        // An added tracker goes after the existing one, at index 1.
        assertEquals(other, Lorviren.torrentTrackers(t, 1).getAddr());
        Lorviren.torrentTrackerRemove(t, closed);
        assertEquals(1, Lorviren.torrentTrackersCount(t));
    }

    @Test public void webSeedServesTheData() throws Exception {
        Path dir = folder("web", 1 << 20);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Serves files below the temporary root by request path, so a request for web/a.bin
            // reads the shared folder's file.
            byte[] b = Files.readAllBytes(tmp.getRoot().toPath().resolve(x.getRequestURI().getPath().substring(1)));
            // Splitting bytes=0-16383 on = and - gives bytes, 0 and 16383. The reply then carries
            // to - from + 1 = 16384 bytes with status 206.
            String[] range = x.getRequestHeaders().getFirst("Range").split("[=-]");
            int from = Integer.parseInt(range[1]), to = Integer.parseInt(range[2]);
            x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            x.sendResponseHeaders(206, to - from + 1);
            x.getResponseBody().write(b, from, to - from + 1);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String torrent = new String(Lorviren.createTorrentFile(dir.toString()), "ISO-8859-1");
        // Drops the closing e of the top dictionary, appends the 8-char key url-list with the URL
        // as a length-prefixed string, then closes the dictionary again.
        torrent = torrent.substring(0, torrent.length() - 1) + "8:url-list" + url.length() + ":" + url + "e";
        // The torrent goes into an empty folder with no peer running, so every byte has to come
        // from the web seed, as the downloaded count below confirms.
        long t = Lorviren.addTorrentFromBytes(tmp.newFolder().toString(), torrent.getBytes("ISO-8859-1"));
        Lorviren.startTorrent(t);
        assertTrue(Lorviren.waitAll());
        server.stop(0);
        assertEquals(url, Lorviren.torrentWebSeeds(t, 0).getUrl());
        assertEquals(Lorviren.torrentBytesLength(t), Lorviren.torrentWebSeeds(t, 0).getDownloaded());
    }

    @Test public void customStorageKeepsAndServesTheData() throws Exception {
        Map<String, byte[]> kept = new HashMap<>();
        // The storage is set between close and create so that the new client is made with it.
        Lorviren.close();
        Lorviren.torrentStorageSet(new FileStorageTorrent() {
            public long readFileAt(String root, String path, Buffer b, long off) throws Exception {
                byte[] f = kept.get(root + "/" + path);
                return b.write(f, (int) off, (int) Math.min(b.length(), f.length - off));
            }
            public long writeFileAt(String root, String path, byte[] p, long off) {
                // Grows the kept array to cover off + p.length, zero-filled, before copying, so
                // writes may arrive in any order; for example, 10 bytes at offset 100 into an
                // empty entry give a 110-byte array.
                byte[] f = kept.getOrDefault(root + "/" + path, new byte[0]);
                f = Arrays.copyOf(f, Math.max(f.length, (int) off + p.length));
                System.arraycopy(p, 0, f, (int) off, p.length);
                kept.put(root + "/" + path, f);
                return p.length;
            }
            public void rename(String root, String from, String to) {}
            public void remove(String root, String path) {}
        });
        assertTrue(Lorviren.create());
        Path dir = folder("kept", 1 << 20);
        long t = fetchFromPeer(dir);
        Lorviren.startTorrent(t);
        assertTrue(Lorviren.waitAll());
        assertArrayEquals(Files.readAllBytes(dir.resolve("a.bin")), kept.get(into + "/kept/a.bin"));
        peer.destroy();
        String out = tmp.newFolder().toString();
        // The sharing peer is gone, so the fetching Example can only get the data from this
        // client, which reads it back through readFileAt. Exit code 0 means its completion loop
        // ended.
        assertEquals(0, example("fetch", Lorviren.torrentMagnet(t) + "&x.pe=" + Lorviren.listenAddr(), out).waitFor());
        assertArrayEquals(Files.readAllBytes(dir.resolve("a.bin")), Files.readAllBytes(Paths.get(out, "kept", "a.bin")));
    }
}

package lorviren;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.Random;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class TransferTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Process peer;

    @Before public void start() {
        Lorviren.setBindAddr("127.0.0.1:0");
        assertTrue(Lorviren.error(), Lorviren.create());
    }

    @After public void stop() {
        Lorviren.close();
        Lorviren.setActiveCount(3);
        Lorviren.setDownloadRate(0);
        if (peer != null) peer.destroy();
    }

    Path folder(String name, int size) throws IOException {
        Path dir = tmp.newFolder(name).toPath();
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        Files.write(dir.resolve("a.bin"), b);
        Files.write(dir.resolve("b.txt"), name.getBytes());
        return dir;
    }

    long seed(Path dir) {
        long pieces = Lorviren.createMetainfo(dir.toString());
        for (long i = 0; i < pieces; i++) Lorviren.hashMetaInfo(i);
        long t = Lorviren.createTorrentFromMetaInfo();
        Lorviren.closeMetaInfo();
        Lorviren.startTorrent(t);
        return t;
    }

    /** The example shares dir from another JVM; this client adds its magnet. */
    long fetchFromPeer(Path dir) throws Exception {
        peer = new ProcessBuilder("java", "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp",
                System.getProperty("java.class.path"), "Example", "share", dir.toString()).start();
        String magnet = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
        return Lorviren.addMagnet(tmp.newFolder().toString(), magnet);
    }

    void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(what, done.getAsBoolean());
    }

    long[] groups(long t, long size) {
        long[] g = new long[(int) Lorviren.torrentPiecesCompactCount(t, size)];
        for (int i = 0; i < g.length; i++) g[i] = Lorviren.torrentPiecesCompact(t, i);
        return g;
    }

    @Test public void magnetDownloadsFromAPeer() throws Exception {
        Path dir = folder("shared", 1 << 20);
        long t = fetchFromPeer(dir);
        assertTrue(Lorviren.downloadMetadata(t));
        assertTrue(Lorviren.metaTorrent(t));
        assertEquals(Lorviren.StatusPaused, Lorviren.torrentStatus(t));
        long[] empty = new long[(int) Lorviren.torrentPiecesCompactCount(t, 4)];
        assertArrayEquals(empty, groups(t, 4));
        assertTrue(Lorviren.startTorrent(t));
        await("a peer", () -> Lorviren.torrentPeersCount(t) > 0);
        assertTrue(Lorviren.torrentPeers(t, 0).getAddr().startsWith("127.0.0.1:"));
        assertTrue(Lorviren.waitAll());
        assertEquals(Lorviren.StatusSeeding, Lorviren.torrentStatus(t));
        long[] complete = empty.clone();
        Arrays.fill(complete, Lorviren.PieceComplete);
        assertArrayEquals(complete, groups(t, 4));
        assertEquals(Lorviren.torrentBytesLength(t), Lorviren.torrentBytesCompleted(t));
        assertTrue(Lorviren.torrentStats(t).getDownloaded() >= 1 << 20);
        assertTrue(Lorviren.stats().getDownloaded() >= 1 << 20);
    }

    @Test public void rateLimitHoldsADownload() throws Exception {
        long limit = 100_000;
        Lorviren.setDownloadRate(limit);
        long t = fetchFromPeer(folder("slow", 4 << 20));
        Lorviren.startTorrent(t);
        await("metadata", () -> Lorviren.metaTorrent(t));
        long begin = System.nanoTime(), before = Lorviren.torrentStats(t).getDownloaded();
        Thread.sleep(3000);
        long rate = (Lorviren.torrentStats(t).getDownloaded() - before) * 1_000_000_000L / (System.nanoTime() - begin);
        assertTrue("rate " + rate, rate > 0 && rate < 2 * limit);
        Lorviren.setDownloadRate(0);
        assertTrue(Lorviren.waitAll());
    }

    @Test public void startedTorrentsBeyondActiveCountWait() throws Exception {
        Lorviren.setActiveCount(1);
        long first = seed(folder("one", 1000)), second = seed(folder("two", 1000));
        await("first seeds", () -> Lorviren.torrentStatus(first) == Lorviren.StatusSeeding);
        assertEquals(Lorviren.StatusQueued, Lorviren.torrentStatus(second));
        assertFalse(Lorviren.torrentActive(second));
        Lorviren.stopTorrent(first);
        await("second starts", () -> Lorviren.torrentStatus(second) == Lorviren.StatusSeeding);
        assertEquals(Lorviren.StatusPaused, Lorviren.torrentStatus(first));
    }

    @Test public void pauseAndResumeAll() throws Exception {
        long t = seed(folder("p", 1000));
        await("seeding", () -> Lorviren.torrentStatus(t) == Lorviren.StatusSeeding);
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
        await("seeding", () -> Lorviren.torrentStatus(t) == Lorviren.StatusSeeding);
        try (RandomAccessFile f = new RandomAccessFile(dir.resolve("a.bin").toFile(), "rw")) {
            f.write(new byte[100]);
        }
        Lorviren.checkTorrent(t);
        await("checked", () -> !Lorviren.pendingCompleted(t) && Lorviren.torrentStatus(t) != Lorviren.StatusChecking);
        assertTrue(Lorviren.torrentBytesCompleted(t) < Lorviren.torrentBytesLength(t));
        long g = Lorviren.torrentPiecesCount(t);

        assertEquals(Lorviren.PiecePartial, groups(t, g)[0]);
    }
}

/*
 * Builds torrents from a folder in several ways and checks that each way gives the same info hash.
 * Further tests add torrents from a URL and from a magnet, and edit a torrent's info. Each test
 * gets a fresh client on a system-chosen loopback port and a folder named data holding a.bin and
 * sub/b.bin. Torrents are added with that folder's parent as their root, so their data is found in
 * place. Making from metainfo follows the order createMetainfo, hashMetaInfo for each piece,
 * create, then closeMetaInfo.
 */
package lorviren;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class MakeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Path dir;

    @Before public void start() throws Exception {
        Lorviren.setBindAddr("127.0.0.1:0");
        assertTrue(Lorviren.error(), Lorviren.create());
        dir = tmp.newFolder("data").toPath();
        Files.createDirectories(dir.resolve("sub"));
        // Seed 1 gives the same bytes on every run; b.bin is the first 70000 bytes of a.bin.
        byte[] a = new byte[300000];
        new Random(1).nextBytes(a);
        Files.write(dir.resolve("a.bin"), a);
        Files.write(dir.resolve("sub/b.bin"), Arrays.copyOf(a, 70000));
    }

    @After public void stop() { Lorviren.close(); }

    @Test public void folderTorrentIsAddedOnceFromItsBytes() {
        byte[] torrent = Lorviren.createTorrentFile(dir.toString());
        long added = Lorviren.addTorrentFromBytes(tmp.getRoot().toString(), torrent);
        assertTrue(Lorviren.error(), added >= 0);
        // The same bytes give the same hash, so a second add returns -1 and sets the error text.
        assertEquals(-1, Lorviren.addTorrentFromBytes(tmp.getRoot().toString(), torrent));
        assertEquals("Already exists", Lorviren.error());
        String hash = Lorviren.torrentHash(added);
        assertEquals("data", Lorviren.torrentName(added));
        // Removing the first copy empties the list, so the metainfo path can add the same hash
        // again.
        Lorviren.removeTorrent(added);
        assertEquals(0, Lorviren.count());

        long pieces = Lorviren.createMetainfo(dir.toString());
        for (long i = 0; i < pieces; i++) assertTrue(Lorviren.hashMetaInfo(i));
        long made = Lorviren.createTorrentFromMetaInfo();
        Lorviren.closeMetaInfo();
        assertEquals(hash, Lorviren.torrentHash(made));
        assertEquals("data", Lorviren.torrentName(made));
        assertEquals(1, Lorviren.count());
        // After closeMetaInfo, hashing returns false.
        assertFalse(Lorviren.hashMetaInfo(0));
    }

    @Test public void builderHashesLikeTheFolderItReads() throws Exception {
        long folder = Lorviren.addTorrentFromBytes(tmp.getRoot().toString(), Lorviren.createTorrentFile(dir.toString()));
        String[] names = {"a.bin", "sub/b.bin"};
        // Lists the same two files under the same name, so the builder must yield the folder's
        // hash. root reports the folder's parent, while reads go straight to dir.
        MetainfoBuilder builder = new MetainfoBuilder() {
            public long filesCount() { return names.length; }
            public long filesLength(long i) { return dir.resolve(names[(int) i]).toFile().length(); }
            public String filesName(long i) { return names[(int) i]; }
            public String name() { return "data"; }
            public String root() { return tmp.getRoot().toString(); }
            public long readFileAt(String name, Buffer buffer, long offset) throws Exception {
                try (RandomAccessFile f = new RandomAccessFile(dir.resolve(name).toFile(), "r")) {
                    // At most 1000 bytes go into the buffer per call, so pieces of a 300000-byte
                    // file take many calls at rising offsets. buffer.write reports how many bytes
                    // it took.
                    byte[] b = new byte[(int) Math.min(buffer.length(), 1000)];
                    f.seek(offset);
                    return buffer.write(b, 0, f.read(b));
                }
            }
        };
        long pieces = Lorviren.createMetainfoBuilder(builder);
        for (long i = 0; i < pieces; i++) assertTrue(Lorviren.hashMetaInfo(i));
        byte[] torrent = Lorviren.createTorrentFileFromMetaInfo();
        Lorviren.closeMetaInfo();
        String hash = Lorviren.torrentHash(folder);
        // The folder torrent is removed first, because adding an equal hash would fail with
        // Already exists.
        Lorviren.removeTorrent(folder);
        assertEquals(hash, Lorviren.torrentHash(Lorviren.addTorrentFromBytes(tmp.getRoot().toString(), torrent)));
    }

    @Test public void addsFromUrlAndMagnet() throws Exception {
        byte[] torrent = Lorviren.createTorrentFile(dir.toString());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the torrent bytes at /t; any other path, such as /missing, gets the server's 404,
        // which addTorrentFromURL reports as -1 with an error.
        server.createContext("/t", x -> { x.sendResponseHeaders(200, torrent.length); x.getResponseBody().write(torrent); x.close(); });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(-1, Lorviren.addTorrentFromURL(tmp.getRoot().toString(), base + "/missing"));
            assertNotEquals("", Lorviren.error());
            long fromUrl = Lorviren.addTorrentFromURL(tmp.getRoot().toString(), base + "/t");
            assertTrue(Lorviren.error(), fromUrl >= 0);
            // A torrent fetched as a .torrent file has its info at once, while a magnet carrying
            // only the hash does not.
            assertTrue(Lorviren.metaTorrent(fromUrl));
            String hash = Lorviren.torrentHash(fromUrl);
            Lorviren.removeTorrent(fromUrl);
            long magnet = Lorviren.addMagnet(tmp.getRoot().toString(), "magnet:?xt=urn:btih:" + hash);
            assertEquals(hash, Lorviren.torrentHash(magnet));
            assertFalse(Lorviren.metaTorrent(magnet));
            // zz is not a valid info hash, so the magnet is refused.
            assertEquals(-1, Lorviren.addMagnet(tmp.getRoot().toString(), "magnet:?xt=urn:btih:zz"));
            assertNotEquals("", Lorviren.error());
        } finally {
            server.stop(0);
        }
    }

    @Test public void infoChangesShowEverywhere() throws Exception {
        Path file = tmp.getRoot().toPath().resolve("data.torrent");
        Files.write(file, Lorviren.createTorrentFile(dir.toString()));
        long i = Lorviren.addTorrent(file.toString());
        assertEquals("lorviren 1.0", Lorviren.torrentInfo(i).getCreator());
        Lorviren.torrentInfoComment(i, "a comment");
        Lorviren.torrentInfoCreator(i, "me");
        InfoTorrent info = Lorviren.torrentInfo(i);
        assertEquals("a comment", info.getComment());
        assertEquals("me", info.getCreator());
        String torrent = new String(Lorviren.getTorrent(i), StandardCharsets.ISO_8859_1);
        // The bytes are read as ISO-8859-1 so that each byte maps to one char. Bencode prefixes
        // each string with its length: 7 for comment, 9 for a comment, 10 for created by and 2 for
        // me.
        assertTrue(torrent, torrent.contains("7:comment9:a comment") && torrent.contains("10:created by2:me"));
        Lorviren.torrentSetName(i, "other");
        assertEquals("other", Lorviren.torrentName(i));
        assertTrue(Lorviren.torrentMagnet(i).contains("dn=other"));
        // The rename moves the data on disk: moved/sub/b.bin appears beside where data was, and
        // data is gone.
        assertTrue(Lorviren.torrentRename(i, "moved"));
        assertEquals("moved", Lorviren.torrentName(i));
        assertTrue(Files.exists(tmp.getRoot().toPath().resolve("moved/sub/b.bin")));
        assertFalse(Files.exists(dir));
    }
}

/*
 * Checks the client's global settings, its create and close cycle and the native value types. Each
 * test ends with the client closed and the bind address set back to the port 6881 form.
 */
package lorviren;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;

public class ClientTest {
    @After public void close() { Lorviren.close(); Lorviren.setBindAddr(":6881"); }

    @Test public void settingsReachTheClientAndItsPort() throws Exception {
        assertEquals(3, Lorviren.getActiveCount());
        assertEquals("-LV0100-", Lorviren.getBep20());
        assertEquals("lorviren 1.0", Lorviren.getVersion());
        Lorviren.setBindAddr("127.0.0.1:0");
        assertTrue(Lorviren.error(), Lorviren.create());
        assertEquals("", Lorviren.error());
        String addr = Lorviren.listenAddr();
        assertTrue(addr, addr.matches("127\\.0\\.0\\.1:[1-9][0-9]*"));
        assertEquals(1, Lorviren.portCount());
        assertTrue(Lorviren.portCheck());
        Lorviren.close();
        // Once the client is closed, port calls have no client and must throw.
        try {
            Lorviren.portCheck();
            fail("portCheck without a client");
        } catch (Exception expected) {
        }
    }

    @Test public void aBindAddrInUseFailsCreate() throws Exception {
        // The socket holds a loopback port for the whole block, so create on that port must fail
        // and leave a non-empty error text.
        try (ServerSocket taken = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Lorviren.setBindAddr("127.0.0.1:" + taken.getLocalPort());
            assertFalse(Lorviren.create());
            assertNotEquals("", Lorviren.error());
        }
    }

    @Test public void valueTypesKeepTheirFieldsNatively() throws Exception {
        File a = new File(), b = new File();
        a.setPath("a");
        a.setLength(5);
        a.setCheck(true);
        assertEquals("a", a.getPath());
        assertNotEquals(a, b);
        b.setPath("a");
        b.setLength(5);
        b.setCheck(true);
        assertEquals(a, b);
        // A new Buffer takes none of the 8 bytes offered, and reading an empty BodyReader fails
        // with EOF.
        assertEquals(0, new Buffer().write(new byte[8], 0, 8));
        try {
            new BodyReader().read(new byte[1]);
            fail("read without a body");
        } catch (Exception e) {
            assertEquals("EOF", e.getMessage());
        }
    }
}

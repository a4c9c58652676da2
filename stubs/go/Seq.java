// Stand-in for gomobile's Java runtime class go.Seq, which no registry here serves: only the members
// that the lorviren classes call. Native objects live in a refnum table in libgojni; a proxy holds one
// reference, given back when the proxy is collected.
package go;

import java.lang.ref.Cleaner;

public final class Seq {
    static { System.loadLibrary("gojni"); }

    private static final Cleaner cleaner = Cleaner.create();

    private Seq() {}

    public static void touch() {}

    public interface Proxy { int incRefnum(); }

    public static void trackGoRef(int refnum, Proxy proxy) { cleaner.register(proxy, () -> destroyRef(refnum)); }

    public static void incGoRef(int refnum, Proxy proxy) { incRef(refnum); }

    private static native void incRef(int refnum);

    private static native void destroyRef(int refnum);
}

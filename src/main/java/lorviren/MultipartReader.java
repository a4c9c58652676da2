package lorviren;

import go.Seq;

import java.util.Arrays;

/** MultipartReader reads multipart data
 */
public final class MultipartReader implements Seq.Proxy {
    static { Lorviren.touch(); }
    /**
     * Handle of the native reader that read() acts on.
     */
    private final int refnum;
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    /**
     * Wraps an existing native reader by handle and registers this proxy for it.
     */
    MultipartReader(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
/**
     * Constructor for struct with zero fields
     */
    public MultipartReader() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();
    
    // Reads data into b and returns how many bytes have been read
    public native long read(byte[] b) throws Exception;
    /**
     * There are no fields to compare, so any two MultipartReader instances are equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MultipartReader)) {
            return false;
        }
        return true;
    }
    /**
     * The hash is constant, keeping it consistent with equals.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MultipartReader").append("{");
        return b.append("}").toString();
    }
}

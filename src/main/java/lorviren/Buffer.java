package lorviren;

import go.Seq;

import java.util.Arrays;

/**
 * Buffer for reading files
 */
public final class Buffer implements Seq.Proxy {
    static { Lorviren.touch(); }
    /**
     * Handle of the native buffer. incRefnum adds a native reference and returns this same handle.
     */
    private final int refnum;
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    Buffer(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
/**
     * Constructor for struct with zero fields
     */
    public Buffer() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    /**
     * Allocates a native buffer and returns its handle, which the public constructor stores in
     * refnum.
     */
    private static native int __New();
    
    // Length return buffer data length
    public native long length();
    // Write copy data holded at b into internal buffer, returns how many bytes has been
    // written
    public native long write(byte[] b, long off, long len) throws Exception;
    /**
     * No fields are compared, so every Buffer equals every other Buffer.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Buffer)) {
            return false;
        }
        return true;
    }
    /**
     * The hash is constant to match equals, so all buffers land in one hash bucket.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Buffer").append("{");
        return b.append("}").toString();
    }
}

package lorviren;

import go.Seq;

import java.util.Arrays;

/** BodyReader reads raw body.
 */
public final class BodyReader implements Seq.Proxy {
    static { Lorviren.touch(); }
    /**
     * Handle of the native object this proxy stands for; every native method on this instance acts
     * on that object.
     */
    private final int refnum;
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    /**
     * Wraps an existing native object by handle instead of allocating a new one; trackGoRef ties
     * that object to this proxy.
     */
    BodyReader(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
/**
     * Constructor for struct with zero fields
     */
    public BodyReader() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();
    
    // Reads data into b and returns how many bytes have been read
    public native long read(byte[] b) throws Exception;
    /**
     * There are no fields to compare, so any two BodyReader instances are equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof BodyReader)) {
            return false;
        }
        return true;
    }
    /**
     * The hash is constant so it stays consistent with equals.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BodyReader").append("{");
        return b.append("}").toString();
    }
}

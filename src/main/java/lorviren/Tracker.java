/*
 * Wraps one native tracker record, holding an announce address, its last error, the next announce
 * time and the seeder and leecher counts, behind Java accessors that each call into the native
 * side. Both constructors register the proxy with Seq, whose cleaner destroys the native reference
 * once the proxy is collected. Equality, hash and text read the current native field values on
 * every call, so they follow any setter called since.
 */
package lorviren;

import go.Seq;

import java.util.Arrays;

/**
 * Torrent Tracker
 */
public final class Tracker implements Seq.Proxy {
    static { Lorviren.touch(); }
    /**
     * Key of the native object in the refnum table; being final, it ties this proxy to one native
     * record for its whole life.
     */
    private final int refnum;
    /**
     * Adds one native reference for the same refnum through Seq.incGoRef and returns the refnum
     * unchanged.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    /**
     * Wraps a native object that already exists under refnum instead of creating one.
     */
    Tracker(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    /**
     * __New creates a fresh native tracker and returns its refnum.
     */
    public Tracker() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();
    
    // Tracker announce url
    public final native String getAddr();
    // Tracker announce url
    public final native void setAddr(String v);
    
    // Last announce error, or empty
    public final native String getError();
    // Last announce error, or empty
    public final native void setError(String v);
    
    // NextAnnounce time of the next announce
    public final native long getNextAnnounce();
    // NextAnnounce time of the next announce
    public final native void setNextAnnounce(long v);
    
    // Seeders the tracker reports
    public final native long getSeeders();
    // Seeders the tracker reports
    public final native void setSeeders(long v);
    
    // Leechers the tracker reports
    public final native long getLeechers();
    // Leechers the tracker reports
    public final native void setLeechers(long v);
    
    /**
     * Two strings match when both are null or both are equal. Numbers are compared by value, and
     * hashCode hashes the same five values so equal proxies hash alike.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Tracker)) {
            return false;
        }
        Tracker proxy = (Tracker) o;
        String Addr1 = getAddr();
        String Addr2 = proxy.getAddr();
        if (Addr1 == null) {
            if (Addr2 != null)
                return false;
        } else if (!Addr1.equals(Addr2))
            return false;
        String Error1 = getError();
        String Error2 = proxy.getError();
        if (Error1 == null) {
            if (Error2 != null)
                return false;
        } else if (!Error1.equals(Error2))
            return false;
        if (getNextAnnounce() != proxy.getNextAnnounce())
            return false;
        if (getSeeders() != proxy.getSeeders())
            return false;
        if (getLeechers() != proxy.getLeechers())
            return false;
        return true;
    }
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getAddr(), getError(), getNextAnnounce(), getSeeders(), getLeechers()});
    }
    /**
     * Every field is followed by a comma, the last one too, giving for example
     * Tracker{Addr:u,Error:,NextAnnounce:0,Seeders:0,Leechers:0,}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Tracker").append("{");
        b.append("Addr:").append(getAddr()).append(",");
        b.append("Error:").append(getError()).append(",");
        b.append("NextAnnounce:").append(getNextAnnounce()).append(",");
        b.append("Seeders:").append(getSeeders()).append(",");
        b.append("Leechers:").append(getLeechers()).append(",");
        return b.append("}").toString();
    }
}

/*
 * Holds one native web seed record, its URL and the bytes fetched from it, behind accessors that
 * each call into the native side. Construction, reference counting and cleanup go through Seq as
 * for the other proxies. Equality, hash and text are built from the native values as they are at
 * the moment of the call.
 */
package lorviren;

import go.Seq;

import java.util.Arrays;

/**
 * Torrent web seed
 */
public final class WebSeedUrl implements Seq.Proxy {
    static { Lorviren.touch(); }
    private final int refnum;
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    /**
     * Wraps an existing native object by refnum; the public constructor makes a new one with
     * __New.
     */
    WebSeedUrl(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    public WebSeedUrl() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();
    
    // Url of the web seed
    public final native String getUrl();
    // Url of the web seed
    public final native void setUrl(String v);
    
    // Bytes downloaded from the web seed
    public final native long getDownloaded();
    // Bytes downloaded from the web seed
    public final native void setDownloaded(long v);
    
    /**
     * Equal when the URLs are both null or equal and the downloaded counts match; hashCode hashes
     * the same two values.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof WebSeedUrl)) {
            return false;
        }
        WebSeedUrl proxy = (WebSeedUrl) o;
        String Url1 = getUrl();
        String Url2 = proxy.getUrl();
        if (Url1 == null) {
            if (Url2 != null)
                return false;
        } else if (!Url1.equals(Url2))
            return false;
        if (getDownloaded() != proxy.getDownloaded())
            return false;
        return true;
    }
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getUrl(), getDownloaded()});
    }
    /**
     * The trailing comma after the last field is kept, as in WebSeedUrl{Url:u,Downloaded:0,}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("WebSeedUrl").append("{");
        b.append("Url:").append(getUrl()).append(",");
        b.append("Downloaded:").append(getDownloaded()).append(",");
        return b.append("}").toString();
    }
}

import lorviren.Lorviren;

/**
 * share DIR: makes a torrent of DIR, seeds it and prints its magnet, with this peer's address, until Enter.
 * fetch MAGNET DIR: downloads the magnet into DIR, printing progress, and ends when the data is complete.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Lorviren.setBindAddr("127.0.0.1:0");
        if (!Lorviren.create()) throw new Exception(Lorviren.error());
        if (args[0].equals("share")) {
            long pieces = Lorviren.createMetainfo(args[1]);
            // Every piece must be hashed before createTorrentFromMetaInfo builds the torrent.
            for (long i = 0; i < pieces; i++) Lorviren.hashMetaInfo(i);
            long t = Lorviren.createTorrentFromMetaInfo();
            Lorviren.closeMetaInfo();
            Lorviren.startTorrent(t);
            // The x.pe parameter carries this peer's address, so a fetcher can connect without any
            // tracker.
            System.out.println(Lorviren.torrentMagnet(t) + "&x.pe=" + Lorviren.listenAddr());
            System.in.read();
        } else {
            // The arguments are MAGNET then DIR, but addMagnet takes the folder first.
            long t = Lorviren.addMagnet(args[2], args[1]);
            Lorviren.startTorrent(t);
            while (!Lorviren.pendingCompleted(t)) {
                System.out.println(Lorviren.torrentBytesCompleted(t) + " of " + Lorviren.torrentBytesLength(t) + " bytes");
                Thread.sleep(1000);
            }
            System.out.println("done: " + Lorviren.torrentName(t));
        }
        Lorviren.close();
    }
}

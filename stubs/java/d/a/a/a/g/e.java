// Stand-in for commons-net's reply code helper (org.apache.commons.net.ftp.FTPReply) under the name
// and one-letter member name MapIndex and MapDownloader call; it hands on to commons-net.
package d.a.a.a.g;

import org.apache.commons.net.ftp.FTPReply;

public class e {

    /** isPositiveCompletion */
    public static boolean a(int reply) {
        return FTPReply.isPositiveCompletion(reply);
    }
}

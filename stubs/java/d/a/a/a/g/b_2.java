// Stand-in for commons-net's FTP client (org.apache.commons.net.ftp.FTPClient) under the name and
// one-letter member names MapIndex, MapDownloader and FtpServer call; it hands on to commons-net.
package d.a.a.a.g;

import org.apache.commons.net.ftp.FTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class b_2 {
    private final FTPClient client = new FTPClient();

    /** connect */
    public void f(String host, int port) throws IOException {
        client.connect(host, port);
    }

    /** getReplyCode */
    public int H() {
        return client.getReplyCode();
    }

    /** login */
    public boolean o0(String user, String password) throws IOException {
        return client.login(user, password);
    }

    /** setFileType */
    public boolean x0(int fileType) throws IOException {
        return client.setFileType(fileType);
    }

    /** setFileTransferMode */
    public boolean w0(int mode) throws IOException {
        return client.setFileTransferMode(mode);
    }

    /** enterLocalPassiveMode */
    public void e0() {
        client.enterLocalPassiveMode();
    }

    /** retrieveFile */
    public boolean s0(String remote, OutputStream local) throws IOException {
        return client.retrieveFile(remote, local);
    }

    /** retrieveFileStream */
    public InputStream t0(String remote) throws IOException {
        return client.retrieveFileStream(remote);
    }

    /** completePendingCommand */
    public boolean d0() throws IOException {
        return client.completePendingCommand();
    }

    /** logout */
    public boolean p0() throws IOException {
        return client.logout();
    }

    /** isConnected */
    public boolean n() {
        return client.isConnected();
    }

    /** disconnect */
    public void g() throws IOException {
        client.disconnect();
    }

    /** setAutodetectUTF8 */
    public void u0(boolean autodetect) {
        client.setAutodetectUTF8(autodetect);
    }

    /** setControlEncoding */
    public void V(String encoding) {
        client.setControlEncoding(encoding);
    }
}

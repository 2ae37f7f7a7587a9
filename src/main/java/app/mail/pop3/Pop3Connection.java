/*
 * Reads and writes POP3 text lines over a plain or TLS socket, or reads a local file in place of a
 * server when fileName is set. open chooses the source and must run first. readLine and readUntil
 * read from whichever source is active, send writes only to a socket, rewind restarts the file,
 * and close releases the active source.
 */
package app.mail.pop3;

import app.cache.model.AppException;
import app.cache.util.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Pop3Connection {
	private BufferedReader reader;
	private DataOutputStream writer;

	private String fileName;
	/**
	 * Non-null means file mode; readLine, send, rewind, close and isFileOpen all branch on it.
	 */
	BufferedReader fileReader = null;

	private Socket socket;


	public Pop3Connection() {
	}


	public void setSecure(boolean connectionSecure) {
	}


	public void close() throws IOException {
		if (fileReader != null) {
			fileReader.close();
			DebugLog.log(this, "File closed");
		} else {
			DebugLog.logMessage("closing...");
			// Requires a prior socket open, because reader, writer and socket are assigned only
			// there.
			reader.close();
			writer.close();
			socket.close();
			DebugLog.log(this, "Connection closed");
		}
	}


	public boolean isFileOpen() {
		return (fileReader != null);
	}


	public void open(String serverName, int port, int timeout, boolean connectionSecure) throws AppException, IOException {
		InetSocketAddress address;
		if (fileName == null) {
			DebugLog.log(this, "connecting...");
			if (connectionSecure) {
				SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				SSLSocket sslSocket = (SSLSocket) factory.createSocket();
				SSLParameters sslParameters = sslSocket.getSSLParameters();
				// The HTTPS algorithm makes the TLS handshake check the server certificate against
				// serverName.
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(sslParameters);
				socket = sslSocket;
			} else {
				socket = new Socket();
			}
			address = new InetSocketAddress(serverName, port);
			// timeout is in milliseconds and bounds only connecting; no read timeout is set, so
			// readLine can block.
			socket.connect(address, timeout);

			InputStream in = socket.getInputStream();
			if (in == null) { throw new AppException("Could not get InputStream"); }
			// Decodes server bytes with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(in), 8192);
			if(reader == null) { throw new AppException("Could not create BufferedReader"); }
			OutputStream out = socket.getOutputStream();
			if (out == null) { throw new AppException("Could not get OutputStream"); }
			writer = new DataOutputStream(out);
			if(writer == null) { throw new AppException("Could not create DataOutputStream"); }

			DebugLog.logMessage("Connected to " + address.getAddress().toString());
		} else {
			DebugLog.log(this, "Opening file " +fileName);
			fileReader = new BufferedReader(new FileReader(fileName));
		}

	}


	/**
	 * End of input yields null.
	 */
	public String readLine() throws IOException {
		if (fileReader == null) {
			return reader.readLine();
		} else {
			return fileReader.readLine();
		}

	}


	/**
	 * Returns the first line starting with start and discards the lines before it. Throws at end of
	 * input.
	 */
	public String readUntil(String start) throws IOException {
		String response = readLine();
		while ((response != null) && !response.startsWith(start)) response = readLine();
		if (response == null) throw new IOException("Connection closed");
		return response;
	}


	public void rewind() throws IOException {
		if (fileReader != null) {
			fileReader.close();
			// BufferedReader cannot seek back, so the file is reopened; Pop3Fetcher uses this to
			// read the same message a second time.
			fileReader = new BufferedReader(new FileReader(fileName));
		}

	}


	public void send(String text) throws IOException {
		// In file mode commands are dropped and no reply follows; Pop3Fetcher skips the matching
		// reads there.
		if (fileReader == null) writer.writeBytes(text);
	}


}

package com.velnefen.velnefen.map;

import app.cache.model.Settings;

import org.apache.commons.net.ftp.FTPClient;

import java.net.URI;
import java.util.ArrayList;

/**
 * An FTP server offering the offline maps. The list comes from the "mapservers" setting: one or
 * more addresses such as ftp://user:password@host:port/folder, separated by spaces or commas.
 */
public class FtpServer {

    /** Server in use; MapIndex and MapDownloader fall back to servers[0] while it is null. */
    static FtpServer current;
    static FtpServer[] servers = new FtpServer[0];

    String host;
    int port;
    String user;
    String password;
    /** Folder on the server that holds index.txt and the map folders, "" for the top. */
    String workingDir;

    /**
     * Reads the server list from the settings; entries that are no ftp address are left out.
     */
    static void load(Settings settings) {
        ArrayList<FtpServer> list = new ArrayList<>();
        for (String entry : settings.getStringPref("mapservers").split("[\\s,]+")) {
            try {
                URI uri = new URI(entry);
                if (!"ftp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) continue;
                FtpServer server = new FtpServer();
                server.host = uri.getHost();
                server.port = uri.getPort() > 0 ? uri.getPort() : 21;
                String userInfo = uri.getUserInfo();
                // Without credentials the anonymous login is used.
                if (userInfo == null) {
                    server.user = "anonymous";
                    server.password = "";
                } else {
                    int colon = userInfo.indexOf(':');
                    server.user = colon < 0 ? userInfo : userInfo.substring(0, colon);
                    server.password = colon < 0 ? "" : userInfo.substring(colon + 1);
                }
                String path = uri.getPath() == null ? "" : uri.getPath();
                server.workingDir = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
                list.add(server);
            } catch (Exception ignored) {
            }
        }
        servers = list.toArray(new FtpServer[0]);
        current = null;
    }

    /**
     * Creates the FTP client; the caller connects it to current's host and port.
     */
    static FTPClient connect() {
        return new FTPClient();
    }
}

/*
 * Serves a card folder over FTP on port 21 and a small HTTP API on port 80 at
 * CommonUtilities.DEVICE_IP; start brings both up and stop shuts them down. The public fields hold
 * the settings: the info handler reads them and the CGI handler writes them by reflection, keyed
 * by SETTINGS. reboot takes the version from a matching firmware file at the card's root and
 * deletes that file, and format deletes every file under SD but keeps the folders. The live path
 * sends the newest file in SD/NORMAL, and the firmware path reports the highest version in
 * firmwareFolder.
 */
package standin;

import app.teldato.dvrcube.CommonUtilities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the Wi-Fi dash camera (a device) and for its maker's firmware server, on
 * CommonUtilities.DEVICE_IP (127.0.0.1 in tests). The camera serves its memory card folder over
 * FTP on port 21 and its settings, files and live clip over HTTP on port 80; the firmware server
 * shares that HTTP server under the path of CommonUtilities.FIRMWARE_URL_DOWNLOAD.
 */
public class CameraStandIn {

    static final String[] SETTINGS = {"rec_enable", "resolution", "acc_degree", "delay_poweroff_time", "datetime", "wifikey"};
    static final Pattern FIRMWARE = Pattern.compile("Sekurus-Firmware-V([0-9.]+)\\.bin");

    public volatile String version = "123";
    public volatile String rec_enable = "1";
    public volatile String resolution = "1";
    public volatile String acc_degree = "3";
    public volatile String delay_poweroff_time = "0";
    public volatile String datetime = "20240101_120000";
    public volatile String wifikey = "12345678";
    /** How many times reboot was asked for. */
    public volatile int reboots;
    /** The firmware server's files; by default the card's path with "-firmware" added. */
    public File firmwareFolder;

    private File card;
    private FtpServer ftp;
    private HttpServer http;

    public void start(File card) throws Exception {
        this.card = card;
        for (String d : new String[]{"NORMAL", "EVENT", "MANUAL", "THUMB"}) {
            new File(card, "SD/" + d).mkdirs();
        }
        if (firmwareFolder == null) {
            firmwareFolder = new File(card.getAbsolutePath() + "-firmware");
        }
        firmwareFolder.mkdirs();

        FtpServerFactory f = new FtpServerFactory();
        ListenerFactory l = new ListenerFactory();
        l.setServerAddress(CommonUtilities.DEVICE_IP);
        l.setPort(21);
        f.addListener("default", l.createListener());
        BaseUser u = new BaseUser();
        u.setName(CommonUtilities.USERNAME);
        u.setPassword(CommonUtilities.PASSWORD);
        u.setHomeDirectory(card.getAbsolutePath());
        u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        f.getUserManager().save(u);
        ftp = f.createServer();
        ftp.start();

        http = HttpServer.create(new InetSocketAddress(CommonUtilities.DEVICE_IP, 80), 0);
        http.createContext(path(CommonUtilities.mPathInfo), new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                send(x, 200, info());
            }
        });
        http.createContext(path(CommonUtilities.mPathCGI), new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String q = x.getRequestURI().getQuery();
                int eq = q == null ? -1 : q.indexOf('=');
                if (eq < 0 || !set(q.substring(0, eq), q.substring(eq + 1))) {
                    send(x, 404, "ERROR");
                } else {
                    send(x, 200, "OK");
                }
            }
        });
        http.createContext(path(CommonUtilities.mPathFormatCGI), new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                format(new File(CameraStandIn.this.card, "SD"));
                send(x, 200, "OK");
            }
        });
        http.createContext(path(CommonUtilities.mPathRebootCGI), new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                reboot();
                send(x, 200, "OK");
            }
        });
        http.createContext("/SD/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                sendFile(x, new File(CameraStandIn.this.card, x.getRequestURI().getPath()));
            }
        });
        http.createContext(path(CommonUtilities.mPath), new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                sendFile(x, newest(new File(CameraStandIn.this.card, "SD/NORMAL")));
            }
        });
        http.createContext(path(CommonUtilities.FIRMWARE_URL_DOWNLOAD), new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String p = x.getRequestURI().getPath();
                if (p.equals(path(CommonUtilities.FIRMWARE_URL))) {
                    String v = latestFirmware();
                    send(x, v == null ? 404 : 200, v == null ? "Not Found" : "{\"firmware\":{\"version\":\"" + v + "\"}}");
                    return;
                }
                String name = p.substring(path(CommonUtilities.FIRMWARE_URL_DOWNLOAD).length());
                sendFile(x, FIRMWARE.matcher(name).matches() ? new File(firmwareFolder, name) : null);
            }
        });
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (ftp != null) {
            ftp.stop();
            ftp = null;
        }
    }

    String info() {
        StringBuilder sb = new StringBuilder("<RESULT><DEVINFO><VERSION>" + esc(version) + "</VERSION></DEVINFO><SETTING>");
        try {
            for (String k : SETTINGS) {
                sb.append("<" + k + ">" + esc((String) getClass().getField(k).get(this)) + "</" + k + ">");
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return sb.append("</SETTING></RESULT>").toString();
    }

    /** Sets one of SETTINGS; false for any other key. */
    boolean set(String key, String value) throws IOException {
        try {
            if (!Arrays.asList(SETTINGS).contains(key)) {
                return false;
            }
            getClass().getField(key).set(this, value);
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    void reboot() {
        reboots++;
        File[] files = card.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = FIRMWARE.matcher(f.getName());
            if (f.isFile() && m.matches()) {
                version = m.group(1).replace(".", "");
                f.delete();
            }
        }
    }

    static void format(File dir) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                format(f);
            } else {
                f.delete();
            }
        }
    }

    static File newest(File dir) {
        File best = null;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile() && (best == null || f.lastModified() > best.lastModified()
                    || f.lastModified() == best.lastModified() && f.getName().compareTo(best.getName()) > 0)) {
                best = f;
            }
        }
        return best;
    }

    /** The highest x.y.z among the firmware folder's files, compared part by part as numbers. */
    String latestFirmware() {
        String best = null;
        String[] names = firmwareFolder.list();
        for (String n : names == null ? new String[0] : names) {
            Matcher m = FIRMWARE.matcher(n);
            if (m.matches() && (best == null || compare(m.group(1), best) > 0)) {
                best = m.group(1);
            }
        }
        return best;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    static String path(String url) {
        return URI.create(url).getPath();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange x, int code, String body) throws IOException {
        send(x, code, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    static void sendFile(HttpExchange x, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(x, 404, "Not Found");
        } else {
            send(x, 200, Files.readAllBytes(f.toPath()));
        }
    }

    /** Runs the stand-in on the card folder args[0] until killed; start the JVM with -Ddvrcube.camera.host=127.0.0.1 -Ddvrcube.firmware.host=127.0.0.1. */
    public static void main(String[] args) throws Exception {
        new CameraStandIn().start(new File(args[0]));
        Thread.sleep(Long.MAX_VALUE);
    }
}

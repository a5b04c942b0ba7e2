/*
 * Every instance and screen drives the one static FTPClient, so only one camera session exists at
 * a time. Callers connect, use mFTPClient directly or through the helpers, and then call
 * ftpDisconnect.
 */
package app.teldato.dvrcube;

import android.content.Context;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/** FTP session with the camera's card, shared by every screen through the static client. */
public class FtpConnection {

    public static FTPClient mFTPClient = new FTPClient();
    Context context;

    public FtpConnection(Context context) {
        this.context = context;
    }

    public boolean ftpConnect(String host, String username, String password, int port) {
        try {
            mFTPClient.setConnectTimeout(CommonUtilities.DEVICE_TIMEOUT);
            mFTPClient.connect(host, port);
            // If login is refused, false is returned and the socket opened by connect stays open.
            if (mFTPClient.login(username, password)) {
                // Set only after a successful login. Binary type keeps clip and firmware bytes
                // unchanged.
                mFTPClient.enterLocalPassiveMode();
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                return true;
            }
        } catch (Exception e) {
            Log.d("FtpConnection", "connect failed: " + e);
        }
        return false;
    }

    public FTPFile[] ftpDirectory(String dir) {
        try {
            return mFTPClient.listFiles(dir);
        } catch (Exception e) {
            Log.d("FtpConnection", "list failed: " + e);
            // null marks an error, unlike the empty array listFiles returns for an empty folder.
            return null;
        }
    }

    public boolean ftpRemoveFile(String path) {
        try {
            return mFTPClient.deleteFile(path);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean ftpDisconnect() {
        try {
            if (mFTPClient.isConnected()) {
                mFTPClient.logout();
                mFTPClient.disconnect();
            }
            // Also true when nothing was connected.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

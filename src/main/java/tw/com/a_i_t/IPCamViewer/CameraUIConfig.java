/*
 * Keeps one process-wide address string in a static field that any caller can read or replace; it
 * starts empty.
 */
package tw.com.a_i_t.IPCamViewer;

/**
 * Address of the camera as Wi-Fi Direct group owner; empty while not connected over P2P.
 */
public class CameraUIConfig {

    private static String p2pIp = "";

    public static String getP2pIp() {
        return p2pIp;
    }

    public static void setP2pIp(String ip) {
        p2pIp = ip;
    }
}

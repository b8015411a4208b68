/*
 * Plain holder for one scanned access point's name, BSSID, channel, frequency and signal level.
 */
package unnamed;

/**
 * Wifi wrapper
 */

public final class WifiEntry {
    public String bssid, ssid;
    public int frequency, channel, signal;

    public WifiEntry(String _ssid, String _bssid, int _channel, int _frequency, int _signal) {
        ssid = _ssid;
        bssid = _bssid;
        channel = _channel;
        frequency = _frequency;
        signal = _signal;
    }

    /**
     * The string form leaves out ssid and shows bssid in quotes.
     */
    @Override
    public final String toString() {
        return "Wifi{" +
                "bssid='" + bssid + '\'' +
                ", channel=" + channel +
                ", frequency=" + frequency +
                ", signal=" + signal +
                '}';
    }
}

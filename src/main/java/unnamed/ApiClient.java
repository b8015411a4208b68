package unnamed;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the device's wifi and cell scans and asks the location server for a position.
 */
public final class ApiClient {
    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    /**
     * The wifi scan as an array of WifiEntry fields; empty when there is no scan.
     */
    public final JSONArray getWifiJson() throws JSONException {
        JSONArray r = new JSONArray();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wifiManager == null ? null : wifiManager.getScanResults();
        if (results == null) {
            return r;
        }
        for (ScanResult s : results) {
            // 2.4 GHz channels start at 2407 MHz, 5 GHz ones at 5000 MHz, 5 MHz apart.
            int channel = (s.frequency - (s.frequency > 5000 ? 5000 : 2407)) / 5;
            WifiEntry e = new WifiEntry(s.SSID, s.BSSID, channel, s.frequency, s.level);
            r.put(new JSONObject().put("bssid", e.bssid).put("ssid", e.ssid).put("channel", e.channel)
                    .put("frequency", e.frequency).put("signal", e.signal));
        }
        return r;
    }

    /**
     * {"mcc","mnc","cells":[{"cid","lac"}]} from the network operator and the cells it reports;
     * an empty object when there is no operator or no cell.
     */
    public final JSONObject getCellJson() {
        JSONObject r = new JSONObject();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return r;
        }
        String operator = tm.getNetworkOperator();
        List<CellInfo> infos = tm.getAllCellInfo();
        if (operator == null || operator.length() < 5 || infos == null) {
            return r;
        }
        try {
            JSONArray cells = new JSONArray();
            for (CellInfo info : infos) {
                if (info instanceof CellInfoGsm) {
                    CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
                    cells.put(new JSONObject().put("cid", id.getCid()).put("lac", id.getLac()));
                } else if (info instanceof CellInfoWcdma) {
                    CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
                    cells.put(new JSONObject().put("cid", id.getCid()).put("lac", id.getLac()));
                } else if (info instanceof CellInfoLte) {
                    CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
                    cells.put(new JSONObject().put("cid", id.getCi()).put("lac", id.getTac()));
                }
            }
            if (cells.length() > 0) {
                r.put("mcc", Integer.parseInt(operator.substring(0, 3)));
                r.put("mnc", Integer.parseInt(operator.substring(3)));
                r.put("cells", cells);
            }
        } catch (JSONException e) {
            AppLogger.release();
        }
        return r;
    }

    /**
     * Sends the scan to the location server; null when its answer holds no position.
     */
    public final LocationFix getLocation(JSONObject json) {
        String url = context.getSharedPreferences("com.talnelor.locationapi", Context.MODE_PRIVATE)
                .getString("server_url", Base64Strings.decode("aHR0cHM6Ly91czIudW53aXJlZGxhYnMuY29tL3YyLw=="));
        String response = ServerConnection.postEncrypted(json.toString(), LocationClient.apiKey, url + "?t=" + LocationClient.apiKey);
        try {
            if (response == null || response.length() == 0) {
                return null;
            }
            JSONObject answer = new JSONObject(response);
            if (!answer.has("lat") || !answer.has("lon")) {
                return null;
            }
            LocationFix fix = new LocationFix("");
            fix.setLatitude(answer.getDouble("lat"));
            fix.setLongitude(answer.getDouble("lon"));
            fix.setAccuracy((float) answer.optDouble("accuracy", 0));
            return fix;
        } catch (JSONException e) {
            AppLogger.release();
            return null;
        }
    }
}

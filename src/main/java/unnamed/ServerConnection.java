package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public final class ServerConnection {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    AppLogger logger;
    private Context context;

    public ServerConnection(Context context){
        this.context = context;
        this.logger = new AppLogger(this.context);
        this.prefs = this.context.getSharedPreferences("com.talnelor.locationapi", Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        this.prefsEditor.apply();
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long n = 0;
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
            n += read;
        }
        return n;
    }

    public static String postEncrypted(String dataToSend, String token, String host) {
        String result = null;
        String keyString = CryptoUtils.computeKeyHash(Base64Strings.decode("dW53aXJlZGxhYnMuY29t"), token);
        byte[] postData = CryptoUtils.encrypt(dataToSend, keyString);

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(postData.length);
            GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
            gzipStream.write(postData);
            gzipStream.close();
            byte[] gzippedData = byteStream.toByteArray();
            byteStream.close();
            postData = gzippedData;
        } catch (IOException e) {
            postData = null;
        }
        try {
            URL url = new URL(host);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
                connection.setRequestProperty("Connection", "Close");
            }
            connection.setRequestProperty("Content-Encoding","gzip");
            connection.setFixedLengthStreamingMode(postData.length);
            try {
                OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                outputStream.write(postData);
                outputStream.flush();
                connection.getResponseCode();
                byte[] responseData = readResponse(connection);
                if (responseData == null) {
                    return null;
                }
                byte[] decryptedData = CryptoUtils.decrypt(responseData, keyString);
                // An answer that is not encrypted with this key, such as an error page, is no answer.
                if (decryptedData == null) {
                    return null;
                }
                result = new String(decryptedData);
            } catch (IOException e) {
            } finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            return null;
        }
        if (result != null){
            return result;
        }
        return "";
    }

    private static byte[] readResponse(HttpURLConnection connection)
            throws IOException
    {
        InputStream in = null;
        try {
            in = new BufferedInputStream(connection.getInputStream());
        } catch (Exception e) {
            in = connection.getErrorStream();
        }
        if (in == null) {
            return new byte[0];
        }
        BufferedOutputStream out = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(byteStream, 8192);
            copy(in, out);
            out.flush();
            return byteStream.toByteArray();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

}

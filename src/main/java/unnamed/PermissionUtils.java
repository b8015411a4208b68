package unnamed;

import android.content.pm.PackageManager;

public final class PermissionUtils {

    /**
     * True when permission is among the requested permissions and its result is granted.
     */
    public static boolean isGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}

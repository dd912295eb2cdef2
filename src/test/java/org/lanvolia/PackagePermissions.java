package org.lanvolia;

import android.app.ApplicationPackageManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The package manager answers the app's own permission checks from what the app was granted, as
 * on a phone; Robolectric would count every permission in the manifest as granted. Named in
 * robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackagePermissions extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected int checkPermission(String permName, String pkgName) {
        if (pkgName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return RuntimeEnvironment.getApplication().checkPermission(permName, Process.myPid(), Process.myUid());
        }
        return super.checkPermission(permName, pkgName);
    }
}

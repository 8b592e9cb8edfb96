package net.velberio.plugins.PlatformUtils;

import android.content.Context;

/**
 * Looks up the app's own resources by name, so plugin code needs no generated R class.
 */
public class PlatformUtils {

    public static int getResourceIdentifierFromMainPackage(Context context, String type, String name) {
        // 0 when there is no resource of that type and name.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getStringResourceFromMainPackage(Context context, String name) {
        // An unknown name gives id 0, and getString then throws Resources.NotFoundException.
        return context.getString(getResourceIdentifierFromMainPackage(context, "string", name));
    }
}

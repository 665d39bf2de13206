package ralleren.bsd.backseat.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component that StaticDeclarations.componentName names. Its policy
 * (res/xml/device_admin.xml) lets the app lock the screen when the tablet runs on battery.
 */
public class PIMDeviceAdminReceiver extends DeviceAdminReceiver {
}

/*
 * Device admin component whose active status decides whether FlyBitch can lock.
 */
package trinity.inc.easymodes;

import android.app.admin.DeviceAdminReceiver;

public class MyAdminReceiver extends DeviceAdminReceiver {

}

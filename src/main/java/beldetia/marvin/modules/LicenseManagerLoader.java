/*
 * Maps a callback name to a LicenseManager action: it returns the singleton, sets or removes a key
 * on a given manager, or checks a license by name, returning null otherwise.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

public class LicenseManagerLoader implements CallbackIface {
    public Object callback(String s, Object obj) {
        if (s.equals("currentLicenseManager")) {
            return LicenseManager.get();
        } else if (s.equals("setLicense")) {
            // obj must be an Object[] of manager, license name, key.
            Object[] arr = (Object[]) obj;
            ((LicenseManager)arr[0]).setLicense((String)arr[1], (String)arr[2]);
        } else if (s.equals("removeLicense")) {
            Object[] arr = (Object[]) obj;
            ((LicenseManager)arr[0]).removeLicense((String)arr[1]);
        } else if (s.equals("checkLicense")) {
            boolean ok = LicenseManager.get().checkLicense((String)obj);
            // Boxed because callback returns Object.
            return new Boolean(ok);
        }
        return null;
    }
}

/*
 * Treats null, the empty string and the literal text "null" as missing.
 */
package asterisk14.com.zohocorp.zoho.ztiimpl.utils;

public class ZTICallUtil {
    public static boolean checkNotNull(Object obj) {
        return !(obj==null || "null".equals(obj) || "".equals(obj));
    }
}

/* Stand-in for the StringUtils of wandersnail's commons library, which no registry serves. */
package cn.wandersnail.commons.util;

public class StringUtils {
    public static String toHex(byte[] bytes) {
        return toHex(bytes, "");
    }

    public static String toHex(byte[] bytes, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(String.format("%02X", bytes[i]));
        }
        return builder.toString();
    }
}

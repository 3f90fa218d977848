/*
 * Signs requests by hashing, with MD5, the UTF-8 bytes of the secret, then the sorted name-value
 * pairs, then the secret again.
 */
package com.torrotor.mobile.scj.utils;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名：MD5(secret + 按参数名排序的 name+value + secret)，十六进制大写。
 */
public class SignUtils {

    public static String sign(Map<String, String> params, String secret) {
        // Example: params {b=2, a=1} with secret S build the string "Sa1b2S".
        StringBuilder sb = new StringBuilder(secret);
        // The TreeMap copy sorts keys in String order, so the caller's map order never changes the
        // result. A "sign" entry is skipped, so its value never feeds into the hash.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (!"sign".equals(entry.getKey())) {
                sb.append(entry.getKey()).append(entry.getValue());
            }
        }
        sb.append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
                // %02X writes two uppercase hex digits per byte, leading zero included, so the
                // 16-byte digest always yields 32 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Checked exceptions from the digest or encoding lookup are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}

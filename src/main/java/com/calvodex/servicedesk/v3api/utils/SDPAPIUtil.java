/*
 * Static helpers for v3 API calls: token decryption under the configured AES key, and a success
 * check on a request's response.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SDPAPIUtil
{
    /**
     * Decrypts a URL-safe base64 token: a 12-byte IV followed by AES-GCM ciphertext, under the base64 AES key of
     * setting API_KEY_SECRET (category V3API).
     */
    public static String decrypt(String token) throws Exception
    {
        byte[] data = Base64.getUrlDecoder().decode(token);
        byte[] key = Base64.getDecoder().decode(GlobalConfigUtil.getInstance().getGlobalConfigValue("API_KEY_SECRET", "V3API"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        // GCM checks the 128-bit tag inside doFinal, so a token that was altered or sealed under
        // another key throws instead of returning text. A token shorter than 12 bytes also fails.
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    public static boolean isAPICallSuccessfull(APIRequest apiRequest)
    {
        return apiRequest.er != null && apiRequest.er.isSuccess();
    }
}

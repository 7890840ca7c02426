package com.jalnozo.nvsi;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/** Builds a licensed LVL response for a nonce and signs it with a development private key. */
public class GoogleFake {

    public static class GoogleResponse {
        public String response;
        public String signature;
    }

    /**
     * privateKey is Base64 PKCS#8 RSA. The text is responseCode|nonce|packageName|versionCode|userId|timestamp
     * with code 0 (licensed); signature stays null if the key cannot sign.
     */
    public static GoogleResponse generateFakeResponse(String privateKey, long nonce, String packageName, int versionCode) {
        GoogleResponse gr = new GoogleResponse();
        gr.response = "0|" + nonce + "|" + packageName + "|" + versionCode + "|fake|" + System.currentTimeMillis();
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
            sig.update(gr.response.getBytes("UTF-8"));
            gr.signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("NVSI", "fake signature failed: " + e);
        }
        return gr;
    }
}

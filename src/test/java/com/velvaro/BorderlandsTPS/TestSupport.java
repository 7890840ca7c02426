package com.velvaro.BorderlandsTPS;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: the signing certificate the check accepts, and the engine stand-in's call log. */
public final class TestSupport {

    private static final int ACCEPTED_HASH = 1961694519;

    private TestSupport() {
    }

    /** Gives Robolectric's package manager a certificate whose hash the signature checks accept. */
    public static void acceptSignature(Context context) {
        // Arrays.hashCode(bytes) = 31^n + sum(b[i] * 31^(n-1-i)); write the rest in balanced base 31.
        byte[] bytes = new byte[7];
        int rest = ACCEPTED_HASH - pow31(bytes.length);
        long value = rest & 0xffffffffL;
        for (int i = bytes.length - 1; i >= 0; i--) {
            long digit = ((value % 31) + 31) % 31;
            if (digit > 15) {
                digit -= 31;
            }
            bytes[i] = (byte) digit;
            value = (value - digit) / 31;
        }
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] { new Signature(bytes) };
    }

    private static int pow31(int n) {
        int p = 1;
        for (int i = 0; i < n; i++) {
            p *= 31;
        }
        return p;
    }

    private static File log() {
        String path = System.getenv("UE3_NATIVE_LOG");
        return new File(path != null ? path : System.getProperty("ue3.native.log"));
    }

    /** Empties the engine stand-in's log. */
    public static void clearEngineLog() throws IOException {
        new FileWriter(log()).close();
    }

    /** The lines the engine stand-in logged since the last clear. */
    public static List<String> engineCalls() throws IOException {
        File log = log();
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
    }

    /** True when a logged call starts with the given text. */
    public static boolean engineCalled(String prefix) throws IOException {
        for (String line : engineCalls()) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}

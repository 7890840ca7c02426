/* Stand-in for the licence-server library (com.google.android.vending.licensing), written for this project: it always refuses. */
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Holds the expansion files a licence response names; with no server here none are ever named. */
public class APKExpansionPolicy implements Policy {

    private final List<String> mUrls = new ArrayList<String>();
    private final List<String> mNames = new ArrayList<String>();
    private final List<Long> mSizes = new ArrayList<Long>();

    public APKExpansionPolicy(Context context, Obfuscator obfuscator) {
    }

    public int getExpansionURLCount() {
        return mUrls.size();
    }

    public String getExpansionURL(int index) {
        return mUrls.get(index);
    }

    public String getExpansionFileName(int index) {
        return mNames.get(index);
    }

    public long getExpansionFileSize(int index) {
        return mSizes.get(index);
    }
}

package com.jalnozo.nvsi;

import android.content.Context;
import android.widget.ProgressBar;

/** Spinner of the NVSI waiting dialog. */
public class NvProgressBar extends ProgressBar {

    public NvProgressBar(Context context) {
        super(context);
        setIndeterminate(true);
    }
}

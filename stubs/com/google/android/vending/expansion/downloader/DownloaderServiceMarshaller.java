/* Stand-in for the expansion downloader library: a small in-process replacement for this project (not the real library). */
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Service side: a proxy that turns calls into messages, and the stub that turns them back into calls. */
public class DownloaderServiceMarshaller {

    private static final int MSG_REQUEST_PAUSE = 1;
    private static final int MSG_REQUEST_CONTINUE = 2;
    private static final int MSG_SET_FLAGS = 3;
    private static final int MSG_CLIENT_UPDATED = 4;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            private void send(int what, int arg, Messenger replyTo) {
                Message m = Message.obtain(null, what, arg, 0);
                m.replyTo = replyTo;
                try {
                    service.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE, 0, null);
            }

            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE, 0, null);
            }

            public void setDownloadFlags(int flags) {
                send(MSG_SET_FLAGS, flags, null);
            }

            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_CLIENT_UPDATED, 0, clientMessenger);
            }
        };
    }

    public static Messenger CreateStub(final IDownloaderService target) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                switch (m.what) {
                    case MSG_REQUEST_PAUSE: target.requestPauseDownload(); break;
                    case MSG_REQUEST_CONTINUE: target.requestContinueDownload(); break;
                    case MSG_SET_FLAGS: target.setDownloadFlags(m.arg1); break;
                    case MSG_CLIENT_UPDATED: target.onClientUpdated(m.replyTo); break;
                }
            }
        });
    }
}

package com.landaza.generic.manager;

import android.os.AsyncTask;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** An app's part: prints the URL found for each key of -Dkeys (see README). */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {

    @Test
    public void findUrls() throws InterruptedException {
        for (final String key : System.getProperty("keys", DnsManager.SERVER_URL).split(",")) {
            DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    System.out.println(key + ": " + url);
                }

                @Override
                public void onError(String message, int code) {
                    System.out.println(key + ": error " + code + ", " + message);
                }
            });
            waitForRefresh();
        }
    }

    /** Waits for the refresh that findUrlFromDns started in the background, then lets it report on the main looper. */
    static void waitForRefresh() throws InterruptedException {
        CountDownLatch refreshed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
        refreshed.await(60, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}

/*
 * Tests the URL lookup of DnsManager from end to end. Each test first clears the singleton, then
 * calls findUrlFromDns with an Answer that records whichever callback fires. It waits for the
 * background refresh and then checks the URL, or the error code and message. Robolectric shadows
 * of ConnectivityManager take the device offline or give the active network chosen DNS servers.
 * The last test runs a bare TXT lookup to show which resolver prepare leaves in place.
 */
package com.landaza.generic.manager;

import static com.landaza.generic.manager.DnsManagerExample.waitForRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Type;

/** Runs against the records of stubs/records.conf, served by stubs/dns.sh. */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);

    /**
     * Keeps the result of the last callback so assertions can read it after waiting; its fields
     * stay null or zero if that callback never fires.
     */
    private static class Answer implements GetUrlCallback {
        String url;
        String message;
        int code;

        @Override
        public void onUrlFound(String url) {
            this.url = url;
        }

        @Override
        public void onError(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }

    /** Each test puts the built-in defaults back. */
    @Before
    public void newInstance() throws Exception {
        // Sets the private static field instance to null through reflection; the null target in
        // set works because the field is static.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Blocks until the queued refresh and the main-looper callbacks have run, so the returned
     * Answer holds the final result, not an early one.
     */
    private Answer find(String key) throws InterruptedException {
        Answer answer = new Answer();
        DnsManager.getInstance().findUrlFromDns(context, key, answer);
        waitForRefresh();
        return answer;
    }

    @Test
    public void findsUrlThatOnlyTheRecordsHold() throws Exception {
        assertEquals("https://shop.portal.example/", find("shopUrl").url);
    }

    @Test
    public void defaultKeyIsAnsweredAtOnceThenReplacedByItsRecord() throws Exception {
        Answer answer = new Answer();
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.SERVER_API_URL, answer);
        // Asserted before any waiting: the default URL arrives synchronously during the call
        // itself.
        assertEquals("https://www.portal.example/gestion/api/v1", answer.url);
        waitForRefresh();
        assertEquals("https://api.portal.example/v2", find(DnsManager.SERVER_API_URL).url);
        assertEquals("https://www.portal.example/page.php?id=-200", find(DnsManager.MY_ACCOUNT_URL).url); // not in the records
    }

    @Test
    public void onlineKeyWithoutUrlEndsInMissingUrl() throws Exception {
        find("shopUrl"); // the cache now holds the records, "emptyUrl|" among them
        for (String key : new String[] {"unknownUrl", "emptyUrl"}) {
            Answer answer = find(key);
            // An absent key and a key recorded with an empty value must both give code -2, with a
            // message naming the key and the TXT host.
            assertEquals(-2, answer.code);
            assertEquals(context.getString(R.string.dns_missing_url, key, "txt.vendor.example"), answer.message);
        }
    }

    @Test
    public void offlineKeyWithoutUrlEndsInNoInternet() throws Exception {
        // Clearing the active NetworkInfo is the state that NetworkUtils.isConnected treats as
        // offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        Answer answer = find("unknownUrl");
        assertEquals(-1, answer.code);
        assertEquals(context.getString(R.string.networking_noInternet_message), answer.message);
    }

    @Test
    public void prepareSendsLookupToTheNetworkDnsServersElseKeepsDnsServerSetting() throws Exception {
        LinkProperties network = new LinkProperties();
        // the stand-in's host, but at the DNS port 53, where it doesn't answer
        network.setDnsServers(Collections.singletonList(InetAddress.getByName(System.getProperty("dns.server").split(":")[0])));
        // A DNS server that does not answer must make the prepared lookup fail, which shows that
        // prepare switched resolvers.
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), network);
        assertNotEquals(Lookup.SUCCESSFUL, lookupTxt());
        // Empty LinkProperties list no DNS servers, so prepare returns early and the lookup keeps
        // its resolver, which succeeds.
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), new LinkProperties());
        assertEquals(Lookup.SUCCESSFUL, lookupTxt());
    }

    /**
     * Runs one blocking TXT lookup after prepare and returns its result code for comparison with
     * Lookup.SUCCESSFUL.
     */
    private int lookupTxt() throws Exception {
        Lookup lookup = new Lookup("txt.vendor.example", Type.TXT);
        LookupExtKt.prepare(lookup, context);
        lookup.run();
        return lookup.getResult();
    }
}

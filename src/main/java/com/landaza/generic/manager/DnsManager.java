/*
 * Resolves named service URLs through a static key-to-URL map that is seeded with built-in
 * defaults when the singleton is first obtained. findUrlFromDns answers from that map at once when
 * it holds a non-empty value, and always starts an AsyncTask that reads TXT records of one fixed
 * domain over TCP and splits each "key|url" record into a fresh map. When that task finishes, the
 * refreshed map is merged into the shared one only if it has a non-empty value for the requested
 * key. The caller is served by the refresh only when the cache had nothing, either with the URL or
 * with error code -2 (connected) or -1 (offline).
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    private static DnsManager instance;

    public static final String SERVER_API_URL = "serverAPIUrl";

    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";

    // Domain whose TXT records hold the "key|url" entries
    private static final String SPOTIFY_BASE_NAME = "txt.vendor.example";

    /**
     * Shared across all callers; defaults go in first and DNS results are merged over them with
     * putAll, so a DNS entry replaces the default for the same key.
     */
    private static Map<String, String> cache = new HashMap<>();

    /**
     * Extra attempts after an empty lookup, so one refresh makes at most 11 lookups.
     */
    private static final int retryCount = 10;

    private DnsManager() { }

    /**
     * findUrlFromDns is an instance method, so going through here guarantees the defaults are in
     * the map before any lookup reads it.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {

        String url = cache.get(urlKey);

        // True when the caller was already answered from the cache; the refresh then only updates
        // the map, so onUrlFound fires at most once per call.
        final Boolean finalCompletionCalled = !TextUtils.isEmpty(url);
        if (finalCompletionCalled) {
            callback.onUrlFound(url);
        }

        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> cache) {
                // An empty or failed refresh, or one without this key, is discarded whole, even if
                // it carries values for other keys.
                if (cache.containsKey(urlKey) && !TextUtils.isEmpty(cache.get(urlKey))) {
                    updateCache(cache);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(cache.get(urlKey));
                    }
                }
                else {
                    if (!finalCompletionCalled) {
                        // -2 means the lookup ran while connected but returned no value for the
                        // key; -1 means there is no network.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, SPOTIFY_BASE_NAME), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        };
        // The pair carries the context for resolver setup and the domain to query; a new task runs
        // on every call, even when the cache already answered.
        new DnsSpotifyAsyncTask(refreshCallback).execute(new Pair<Context, String>(context, SPOTIFY_BASE_NAME));
    }

    /**
     * Builds the built-in URL table and merges it into the shared map.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> defaultValues = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.portal.example/login_site.php#creation?webViewMode=1"))
            defaultValues.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1"))
            defaultValues.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        if (!TextUtils.isEmpty("https://www.portal.example/"))
            defaultValues.put(SERVER_URL, "https://www.portal.example/");
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1.1"))
            defaultValues.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        if (!TextUtils.isEmpty("https://www.portal.example/oublie_login.php?webViewMode=1"))
            defaultValues.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        if (!TextUtils.isEmpty("https://www.portal.example/meyclub_autoconnect.php"))
            defaultValues.put(MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        if (!TextUtils.isEmpty("https://www.portal.example/page.php?id=-200"))
            defaultValues.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");
        updateCache(defaultValues);
    }

    private static void updateCache(Map<String, String> newDns) {
        cache.putAll(newDns);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... pairs) {
            // Only the first pair is read; a null domain yields an empty map, which the caller
            // treats like a missing key.
            final String fullDomain = pairs[0].second;
            if (fullDomain == null) return new HashMap<>();

            List<String> lookupResult = lookupForTXT(pairs[0].first, fullDomain, retryCount);
            if (lookupResult == null) return new HashMap<>();

            Map<String, String> resultMap = new HashMap<>();
            for (String stringRecord : lookupResult) {
                String[] value = stringRecord.replace("\"", "").split("\\|");

                int length = value.length;
                // Only a record with no text besides pipes, such as "|", splits to zero elements,
                // since split drops trailing empty strings.
                if (length < 1) {
                    Log.e("DNS", "Incorrect record format : " + stringRecord);
                }
                else if (length < 2) {
                    // A key without a URL is stored as "", which findUrlFromDns treats as missing.
                    resultMap.put(value[0], "");
                }
                else {
                    resultMap.put(value[0], value[1]);
                }
            }

            return resultMap;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);

            mRefreshDnsCallback.onRefreshFinished(result);
        }

        private List<String> lookupForTXT(Context context, String query, int retry) {
            Log.i("DNS", "performLookup for " + query);

            // ignore queries of 3 chars or fewer
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                // Null makes doInBackground return an empty map, with no retries.
                return null;
            }

            List<String> resultList = new ArrayList<>();

            // A new cache per attempt, cleared afterwards, keeps a retry from being answered by a
            // cached result of the previous attempt.
            Cache dnsCache = new Cache();
            try {
                Lookup lookup = new Lookup(query, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                lookup.setCache(dnsCache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);

                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);

                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        resultList.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            }  catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            dnsCache.clearCache();

            // Starting from 10, recursion counts down to 0, so after 11 empty attempts an empty
            // list, not null, is returned.
            if (resultList.isEmpty() && retry > 0) {
                return lookupForTXT(context, query, retry - 1);
            }

            return resultList;
        }
    }
}

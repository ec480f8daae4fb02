/*
 * Callback receiving a string-to-string map once a refresh has finished.
 */
package com.landaza.generic.interfaces;

import java.util.Map;

public interface RefreshDnsCallback {

    void onRefreshFinished(Map<String, String> cache);
}

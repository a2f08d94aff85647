// Stand-in for Instabug's in-memory network log cache (logs not yet stored); kept like the store.
package com.instabug.apm.cache.handler.networklog;

public class NetworkLogCache extends NetworkLogStore {
}

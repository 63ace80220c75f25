package beldavex.rebase.resource;

import beldavex.rebase.resource.provider.OnlineResource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The resource details fetched in this run, so a details page shows them at once when opened again. */
public class CacheManager {
    private final Map<String, OnlineResource> details = new ConcurrentHashMap<>();

    public OnlineResource get(String providerName, String projectId) { return details.get(providerName + ":" + projectId); }

    public void put(String providerName, OnlineResource resource) { details.put(providerName + ":" + resource.id, resource); }
}

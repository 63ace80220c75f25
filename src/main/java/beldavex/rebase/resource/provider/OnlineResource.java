package beldavex.rebase.resource.provider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** A project of a resource provider: a search result (fewer fields) or its full details. */
public class OnlineResource {
    public String id, slug, title, description, body, iconUrl, bannerUrl, projectUrl, projectType;
    public List<String> authors;
    /** Author name to the provider's author id. */
    public Map<String, String> authorIds;
    public long downloads, followers, ratingCount;
    public double averageRating;
    public List<GalleryImage> gallery;
    public List<String> supportedMcVersions, loaders, categories;
    /** "required", "optional", "unsupported" or "unknown". */
    public String clientSide, serverSide;
    public String websiteUrl, documentationUrl, issuesUrl, sourceUrl, wikiUrl, discordUrl;
    public License license;
    public List<DonationUrl> donationUrls;
    public Map<String, String> additionalLinks;
    /** ISO instants. */
    public String dateCreated, dateUpdated;
    public transient CompletableFuture<?> iconFuture, bannerFuture;

    public static class License {
        public String id, name, url;
    }

    public static class DonationUrl {
        public String url, platform;
    }
}

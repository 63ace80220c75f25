package beldavex.rebase.resource.provider;

/** A picture in a project's gallery; created is an ISO instant. */
public class GalleryImage {
    public String url, raw_url, title, description, created;
}

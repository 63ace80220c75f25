/*
 * Plain data holders for the feedback board and inbox, filled from JSON with no behaviour beyond
 * two list getters and a name fallback. Channels, categories, posts and comments refer to each
 * other only through id strings (channelId, categoryId, postId), not nested objects, while posts
 * and comments embed their author as a User.
 */
package beldavex.rebase.beldavex.api.models;

import java.util.List;

/** Gson models of the BeldaVex feedback board and inbox. */
public class FeedbackModels {
    public static class Channel {
        public String id;
        public String name;
        public String projectKey;
        public String description;
    }

    public static class Category {
        public String id;
        public String channelId;
        public String name;
        public String ratingLabel;
        public List<String> ratings;
        public List<String> statuses;

        /**
         * Both getters hand back the field lists themselves, so they are null when the JSON had no
         * such key, and changes made through them change this object.
         */
        public List<String> getRatingOptions() { return ratings; }
        public List<String> getStatusOptions() { return statuses; }
    }

    public static class User {
        public String id;
        public String username;
        public String displayName;
        public String avatarUrl;

        /**
         * Falls back to username when displayName is null, empty or only whitespace; e.g.
         * displayName "  " with username "ana" gives "ana". The result is still null when username
         * is null too.
         */
        public String getDisplayName() {
            return displayName != null && !displayName.isBlank() ? displayName : username;
        }
    }

    public static class Post {
        public String id;
        public String categoryId;
        public String title;
        public String content;
        public String status;
        public String rating;
        /**
         * Timestamps stay as the raw strings from the JSON and are never parsed here.
         */
        public String createdAt;
        public User user;
    }

    public static class Comment {
        public String id;
        public String postId;
        public String content;
        public String createdAt;
        public User user;
    }

    public static class Notification {
        public String id;
        public String title;
        public String content;
        public boolean read;
        public String createdAt;
    }
}

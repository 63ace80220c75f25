/*
 * Plain data holders for the hosted-server API: live status and resource figures, websocket
 * credentials, backups, subusers, allocations, file operations, modpack preflight, ReSync, plans
 * and checkout, and ReProxy domains and tunnels. They have public fields only and no behaviour.
 * ModpackPreflightResponse holds ModpackManualFile entries and SystemPermissions a nested map, and
 * the rest hold only text, numbers, booleans and string lists. A key the JSON lacks leaves its
 * field at the Java default, so null, 0 or false can mean either a real value or an absent one.
 */
package beldavex.rebase.beldavex.api.models;

import java.util.List;
import java.util.Map;

/** Gson models of BeldaVex's hosted servers, billing, ReSync and ReProxy (keys = field names). */
public class ServerModels {
    public static class ClientServerView {
        public String identifier;
        public String uuid;
        public String name;
        public String description;
        public String node;
        public String status;
    }

    public static class ServerStats {
        public String currentState;
        public boolean isSuspended;
        /**
         * Byte counts are long because values above 2,147,483,647, a bit over 2 GiB, would
         * overflow an int.
         */
        public long memoryBytes;
        public long memoryLimitBytes;
        public double cpuAbsolute;
        public long diskBytes;
        public long networkRxBytes;
        public long networkTxBytes;
        public long uptime;
    }

    public static class ServerStatus {
        public String status;
        public boolean isSuspended;
        public boolean isInstalling;
    }

    public static class WebsocketData {
        public String token;
        public String socket;
    }

    public static class Backup {
        public String uuid;
        public String name;
        /**
         * bytes is a boxed Long, unlike the primitive sizes elsewhere, so a missing or null value
         * stays null instead of reading as 0; callers must check it before unboxing.
         */
        public Long bytes;
        public boolean isSuccessful;
        public boolean isLocked;
        public String createdAt;
        public String completedAt;
        public List<String> ignoredFiles;
        public String checksum;
    }

    public static class CreateBackupRequest {
        public String name;
        public List<String> ignored;
        public boolean isLocked;
    }

    public static class Subuser {
        public String uuid;
        public String username;
        public String email;
        public String image;
        public String createdAt;
        public List<String> permissions;
    }

    public static class Allocation {
        /**
         * id is a boxed Integer, so an absent id stays null, while port is a primitive int and
         * reads 0 when missing.
         */
        public Integer id;
        public String ip;
        public String ipAlias;
        public int port;
        public String notes;
        public boolean isDefault;
    }

    /** Permission groups: group name to (permission key to description). */
    public static class SystemPermissions {
        /**
         * Null when the response has no permissions key; each inner map is keyed by the permission
         * key its description belongs to.
         */
        public Map<String, Map<String, String>> permissions;
    }

    public static class BeldaVexUserInfo {
        public String id;
        public String username;
        public String displayName;
        public String email;
        public String avatarUrl;
    }

    public static class PteroFileObjectAttributes {
        public String name;
        public String mode;
        /**
         * A long, so files larger than int's 2,147,483,647-byte range are held without overflow.
         */
        public long size;
        public boolean isFile;
        public boolean isSymlink;
        public String mimetype;
        public String createdAt;
        public String modifiedAt;
    }

    public static class PteroFileRenameItem {
        /**
         * One rename pairs a source name with its new name; a request carries a list of these.
         */
        public String from;
        public String to;
    }

    public static class PteroFileChmodItem {
        public String file;
        public String mode;
    }

    public static class ModpackPreflightResponse {
        /**
         * Null when the response has no manualFiles key, so an empty list and an absent one are
         * not the same here.
         */
        public List<ModpackManualFile> manualFiles;
    }

    public static class ModpackManualFile {
        public String projectId;
        public String fileId;
        public String filename;
        public String sha1;
        public String manualUrl;
    }

    public static class ReSyncConfig {
        public boolean enabled;
        public String serverId;
        public String endpoint;
        public String provisionedAt;
    }

    public static class ReSyncProvisionResult {
        public boolean success;
        public String message;
    }

    public static class Plan {
        public String name;
        /**
         * Money is held as whole cents in an int, so 1299 stands for 12.99, avoiding
         * floating-point rounding; memory and disk are in megabytes.
         */
        public int priceCents;
        public int memoryMb;
        public int diskMb;
        public int cpuPercent;
    }

    public static class CustomPlanRequest {
        /**
         * A custom plan request carries the memory size only, in megabytes.
         */
        public int memoryMb;
    }

    public static class CheckoutResponse {
        public String url;
        public String intentId;
    }

    public static class ReProxyDomain {
        public String id;
        public String subdomain;
        public String hostname;
        public String createdAt;
    }

    public static class ReProxySummary {
        /**
         * Counts sit beside their limits, so what is left is limit minus count, e.g. domainLimit 5
         * with domainCount 3 leaves 2.
         */
        public int domainCount;
        public int domainLimit;
        public int activeTunnels;
        public int tunnelLimit;
    }

    public static class ReProxyStartTunnelResponse {
        public String tunnelId;
        public String token;
        public String relayHost;
        /**
         * relayPort is a primitive int and reads 0 when the response lacks it.
         */
        public int relayPort;
        public String publicAddress;
    }

    public static class ReProxyTunnel {
        public String id;
        public String domainId;
        /**
         * The port on this machine that the tunnel forwards, as an int.
         */
        public int localPort;
        public String protocol;
        public String status;
        public String publicAddress;
        public String createdAt;
    }
}

/*
 * Lists the platforms an instance can run on, each with a display name, plus static predicates
 * that sort the constants into groups. The groups overlap: FABRIC, NEOFORGE and FORGE are both
 * modded and client, VANILLA is client only, and LEAF is in none of them.
 */
package beldavex.rebase.instance.loaders;

public enum ModLoader {
    VANILLA,
    FABRIC,
    NEOFORGE,
    FORGE,
    PAPER,
    FOLIA,
    SPIGOT,
    BUKKIT,
    PURPUR,
    LEAF,
    VELOCITY,
    WATERFALL,
    BUNGEECORD;

    /**
     * Passing null throws NullPointerException from the switch. Any constant not listed, such as
     * LEAF, returns false.
     */
    public static boolean isBukkitBased(ModLoader loader) {
        return switch (loader) {
            case PAPER, FOLIA, SPIGOT, BUKKIT, PURPUR -> true;
            default -> false;
        };
    }

    @Override
    public String toString() {
        // This switch has no default, so any new constant needs its own case here or the code will
        // not compile.
        return switch (this) {
            case VANILLA -> "Vanilla";
            case FABRIC -> "Fabric";
            case NEOFORGE -> "NeoForge";
            case FORGE -> "Forge";
            case PAPER -> "Paper";
            case FOLIA -> "Folia";
            case SPIGOT -> "Spigot";
            case BUKKIT -> "Bukkit";
            case PURPUR -> "Purpur";
            case LEAF -> "Leaf";
            case VELOCITY -> "Velocity";
            case WATERFALL -> "Waterfall";
            case BUNGEECORD -> "Bungeecord";
        };
    }

    public static boolean isModded(ModLoader loader) {
        return switch (loader) {
            case FABRIC, NEOFORGE, FORGE -> true;
            default -> false;
        };
    }

    /**
     * Unlike isModded, this also returns true for VANILLA.
     */
    public static boolean isClient(ModLoader loader) {
        return switch (loader) {
            case VANILLA, FABRIC, NEOFORGE, FORGE -> true;
            default -> false;
        };
    }

    public static boolean isProxy(ModLoader loader) {
        return switch (loader) {
            case VELOCITY, WATERFALL, BUNGEECORD -> true;
            default -> false;
        };
    }
}

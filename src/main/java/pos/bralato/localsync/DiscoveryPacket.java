/*
 * Encodes and parses the pipe-separated text packet that devices exchange to announce themselves
 * for table sync. encode writes ten fields in a fixed order: protocol tag, version, device id,
 * label, HTTP port, a reserved field, primary flag, action, primary-since time and sync group.
 * parse reads them back by position and gives any missing trailing field a default, so shorter
 * packets still parse.
 */
package pos.bralato.localsync;

import functions.Functions;

public final class DiscoveryPacket {
    public static final String PROTOCOL = "VIRTUAPOS_TABLE_SYNC";
    public static final int PROTOCOL_VERSION = 1;
    public static final String ACTION_PRESENCE = "presence";
    public static final String ACTION_PRIMARY_ANNOUNCE = "primary_announce";

    public final String deviceId;
    public final String label;
    public final int httpPort;
    public final boolean primary;
    public final String action;
    public final long primarySince;
    public final String syncGroupId;

    private DiscoveryPacket(String deviceId, String label, int httpPort, boolean primary, String action,
                            long primarySince, String syncGroupId) {
        this.deviceId = deviceId;
        this.label = label;
        this.httpPort = httpPort;
        this.primary = primary;
        this.action = action;
        this.primarySince = primarySince;
        this.syncGroupId = syncGroupId;
    }

    public static String encode(String deviceId, String label, int httpPort, String reservedIpField, boolean primary,
                                String action, long primarySince, String syncGroupId) {
        // Free-text fields go through sanitize so they cannot add separators; a null action is
        // written as presence.
        return PROTOCOL + "|1|" + deviceId + "|" + sanitize(label) + "|" + httpPort + "|"
                + sanitize(reservedIpField) + "|" + (primary ? "1" : "0") + "|"
                + sanitize(action == null ? ACTION_PRESENCE : action) + "|" + primarySince
                + "|" + sanitize(syncGroupId);
    }

    public static DiscoveryPacket parse(String raw) {
        if (raw == null || !raw.startsWith(PROTOCOL + "|")) return null;
        // The -1 limit keeps trailing empty fields, so an empty group at the end still counts as a
        // chunk.
        String[] chunks = raw.split("\\|", -1);
        // Five chunks are the minimum, since the port sits at index 4.
        if (chunks.length < 5) return null;
        String id = chunks[2];
        String label = chunks[3];
        int port = parseIntSafe(chunks[4]);
        // Later fields default when the packet stops early, e.g. a seven-chunk packet gets action
        // presence, since 0 and an empty group.
        boolean primary = chunks.length > 6 && Functions.jsonBool(chunks[6]);
        String action = chunks.length > 7 ? chunks[7] : ACTION_PRESENCE;
        long since = chunks.length > 8 ? Functions.longValue(chunks[8], 0L) : 0L;
        String group = chunks.length > 9 ? chunks[9] : "";
        return new DiscoveryPacket(id, label, port, primary, action, since, group);
    }

    public boolean isPrimaryAnnounce() {
        return ACTION_PRIMARY_ANNOUNCE.equals(action);
    }

    public boolean isPresence() {
        return ACTION_PRESENCE.equals(action);
    }

    /**
     * Pipes and line breaks become spaces so a value cannot split into extra fields; null becomes
     * empty.
     */
    public static String sanitize(String value) {
        if (value == null) return "";
        return value.replace("|", " ").replace("\n", " ").replace("\r", " ");
    }

    private static int parseIntSafe(String value) {
        // Null, blank, non-numeric or out-of-range port text gives 0.
        try { return Integer.valueOf(value != null && !value.trim().equals("") ? value.trim() : "0"); } catch (NumberFormatException e) { return 0; }
    }
}

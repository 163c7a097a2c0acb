/*
 * A pairing exchange in progress, held in memory only.
 */
package unnamed;

import org.json.JSONObject;

public final class PendingInvitation {
    public String state;
    public final String role;
    public final String alias;
    public JSONObject peer;
    public JSONObject packet;
    public final long createdAt;
    public final long createdMono;
    public String status;
    public final long expiresAt;
    public final String reenrollFingerprint;

    public PendingInvitation(String state, String role, String alias, JSONObject peer, JSONObject packet, long createdAt,
                             long createdMono, String status, long expiresAt, String reenrollFingerprint) {
        this.state = state;
        this.role = role;
        this.alias = alias;
        this.peer = peer;
        this.packet = packet;
        this.createdAt = createdAt;
        this.createdMono = createdMono;
        this.status = status;
        this.expiresAt = expiresAt;
        this.reenrollFingerprint = reenrollFingerprint;
    }
}

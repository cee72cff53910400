/*
 * Stand-in for the vivo union SDK (an outside service): the role the game reports.
 */
package com.vivo.unionsdk.open;

public class VivoRoleInfo {
    public final String roleId;
    public final String level;
    public final String roleName;
    public final String serverId;
    public final String serverName;

    public VivoRoleInfo(String roleId, String level, String roleName, String serverId, String serverName) {
        this.roleId = roleId;
        this.level = level;
        this.roleName = roleName;
        this.serverId = serverId;
        this.serverName = serverName;
    }
}

/*
 * Parses a REVOKE command once into either the roles being taken away or a privilege text, plus
 * the users or roles that lose it, then on execute checks the connection may revoke from each
 * target before passing the lists to the database.
 */
package com.hg.sql;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

/**
 * The mirror of GrantStatement: REVOKE ROLE roles FROM users, REVOKE privileges FROM [USER]
 * users, REVOKE privileges FROM ROLE roles.
 */
public class RevokeStatement extends SqlCommand {
    /**
     * Stays null in role mode, which is how execute tells the two forms apart.
     */
    private String privilege;
    private String[] users;
    private String[] roles;

    public RevokeStatement(Query parent, String sql) {
        super(parent, sql);
    }

    public void prepare() throws HgException {
        if (prepared) {
            return;
        }

        // Offset 7 skips "REVOKE ".
        String s = sql.substring(7).trim();
        boolean roleMode = s.startsWith("ROLE ");
        if (roleMode) {
            s = s.substring(5);
        }
        int r = s.indexOf(" FROM ");
        if (r < 0) {
            throw new HgException(LocaleSettings.getString("parser.1", "FROM"));
        }
        String what = s.substring(0, r).trim();
        s = s.substring(r + 6).trim();
        // For "REVOKE ROLE A,B FROM X", what is "A,B", giving roles {A,B} and users {X}.
        if (roleMode) {
            roles = what.split(",");
            users = s.split(",");
        } else {
            privilege = what;
            if (s.startsWith("ROLE ")) {
                roles = s.substring(5).split(",");
            } else {
                // The "USER " keyword is optional, so a bare list is read as users.
                users = (s.startsWith("USER ") ? s.substring(5) : s).split(",");
            }
        }

        Base64Codec.trimAll(users);
        Base64Codec.trimAll(roles);

        this.prepared = true;
    }

    public void execute(Connection2 conn) throws HgException {
        super.execute(conn);

        for (int i = 0; users != null && i < users.length; i++) {
            Privileges.checkUser(conn, Privileges.REVOKE_USER, conn.database.getUser(users[i]));
        }
        // Roles are checked only as targets of a privilege; in role mode they are what is revoked.
        for (int i = 0; privilege != null && roles != null && i < roles.length; i++) {
            Privileges.checkRole(conn, Privileges.REVOKE_ROLE, conn.database.getRole(roles[i]));
        }
        if (privilege == null) {
            conn.database.revokeRolesFromUsers(users, roles);
        } else {
            // Exactly one of users and roles is non-null here.
            conn.database.revokePrivilege(users, roles, privilege);
        }
    }
}

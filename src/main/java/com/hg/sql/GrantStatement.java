/*
 * Parses and runs GRANT in two forms. ROLE r1,r2 TO u1,u2 grants roles to users; otherwise
 * privilege TO recipients ON target grants one privilege to users or, after a ROLE keyword, to
 * roles, where an APPEND prefix on the target sets appendOption. execute checks the caller's
 * rights on each recipient that exists and then hands the lists to the database.
 */
package com.hg.sql;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

public class GrantStatement extends SqlCommand {
    private final static int MODE_ROLES = 0;
    private final static int MODE_USERS = 1;

    private int mode;

    private String privilege;
    private String onTarget;

    private String[] users;
    private String[] roles;
    // 是否追加权限
    private boolean appendOption = false;

    public GrantStatement(Query parent, String sql) {
        super(parent, sql);
    }

    public void prepare() throws HgException {
        if (prepared) {
            return;
        }

        // Skips the six characters of GRANT.
        String s = sql.substring(6).trim();
        if (s.length() > 4 && s.startsWith("ROLE ")) {
            s = s.substring(4);
            int r = s.indexOf(" TO ");
            if (r >= 0) {
                // ROLE a,b TO u1 gives roles [a, b] and users [u1]; the spaces left at each end
                // are removed later by trimAll.
                this.roles = s.substring(0, r).split(",");
                this.users = s.substring(r + 3).split(",");
            } else {
                throw new HgException(LocaleSettings.getString("parser.1",
                        "TO"));
            }

            this.mode = MODE_ROLES;
        } else {
            int r = s.indexOf(" TO ");
            if (r < 0) {
                throw new HgException(LocaleSettings.getString("parser.1",
                        "TO"));
            }
            this.privilege = s.substring(0, r).trim();

            // For SELECT TO u1,u2 ON t1, privilege is SELECT, s becomes u1,u2 ON t1, onTarget is
            // t1 and the recipient text is u1,u2.
            s = s.substring(r + 3);
            r = s.indexOf(" ON ");
            if (r <= 0) {
                throw new HgException(LocaleSettings.getString("parser.1",
                        "ON"));
            }
            this.onTarget = s.substring(r + 3).trim();
            // APPEND right before the target sets appendOption and is cut from the target text.
            if(this.onTarget.startsWith("APPEND ")){
                this.onTarget = this.onTarget.substring(7);
                this.appendOption = true;
            }

            s = s.substring(0, r).trim();
            // A ROLE prefix makes the recipients roles; otherwise an optional USER keyword is
            // dropped and they are users.
            if (s.startsWith("ROLE ")) {
                roles = s.substring(5).split(",");
            } else {
                if (s.startsWith("USER ")) {
                    s = s.substring(5);
                }

                users = s.split(",");
            }

            this.mode = MODE_USERS;
        }
        
        Base64Codec.trimAll(users);
        Base64Codec.trimAll(roles);

        this.prepared = true;
    }

    public void execute(Connection2 conn) throws HgException {
        super.execute(conn);

        // GRANT_USER is checked only for users that exist; names with no user object skip the
        // check and go straight to the database call.
        if (mode == MODE_ROLES) {
            for(int i=0;i<this.users.length;i++){
                User user = conn.database.getUser(this.users[i]);
                if(user != null){
                    Privileges.checkUser(conn, "GRANT_USER", user);
                }
            }
            conn.database.grantRolesToUsers(users, roles);
        } else {
            // roles is set only when the recipient list began with ROLE, which selects the role
            // branch.
            if(this.roles != null){
                for(int i=0;i<this.roles.length;i++){
                    Role role = conn.database.getRole(this.roles[i]);
                    if(role!=null){
                        Privileges.checkRole(conn, "GRANT_ROLE", role);
                    }
                }
                conn.database.grantPrivilegeOnRoles(roles, privilege, onTarget, appendOption);
            }else{
                for(int i=0;i<this.users.length;i++){
                    User user = conn.database.getUser(this.users[i]);
                    if(user != null){
                        Privileges.checkUser(conn, "GRANT_USER", user);
                    }
                }
                conn.database.grantPrivilegeToUsers(users, privilege, onTarget, appendOption);
            }
        }
    }
}

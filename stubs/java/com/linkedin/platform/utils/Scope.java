// Stand-in for com.linkedin.platform.utils.Scope of the LinkedIn mobile SDK, which the package
// registry does not serve: the set of permissions a LinkedIn sign-in asks for.
package com.linkedin.platform.utils;

public class Scope {

    /**
     * The SDK defines more permissions here, such as W_SHARE and R_FULLPROFILE.
     */
    public static final LIPermission R_BASICPROFILE = new LIPermission("r_basicprofile");
    public static final LIPermission R_EMAILADDRESS = new LIPermission("r_emailaddress");

    private final LIPermission[] permissions;

    private Scope(LIPermission... permissions) {
        this.permissions = permissions;
    }

    public static Scope build(LIPermission... permissions) {
        return new Scope(permissions);
    }

    /**
     * The permission names separated by spaces, e.g. "r_basicprofile r_emailaddress".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (LIPermission permission : permissions) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(permission.name);
        }
        return builder.toString();
    }

    public static class LIPermission {

        private final String name;

        LIPermission(String name) {
            this.name = name;
        }
    }
}

// Stand-in for the Facebook SDK's LoginResult: the local account and the permissions asked for.
package com.facebook.login;

import java.util.Collection;

public class LoginResult {
    /**
     * Unlike the SDK's result, no AccessToken here.
     */
    public final String userId;
    public final Collection<String> permissions;

    LoginResult(String userId, Collection<String> permissions) {
        this.userId = userId;
        this.permissions = permissions;
    }
}

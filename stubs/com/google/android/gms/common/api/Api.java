// Stand-in for Google Play services' Api: names an API a GoogleApiClient connects to.
package com.google.android.gms.common.api;

public class Api<O> {
    final String name;

    public Api(String name) {
        this.name = name;
    }

    /** Whether a connection to this API can be made now (an API needing a signed-in account overrides this). */
    protected boolean canConnect() {
        return true;
    }
}

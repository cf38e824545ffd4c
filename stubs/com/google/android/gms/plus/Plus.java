// Stand-in for Google Play services' Plus (Google+ sign-in): the signed-in account is a local one,
// supplied by a test (setAccount) or by the system property "gms.plus.account" ("id,name,imageUrl").
// Without one, connecting fails with SIGN_IN_REQUIRED. Once the app's default account is cleared or revoked,
// connecting fails so until the user chooses an account again (setAccount). Nothing is sent anywhere.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final class PlusOptions {
        private PlusOptions() {}

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public interface People {
        Person getCurrentPerson(GoogleApiClient client);
    }

    public interface Account {
        void clearDefaultAccount(GoogleApiClient client);

        PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client);
    }

    public static final Api<PlusOptions> API = new Api<PlusOptions>("Plus.API") {
        @Override
        protected boolean canConnect() {
            return account() != null;
        }
    };
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? account() : null;
        }
    };

    /** Clearing or revoking the app's default account makes the next connect ask for the account again. */
    public static final Account AccountApi = new Account() {
        @Override
        public void clearDefaultAccount(GoogleApiClient client) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient must be connected.");
            cleared = true;
        }

        @Override
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            cleared = true;
            client.disconnect();
            return new PendingResult<Status>(new Status(0, null));
        }
    };

    private static Person person;
    private static volatile boolean cleared;

    private Plus() {}

    /** Supplies the signed-in account, as the user's choice in the account chooser (null: none). */
    public static synchronized void setAccount(final String id, final String displayName, final String imageUrl) {
        cleared = false;
        person = id == null ? null : new Person() {
            public String getDisplayName() { return displayName; }
            public String getId() { return id; }
            public Image getImage() {
                return new Image() {
                    public String getUrl() { return imageUrl; }
                };
            }
        };
    }

    private static synchronized Person account() {
        if (cleared) return null;
        if (person == null) {
            String s = System.getProperty("gms.plus.account");
            if (s != null) {
                // The two appended commas make sure there are always three fields. For example,
                // "7" gives id "7" with an empty name and URL, while "7,a,b,c" keeps "7", "a" and
                // "b" and drops the rest.
                String[] p = (s + ",,").split(",", -1);
                setAccount(p[0], p[1], p[2]);
            }
        }
        return person;
    }
}

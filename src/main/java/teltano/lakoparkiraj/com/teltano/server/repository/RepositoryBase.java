/*
 * Base for repositories that share an auth state manager and a configuration; it picks the API
 * endpoint from Helper's global test-server flag.
 */
package teltano.lakoparkiraj.com.teltano.server.repository;

import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.util.Helper;

public class RepositoryBase {

    AuthStateManager authStateManager;

    private Configuration configuration;

    RepositoryBase(AuthStateManager authStateManager, Configuration configuration) {
        this.authStateManager = authStateManager;
        this.configuration = configuration;
    }

    /**
     * Reads the flag on every call, so switching it affects the next request.
     */
    protected String resolveBaseUrl() {
        return Helper.useTestServer ? this.configuration.getTestApiEndpoint() :
                this.configuration.getApiEndpoint();
    }

}

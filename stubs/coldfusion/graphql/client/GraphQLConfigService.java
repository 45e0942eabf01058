// Stand-in for the GraphQL client configuration service: keeps its files and starts without doing anything.
package coldfusion.graphql.client;

import coldfusion.server.ServiceException;

import java.io.File;

public class GraphQLConfigService {
    private final File clientConfig;
    private final File serviceConfig;

    public GraphQLConfigService(File clientConfig, File serviceConfig) {
        this.clientConfig = clientConfig;
        this.serviceConfig = serviceConfig;
    }

    public void start() throws ServiceException {
    }
}

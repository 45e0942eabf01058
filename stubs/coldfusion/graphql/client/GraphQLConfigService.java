// Stand-in for the GraphQL client configuration service: reads nothing and starts without doing anything.
package coldfusion.graphql.client;

import coldfusion.server.ServiceException;

import java.io.File;

public class GraphQLConfigService {
    public GraphQLConfigService(File clientConfig, File serviceConfig) {
    }

    public void start() throws ServiceException {
    }
}

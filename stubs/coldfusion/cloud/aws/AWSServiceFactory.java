// Stand-in for the AWS cloud client factory: no AWS clients are registered, so unregistering is a no-op.
package coldfusion.cloud.aws;

import coldfusion.cloud.CloudServiceName;

public class AWSServiceFactory {
    public static void unregisterServiceProducer(CloudServiceName name) {
    }
}

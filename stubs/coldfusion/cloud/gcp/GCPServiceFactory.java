// Stand-in for the Google Cloud client factory: no GCP clients are registered, so unregistering is a no-op.
package coldfusion.cloud.gcp;

import coldfusion.cloud.CloudServiceName;

public class GCPServiceFactory {
    public static void unregisterServiceProducer(CloudServiceName name) {
    }
}

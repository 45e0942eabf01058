// Stand-in for the CCS discovery by multicast: nothing is sent.
package coldfusion.centralconfig.client.discovery;

public class CFToCCSMulticastSender {
    public static void startMulticastService() {
    }
}

// Stand-in for the CCS config-file watcher: the thread only waits until it is interrupted.
package coldfusion.centralconfig.client;

public class CFConfigFilesWatcher implements Runnable {
    public void run() {
        Thread.currentThread().setName("CFConfigFilesWatcher");
        try {
            while (true) {
                Thread.sleep(60 * 1000);
            }
        } catch (InterruptedException e) {
        }
    }
}

// Stand-in for licence usage analytics: the timer sends nothing (it never runs while the licence service refuses).
package coldfusion.license;

import java.util.TimerTask;

public class UsageAnalytics {
    public static class UsageLoggerTimer extends TimerTask {
        private static UsageLoggerTimer timer;

        public static synchronized UsageLoggerTimer getTimer(String root) {
            if (timer == null) {
                timer = new UsageLoggerTimer();
            }
            return timer;
        }

        public void run() {
        }

        public void stopSend() {
        }

        public void stop() {
            cancel();
        }
    }
}

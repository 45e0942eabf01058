// Stand-in for the AWS Lambda detection: this server never runs on Lambda.
package coldfusion.serverless;

public class ServerlessUtil {
    public static boolean isLambdaEnv() {
        return false;
    }
}

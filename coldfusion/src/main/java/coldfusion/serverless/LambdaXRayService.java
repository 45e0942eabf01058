/*
 * An interface that declares no methods, so implementing it requires nothing.
 */
package coldfusion.serverless;

public interface LambdaXRayService {
}

/*
 * Declares one method, addPasswordObserver, taking no arguments and returning nothing.
 */
package coldfusion.osgi.services;

public interface SamlService {
    void addPasswordObserver();
}

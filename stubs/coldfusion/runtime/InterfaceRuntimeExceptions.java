// Stand-in for the CFC runtime's interface errors.
package coldfusion.runtime;

public class InterfaceRuntimeExceptions {

    public static void throwCreateInterfaceException(String path) {
        throw new NeoException("The interface " + path + " cannot be instantiated.");
    }
}

/*
 * Holds fourteen upper-case scope names in an unmodifiable set that keeps their listed order.
 */
package coldfusion.runtime;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Scopes that an argumentCollection of a remote call may not name (e.g. {"session.user": ...}).
 */
public class ArgumentCollection {

    public static final Set<String> disabledScopesForArgumentCollection = Collections.unmodifiableSet(new LinkedHashSet<String>(
            Arrays.asList("SESSION", "APPLICATION", "SERVER", "CGI", "COOKIE", "CLIENT", "REQUEST", "URL", "FORM",
                    "VARIABLES", "ARGUMENTS", "LOCAL", "THIS", "THREAD")));

    /**
     * The test is an exact, case-sensitive contains, so "session" does not match SESSION.
     */
    public static boolean isScopeDisabledForArgumentCollection(String scope) {
        return disabledScopesForArgumentCollection.contains(scope);
    }
}

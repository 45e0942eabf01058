/*
 * Builds the process-wide Java deserialization filter and installs it. The pattern string is
 * assembled in order of precedence: any existing jdk.serialFilter value, then lib/serialfilter.txt
 * under the given home, then the built-in allow and reject list, then a catch-all. That catch-all
 * rejects or allows everything else, depending on a system property read at class load. Filter
 * patterns are checked left to right and the first match decides, so earlier sources override
 * later ones. The combined string is written back to the property, compiled, wrapped so rejections
 * are logged, and installed, by reflection when the property already had a value.
 */
package coldfusion.server;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Utility class to manage Java serialization filters for ColdFusion.
 */
public final class SerializationFilterManager {

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private SerializationFilterManager() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    // delegate filter invocations, but log any REJECTED decisions with a DeserializationException
    private static final class LoggingObjectInputFilter implements ObjectInputFilter {
        /**
         * Compiled pattern filter whose decision is returned unchanged; this class only adds
         * logging.
         */
        private final ObjectInputFilter wrappedFilter;

        public LoggingObjectInputFilter (ObjectInputFilter wrappedFilter) {
            this.wrappedFilter = wrappedFilter;
        }

        @Override
        public Status checkInput (FilterInfo filterInfo) {
            Status status = wrappedFilter.checkInput(filterInfo);
            // The JDK also consults the filter for depth, reference and array-size limits with no
            // class, so serialClass can be null, and those rejections pass through without a log
            // entry. The DeserializationException only attaches a stack trace to the log entry and
            // is never thrown.
            if (status == Status.REJECTED && filterInfo.serialClass() != null) {
                String className = filterInfo.serialClass().getName();
                String message = RB.getString(SerializationFilterManager.class, "SerializationFilterManager.deserialization.rejected", className);
                CFLogs.SERVER_LOG.error(message, new DeserializationException(message));
            }
            return status;
        }
    }

    /**
     * Entries use filter pattern syntax: a trailing .* covers one package, .** covers subpackages
     * too, and '!' rejects. The four negated Hibernate classes sit before org.hibernate.** so the
     * first-match rule rejects them even though the package is otherwise allowed. The string ends
     * with ';' so the catch-all appended later forms its own entry.
     */
    private static final String DEFAULT_WHITELISTED_PACKAGES =
        "coldfusion.cloud.gcp.model.PubSubMessageWrapper;"+ 
            "coldfusion.runtime.*;"+
            "coldfusion.sql.**;"+
            "coldfusion.orm.**;"+
            "coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;"+
            "coldfusion.tagext.io.cache.**;"+
            "coldfusion.xml.XmlNodeList;"+
            "coldfusion.xml.rpc.**;"+
            "coldfusion.runtime.java.JavaProxy;"+
            "coldfusion.vfs.**;"+
            "coldfusion.security.**;"+
            "coldfusion.cloud.VendorCredential;"+
            "coldfusion.monitor.sql.QueryStat;"+
            "coldfusion.scheduling.mod.*;"+
            "coldfusion.util.**;"+
            "coldfusion.server.ConfigMap;"+
            "coldfusion.graph.**;"+
            "net.sf.ehcache.**;"+
            "org.apache.commons.jcs.engine.CacheElement;"+
            "org.quartz.JobDataMap;"+
            "org.quartz.*;"+
            "org.quartz.utils.*;"+
            "org.quartz.impl.**;"+
            "com.adobe.agl.**;"+
            "com.adobe.fontengine.**;"+
            "com.adobe.internal.**;"+
            "org.apache.http.**;"+
            "net.spy.memcached.transcoders.SerializingTranscoder;"+
            "com.linar.jintegra.IRpcCommonHeaderImpl;"+
            "!org.hibernate.engine.spi.TypedValue;"+
            "!org.hibernate.type.ComponentType;"+
            "!org.hibernate.tuple.component.PojoComponentTuplizer;"+
            "!org.hibernate.property.access.spi.GetterMethodImpl;"+
            "org.hibernate.**;"+
            "org.apache.commons.jcs.auxiliary.**;"+
            "org.apache.xerces.**;"+
            "org.infinispan.factories.components.**;"+
            "java.lang.**;"+
            "java.util.**;"+
            "sun.util.**;"+
            "java.sql.**;"+
            "java.net.**;"+
            "java.math.**;"+
            "org.apache.catalina.ha.**;"+
            "org.apache.catalina.tribes.**;"+
            "org.apache.catalina.session.**;"+
            "org.jboss.as.clustering.web.session.**;"+
            "io.undertow.servlet.spec.HttpSessionImpl;"+
            "weblogic.servlet.internal.session.SessionData;"+
            "com.ibm.ws.session.SessionData;"+
            "com.ibm.ws.webcontainer.session.**;"+
            "com.sun.enterprise.web.session.**;"+
            "org.eclipse.jetty.server.session.**;";

    /**
     * parseBoolean is true only for "true" in any letter case, so leaving the property unset keeps
     * blocking on, while a value such as "yes" or "1" turns it off.
     */
    private static final boolean DEFAULT_DESERIALIZATION_BLOCKING ;
    /**
     * Each listed property gets its own pass in loadJavaSerializationFilter; with this single
     * entry the loop runs once.
     */
    private static final String[] SYSTEM_PROPS = new String[]{ 
        "jdk.serialFilter"
    };

    static {
        DEFAULT_DESERIALIZATION_BLOCKING = Boolean.parseBoolean(System.getProperty("coldfusion.deserialization.safeguard.enabled", "true"));
    }

    /**
     * Example: with jdk.serialFilter=a.B and serialfilter.txt holding x.**, the result is
     * a.B;x.**;<built-in list>!*; so both user sources outrank the defaults. Any failure,
     * including the reflective override, is logged and rethrown as a RuntimeException, so it
     * reaches the caller instead of being swallowed.
     */
    static void loadJavaSerializationFilter (String coldfusionHome) {
        try {
            for (String systemProp : SYSTEM_PROPS) {
                // start with whitelist
                StringBuilder finalFilter = new StringBuilder(DEFAULT_WHITELISTED_PACKAGES);
                // add final, "default" rule
                if (DEFAULT_DESERIALIZATION_BLOCKING) {
                    // The catch-all comes last, so it decides only classes that no earlier entry
                    // matched.
                    finalFilter.append("!*;");
                } else {
                    finalFilter.append("*;");
                }

                // prepend package filter from serialfilter.txt
                File file = new File(coldfusionHome + "/lib/serialfilter.txt");
                if (file.exists() && !file.isDirectory()) {
                    try {
                        // Bytes are decoded with the platform default charset. A read error is
                        // logged and the file is skipped, and the rest of the filter is still
                        // built.
                        byte[] encoded = Files.readAllBytes(file.toPath());
                        String userFilter = new String(encoded).trim();

                        if (!userFilter.isEmpty()) {
                            // Inserted at the front so file entries outrank the built-in list; the
                            // system property value is then inserted in front of them.
                            finalFilter.insert(0, userFilter + ";");
                        }
                    } catch (IOException e) {
                        CFLogs.SERVER_LOG.error("[SerializationFilterManager] Failed to read serialfilter.txt: " + e.getMessage(), e);
                    } catch (Exception e) {
                        CFLogs.SERVER_LOG.error("[SerializationFilterManager] Failed to read serialfilter.txt: " + e.getMessage(), e);
                    }
                }

                // prepend filter from system property
                String existingValue = System.getProperty(systemProp);
                if (existingValue != null && !existingValue.trim().isEmpty()) {
                    finalFilter.insert(0, existingValue.trim() + ";");
                }

                // apply final filter
                String completeFilter = finalFilter.toString();
                // The property is overwritten with the full combined string, so reading
                // jdk.serialFilter afterwards shows every rule in force.
                System.setProperty(systemProp, completeFilter);

                // wrap filter to log deserialize rejections
                ObjectInputFilter patternFilter = ObjectInputFilter.Config.createFilter(completeFilter);
                ObjectInputFilter loggingFilter = new LoggingObjectInputFilter (patternFilter);
                // A non-empty property means a filter may already be installed from it, and then
                // setSerialFilter would throw IllegalStateException; in that case the reflective
                // path is taken.
                if (existingValue != null && !existingValue.trim().isEmpty()) {
                    // forcefully set filter if other filters are set already
                    forceSetSerialFilter(loggingFilter);
                } else {
                    // Modify the global filter. An exception happens if a
                    // filter is already installed.
                    ObjectInputFilter.Config.setSerialFilter (loggingFilter);
                }
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("[SerializationFilterManager] Failed to configure serialization filter: " + e.getMessage(), e);
            throw new RuntimeException("CRITICAL: Failed to configure serialization filter - system is vulnerable", e);
        }

    }

    /**
     * Writes the private static serialFilter field of ObjectInputFilter.Config directly, bypassing
     * the one-time check in setSerialFilter. This relies on that JDK-internal field name and on
     * setAccessible being permitted. If either fails, the error is wrapped in a RuntimeException,
     * which loadJavaSerializationFilter logs and rethrows.
     */
    private static void forceSetSerialFilter (ObjectInputFilter filter) {
        try {
            Field f = ObjectInputFilter.Config.class.getDeclaredField("serialFilter");
            f.setAccessible(true);
            f.set(null, filter);
            CFLogs.SERVER_LOG.info("Serial filter overridden successfully.");
        } catch (Exception e) {
            throw new RuntimeException("Failed to override serial filter", e);
        }
    }

    /**
     * Returns the built-in list alone, without user entries or the catch-all rule.
     */
    private static String getDefaultWhitelistedPackages() {
        return DEFAULT_WHITELISTED_PACKAGES;
    }

    /**
     * Reports the value read from the safeguard property at class load; later changes to the
     * property are not seen.
     */
    private static boolean isDefaultDeserializationBlocking() {
        return DEFAULT_DESERIALIZATION_BLOCKING;
    }
}

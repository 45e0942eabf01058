// Stand-in for the CFML Java-language service (cfjava): an empty service object.
package coldfusion.java;

public class LanguageImpl {
}

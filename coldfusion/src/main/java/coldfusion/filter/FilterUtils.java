/*
 * Helpers for remote component calls: building the argument map from request data, converting to
 * and from WDDX, and writing a method's return value. GetArgumentCollection starts from an
 * "argumentCollection" parameter decoded from JSON or WDDX. Unless a system property allows it, it
 * rejects keys that name disabled scopes, then layers URL values on top and, for POST, form values
 * followed by URL values again. printReturnValue chooses WDDX, plain or JSON output from a url or
 * form returnFormat or the method metadata. Each unsupported choice throws its own NeoException
 * subclass.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.wddx.WddxDeserializer;
import coldfusion.wddx.WddxSerializer;
import coldfusion.xml.XmlNodeList;

import jakarta.servlet.ServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.InputSource;

public class FilterUtils {
    
        /**
         * Read with Boolean.getBoolean, so the scope check is skipped only when this system
         * property equals "true", ignoring case.
         */
        public static final String ARGUMENT_COLLECTION_FLAG = "coldfusion.argumentcollection.allowscopes";
        private static final String DOT_SEPARATOR = ".";
    
    public static Map GetArgumentCollection(FusionContext context) throws Throwable {

		ServletRequest request = context.request;
	Struct argumentCollection;

		// A URL argumentCollection takes precedence over a form one.
		String attr = (String) context.pageContext.findAttribute("url.argumentCollection");

		if (attr == null){
			attr = (String) context.pageContext.findAttribute("form.argumentCollection");
		}
                
		if (attr == null || attr.trim().length() == 0) {
			argumentCollection = new Struct();
                } else {
			attr = attr.trim();
			// A leading '{' selects JSON, and anything else is parsed as WDDX. Either way the
			// decoded value is cast to Struct.
			if (attr.charAt(0) == '{')
				argumentCollection = (Struct) JSONUtils.deserializeJSON(attr);
			else
				argumentCollection = (Struct) WDDXDeserialize(attr);
		}

                // Only the part of each key before its first dot is checked, in upper case.
                // Example: "session.user" is checked as "SESSION" and throws if that scope is
                // disabled.
                if ( ! Boolean.getBoolean( ARGUMENT_COLLECTION_FLAG ) ) {
                    for(Enumeration keys = argumentCollection.keys(); keys.hasMoreElements();){
                        String key = keys.nextElement().toString();
                        if(key.contains(DOT_SEPARATOR)){
                            key = key.substring(0, key.indexOf(DOT_SEPARATOR));
                        }
                        if(ArgumentCollection.isScopeDisabledForArgumentCollection(key.toUpperCase())){
                            throw new InvalidArgumentCollectionException(key, ArgumentCollection.disabledScopesForArgumentCollection.toString(), ARGUMENT_COLLECTION_FLAG);
                        }
                    }
		}
        
		// URL values overwrite keys of the same name that came from argumentCollection.
		UrlScope us = (UrlScope) context.hiddenScope.get("URL");
		if (us != null) {
			for (Iterator attrs = us.keys(); attrs.hasNext();) {
				String attrName = (String) attrs.next();
				if (canAddKey(us, attrName))
					argumentCollection.put(attrName, us.get(attrName));
			}
		}

		// For POST, form fields are added and then URL fields are added again, so a name present
		// in both ends up with the URL value.
		if (context.getRequest().getMethod()
				.equalsIgnoreCase("post"))
		{
			for (Iterator fields = context.formScope.keys(); fields.hasNext();) {
				String fieldName = (String) fields.next();
				if (canAddKey(context.formScope, fieldName))
					argumentCollection.put(fieldName, context.formScope.get(fieldName));
			}

			Object obj = context.hiddenScope.get("URL");
			if (obj instanceof UrlScope) {
				UrlScope url = (UrlScope) obj;
				for (Iterator urlfields = url.keys(); urlfields.hasNext();) {
					String fieldName = (String) urlfields.next();
					if (canAddKey(url, fieldName))
						argumentCollection.put(fieldName, url.get(fieldName));
				}
			}
		}

		// A cfcName request attribute is applied last, so it always wins for the "name" key.
		String cfcName = (String) request.getAttribute("cfcName");

		if (cfcName != null) {
			argumentCollection.put("name", cfcName);
		}

		return argumentCollection;
	}

	/**
	 * Control parameters are never copied as arguments. Keys the scope does not report as filled
	 * are skipped too.
	 */
	private static boolean canAddKey(LocalScope scope, String key) {

		if (key.equalsIgnoreCase("method")
				|| key.equalsIgnoreCase("argumentCollection")
				|| key.equalsIgnoreCase("fieldNames")
				|| key.equalsIgnoreCase("returnFormat")
				|| !scope.isFilled(key))
		{
			return false;
		}
		return true;
	}

	public static String WDDXSerialize(Object obj) throws Throwable {

		WddxSerializer ws = new WddxSerializer();

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		ws.serialize(obj, out);

		// The serialized output is decoded as UTF-8.
		return out.toString("UTF8");

	}

	public static Object WDDXDeserialize(String str) throws Throwable {

		WddxDeserializer deserializer = new WddxDeserializer();
		InputSource source = new InputSource(new StringReader(str));

		return deserializer.deserialize(source);

	}

	public static void printReturnValue(Object returnValue, NeoPageContext pageContext, FusionContext context,
					TemplateProxy tp, String method, Map methodMetadata) throws Throwable
	{
		// A null return value writes nothing to the response.
		if (returnValue != null)
                {

				PrintWriter out = context.response.getWriter();

			    String returnFormat = (String) pageContext.findAttribute("url.returnFormat");
			    if (returnFormat == null)
				returnFormat = (String) pageContext.findAttribute("form.returnFormat");

				// A format from the request is passed through crossSiteProtectString. The method's
				// own returnFormat metadata is used only when the request gives none.
				if (returnFormat != null)
				    returnFormat = ServiceFactory.getSecurityService().crossSiteProtectString(returnFormat);
				else
					returnFormat = (methodMetadata != null) ? (String) methodMetadata.get("returnFormat") : null;

			    returnFormat = returnFormat == null ? null : returnFormat.trim();

			    // A missing format or "wddx" selects WDDX. XML node lists are sent as raw text/xml
			    // instead of being serialized.
			    if (returnFormat == null || (returnFormat != null && returnFormat.equalsIgnoreCase("wddx")))
			    {
				if(returnValue instanceof  XmlNodeList) {
				    pageContext.getResponse().setContentType("text/xml");
				    out.print(returnValue.toString());
				} else {
				    out.print(FilterUtils.WDDXSerialize(returnValue));
				}
			    }
			    else if (returnFormat.equalsIgnoreCase("plain"))
			    {
				// Plain output allows only simple values. Structs, arrays, queries and other
				// objects throw.
				if (returnValue instanceof String || returnValue instanceof Number
						|| returnValue instanceof Boolean || returnValue instanceof CFBoolean
						|| returnValue instanceof Date || returnValue instanceof XmlNodeList)
					out.print(returnValue);
				else
				    throw new InvalidPlainReturnFormatTypeException();
			    }
			    else if (returnFormat.equalsIgnoreCase("json"))
			    {
                                String queryFormat = (String) pageContext.findAttribute( "url.queryFormat" );
                                
                                if( queryFormat == null )
                                    queryFormat = (String) pageContext.findAttribute( "form.queryFormat" );
                                
                    
				String serializeQueryByColumns = null;

				// After trimming, the query format must be column, row or struct, ignoring case,
				// or the call throws.
				if (queryFormat != null) {
					queryFormat = queryFormat.trim();
					if (queryFormat.equalsIgnoreCase("column")) {
						serializeQueryByColumns = "column";
					} else if (queryFormat.equalsIgnoreCase("row")) {
						serializeQueryByColumns = "row";
					} else if (queryFormat.equalsIgnoreCase("struct")) {
						serializeQueryByColumns = "struct";
					} else {
						throw new InvalidQueryFormatException(queryFormat);
					}

				}

				if (serializeQueryByColumns == null) {
					// Without a valid request value, the application's serialize-query setting is
					// used, or "row" when no application scope exists.
					ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
					// Fall back to row format when there is no application scope
					serializeQueryByColumns = (appScope == null) ? "row" : appScope.getApplicationSettings().getSerializeQueryFormat();
				}

					String json = null;
					// When secureJSON metadata is present, it decides the secure flag. Otherwise a
					// value that JSONUtils.isJSON accepts is written without re-serializing, and
					// anything else is serialized normally.
					Object sjObj = (methodMetadata != null) ? methodMetadata.get("secureJSON") : null;
					if (sjObj != null) {
						boolean isSecureJSON = Cast._boolean(sjObj);
						json = JSONUtils.serializeJSON(returnValue, serializeQueryByColumns, isSecureJSON);
					} else if (JSONUtils.isJSON(returnValue)) {
						json = checkForDouble(returnValue);
					} else {
						json = JSONUtils.serializeJSON(returnValue, serializeQueryByColumns);
					}
					out.print(json);
				}
			    else
				throw new InvalidReturnFormatException(returnFormat);
		}
	}

        /**
         * A Double is printed with Double.toString, for example 5.0 as "5.0", only when the system
         * property json.numberasdouble is "true". Every other value goes through Cast._String.
         */
        private static String checkForDouble(Object returnValue){
            final boolean isNumber = returnValue instanceof Double;
            if(isNumber && System.getProperty("json.numberasdouble", "false").equalsIgnoreCase("true")){
                return returnValue.toString();
            }
            return Cast._String(returnValue);
        }
	public static class InvalidReturnFormatException extends NeoException {
	    public String returnFormat;
	    public InvalidReturnFormatException(String returnFormat) {
		// The format is HTML-encoded before it is stored, so the error output can show it as text.
		this.returnFormat = CFPage.EncodeForHTML(returnFormat);
	    }
	};

	public static class InvalidPlainReturnFormatTypeException extends NeoException {
	};

	public static class InvalidQueryFormatException extends NeoException {
	    public String queryFormat;
	    public InvalidQueryFormatException(String queryFormat) {
		// The query format is HTML-encoded before it is stored, for the same reason.
		this.queryFormat = CFPage.EncodeForHTML(queryFormat);
	    }
	};

	/**
	 * Carries the rejected scope, the list of disabled scopes and the name of the JVM flag that
	 * lifts the check.
	 */
	public static class InvalidArgumentCollectionException extends NeoException{
            public String disabledScope;
            public String allScopes;
            public String jvmFlag;
            
            public InvalidArgumentCollectionException(String disabledScope, String allScopes, String jvmFlag){
                this.disabledScope = disabledScope;
                this.allScopes = allScopes;
                this.jvmFlag = jvmFlag;
            }
        };
}

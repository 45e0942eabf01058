/*
 * A URL scope that fills itself from the request query string, re-decoding each name and value
 * from ISO-8859-1 bytes into the scope's charset. fillUrl(request) parses the query string once
 * into urlHt. setEncoding changes the charset and refills from that same parsed table, so values
 * can be decoded again once the right encoding is known.
 */
package coldfusion.filter;

import coldfusion.monitor.util.CommonUtil;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.FastHashtable;
import coldfusion.util.HTMLTools;
import coldfusion.util.Utils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UrlScope extends LocalScope {

	public void setEncoding(String charset) {
		this.charset = charset;
		fillUrl();
	}

	public static class UnsupportedCharacterEncodingException extends ExpressionException {
		public String charset;
		UnsupportedCharacterEncodingException(String charset) {
			this.charset = charset;
		}
	}

	public String getEncoding() {
		return charset;

	}
	private String charset = RuntimeServiceImpl.getDefaultCharset();

	private FastHashtable urlHt = null;

	/**
	 * If parsing fails, the exception is ignored and urlHt keeps its earlier value. While it is
	 * still null, fillUrl adds nothing.
	 */
	protected void fillUrl(HttpServletRequest request) {

		String qs = Utils.getQueryString(request);

		if (qs != null && qs.length() > 0) {
			try {
				urlHt = HTMLTools.parseQueryString(qs);
			} catch (Exception e) {
			}
		}

		fillUrl();
	}


	private void fillUrl() {

		if (urlHt != null) {
			// The scope is cleared first so values decoded under an earlier charset do not remain.
			clear();
			try {
				Enumeration eParameters = urlHt.keys();
				Enumeration eValues = urlHt.elements();
				if (eParameters != null && eParameters.hasMoreElements()) {
					// get Script protect value
					FusionContext fusContext = FusionContext.getCurrent();
					List sciptProtect = null;

					SecurityService secSrvc = ServiceFactory.getSecurityService();
					boolean hasNullParam = false;

					if (fusContext != null) {
						sciptProtect = fusContext.getScriptProtect();
					}

                    Set<String> urlKeys = new HashSet<String>();
        
					while (eParameters.hasMoreElements()) {
						String parameter_name = (String) eParameters.nextElement();
						// Names and values come from two enumerations over the same table, read in
						// step.
						String[] parameters = (String[]) eValues.nextElement();

						if (parameters != null) {

							StringBuffer parameter = new StringBuffer();

							// Repeated parameters are joined with commas: "?a=1&a=2" gives a =
							// "1,2".
							for (int i = 0; i < parameters.length; i++) {

								if (i > 0)
									parameter.append(",");

								String value = parameters[i];
								// Script protection applies when the script-protect list contains
								// "URL", and it runs before the charset conversion.
								if (sciptProtect != null && sciptProtect.contains("URL")) {
									value = secSrvc
											.crossSiteProtectString(parameters[i]);

								}
								parameter.append(convert(value));
							}

							String convParamName = convert(parameter_name);
							put(convParamName, parameter.toString());
							urlKeys.add(convParamName);

							// The context is flagged once if any converted name is a null key, as
							// checked by CommonUtil.checkNullKey.
							if (!hasNullParam && CommonUtil.checkNullKey(convParamName)) {
								hasNullParam = true;
    						}
                        }
                    }

                    // Registers all converted names as filled keys of this scope.
                    addFilledKeys(urlKeys);
    
					if( hasNullParam && fusContext != null ) {
						fusContext.setHasNullParamInURL(true);
					}
				}
			} catch (UnsupportedEncodingException ex) {
				throw new UnsupportedCharacterEncodingException(charset);
			}
		}
	}

	private String convert(String str)
			throws UnsupportedEncodingException {
		if (charset != null) {
			// Reinterprets the string as ISO-8859-1 bytes and decodes those bytes in the scope's
			// charset. For UTF-8, "é" read as two Latin-1 characters becomes one character. An
			// unknown charset raises UnsupportedEncodingException, which fillUrl turns into
			// UnsupportedCharacterEncodingException.
			return new String(str.getBytes("ISO-8859-1"), charset);
		} else {
			return str;
		}
	}

	@Override
	public void clear() {
		table.clear();
	}
}

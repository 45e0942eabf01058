/*
 * Handles a direct request for a component or report file. Paths ending in ".cfr" run as reports,
 * but only after the report's isClickable method answers true. Any other file is resolved as a
 * component. When there is no url or form "method" parameter and the code is not running in a
 * Lambda environment, the client is redirected to the component explorer. Otherwise the named
 * method is invoked with arguments gathered by FilterUtils, and the result is written by
 * FilterUtils.printReturnValue. Use of mappings is switched on for the whole call and restored in
 * finally.
 */
package coldfusion.filter;

import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.InterfaceRuntimeExceptions;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.MalformedReportException;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.ReportInterface;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.DebuggingService;
import coldfusion.server.ReportService;
import coldfusion.server.ServiceFactory;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.util.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class ComponentFilter extends FusionFilter {

    public ComponentFilter() {
        super(null);
    }
    
	@Override
	public void invoke(FusionContext context) throws Throwable
	{
		NeoPageContext pageContext = context.pageContext;

                // setUseMappings returns the previous setting, and the finally block puts it back.
                boolean oldUseMappings = context.setUseMappings(true);

		try {

                        
			String pagePath = context.getPagePath();
			File path = new File(pagePath);

			if (pagePath.endsWith(".cfr")) {
				TemplateProxy tp = null;
				try {
					tp = TemplateProxyFactory.resolveFile(pageContext, path);
				} catch (Throwable t) {
					// Any failure to resolve the report, whatever its kind, is reported as a
					// malformed report for this path.
					throw new MalformedReportException(pagePath, t);
				}

				NeoPageContext old = context.pageContext;

				try {
					CfJspPage temp = tp.setupScopesForReport(pageContext, context, false);
					// The report runs in its own page context. The finally block puts the original
					// back so later code sees it even when the report throws.
					context.pageContext = temp.pageContext;

					//check that a clickable method exists within this file.
					boolean isRequestable = true;
					try {
						// If the call throws for any reason, including a missing isClickable
						// method, the report counts as not requestable and access is denied.
						Object obj = tp.invoke("isClickable", new Object[0], context.pageContext);
						isRequestable = Cast._boolean(obj);
					} catch(Throwable t) {
						isRequestable = false;
					}

					if(!isRequestable) {
						throw new DirectReportAccessDenied();
					}

					ReportService reportService = ServiceFactory.getReportService();
					ReportInterface reportinf = reportService.createReportHandler(pageContext);

					reportinf.runReport(tp, context.pageContext);
				} finally {
					context.pageContext = old;
				}

			} else {

				// Visit the component
				TemplateProxy tp = TemplateProxyFactory.resolveFile(pageContext, path);

				// A method named in the URL takes precedence over one posted in the form.
				String method = (String) pageContext.findAttribute("url.method");
				if (method == null)
					method = (String) pageContext.findAttribute("form.method");

				// In a Lambda environment the invoke branch runs even when no method was given.
				if (method == null && !ServerlessUtil.isLambdaEnv()) {

					// display the cfc explorer

                    Map metadata = (Map)tp.getMetadata();

                                        HttpServletResponse resp = (HttpServletResponse) pageContext.getResponse();
					HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
					// compute location of component relative to context root
					String uri = req.getServletPath();
					if (req.getPathInfo() != null)
						uri = uri + req.getPathInfo();
					String url = resp.encodeRedirectURL(req.getScheme() + "://" + req.getServerName()
							+ ":" + req.getServerPort() + req.getContextPath()
							+ "/CFIDE/componentutils/cfcexplorer.cfc?method=getcfcinhtml&name="
                                                        + metadata.get("name") + "&path=" + uri);
                    // CR and LF are removed so the redirect value cannot spill into additional
                    // header lines.
                    resp.sendRedirect(Utils.stripCRLF(url));

    				req.setAttribute("coldfusion.filter.BrowserDebugFilter.biscuit", new Object());

				} else {
                    // An interface cannot be invoked, so resolving to one throws. Otherwise the
                    // component's declared interfaces are verified first.
                    if ( tp.isInterface() ) {
                        InterfaceRuntimeExceptions.throwCreateInterfaceException(path.getAbsolutePath());
                    } else {
                        tp.verifyInterfacesImpl( pageContext );
                    }

					// The protected method name is the one recorded for monitoring, looked up and
					// invoked.
					method = ServiceFactory.getSecurityService().crossSiteProtectString(method);
					RequestMonitorEventProcessor.setRequestFunctionName(method);

					DebuggingService debuggingService = ServiceFactory.getDebuggingService();
					long startTime = 0;

					// startTime is only taken when debugging level 1 is active. Otherwise it stays
					// 0 and the later timing block is skipped by the same test.
					if (debuggingService != null && debuggingService.getDebugger() != null
							&& debuggingService.check(1))
					{
						startTime = System.currentTimeMillis();
					}

					UDFMethod udfMethod = tp.resolveMethod(method, false);
                                        // onMissingMethod is used here only to find metadata. The
                                        // invoke below still uses the requested method name.
                                        udfMethod = (udfMethod == null) ? tp.resolveMethod("onMissingMethod", false) : udfMethod;
					Map methodMetadata = (udfMethod != null) ? (Map) udfMethod.getMetadata() : null;

					Object vcObj = (methodMetadata != null) ? methodMetadata.get("verifyClient") : null;
                    // A truthy verifyClient attribute in the method metadata makes
                    // AjaxUtils.verifyClient run before arguments are gathered.
                    if(vcObj != null && Cast._boolean(vcObj))
                        AjaxUtils.verifyClient();

					// Inform runtime that we are inside a CFC Access
					FusionContext.getCurrent().setRemoteCfcCall(true);

					Map args = FilterUtils.GetArgumentCollection(context);

					if (FusionContext.getCurrent().isAJaxCall())
						normalizeParamTypeForAjax(udfMethod, args);

					Object returnValue = tp.invoke(method, args, pageContext);

					if (debuggingService != null && debuggingService.getDebugger() != null
							&& debuggingService.check(1))
					{
						HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
						// The debugger times the template under the real path of the request URI.
						String expPath = context.getRealPath(req.getRequestURI());
						debuggingService.getDebugger().template(expPath, startTime, System.currentTimeMillis());
					}

					FilterUtils.printReturnValue(returnValue, pageContext, context, tp, method, methodMetadata);

				} // end inner if-block
			}
		}
                finally
                {
                    context.setUseMappings(oldUseMappings);
                }
	}

	/**
	 * For each argument, finds the parameter with the same name, ignoring case. If that
	 * parameter's TYPE is array or struct and the value is a string starting with '{' or '[', the
	 * value is replaced by its JSON decoding. Example: for parameter "ids" of type array, "[1,2]"
	 * becomes an array, while "1,2" is left as a string. With a null method nothing changes.
	 */
	private void normalizeParamTypeForAjax(UDFMethod method, Map namedArgs)
	{
		if (method != null)
		{
			// Parameter metadata is read as an array of maps with NAME and TYPE keys.
			Object[] parameters = (Object[]) ((Map) method.getMetadata()).get("PARAMETERS");
			Iterator argsItr = namedArgs.keySet().iterator();
			while (argsItr.hasNext())
			{
				String paramName = (String) argsItr.next();
				Map paramProperties = null;

				for (Object parameter : parameters)
				{
					Map paramMap = (Map) parameter;
					String pname = (String) paramMap.get("NAME");
					if (pname.equalsIgnoreCase(paramName))
					{
						paramProperties = paramMap;
						break;
					}
				}

				if ((paramProperties != null) && (paramProperties.get("TYPE") != null))
				{
					String type = (String) paramProperties.get("TYPE");
					if (!type.equalsIgnoreCase("array") && !type.equalsIgnoreCase("struct"))
						continue;

					Object paramValueObj = namedArgs.get(paramName);
					if (paramValueObj instanceof String)
					{
						String paramValue = (String) paramValueObj;
						// Empty strings, and strings that do not start like a JSON object or
						// array, keep their string value.
						if (paramValue.length() == 0 || (paramValue.charAt(0) != '{' && paramValue.charAt(0) != '['))
							continue;

						namedArgs.put( paramName , JSONUtils.deserializeJSON(paramValue));
					}
				}
			}
		}
	}

	/**
	 * Thrown when a report's isClickable is false or cannot be called.
	 */
	public static class DirectReportAccessDenied extends NeoException {
		DirectReportAccessDenied() {
		}
	}
}

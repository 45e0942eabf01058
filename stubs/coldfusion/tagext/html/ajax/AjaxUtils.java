// Stand-in for the AJAX subsystem: a call to a verifyClient method must carry the _cf_clientid token of cfajaxproxy.
package coldfusion.tagext.html.ajax;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoException;

public class AjaxUtils {

    public static void verifyClient() {
        if (FusionContext.getCurrent().getRequest().getParameter("_cf_clientid") == null) {
            throw new NeoException("Client verification failed: no _cf_clientid.");
        }
    }
}

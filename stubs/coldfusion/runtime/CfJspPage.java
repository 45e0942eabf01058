// Stand-in for a compiled CFML page: only the page context it runs in.
package coldfusion.runtime;

public class CfJspPage {
    public NeoPageContext pageContext;

    public CfJspPage(NeoPageContext pageContext) {
        this.pageContext = pageContext;
    }
}

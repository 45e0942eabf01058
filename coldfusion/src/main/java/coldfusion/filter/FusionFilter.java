package coldfusion.filter;

/**
 * One link of the request filter chain: does its part and hands the request on to the next filter.
 */
public class FusionFilter {

    protected FusionFilter next;

    public FusionFilter(FusionFilter next) {
        this.next = next;
    }

    /**
     * Passes the request on. The last link, with no next filter, does nothing.
     */
    public void invoke(FusionContext context) throws Throwable {
        if (next != null) {
            next.invoke(context);
        }
    }
}

// Stand-in for the JAX-RS application event listener: it reacts to no event.
package coldfusion.rest;

public class JaxRsAppEventListener {
}

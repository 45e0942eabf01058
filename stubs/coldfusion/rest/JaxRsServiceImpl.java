// Stand-in for the JAX-RS (REST) subsystem: a plain no-op service so the server core runs.
package coldfusion.rest;

import coldfusion.server.JaxRsService;

import jakarta.servlet.ServletContext;

import java.io.File;

public class JaxRsServiceImpl implements JaxRsService {
    public JaxRsServiceImpl(File config, ServletContext context) {
    }
}

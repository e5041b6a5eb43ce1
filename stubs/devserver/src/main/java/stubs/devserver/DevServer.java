// Stand-in for the dev server of the hosting runtime: an embedded Jetty on 127.0.0.1 (port from the
// system property "port", default 8080; 0 takes any free port) serving the Datastore API servlet at
// /datastore and the mobile API servlet at /datastoremobile, with the in-memory v4 Datastore as the
// "datastore_v4" backend. Each request runs in an ApiProxy environment whose "Authorization"
// attribute is the request's Authorization header. Ctrl-C stops it.
package stubs.devserver;

import com.google.appengine.api.oauth.OAuthServiceFactory;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.app.DatastoreApiServlet;
import com.google.apphosting.client.datastoreservice.app.mobile.DatastoreMobileApiServlet;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import stubs.datastore.InMemoryDatastoreV4;

public final class DevServer {
  private Server server;

  public static void main(String[] args) throws Exception {
    DevServer devServer = new DevServer();
    int port = devServer.start(Integer.getInteger("port", 8080));
    System.out.println("Dev server on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    devServer.server.join();
  }

  /** Starts serving on the port (0: any free one) and returns the port bound. */
  public int start(int port) throws Exception {
    ApiProxy.registerBackend("datastore_v4", new InMemoryDatastoreV4());
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    server.setStopAtShutdown(true);

    ServletContextHandler context = new ServletContextHandler();
    context.addFilter(new FilterHolder(new EnvironmentFilter()), "/*",
        EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(new DatastoreApiServlet()), "/datastore");
    context.addServlet(new ServletHolder(new DatastoreMobileApiServlet()), "/datastoremobile");
    server.setHandler(context);
    server.start();
    return connector.getLocalPort();
  }

  public void stop() throws Exception {
    server.stop();
  }

  /** Runs each request in an environment holding its Authorization header. */
  private static final class EnvironmentFilter implements Filter {
    @Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
      Map<String, Object> attributes = new HashMap<>();
      attributes.put(OAuthServiceFactory.AUTHORIZATION_ATTRIBUTE,
          ((HttpServletRequest) request).getHeader("Authorization"));
      ApiProxy.setEnvironmentForCurrentThread(new ApiProxy.LocalEnvironment(attributes));
      try {
        chain.doFilter(request, response);
      } finally {
        ApiProxy.clearEnvironmentForCurrentThread();
      }
    }

    @Override
    public void destroy() {}
  }
}

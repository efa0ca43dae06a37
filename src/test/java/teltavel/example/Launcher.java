/*
 * Runs the example pages in an embedded Jetty server with sessions. Requests for .zul pages go to
 * ZK's layout servlet, which points the browser's updates at /zkau for ZK's update servlet. Any
 * other path is served as a static file, looked up first in src/test/webapp and then in the class
 * path.
 */
package teltavel.example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.zkoss.zk.au.http.DHtmlUpdateServlet;
import org.zkoss.zk.ui.http.DHtmlLayoutServlet;
import org.zkoss.zk.ui.http.HttpSessionListener;

/**
 * Runs the example in embedded Jetty as ZK's host: the pages of src/test/webapp and the class
 * path's META-INF/resources (Font Awesome's webjar).
 */
public class Launcher {
    public static void main(String[] args) throws Exception {
        // join blocks main until the server stops.
        start(8080).join();
    }

    /** Starts the server; port 0 takes a free port. */
    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The relative path resolves against the working directory, so the launcher must run from
        // the project root.
        context.setBaseResource(new ResourceCollection(Resource.newResource("src/test/webapp"),
                Resource.newClassPathResource("META-INF/resources")));
        context.addEventListener(new HttpSessionListener());
        ServletHolder layout = context.addServlet(DHtmlLayoutServlet.class, "*.zul");
        // This URI must match the update servlet's mapping below, or the pages' AJAX requests
        // would not reach ZK.
        layout.setInitParameter("update-uri", "/zkau");
        // A positive init order loads the layout servlet when the server starts, not on the first
        // request.
        layout.setInitOrder(1);
        context.addServlet(DHtmlUpdateServlet.class, "/zkau/*");
        context.addServlet(DefaultServlet.class, "/");
        server.setHandler(context);
        server.start();
        return server;
    }
}

/*
 * Routes a request under /SEPA09VALIDATOR/<name> to the plug-in's static <name>(ReqParser). If
 * there is no such method it answers 404; otherwise response[0..2] become the status, body and
 * content type.
 */
package fiskalizacija;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Logger;

/* Stand-in for the host program: its logger, its settings (RADNIFOLDER from -DRADNIFOLDER, else
   the working folder), and a start that loads the plug-in and serves POST /SEPA09VALIDATOR/<method>
   on localhost. */
public class HrFiskalizator {
public static Logger logger = Logger.getLogger("fiskalizacija");
public static Properties p = new Properties();

static {
  p.setProperty("RADNIFOLDER", System.getProperty("RADNIFOLDER", System.getProperty("user.dir")));
}

public static void main(String[] args) throws Exception {
  Class<?> plugin = Class.forName("SEPA09VALIDATOR");
  plugin.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
  HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
  String prefix = "/" + plugin.getSimpleName() + "/";
  server.createContext(prefix, ex -> {
    ReqParser req = new ReqParser();
    req.queryPOST = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    try {
      Method m = plugin.getMethod(ex.getRequestURI().getPath().substring(prefix.length()), ReqParser.class);
      m.invoke(null, req);
    } catch (NoSuchMethodException e) {
      ex.sendResponseHeaders(404, -1);
      ex.close();
      return;
    } catch (ReflectiveOperationException e) {
      throw new java.io.IOException(e);
    }
    byte[] body = String.valueOf(req.response[1]).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", String.valueOf(req.response[2]));
    ex.sendResponseHeaders((Integer) req.response[0], body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  });
  server.start();
  logger.info("Host listening on http://localhost:" + args[0] + prefix);
}
}

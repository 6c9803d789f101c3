/*
 * Validates a posted XML document against a SEPA pain.001.001.09 schema that is bundled with the
 * code. It answers through the three-slot response array of a ReqParser. On first use,
 * ensureXsdExtracted copies the schema from the classpath, or from a fallback folder, into a
 * plugins folder under the working folder and caches that root in xsdRoot. validateAgainst
 * URL-decodes the POST body and validates it. It turns every reported SAX problem into a JSON
 * entry and answers 200 or 400, while listSchemas reports the available category and the root.
 */
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fiskalizacija.HrFiskalizator;
import fiskalizacija.ReqParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/* plugin za validaciju SEPA XML shema (pain.001.001.09).
*/
public class SEPA09VALIDATOR {
public static String info="Plugin za validaciju SEPA XML shema (pain.001.001.09) - izoliran, sa vlastitom shemom";
public static String pluginName = SEPA09VALIDATOR.class.getSimpleName();

/**
 * Cached schema root that stays null until extraction ends; volatile so other threads see it once
 * it is assigned.
 */
private static volatile String xsdRoot = null;

public static void main(String[] args) {
  ensureXsdExtracted();
  try { HrFiskalizator.logger.log(Level.INFO, "[SEPA09VALIDATOR] Plugin inicijaliziran, xsdRoot="+xsdRoot); } catch (Exception e) {/* ignore */}
  try { fiskalizacija.Cfg.aadToPluginsSetup("sepa09validator"); } catch (Exception e) {/* ignore */}
}

/**
 * Synchronized, with an early return, so extraction runs once per process and later calls only
 * return the cached path.
 */
private static synchronized String ensureXsdExtracted() {
  if (xsdRoot != null) return xsdRoot;
  String rootParametar = null;
  try {
    if (HrFiskalizator.p != null) {
      rootParametar = HrFiskalizator.p.getProperty("RADNIFOLDER");
    }
  } catch (Exception e) {
    rootParametar = null;
  }
  // A missing or empty RADNIFOLDER falls back to the process working directory.
  if (rootParametar == null || rootParametar.isEmpty()) {
    rootParametar = System.getProperty("user.dir");
  }
  String pluginXsdRoot = rootParametar + File.separator + "plugins" + File.separator + "sepa09validator_xsd";
  File f = new File(pluginXsdRoot);
  if (!f.exists()) {
    f.mkdirs();
  }
  String[] resPaths = new String[] {
    "xsd/sepa/sepa.hr.pain.001.001.09_10 072025.xsd"
  };
  for (String r : resPaths) {
    // Strips the leading "xsd/", so "xsd/sepa/x.xsd" becomes "sepa/x.xsd" under pluginXsdRoot,
    // which is the path validateSepa builds.
    String localsubpath = r.substring(4);
    File of = new File(pluginXsdRoot + File.separator + localsubpath);
    // A schema already on disk is reused and never overwritten.
    if (!of.exists()) {
      of.getParentFile().mkdirs();
      try (InputStream in = SEPA09VALIDATOR.class.getResourceAsStream("/" + r);
           FileOutputStream fos = new FileOutputStream(of)) {
        // The output file already exists, empty, at this point; when the classpath lacks the
        // resource, a same-named file under fiskalizacija20/joppdxsd replaces it.
        if (in == null) {
          File src = new File("fiskalizacija20" + File.separator + "joppdxsd" + File.separator + new File(r).getName());
          if (src.exists()) {
            java.nio.file.Files.copy(src.toPath(), of.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
          }
        } else {
          byte[] buf = new byte[8192];
          int len;
          while ((len = in.read(buf)) > 0) {
            fos.write(buf, 0, len);
          }
        }
      } catch (Exception e) {
        // A failed copy removes the partly written file.
        of.delete();
        try { HrFiskalizator.logger.log(Level.WARNING, "[SEPA09VALIDATOR] Extract failed: " + r + " - " + e.getMessage()); } catch (Exception ex) {/* ignore */}
      }
      // nothing to copy: drop the empty file so a later run extracts again
      if (of.length() == 0) of.delete();
    }
  }
  // Assigned even when extraction failed, and validateAgainst then tries the fallback folder.
  xsdRoot = pluginXsdRoot;
  return xsdRoot;
}

public static Object[] validateSepa(ReqParser p) {
  return validateAgainst(p, xsdRoot+File.separator+"sepa"+File.separator+"sepa.hr.pain.001.001.09_10 072025.xsd");
}

public static Object[] listSchemas(ReqParser p) {
  ensureXsdExtracted();
  JsonObject response = new JsonObject();
  JsonArray categories = new JsonArray();
  categories.add("sepa");
  response.add("schemas", categories);
  response.addProperty("xsdRoot", xsdRoot);
  // Slots are status code, body and content type.
  p.response[0] = 200;
  p.response[1] = new Gson().toJson(response);
  p.response[2] = "application/json;charset=UTF-8";
  return p.response;
}

private static Object[] validateAgainst(ReqParser p, String XSDFILE) {
  ensureXsdExtracted();
  String xml;
  try {
    // The body is URL-decoded; if decoding throws, the raw body is validated instead.
    xml = java.net.URLDecoder.decode(p.queryPOST, "UTF-8");
  } catch (Exception e) {
    xml = p.queryPOST;
  }
  JsonArray errors = new JsonArray();
  boolean success = true;
  try {
    SchemaFactory sf = SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
    File schemaFile = new File(XSDFILE);
    // Falls back to a file of the same name in fiskalizacija20/joppdxsd, relative to the current
    // directory.
    if (!schemaFile.exists()) {
      schemaFile = new File("fiskalizacija20" + File.separator + "joppdxsd" + File.separator + new File(XSDFILE).getName());
    }
    javax.xml.validation.Schema shema = sf.newSchema(schemaFile);
    Validator validator = shema.newValidator();
    // ulazni XML ne smije dohvaćati vanjske DTD-ove ni entitete
    try {
      // An empty string allows no protocol for external DTDs or schemas; a validator that rejects
      // these properties is used as is.
      validator.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
      validator.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    } catch (SAXException e) {/* ignore */}
    List<SAXParseException> errs = new ArrayList<>();
    // The handler never throws, so validation carries on and gathers every problem; warnings are
    // collected too and later reported with severity "error".
    org.xml.sax.ErrorHandler eh = new org.xml.sax.ErrorHandler() {
      @Override public void warning(SAXParseException e) { errs.add(e); }
      @Override public void error(SAXParseException e) { errs.add(e); }
      @Override public void fatalError(SAXParseException e) { errs.add(e); }
    };
    validator.setErrorHandler(eh);
    try {
      validator.validate(new StreamSource(new StringReader(xml)));
    } catch (SAXException e) {
      // Covers a SAXException that reached no handler; this entry has no locator, so its line and
      // column come out as -1.
      if (errs.isEmpty()) errs.add(new SAXParseException(e.getMessage(), null));
    }
    if (!errs.isEmpty()) {
      success = false;
      for (SAXParseException e : errs) {
        JsonObject o = new JsonObject();
        o.addProperty("line", e.getLineNumber());
        o.addProperty("column", e.getColumnNumber());
        o.addProperty("message", e.getMessage());
        o.addProperty("severity", "error");
        errors.add(o);
      }
    }
  } catch (Exception e) {
    success = false;
    JsonObject o = new JsonObject();
    o.addProperty("line", 0);
    o.addProperty("column", 0);
    o.addProperty("message", e.getMessage());
    o.addProperty("severity", "fatal");
    errors.add(o);
  }
  JsonObject response = new JsonObject();
  response.addProperty("success", success);
  response.addProperty("xsd", XSDFILE);
  response.add("errors", errors);
  // Any entry, even one from a warning, gives status 400.
  p.response[0] = success ? 200 : 400;
  p.response[1] = new Gson().toJson(response);
  p.response[2] = "application/json;charset=UTF-8";
  return p.response;
}
}

/*
 * Tests the SEPA09VALIDATOR plug-in through the stub host. load runs once per class and installs
 * the plug-in into a temporary RADNIFOLDER, and all tests share that state. Each request is a
 * ReqParser whose queryPOST holds a pain.001.001.09 order. validate checks the status in
 * response[0] and parses the JSON body in response[1].
 */
import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fiskalizacija.HrFiskalizator;
import fiskalizacija.ReqParser;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SEPA09VALIDATORTest {
/**
 * Because this is a class-level rule, one temporary folder exists before load runs and all tests
 * share it; the plug-in writes its schema files into it.
 */
@ClassRule public static TemporaryFolder radni = new TemporaryFolder();

static final String TX = "<CdtTrfTxInf><PmtId><EndToEndId>E%1$d</EndToEndId></PmtId><Amt><InstdAmt Ccy=\"EUR\">10.50</InstdAmt></Amt>"
  + "<Cdtr><Nm>Vjerovnik</Nm></Cdtr><CdtrAcct><Id><IBAN>HR1723600001101234565</IBAN></Id></CdtrAcct><RmtInf><Ustrd>Racun %1$d</Ustrd></RmtInf></CdtTrfTxInf>";
static final String ORDER = "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.09\"><CstmrCdtTrfInitn>\n"
  + "<GrpHdr><MsgId>M1</MsgId><CreDtTm>2026-12-17T10:00:00</CreDtTm><NbOfTxs>2</NbOfTxs><InitgPty><Nm>Tvrtka</Nm></InitgPty></GrpHdr>\n"
  + "<PmtInf><PmtInfId>P1</PmtInfId>\n<PmtMtd>TRF</PmtMtd><ReqdExctnDt><Dt>2026-12-18</Dt></ReqdExctnDt><Dbtr><Nm>Tvrtka</Nm></Dbtr>"
  + "<DbtrAcct><Id><IBAN>HR1210010051863000160</IBAN></Id></DbtrAcct><DbtrAgt><FinInstnId><BICFI>ZABAHR2X</BICFI></FinInstnId></DbtrAgt>\n"
  + String.format(TX, 1) + String.format(TX, 2) + "</PmtInf></CstmrCdtTrfInitn></Document>";

/**
 * RADNIFOLDER must be set before main runs, because the test expects the schema under that folder.
 * The stub Cfg appends to PLUGINS on every call, so a second call to main would break the exact
 * match in loadWritesSchemaAndRegisters.
 */
@BeforeClass public static void load() {
  HrFiskalizator.p.setProperty("RADNIFOLDER", radni.getRoot().getPath());
  SEPA09VALIDATOR.main(new String[0]);
}

/**
 * response[1] is passed as the assertion message so that a wrong status shows the returned body;
 * the body is then parsed as a JSON object.
 */
static JsonObject validate(String body, int status) {
  ReqParser p = new ReqParser();
  p.queryPOST = body;
  SEPA09VALIDATOR.validateSepa(p);
  assertEquals(p.response[1].toString(), status, p.response[0]);
  return JsonParser.parseString((String) p.response[1]).getAsJsonObject();
}

@Test public void loadWritesSchemaAndRegisters() throws Exception {
  File xsd = new File(radni.getRoot(), "plugins/sepa09validator_xsd/sepa/sepa.hr.pain.001.001.09_10 072025.xsd");
  try (InputStream in = SEPA09VALIDATOR.class.getResourceAsStream("/xsd/sepa/sepa.hr.pain.001.001.09_10 072025.xsd")) {
    assertArrayEquals(in.readAllBytes(), Files.readAllBytes(xsd.toPath()));
  }
  assertEquals("sepa09validator", HrFiskalizator.p.getProperty("PLUGINS"));
}

@Test public void listSchemas() {
  ReqParser p = new ReqParser();
  SEPA09VALIDATOR.listSchemas(p);
  assertEquals(200, p.response[0]);
  JsonObject o = JsonParser.parseString((String) p.response[1]).getAsJsonObject();
  // sepa is the only folder that load writes under xsdRoot, so the list holds just that name.
  assertEquals("[\"sepa\"]", o.get("schemas").toString());
  assertEquals(new File(radni.getRoot(), "plugins/sepa09validator_xsd").getPath(), o.get("xsdRoot").getAsString());
}

@Test public void validOrderPasses() {
  JsonObject o = validate(URLEncoder.encode(ORDER, StandardCharsets.UTF_8), 200);
  assertTrue(o.get("success").getAsBoolean());
  assertEquals(0, o.getAsJsonArray("errors").size());
}

@Test public void errorPaths() {
  // breaks the schema: the error carries its line and column
  JsonObject o = validate(URLEncoder.encode(ORDER.replace("TRF", "CHK"), StandardCharsets.UTF_8), 400);
  assertFalse(o.get("success").getAsBoolean());
  JsonObject e = o.getAsJsonArray("errors").get(0).getAsJsonObject();
  assertEquals(4, e.get("line").getAsInt());
  assertTrue(e.get("column").getAsInt() > 0);
  // cut short, not well-formed: one error, not also the thrown exception
  o = validate(URLEncoder.encode(ORDER.substring(0, ORDER.indexOf("<PmtInf>")), StandardCharsets.UTF_8), 400);
  assertEquals(1, o.getAsJsonArray("errors").size());
  // a malformed % escape: the raw body is checked as it is
  validate(ORDER.replace("Racun 1", "Popust 5% na racun"), 200);
}
}

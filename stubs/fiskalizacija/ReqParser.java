package fiskalizacija;

/* Stand-in for the host program's request: the POST body as it arrived, and the answer's slots
   status, body and content type. */
public class ReqParser {
public String queryPOST;
public Object[] response = new Object[3];
}

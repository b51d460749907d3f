/*
 * Checks MailMsgPart in two ways. Adding child parts turns a part into a multipart whose data
 * holds each child's header and body between boundary lines. setCodedData decodes Base64 and
 * quoted-printable input according to the Encoding set on the part.
 */
package TorneTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MailMsgPartTest
{
  @Test
  void childrenMakeAMultipartWithBoundaryLines()
  {
    MailMsgPart parent = new MailMsgPart();
    MailMsgPart text = new MailMsgPart();
    text.setData("first", MimeEncoder.NO_ENCODE);
    MailMsgPart bin = new MailMsgPart();
    bin.setBinaryData(new byte[] {1, 2, 3});
    parent.addPart(text);
    parent.addPart(bin);

    assertEquals("Multipart", parent.ContentType);
    assertFalse(parent.boundary.isEmpty());
    assertTrue(parent.getHeader().contains("boundary=\"" + parent.boundary + "\""));
    String line = "\r\n--" + parent.boundary + "\r\n";
    // The binary child's bytes 1, 2, 3 appear Base64-encoded as AQID. The closing boundary gets a
    // trailing "--" and no line break after it.
    assertEquals(line + text.getHeader() + "\r\n\r\nfirst\r\n"
                 + line + bin.getHeader() + "\r\n\r\nAQID\r\n"
                 + "\r\n--" + parent.boundary + "--", parent.getData());
  }

  @Test
  void codedDataIsDecoded()
  {
    MailMsgPart bin = new MailMsgPart();
    // Encoding is set before setCodedData. "AQID/w==" decodes to 1, 2, 3 and 0xFF, which as a Java
    // byte is -1.
    bin.Encoding = MimeEncoder.BASE64;
    bin.setCodedData("AQID/w==");
    assertArrayEquals(new byte[] {1, 2, 3, -1}, bin.getBinaryData());

    MailMsgPart quoted = new MailMsgPart();
    quoted.Encoding = MimeEncoder.QUOTED;
    // "=E9" decodes to é and "=3D" to "=". The "=" at the end of the line is a soft break, so " ="
    // and "ok" join with no line break between them.
    quoted.setCodedData("caf=E9 =3D=\r\nok");
    assertEquals("caf\u00e9 =ok", quoted.getData());
  }
}

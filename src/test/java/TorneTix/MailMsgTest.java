/*
 * Sends messages with MailMsg to a GreenMail SMTP server and reads them back with Jakarta Mail to
 * check recipients, the sent date and each part. Other tests check what mail() returns: a server
 * reply code when there is no recipient, and -1 for a closed port or a hand-written server that
 * stops answering. newMsg and addParts build the three-part message that PopServerTest also sends.
 * The static block fills the 700-byte file with the low byte of each index, so every byte value
 * from 0 to 255 occurs.
 */
package TorneTix;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class MailMsgTest
{
  // verbose: GreenMail's replies reach the client in several reads
  @RegisterExtension
  static GreenMailExtension greenMail =
      new GreenMailExtension(ServerSetup.verbose(ServerSetupTest.SMTP_POP3));

  /**
   * TEXT has a 100-character line that must be wrapped and a line starting with a dot, which SMTP
   * must dot-stuff so the server does not take it as the end of the data.
   */
  static final String TEXT =
      "First line\r\n" + "1234567890".repeat(10) + "\r\n.starts with a dot\r\nlast line";
  static final byte[] FILE_BYTES = new byte[700];

  static
  {
    for (int i = 0; i < FILE_BYTES.length; i++)
    {
      FILE_BYTES[i] = (byte) i;
    }
  }

  /**
   * Each call builds a fresh message for GreenMail's SMTP port on the loopback address, with no
   * recipients; callers add them.
   */
  static MailMsg newMsg()
  {
    MailMsg msg = new MailMsg();
    msg.smtpServer = "127.0.0.1";
    msg.smtpPort = ServerSetupTest.SMTP.getPort();
    msg.from = "alice@example.com";
    msg.subject = "Report";
    return msg;
  }

  static MailMsgPart textPart(String subType, String data)
  {
    MailMsgPart p = new MailMsgPart();
    p.ContentSubType = subType;
    p.setData(data, MimeEncoder.NO_ENCODE);
    return p;
  }

  /** A text part, the file data.bin attached, and a Multipart/Alternative part added last. */
  static void addParts(MailMsg msg, Path dir) throws Exception
  {
    msg.addPart(textPart("Plain", TEXT));
    File f = Files.write(dir.resolve("data.bin"), FILE_BYTES).toFile();
    // The file becomes the second part, so the received multipart holds the text, the file and
    // then the alternative part, in that order.
    assertTrue(msg.addFile(f));
    MailMsgPart alt = new MailMsgPart();
    alt.ContentSubType = "Alternative";
    alt.addPart(textPart("Plain", "plain body"));
    alt.addPart(textPart("Html", "<p>html body</p>"));
    msg.addPart(alt);
  }

  @Test
  void sendsToEachRecipientWithPartsWhole(@TempDir Path dir) throws Exception
  {
    MailMsg msg = newMsg();
    msg.addRecipient("bob@example.com");
    msg.addCC("carol@example.com");
    msg.addBCC("dave@example.com");
    addParts(msg, dir);
    // The default zone is changed only around mail() and restored in finally so later tests are
    // unaffected. A Date header written with the wrong offset would move the sent date by up to
    // 840 minutes and fail the check below.
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));   // 14 hours ahead of GMT
    long now = System.currentTimeMillis();
    try
    {
      assertEquals(0, msg.mail());
    }
    finally
    {
      TimeZone.setDefault(zone);
    }
    // The BCC address must be delivered to but must not appear in the text that was sent.
    assertFalse(msg.rawMsg.contains("dave@example.com"));

    for (String user : new String[] {"bob@example.com", "carol@example.com", "dave@example.com"})
    {
      // Each of the three addresses, BCC included, receives exactly one copy.
      assertEquals(1, greenMail.findReceivedMessages(u -> u.getEmail().equals(user), m -> true).count(), user);
    }
    MimeMessage got = greenMail.getReceivedMessages()[0];
    assertEquals("Report", got.getSubject());
    // Comparing in minutes with a 1.5-minute tolerance absorbs rounding in the header and delays
    // in the test, while any hour-sized zone error still fails.
    assertEquals(now / 60000.0, got.getSentDate().getTime() / 60000.0, 1.5);   // minutes
    MimeMultipart mixed = (MimeMultipart) got.getContent();
    assertEquals(3, mixed.getCount());
    // the line of 100 digits is cut into lines of 80 and 20
    assertEquals(TEXT.replace("\r\n", ""), ((String) mixed.getBodyPart(0).getContent()).replace("\r\n", ""));
    assertEquals("data.bin", mixed.getBodyPart(1).getFileName());
    assertArrayEquals(FILE_BYTES, mixed.getBodyPart(1).getInputStream().readAllBytes());
    MimeMultipart alt = (MimeMultipart) mixed.getBodyPart(2).getContent();
    assertEquals(2, alt.getCount());
    // trim allows for whitespace around the HTML body.
    assertEquals("<p>html body</p>", ((String) alt.getBodyPart(1).getContent()).trim());
  }

  @Test
  void returnsServerCodeOrMinusOne() throws Exception
  {
    MailMsg msg = newMsg();
    // With no recipient the server rejects the exchange, and mail() returns its reply code 503
    // instead of 0.
    assertEquals(503, msg.mail());   // no recipient

    // Port 0 yields a free port; closing the socket before mail() leaves nothing listening there,
    // so the connection fails and mail() gives -1.
    try (ServerSocket closed = new ServerSocket(0))
    {
      msg.smtpPort = closed.getLocalPort();
    }
    assertEquals(-1, msg.mail());
  }

  @Test
  void readsMultiLineRepliesAndReportsNoAnswerAsFailure() throws Exception
  {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      Thread peer = new Thread(() -> {
        try (Socket s = server.accept())
        {
          OutputStream out = s.getOutputStream();
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
          // A multi-line greeting: "220-" marks a continuation line, and "220 ready" arrives 300
          // ms later as the final line, so the client must keep reading until it sees a line
          // without the dash.
          out.write("220-first line\r\n".getBytes());
          Thread.sleep(300);
          out.write("220 ready\r\n".getBytes());
          in.readLine();   // HELO
          out.write("250 hello\r\n".getBytes());
          // Reads until the client closes its side, never answering MAIL FROM, so the client has
          // to give up on its own.
          while (in.readLine() != null)
          {
            // MAIL FROM gets no answer
          }
        }
        catch (Exception e)
        {
        }
      });
      peer.start();
      MailMsg msg = newMsg();
      msg.smtpPort = server.getLocalPort();
      msg.addRecipient("bob@example.com");
      assertEquals(-1, msg.mail());   // after 50 s
      // The peer ends once the client's close makes readLine return null, so join does not hang.
      peer.join();
    }
  }

  @Test
  void addFileAttachesBase64PartOrRefusesMissingFile(@TempDir Path dir) throws Exception
  {
    MailMsg msg = newMsg();
    // A missing file makes addFile return false and adds no part, so partCounter stays 0.
    assertFalse(msg.addFile(dir.resolve("missing.bin").toFile()));
    assertEquals(0, msg.partCounter);

    assertTrue(msg.addFile(Files.write(dir.resolve("data.bin"), FILE_BYTES).toFile()));
    MailMsgPart p = msg.getPart(1);
    assertEquals("Application/Octet-Stream", p.ContentType + "/" + p.ContentSubType);
    assertEquals("data.bin", p.FileName);
    assertEquals(MimeEncoder.BASE64, p.Encoding);
    // getData on a Base64 part returns the encoded text; decoding it must give back the file's
    // bytes.
    assertArrayEquals(FILE_BYTES, MimeEncoder.decodeB64(p.getData()));
  }
}

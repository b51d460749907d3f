/*
 * Checks PopServer against a GreenMail POP3 server. Two messages are sent with MailMsg; a login
 * then counts them, retrieves and parses the first into its nested parts, deletes it and
 * disconnects, and a new login finds one left. A second test covers a rejected password and a
 * message number that does not exist. setUp registers the user before each test and points the
 * client at GreenMail's POP3 port.
 */
package TorneTix;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class PopServerTest
{
  // verbose: GreenMail's answers reach the client in several reads
  @RegisterExtension
  static GreenMailExtension greenMail =
      new GreenMailExtension(ServerSetup.verbose(ServerSetupTest.SMTP_POP3));

  /**
   * JUnit creates a new test instance for each test method, so every test starts with a fresh
   * PopServer.
   */
  PopServer pop = new PopServer();

  @BeforeEach
  void setUp()
  {
    // The login name "bob" differs from the mail address; connect is given the login name.
    greenMail.setUser("bob@example.com", "bob", "secret");
    pop.popPort = ServerSetupTest.POP3.getPort();
  }

  @Test
  void retrievesParsesAndDeletes(@TempDir Path dir) throws Exception
  {
    // Two messages are sent so that the count and its drop after deletion can both be seen.
    for (int i = 0; i < 2; i++)
    {
      MailMsg msg = MailMsgTest.newMsg();
      msg.addRecipient("bob@example.com");
      MailMsgTest.addParts(msg, dir);
      assertEquals(0, msg.mail());
    }

    assertTrue(pop.connect("127.0.0.1", "bob", "secret"));
    assertEquals(2, pop.msgs);
    MailMsg got = pop.retrieveMsg(1);
    assertEquals("alice@example.com", got.from);
    assertEquals("Report", got.subject);
    // Three top-level parts; the alternative part keeps its two children as nested parts of its
    // own.
    assertEquals(3, got.partCounter);
    MailMsgPart text = got.getPart(1);
    assertEquals("Text/Plain", text.ContentType + "/" + text.ContentSubType);
    assertEquals(MailMsgTest.TEXT.replace("\r\n", ""), text.getData().replace("\r\n", ""));
    MailMsgPart file = got.getPart(2);
    assertEquals("Application/Octet-Stream", file.ContentType + "/" + file.ContentSubType);
    // getBinaryData returns the attachment's Base64 body decoded back to the original 700 bytes.
    assertArrayEquals(MailMsgTest.FILE_BYTES, file.getBinaryData());
    MailMsgPart alt = got.getPart(3);
    assertEquals("Multipart/Alternative", alt.ContentType + "/" + alt.ContentSubType);
    assertEquals(2, alt.partCounter);
    assertEquals("Html", alt.getPart(2).ContentSubType);
    assertEquals("<p>html body</p>", alt.getPart(2).getData().trim());

    // POP3 commits deletions only when the session ends, so a second session is opened to see the
    // count fall from 2 to 1.
    assertTrue(pop.deleteMsg(1));
    assertTrue(pop.disconnect());
    PopServer again = new PopServer();
    again.popPort = pop.popPort;
    assertTrue(again.connect("127.0.0.1", "bob", "secret"));
    assertEquals(1, again.msgs);
    assertTrue(again.disconnect());
  }

  @Test
  void wrongPasswordAndMissingMessage()
  {
    // A rejected password makes connect return false.
    assertFalse(pop.connect("127.0.0.1", "bob", "wrong"));

    PopServer right = new PopServer();
    right.popPort = pop.popPort;
    assertTrue(right.connect("127.0.0.1", "bob", "secret"));
    // Message 7 does not exist in the mailbox, so retrieveMsg returns null; the session still
    // disconnects normally afterwards.
    assertNull(right.retrieveMsg(7));
    assertTrue(right.disconnect());
  }
}

// Example of a caller: sends a text and a file over SMTP, then reads the newest message over POP3.
// Build first (mvn -B verify), then:
//   java -cp target/classes examples/MailExample.java HOST SMTP_PORT POP3_PORT USER PASSWORD FILE
import TorneTix.MailMsg;
import TorneTix.MailMsgPart;
import TorneTix.MimeEncoder;
import TorneTix.PopServer;
import TorneTix.ProgressSMTPListener;
import java.io.File;

public class MailExample
{
  public static void main(String[] args)
  {
    // Exactly six arguments are needed; any other count prints the usage and returns before any
    // network call.
    if (args.length != 6)
    {
      System.out.println("usage: MailExample HOST SMTP_PORT POP3_PORT USER PASSWORD FILE");
      return;
    }
    String host = args[0];
    String user = args[3];
    // One listener prints each progress string indented and serves both the SMTP send and the POP3
    // session.
    ProgressSMTPListener progress = s -> System.out.println("  " + s);

    MailMsg msg = new MailMsg();
    msg.smtpServer = host;
    msg.smtpPort = Integer.parseInt(args[1]);
    msg.liste = progress;
    msg.from = user;
    // The message is addressed to the sender's own user, so the POP3 steps below can read it back
    // from that mailbox.
    msg.addRecipient(user);
    msg.subject = "Example with " + args[5];
    MailMsgPart text = new MailMsgPart();
    text.setData("Hello,\r\nthe file is attached.", MimeEncoder.NO_ENCODE);
    msg.addPart(text);
    // A file that cannot be added only prints a warning; the message is still sent with the text
    // part alone.
    if (!msg.addFile(new File(args[5])))
    {
      System.out.println("cannot read " + args[5]);
    }
    System.out.println("sending:");
    System.out.println("mail() returned " + msg.mail());

    PopServer pop = new PopServer();
    pop.popPort = Integer.parseInt(args[2]);
    pop.liste = progress;
    System.out.println("reading:");
    if (!pop.connect(host, user, args[4]))
    {
      System.out.println("POP3 login failed");
      return;
    }
    System.out.println("messages: " + pop.msgs);
    // After login pop.msgs holds the message count, so passing it fetches the highest-numbered
    // message.
    MailMsg got = pop.retrieveMsg(pop.msgs);
    if (got == null)
    {
      System.out.println("retrieving message " + pop.msgs + " failed");
    }
    else
    {
      System.out.println("from: " + got.from);
      System.out.println("subject: " + got.subject);
      // Parts are numbered from 1 through partCounter.
      for (int i = 1; i <= got.partCounter; i++)
      {
        MailMsgPart p = got.getPart(i);
        // Binary parts report their byte count, while text parts fall back to the string length,
        // which counts characters.
        int size = p.getBinaryData() != null ? p.getBinaryData().length : p.getData().length();
        System.out.println("part " + i + ": " + p.ContentType + "/" + p.ContentSubType + ", " + size + " bytes");
      }
      System.out.println("deleted: " + pop.deleteMsg(pop.msgs));
    }
    System.out.println("disconnected: " + pop.disconnect());
  }
}

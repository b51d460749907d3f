/*
 * Builds an email message from header fields, recipient lists and up to ten parts, then delivers
 * it itself by speaking SMTP over a plain socket. A caller fills the public fields, adds
 * recipients and parts, and calls mail(). That method fills in any missing message ID, date and
 * boundary, assembles headers and parts into mailContent, and hands off to the inner SMTP class.
 * SMTP reads replies through SMTPIn and writes commands through SMTPOut, walking the greeting,
 * HELO, MAIL FROM, one RCPT TO per address, DATA and QUIT in that order, and returning early when
 * a required step is refused. Each step reports through setStatusText, which keeps the latest text
 * in smtpStatus and passes it to the listener when one is set.
 */
package TorneTix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Nothing in this class removes recipients or parts, and initFields keeps an ID, date and boundary
 * once they are set, so a second mail() call on the same instance sends the same message to the
 * same addresses again.
 */
public class MailMsg {

    public String from = "";
    public String subject = "";
    public String smtpServer = "";
    /**
     * CC addresses fill slots 0 to ccs-1; with room for 100, a 101st addCC call throws
     * ArrayIndexOutOfBoundsException.
     */
    String cc[] = new String[100];
    /**
     * BCC addresses, also limited to 100, are used only as RCPT TO arguments and never written
     * into the message text.
     */
    String bcc[] = new String[100];
    /**
     * Reset to an empty string on each initFields call and set to the zone suffix only when a date
     * is generated.
     */
    public String timeZoneStr = "";
    public String replyTo = "";
    public String msgId = "";
    public String charSet = "us-ascii";
    public String ContentType = "";
    public String ContentSubType = "";
    /**
     * Each element is appended as is as its own header line, after Reply-To and before
     * MIME-Version.
     */
    public String otherFields[];
    /**
     * After SendMail runs to its end this reads "OK" whatever code it returned, so it shows
     * progress, not the outcome.
     */
    public String smtpStatus;
    /**
     * Sent as the HELO argument and placed after "@" in a generated message ID.
     */
    public String smtpMyAddress = "127.0.0.1";
    public int smtpPort = 25;
    /**
     * For multipart mail this ends at the boundary parameter; for a single part it also holds that
     * part's own header lines.
     */
    public String rawHDR;
    /**
     * The full text as built, before the send loop splits long lines and doubles leading dots.
     */
    public String rawMsg;
    public ProgressSMTPListener liste;
    /**
     * Leave empty to have initFields generate a GMT date of the form "dd Mon yy HH:mm GMT"; a
     * preset value is sent with only its line breaks removed.
     */
    public String smtpDate = "";    
    private String boundary = "";
    private String mimeVersion = "MIME-Version: 1.0";
    
    String[] mailto = new String[100];
    int recipients = 0;
    int ccs = 0;
    int bccs = 0;
            
    /**
     * Holds at most 10 parts; partCounter is both the count and the next free slot.
     */
    MailMsgPart parts[] = new MailMsgPart[10];
    public int partCounter=0;
    
    /**
     * Built by mail() and read line by line by SMTP.send.
     */
    String mailContent;
    
    /**
     * Being static and void, this is an ordinary method with an empty body, not a constructor;
     * instances come from the default constructor.
     */
    public static void MailMsg() {
        
    }
    
    
    
    /**
     * Fills msgId, smtpDate and boundary only when each is empty, so caller values, or values from
     * an earlier mail() call, are kept.
     */
    private void initFields() {
        String miliseconds="";
        String monthStr ="";
        String zone="";
        timeZoneStr="";
                
        try {        
        if (msgId.compareTo("")==0){
            SimpleDateFormat formatter = new SimpleDateFormat ("yy_MM_dd_mm_ss_SSS");  
            // The ID is "RMail", the local time in the pattern yy_MM_dd_mm_ss_SSS, "@" and
            // smtpMyAddress.
            msgId = "RMail"+formatter.format(Calendar.getInstance().getTime() )+"@"+smtpMyAddress;
        }                
        
        if (smtpDate.compareTo("")==0){
            // Waits for a new millisecond, as MailMsgPart.addPart does, so that the boundary
            // differs from that of a part added just before.
            long startTime = System.currentTimeMillis();
            while (startTime == System.currentTimeMillis()) {
                //wait for a new milisecond
            }
            SimpleDateFormat formatter2 = new SimpleDateFormat ("ss_SSS");
            miliseconds = formatter2.format(Calendar.getInstance().getTime() );
            // The pattern leaves two spaces between day and year so the month name can be spliced
            // in between them.
            SimpleDateFormat formatter3 = new SimpleDateFormat ("dd  yy HH:mm ");  
            formatter3.setTimeZone(TimeZone.getTimeZone("GMT"));
            smtpDate= formatter3.format(Calendar.getInstance().getTime());                
            // The month comes from a GMT calendar to match the GMT day in the pattern;
            // Calendar.MONTH counts from 0, so 0 maps to Jan and 11 to Dec.
            int month = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.MONTH);  
            monthStr="Jan";
            if (month==0) monthStr="Jan";
            if (month==1) monthStr="Feb";
            if (month==2) monthStr="Mar";
            if (month==3) monthStr="Apr";
            if (month==4) monthStr="May";
            if (month==5) monthStr="Jun";
            if (month==6) monthStr="Jul";
            if (month==7) monthStr="Aug";
            if (month==8) monthStr="Sep";
            if (month==9) monthStr="Oct";
            if (month==10) monthStr="Nov";
            if (month==11) monthStr="Dec";
             timeZoneStr="GMT";            
             if (zone.compareTo("Pacific Standard Time")==0) timeZoneStr="PST";
            // substring(0,3) keeps the day and the first space, e.g. "05 ", then the month and the
            // rest follow, giving "05 Mon yy HH:mm " before the zone is added.
            smtpDate = smtpDate.substring(0,3)+monthStr+smtpDate.substring(3,smtpDate.length());
            smtpDate += timeZoneStr;
        }                        
        }catch(Exception e){}
        // The boundary reuses the seconds and milliseconds read after the wait; when smtpDate was
        // already set that text stays empty and the boundary is just "--=RMail_".
        if (boundary.compareTo("")==0) boundary="--=RMail_"+miliseconds;
    }

    /**
     * Each header line is prefixed by CRLF rather than ended by one, and address and text values
     * pass through stripLineBreaks so a value cannot open a new header line.
     */
    public int mail(){
        char CR = 13;
        char LF = 10;
        String partHdr;
        String partBody;
        initFields();        
        mailContent="";
        mailContent+= "From: "+stripLineBreaks(from);
        mailContent+= "" + CR+LF+ "To: " ;
        for (int j=0;j<recipients;j++){            
            // Several addresses are folded with ';', a line break and five spaces: a@x and b@y
            // give "To: a@x;" and then "     b@y" on the next line.
            if (j>0) mailContent+= (";"+CR+LF+"     ");
            mailContent+=stripLineBreaks(mailto[j]);
        }        
        mailContent+= "" + CR + LF + "Subject: " + stripLineBreaks(subject);     
        mailContent+= "" + CR + LF + "Date: " + stripLineBreaks(smtpDate);
        mailContent+= "" + CR + LF + "Message-ID: " + stripLineBreaks(msgId);
        
        if (ccs >0) {
             mailContent+= "" + CR + LF + "cc: "  ;        
             for (int j=0;j<ccs;j++){
                if (j>0) mailContent+= (";"+CR+LF+"     ");
                mailContent+=stripLineBreaks(cc[j]);
             }
        }
        if (bccs >0) {
             // An empty field only tells that there are blind copies; their addresses are given
             // in RCPT TO alone, so that no recipient sees them.
             mailContent+= "" + CR + LF + "bcc: "  ;        
        }
        
        if (replyTo.compareTo("")!=0) mailContent+= "" + CR+LF+ "Reply-To: " + stripLineBreaks(replyTo);        
        
        // Extra header lines are written in array order; a null array adds nothing.
        if (otherFields!=null)        
             for (int j=0;j<otherFields.length;j++)
                 mailContent+= "" + CR + LF + otherFields[j];                                    
         
        mailContent+= "" + CR + LF + mimeVersion;      
        // Only with two or more parts does the message carry its own Content-Type and boundary;
        // with one part, that part's header lines serve as the message's content headers.
        if (partCounter > 1) {     
              mailContent+= "" + CR + LF + "Content-Type: " +  stripLineBreaks(ContentType) + "/" + stripLineBreaks(ContentSubType)+ ";";
              mailContent+= "" + CR + LF + "     boundary=\""+boundary+"\"";  
              // This CRLF, followed by the CRLF that opens the first boundary line, leaves the
              // blank line that ends the message header.
              rawHDR = mailContent;
              mailContent+= "" + CR + LF;
       } 
        
        
        int i;
        // Per part: a boundary line when multipart, the part header if any, a blank line from two
        // CRLFs, the body and a closing CRLF; with zero parts the loop is skipped and rawHDR is
        // not assigned in this call.
        for (i=0;i<partCounter;i++){
            if (partCounter > 1) mailContent+= "" + CR+LF+"--"+boundary;

            partHdr = parts[i].getHeader();
            if (partHdr.compareTo("")!=0)
               mailContent+= "" + CR+LF+ partHdr;
            if (partCounter == 1) rawHDR = mailContent;

            mailContent+= "" + CR + LF; // end of header;
            partBody = parts[i].getData();
            mailContent+= "" + CR + LF;
            mailContent+= partBody;
            mailContent+= "" + CR + LF + "";

        }
        
        // The closing delimiter has no trailing CRLF; the send loop adds one after every line it
        // writes.
        if (partCounter > 1) mailContent+= "" + CR+LF+ "--"+boundary+"--";
        rawMsg = mailContent;

        return new SMTP().SendMail();
    }

    /**
     * Numbers are 1-based: getPart(1) is the first part added, and any number above partCounter
     * gives null; num must be at least 1 or the array index goes negative.
     */
    public MailMsgPart getPart(int num) {
        if (num <= partCounter)
            return parts[num-1];
        return null;

    }
    
    class SMTPIn {
      private InputStream in = null;
      /**
       * Returns only bytes already available, up to 255 per call, so it never waits and may return
       * an empty string; each byte becomes one char, so bytes above 127 map to U+0080 to U+00FF.
       */
      String ReadFromStream() throws IOException {
    	  String s = "";
    	  char ch;
    	  while((in.available() > 0) && (s.length() < 255)) {
           ch =(char) in.read();
           s += ch;
    	  }
    	  return s;    	  
      }
      SMTPIn(Socket s) throws IOException{
        in = s.getInputStream();
      }
      void Close() throws IOException{
        in.close();
        in = null;
      }
    }
    /**
     * WriteToStream encodes with the platform default charset through getBytes(), and an empty
     * string writes nothing.
     */
    class SMTPOut {
      private OutputStream out = null;
      SMTPOut(Socket s) throws IOException{
        out = s.getOutputStream();
      }
      void Close() throws IOException{
        out.close();
        out = null;
      }
      void WriteToStream(String s) throws IOException {
    	  if(s.length() > 0) {
    		  out.write(s.getBytes());
    	  }  	  
      }
    }

    /**
     * Runs one SMTP session per instance; buffer holds the text of the most recent reply.
     */
    public class SMTP
    {


      /**
       * Indexed by the SMTP_ constants below, so the order of this array and those values must
       * stay in step.
       */
      final String Commands[] = {"HELO", "MAIL FROM:", "RCPT TO:", "DATA",
                           "QUIT", "NOOP", "TURN",
                           "RSET", "VRFY", "EXPN",
                           "SEND FROM:", "SOML FROM:", "SAML FROM:",
                           "\r\n.\r\n", "\r\n" ," "};

      final int SMTP_HELO = 0;
      final int SMTP_MAIL_FROM = 1;
      final int SMTP_RCPT_TO = 2;
      final int SMTP_DATA = 3;
      final int SMTP_QUIT = 4;
      final int SMTP_NOOP = 5;
      final int SMTP_TURN = 6;
      final int SMTP_RSET = 7;
      final int SMTP_VRFY = 8;
      final int SMTP_EXPN = 9;
      final int SMTP_SEND_FROM = 10;
      final int SMTP_SOML_FROM = 11;
      final int SMTP_SAML_FROM = 12;
      final int SMTP_CRLF_CRLF = 13;
      final int SMTP_CRLF = 14;
      final int SMTP_SPC = 15;
      /**
       * Three-digit server reply codes, success and failure alike, matched by send and described
       * by getErrorDesc.
       */
      final int SMTP_ERR_UNREC_COMMAND = 500;
      final int SMTP_ERR_PARAM_ERROR = 501;
      final int SMTP_ERR_IMPLEMENT_COMMAND = 502;
      final int SMTP_ERR_SEQUENCE_COMMAND = 503;
      final int SMTP_ERR_PARAM_COMMAND = 504;
      final int SMTP_ERR_SYSTEM_REPLY = 211;
      final int SMTP_ERR_HELP = 214;
      final int SMTP_ERR_READY = 220;
      final int SMTP_ERR_CLOSING = 221;
      final int SMTP_ERR_UNAVAILABLE = 421;
      final int SMTP_ERR_COMPLETED = 250;
      final int SMTP_ERR_FORWARD = 251;
      final int SMTP_ERR_MAIL_ACTION_NOT_TAKEN = 450;
      final int SMTP_ERR_ACTION_NOT_TAKEN= 550;
      final int SMTP_ERR_ACTION_ABORTED= 451;
      final int SMTP_ERR_USER_NOT_LOCAL= 551;
      final int SMTP_ERR_SYSTEM_STORAGE= 452;
      final int SMTP_ERR_MAIL_STORAGE= 552;
      final int SMTP_ERR_NAME_NOT_ALLOWED= 553;
      final int SMTP_ERR_MAIL_START= 354;
      final int SMTP_ERR_TRANS_FAILED = 554;
      final int WAIT_TIMEOUT = 50000;

      String buffer="";

      /**
       * Any code not listed, including -1, gives an empty string, so such status lines show only
       * the code or nothing.
       */
      public String getErrorDesc(int i) {
         
          if (i==SMTP_ERR_UNREC_COMMAND) return "Syntax error, command unrecognized";
          if (i==SMTP_ERR_PARAM_ERROR) return "Syntax error in parameters or arguments";
          if (i==SMTP_ERR_IMPLEMENT_COMMAND) return "Command not implemented";
          if (i==SMTP_ERR_SEQUENCE_COMMAND) return "Bad sequence of commands";
          if (i==SMTP_ERR_PARAM_COMMAND) return "Command parameter not implemented";
          if (i==SMTP_ERR_SYSTEM_REPLY) return "System status, or system help reply";
          if (i==SMTP_ERR_HELP) return "Help message";
          if (i==SMTP_ERR_READY) return "<domain> Service ready";
          if (i==SMTP_ERR_CLOSING) return "<domain> Service closing transmission channel";
          if (i==SMTP_ERR_UNAVAILABLE) return "<domain> Service not available, closing transmission channel";
          if (i==SMTP_ERR_COMPLETED) return "Requested mail action okay, completed";
          if (i==SMTP_ERR_FORWARD) return "User not local; will forward to <forward-path>";

          if (i==SMTP_ERR_MAIL_ACTION_NOT_TAKEN) return "Requested mail action not taken: mailbox unavailable";
          if (i==SMTP_ERR_ACTION_NOT_TAKEN) return "Requested action not taken: mailbox unavailable";

          if (i==SMTP_ERR_ACTION_ABORTED) return "Requested action aborted: error in processing";
          if (i==SMTP_ERR_USER_NOT_LOCAL) return "User not local; please try <forward-path>";
          if (i==SMTP_ERR_SYSTEM_STORAGE) return "Requested action not taken: insufficient system storage";
          if (i==SMTP_ERR_MAIL_STORAGE) return "Requested mail action aborted: exceeded storage allocation";
          if (i==SMTP_ERR_NAME_NOT_ALLOWED) return "Requested action not taken: mailbox name not allowed";
          if (i==SMTP_ERR_MAIL_START) return "Start mail input; end with <CRLF>.<CRLF>";
          if (i==SMTP_ERR_TRANS_FAILED) return "Transaction failed";

          return "";
      }

      private int waitForResponse(SMTPIn in) throws IOException {

   	    int r;
        long startTime;
        startTime = System.currentTimeMillis();
        buffer="";
        while (true) {
            // Polls without blocking, gathering the reply until it ends in CRLF on a last line
            // whose code is not followed by "-", or until WAIT_TIMEOUT ms (50 s) pass; returns -1
            // on timeout. This loop spins on available() without sleeping.
            if ((System.currentTimeMillis() - startTime) >= WAIT_TIMEOUT) {
                setStatusText("No response");
                return -1;
            } else {
              buffer+=in.ReadFromStream();
              // Searching from length-2 skips the final LF; for "250-a\r\n250 b\r\n" last is 7 and
              // charAt(10) is a space, so the reply is complete, while "250-a\r\n" alone gives
              // last 0 and '-' at index 3, so reading goes on.
              int last = buffer.lastIndexOf("\n", buffer.length()-2)+1; // start of the last line
              if (buffer.endsWith("\r\n") && (buffer.length()-last < 4 || buffer.charAt(last+3) != '-'))
                break;
            }
        }


          try {
            // The reply code is taken from the first three characters; the lines of a multi-line
            // reply share it. Non-numeric text gives -1 through NumberFormatException.
            r=Integer.valueOf(buffer.substring(0,3)).intValue();
            setStatusText("SRV: " + r + " "+getErrorDesc(r));
          }
          catch(NumberFormatException nfex){
            setStatusText("Unknown response");
            return -1;
          }
  	  return r;
      }


      /**
       * Returns 0 once the server answers QUIT with 221; otherwise it returns the reply code that
       * stopped it, or -1 from a timeout or unreadable reply.
       */
      private int send(SMTPIn in, SMTPOut out) throws IOException{
                  char CR = 13;
                  char LF = 10;                
		  int r;
		  r = waitForResponse(in);
                  

                  // The first reply after connecting must be the 220 greeting; anything else,
                  // including -1 on timeout, is returned as is.
                  if (r != SMTP_ERR_READY){
                      setStatusText("Connection failed");
                    return r;
                  }

                  setStatusText("Connected to server");

                  setStatusText("HELO...");
                  // HELO is written in four pieces, but the server sees them as one CRLF-ended
                  // line.
                  out.WriteToStream(this.Commands[SMTP_HELO]);
                  out.WriteToStream(this.Commands[SMTP_SPC]);
                  out.WriteToStream(stripLineBreaks(smtpMyAddress));
                  out.WriteToStream(this.Commands[SMTP_CRLF]);
                  r = waitForResponse(in);
                  if(r != SMTP_ERR_COMPLETED) {
                      setStatusText(getErrorDesc(r));
                      return r;
                  } else setStatusText("OK");
                  
                  // The sender goes inside angle brackets with its line breaks removed; only 250
                  // lets the session continue.
                  out.WriteToStream(this.Commands[SMTP_MAIL_FROM]+"<"+stripLineBreaks(from)+">"+this.Commands[SMTP_CRLF]);                                    
                  r = waitForResponse(in);
                  if(r != SMTP_ERR_COMPLETED) {
                      setStatusText(getErrorDesc(r));
                      return r;
                  }else setStatusText("OK");
                  
                  // Each To address gets its own RCPT TO; 250 and 251 are accepted, and any other
                  // code ends the session at once.
                  for (int h=0;h<recipients;h++)  {
                      
                      setStatusText("RCPT...");                                  
                      out.WriteToStream(this.Commands[SMTP_RCPT_TO]+"<"+stripLineBreaks(mailto[h])+">"+this.Commands[SMTP_CRLF]);
		      r = waitForResponse(in);
                      if(r != SMTP_ERR_COMPLETED && r != SMTP_ERR_FORWARD) {
                        setStatusText(getErrorDesc(r));
                        return r;                          
                      }
                      setStatusText("OK");
                  }
                  
                  if (ccs > 0) {
                    for (int h=0;h<ccs;h++)  {                      
                    setStatusText("CC...");      
                   out.WriteToStream(this.Commands[SMTP_RCPT_TO]+"<"+stripLineBreaks(cc[h])+">"+this.Commands[SMTP_CRLF]);
                   r = waitForResponse(in);
                   {
                      // For CC and BCC, a timeout or unreadable reply (-1) aborts, but a
                      // rejection code is only reported and the loop goes on to the next address.
                      if (r == -1){return r;}
                      else if (r == 0){return r;}
                      else if(r != SMTP_ERR_COMPLETED && r != SMTP_ERR_FORWARD)
                        setStatusText(getErrorDesc(r));
                      setStatusText("OK");
                   }
                 }
                  }
                  // Handled like CC, but without a separate status text before each address.
                  if (bccs > 0) {
                    for (int h=0;h<bccs;h++)  {
                   out.WriteToStream(this.Commands[SMTP_RCPT_TO]+"<"+stripLineBreaks(bcc[h])+">"+this.Commands[SMTP_CRLF]);
                   r = waitForResponse(in);
                   {
                      if (r == -1){return r;}
                      else if (r == 0){return r;}
                      else if(r != SMTP_ERR_COMPLETED && r != SMTP_ERR_FORWARD)
                        setStatusText(getErrorDesc(r));
                      setStatusText("OK");
                   }
                    }
                  }
                  
                  
                  
                  setStatusText("DATA...");
                  
                  // The server must answer 354 before any message text is sent.
                  out.WriteToStream(this.Commands[SMTP_DATA]);
                  out.WriteToStream(this.Commands[SMTP_CRLF]);
                  r = waitForResponse(in);
                  if(r != SMTP_ERR_MAIL_START) {
                      setStatusText(getErrorDesc(r));
                        return r;
                  }else setStatusText("OK");
                  setStatusText("DATA...");

                  String line;
                  int p=0; // position pointer
                  int currentp = 0;
                  int skip = 0;
                  
                  // Sends mailContent one line per pass, each followed by CRLF, so both CRLF and a
                  // bare LF in the text go out as CRLF.
                  while (mailContent.length() > currentp){
                      
                      p = mailContent.indexOf(""+CR+LF, currentp);
                      int lf_pos = mailContent.indexOf(""+LF, currentp);
                      skip = 2;
                      // A bare LF that comes before the next CRLF ends the line instead, and only
                      // one character is skipped rather than two.
                      if (lf_pos < p && p > -1)  { 
                              p=lf_pos; 
                              skip=1; 
                      }
                      
                      // break overly long lines
                      if ((p - currentp) > 82){
                          // Lines longer than 82 characters are cut to 80; the remainder starts
                          // the next pass, with nothing skipped.
                          p = (currentp + 80);
                          // A 200-character line goes out as 80, 80 and 40 characters; only the
                          // last pass reaches the CRLF and skips it.
                          skip = 0;
                      }
                       
                      // No CRLF remains, so the rest of the text is sent as the final line.
                      if (p == -1) {
                          line = mailContent.substring(currentp,mailContent.length());
                          currentp = mailContent.length();
                      }
                      else {
                          line = mailContent.substring(currentp,p);
                          currentp = p+skip;
                      }

                      // this will send the message
                      if (line.length() > 0){
                          if (line.charAt(0) ==  '.') {line = "."+line;} // duplicate to not terminate
                      }
                      out.WriteToStream(line);
                      out.WriteToStream(this.Commands[SMTP_CRLF]);
                  }
                  // After the last line's CRLF this "." line completes the CRLF.CRLF end of data;
                  // 250 means the server took the message.
                  out.WriteToStream("."+this.Commands[SMTP_CRLF]);
                  
                  r = waitForResponse(in);
                  
                  if(r != SMTP_ERR_COMPLETED) {
                      setStatusText(getErrorDesc(r));
                      return r;
                  }
                  setStatusText("OK");
                  
                  setStatusText("QUIT...");
                  
                  // The session ends only on a 221 reply; any other code is returned instead of 0.
                  out.WriteToStream(this.Commands[SMTP_QUIT]);
                  out.WriteToStream(this.Commands[SMTP_CRLF]);
                  r = waitForResponse(in);
                  if(r != SMTP_ERR_CLOSING) {
                      setStatusText(getErrorDesc(r));
                    return r;
                  } else setStatusText("BYE");                  
                  return 0;                  
      }

      /**
       * Each construction sets the status to "Disconnected" and notifies the listener.
       */
      SMTP()
      {
        buffer="";
        setStatusText("Disconnected");
      }

      /**
       * Opens a socket to smtpServer at smtpPort, wraps its streams, runs send and then closes
       * output, input and socket in that order; an error closing the socket returns -1 even after
       * a successful send.
       */
      public int SendMail() {
        // Create a socket to the host
        setStatusText("Connecting "+smtpServer+" at port "+ smtpPort);
        
        Socket sock;
        try {
          sock = new Socket(smtpServer, smtpPort);
        } catch (Exception ex) {
           setStatusText("unable to connect "+ex.getMessage());
          return -1;
        }

        SMTPIn fromServer;
        try {
          fromServer = new SMTPIn(sock);
        } catch (Exception ex) {
          setStatusText("unable to connect (IS)"+ex.getMessage());
          return -1;
        }

        SMTPOut toServer;
        try {
          toServer = new SMTPOut(sock);
        } catch (Exception ex) {
          setStatusText("unable to connect (OS)"+ex.getMessage());
          return -1;
        }

        setStatusText("connected");

        // 0 when sent, the server's code when refused, -1 when the connection fails midway or the
        // server does not answer.
        int rc = -1;
        try {
          rc = send(fromServer,toServer);
        } catch (IOException ioex) {
          setStatusText("error");
        }

        setStatusText("disconnecting ...");
        try{
          toServer.Close();
        } catch(Exception ex) {
           setStatusText("error closing OUTPUT"+ex.getMessage());
        }

        try {
          fromServer.Close();
        } catch(Exception ex) {
           setStatusText("error closing INPUT"+ex.getMessage());
        }

        try {
          sock.close();
        } catch (Exception ex) {
           setStatusText("error closing SOCKET"+ex.getMessage());
          return -1;
        }

        // The status ends as "OK" whatever rc holds, so callers must check the return value to
        // know if the mail was accepted.
        setStatusText("OK");
        return rc;
      }
    }

    /**
     * Called from the inner SMTP class too, so the listener hears every connection and protocol
     * step as it happens.
     */
    void setStatusText(String s){
        smtpStatus = s;
        if (liste!=null) liste.progressText(s);
    }

    /**
     * Removes every CR and LF, e.g. "a\r\nb" becomes "ab"; null comes back as null.
     */
    private static String stripLineBreaks(String s) {
        if (s == null) return null;
        return s.replace("\r", "").replace("\n", "");
    }

    /**
     * An 11th part overflows the 10-slot array and throws ArrayIndexOutOfBoundsException.
     */
    public void addPart(MailMsgPart p){
        parts[partCounter] = p;
        partCounter++;
        // From the second part on, an empty type and subtype default to Multipart and Mixed, which
        // mail() writes as "Multipart/Mixed"; values set beforehand are kept.
        if (partCounter > 1 && ContentType.compareTo("")==0) ContentType="Multipart";
        if (partCounter > 1 && ContentSubType.compareTo("")==0) ContentSubType="Mixed";
    }


    /**
     * Holds up to 100 addresses; duplicates are kept and each gets its own RCPT TO.
     */
    public void addRecipient(String dest){
        mailto[recipients] = dest;
        recipients++;
    }
    public void addCC(String dest){
        cc[ccs] = dest;
        ccs++;
    }
    public void addBCC(String dest){
        bcc[bccs] = dest;
        bccs++;
    }
    

    /**
     * Add binary MailMsgPart to this message from a file
     * 
     */
    public boolean addFile(File f){
            // The part is set up first but added only after the whole read succeeds; any exception
            // returns false and leaves the message unchanged.
            MailMsgPart p = new MailMsgPart();
            p.ContentType = "Application";
            p.ContentSubType = "Octet-Stream";
            p.Encoding =  MimeEncoder.BASE64;
            p.FileName = f.getName();
            
        try
        {
           
	    long fillen = f.length();
            byte[] data = new byte[(int)fillen];
            FileInputStream in = new FileInputStream(f);
            in.read(data);
            in.close();

            p.setBinaryData(data);

        } catch(Exception ex)
        {
            return false;
        }

        addPart(p);
        return true;
    }


  }

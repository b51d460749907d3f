package TorneTix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class PopServer
{
	/**
	 * Milliseconds, so 50 seconds.
	 */
	final int WAIT_TIMEOUT = 50000;
	public int popPort = 110;
	public ProgressSMTPListener liste = null;
	POPIn fromServer;
	POPOut toServer;
	char cr = '\r';
	char lf = '\n';
	public int msgs = 0;
	Socket sock;
	String buffer = "";
	String response = "";
	int bufferPos = 0;

// Blocks until the first line of the answer or timeout
// Puts first line of answer to class variable, what follows it stays in buffer
// returns false if -ERR or if we are waiting TOO long
//
private boolean waitForResponse(POPIn in) throws IOException
{
	boolean result = false;
	int p = 0;
	long startTime = System.currentTimeMillis();

	// Anything still unread from an earlier exchange is dropped here.
	buffer = "";
	response = "";
	while (true)
	{
		// TIMEOUT
		if (System.currentTimeMillis() - startTime >= WAIT_TIMEOUT)
			break;

		// ReadFromStream returns "" when nothing is available, so this loop polls until a CR LF
		// arrives or the timeout passes.
		buffer = buffer + in.ReadFromStream();

		if (buffer.indexOf("" + cr + lf) > -1)
		{
			// Stays false if the line starts with neither +OK nor -ERR, and on timeout.
			if (buffer.indexOf("+OK") == 0)
				result = true;
			if (buffer.indexOf("-ERR") == 0)
				result = false;

			p = buffer.indexOf("" + cr + lf);
			response = buffer;
			if (p > -1)
			{
				response = buffer.substring(0, p);
				// What arrived after the status line stays in buffer, because readData starts from
				// it.
				buffer = buffer.substring(p + 2, buffer.length());
			}
			break;
		}
	}
	return result;
}

// -------------------------------------------------------------------
// Blocks till the terminating cr lf . cr lf arrives, looking for it in the data as a whole,
// which starts with what is left in buffer; puts the data, unstuffed, to buffer
// returns false on timeout
private boolean readData(POPIn in) throws IOException
{
	// a cr lf in front, so that the first line starts like all others
	StringBuilder s = new StringBuilder("" + cr + lf + buffer);
	long startTime = System.currentTimeMillis();
	int p = 0;
	int curp = 0;

	while (true)
	{
		// check if there is a <cr><lf>.<cr><lf>, searching on from the last search
		// this indicates the end of data
		p = s.indexOf( "" + cr + lf + "." + cr + lf, curp );
		if (p > -1)
		{
			// Cut right after the CR LF that ends the last data line, dropping ".CR LF";
			// "\r\nab\r\n.\r\n" becomes "\r\nab\r\n".
			s.setLength(p + 2);
			// look for a "." in first position of a line and remove it, once
			p = s.indexOf( "" + cr + lf + ".", 0 );
			while (p > -1)
			{
				// Removes the dot after CR LF; the search resumes at p + 2, so each line loses at
				// most one dot: a line "..x" becomes ".x".
				s.deleteCharAt(p + 2);
				p = s.indexOf( "" + cr + lf + ".", p + 2 );    // search on from right after cr lf
			}
			// Drops the CR LF put in front above; each line keeps its own trailing CR LF.
			buffer = s.substring(2);
			return true;
		}
		// Step back 4 chars so a 5-char terminator split across two reads is still found on the
		// next pass.
		curp = Math.max(0, s.length() - 4);

		// TIMEOUT
		if (System.currentTimeMillis() - startTime >= WAIT_TIMEOUT)
			break;

		String r = in.ReadFromStream();
		if (r.length() > 0)
		{
			// The timer restarts on every chunk, so WAIT_TIMEOUT limits silence here, not total
			// transfer time.
			startTime = System.currentTimeMillis();
			s.append(r);
		}
	}
	return false;
}



//
//
// parses the message in buffer
public MailMsg parseMsg(boolean WeAreInPart, MailMsgPart parentPart)
{
	MailMsg msg = new MailMsg();
	MailMsgPart part = null;
	String line;
	boolean inHdr = true;
	boolean inPartHdr = false;
	boolean inPart = false;
	boolean multipart = true;
	String boundary = "";
	boolean endofmsg = false;
    String body = "";
	bufferPos = 0;
    // 0 = plain, 1 = base64, 2 = quoted-printable
    int msgEncoding = MimeEncoder.NO_ENCODE;
    
    if (WeAreInPart)
    {//
       // if WeAreInPart == true then we are reparsing the boundary and set the
	   // variables accordingly
	   //
       inHdr = false;
       // Starts with no header; lines before the first boundary are ignored.
       boundary = parentPart.boundary;    	
    }
    else
    {
		msg.rawMsg = buffer;
		msg.rawHDR = ""; 	
    }
    
    
	
    line = getBufferLine(true);
    while (line != null && !endofmsg)
	{
		boolean lineprocessed = false;
		String lline = line.toLowerCase();

		if (inPartHdr)
		{
			lineprocessed = true;
			if ((lline.indexOf("content-transfer-encoding") == 0) && (lline.indexOf("quoted-printable")>0))
				part.Encoding = MimeEncoder.QUOTED;
			if ((lline.indexOf("content-transfer-encoding") == 0) && (lline.indexOf("base64")>0))
				part.Encoding = MimeEncoder.BASE64;
			if (lline.indexOf("content-type:") == 0)
			{
				// 13 is the length of "content-type:"; the header lengths below are 5, 8, 5, 11
				// and 9.
				String content = getContent(line.substring(13, line.length()));
				String subcontent = getSubContent(line.substring(13, line.length()));
			    part.boundary = getBoundary(line.substring(13, line.length()));
			    part.ContentType = content;
			    part.ContentSubType = subcontent;
			}



            body = "";
            // Lines keep their CR LF, so a blank line is normally "\r\n"; "" covers a last line
            // without it.
            if ((line.compareTo("" + cr + lf) == 0) ||
                (line.compareTo("") == 0))
            {
				inPartHdr = false;
				inPart = true;
            }
        }


		if (!inPart)
		{
			// The length check keeps an empty boundary from matching every line that starts with
			// "--".
			if (line.indexOf("--" + boundary) == 0 && boundary.length()>0)
		    {
				inPartHdr = true;
				part = new MailMsgPart();
				// A part keeps the message encoding unless its own header sets one.
				part.Encoding = msgEncoding;
				lineprocessed = true;
			}
		}

 	    if (inPart && !lineprocessed)
		{

			// The closing "--boundary--" must be tested before "--boundary", which also matches it
			// as a prefix.
			if (line.indexOf("--" + boundary + "--") == 0 && boundary.length()>0)
			{
				// End of INPART last part
                if (body.endsWith("" + cr + lf))
               	    body = body.substring(0,body.length()-2);


				// The recursive call reuses buffer and bufferPos, so they are saved and restored
				// to resume after this boundary line.
				String tmpBuffer = buffer;
				int tmpPos = bufferPos;
				if (parentPart==null)
				{
				   msg.addPart(part);
				}
				else
				{
				   parentPart.addPart(part);
				}	   
				
				// Only a main type of exactly "multipart" is parsed again, using this part's own
				// boundary.
				if (part.ContentType.toLowerCase().compareTo("multipart")==0)
				{
					buffer = body;
					bufferPos = 0;
					parseMsg(true,part);
				}
				else
				{
					 part.setCodedData(body);
                }	 
				buffer = tmpBuffer;
				bufferPos = tmpPos;					

				// Lines after the closing boundary are not parsed.
				endofmsg = true;
				lineprocessed = true;
			}
			if (line.indexOf("--" + boundary) == 0 && boundary.length()>0 && !lineprocessed)
			{
                if (body.endsWith("" + cr + lf))
               	    body = body.substring(0,body.length()-2);

				String tmpBuffer = buffer;
				int tmpPos = bufferPos;
				buffer = body;
				if (parentPart==null)
				{
				   msg.addPart(part);
				}
				else
				{
				   parentPart.addPart(part);
				}	   
				
				
				if (part.ContentType.toLowerCase().compareTo("multipart")==0)
				{
					buffer = body;
					bufferPos = 0;
					parseMsg(true,part);
				}
				else
				{
					part.setCodedData(body);
	            }
				buffer = tmpBuffer;
				bufferPos = tmpPos;					
				       		
                inPartHdr = true;
            	body = "";
				inPart = false;
				part = new MailMsgPart();
				lineprocessed = true;
	        }
	        if (!lineprocessed)
			   body = body + line;
        } // ----------------------------------------------------------------
	  	if (inHdr && !lineprocessed)
		{
			lineprocessed = true;

            //---------------------------------------------------------------------
			// parses the headers
			if (lline.indexOf("from:") == 0)
				msg.from = line.substring(5, line.length()).trim();
			if (lline.indexOf("subject:") == 0)
				msg.subject = line.substring(8, line.length()).trim();
			if (lline.indexOf("date:") == 0)
				msg.smtpDate = line.substring(5, line.length()).trim();
			if (lline.indexOf("message-id:") == 0)
				msg.msgId = line.substring(11, line.length()).trim();
			if (lline.indexOf("reply-to:") == 0)
				msg.replyTo = line.substring(9, line.length()).trim();
			if ((lline.indexOf("content-transfer-encoding") == 0) && (lline.indexOf("quoted-printable")>0))
				msgEncoding = MimeEncoder.QUOTED;
			if ((lline.indexOf("content-transfer-encoding") == 0) && (lline.indexOf("base64")>0))
				msgEncoding = MimeEncoder.BASE64;

			if (lline.indexOf("content-type:") == 0)
			{
				String content = getContent(line.substring(13, line.length()));
				String subcontent = getSubContent(line.substring(13, line.length()));
				boundary = getBoundary(line.substring(13, line.length()));
				msg.ContentType = content;
				msg.ContentSubType = subcontent;
			}
			msg.rawHDR = msg.rawHDR+line;

            if ((line.compareTo("" + cr + lf) == 0) ||
                (line.compareTo("") == 0))
            {
            	inHdr = false;
            	// if there are no multiparts, body is our first part!
            	if (boundary.length()==0)
            	{
					inPart = true;
					part = new MailMsgPart();
			        part.Encoding = msgEncoding;
            	}	
            }
		}
		// Folded lines are joined only while reading headers; body lines are taken as they are.
		line = getBufferLine(inHdr || inPartHdr);
	}

    if (part!=null && body.length()!=0 && boundary.length()==0)
    {
  	    msg.addPart(part);
   	    part.setCodedData(body);
   	}

	return msg;
}

// returns the main type in front of the '/'
//
private String getContent(String line)
{
	int p = line.indexOf("/");
	String result = "";

	if (p == -1)
		return "";

	// Scans back from '/' to a space, quote or colon: " text/plain; charset=x" gives "text".
	for (int i = p - 1; i >= 0; i--)
	{
		char c = line.charAt(i);
		if (c == ' ' || c == '"' || c == ':')
			return result;
		result = c + result;
	}

	return result;
}


/// deletes a message on the server to the argument number
/// returns false if an error occurs
public boolean deleteMsg(int num)
{
	try
	{
		toServer.WriteToStream("DELE " + num + cr + lf);

		if (!waitForResponse(fromServer))
		{
			// response holds the server's first line, or is empty after a timeout.
			setStatusText(response);
			return false;
		}
		return true;
	}
	catch (Exception e)
	{
		setStatusText(e.getMessage());
		return false;
	}

}

class POPIn
{
	private InputStream in = null;

	String ReadFromStream() throws IOException
	{
		String s = "";

		while (true)
		{
			if (in.available() <= 0)
			break;
		if (s.length() >= 255)
			break;
		// Each byte becomes one char from 0 to 255; no charset decoding is done.
		s = s + (char) in.read();
		}
		return s;
	}

	POPIn(Socket s) throws IOException
	{
		in = s.getInputStream();
	}

	void Close() throws IOException
	{
		in.close();
		in = null;
	}

}

class POPOut
{
	private OutputStream out = null;
	POPOut(Socket s) throws IOException
	{
		out = s.getOutputStream();
	}

	void Close() throws IOException
	{
		out.close();
		out = null;
	}

	void WriteToStream(String s) throws IOException
	{
		if (s.length() > 0)
		{
			for (int i = 0; i < s.length(); i++)
			   out.write(s.charAt(i));
			return;
		}
	}
}


// returns the next line of the buffer; in the header, folded lines are joined
private String getBufferLine(boolean inHDR)
{
	String result = "";

	// null tells parseMsg that the buffer is used up.
	if (bufferPos >= buffer.length())
		return null;
    int p = buffer.indexOf("" + cr + lf,bufferPos);
    if (p==-1)
    {
		result = buffer.substring(bufferPos);
		bufferPos = buffer.length();
		return result;
    }
    // The returned line keeps its CR LF; only the last line of the buffer may lack it.
    result = buffer.substring(bufferPos,p+2);
    bufferPos = p + 2;

	while (inHDR)
	{
		// A following line that starts with tab or space is a folded header line; its CR LF is
		// removed and it is appended.
		if (buffer.length() > p + 2 && buffer.charAt(p+2)!='\t' && buffer.charAt(p+2)!=' ')
		    break;
		p = buffer.indexOf("" + cr + lf,bufferPos);
		result = result.substring(0,result.length()-2);
        if (p==-1)
        {
			result = result + buffer.substring(bufferPos);
			bufferPos = buffer.length();
			return result;
	    }
	    result = result + buffer.substring(bufferPos,p+2);
	    bufferPos = p+2;
	}
	return result;
}

// returns the subtype behind the '/'
//
private String getSubContent(String line)
{
	int p = line.indexOf("/");
	String result = "";

	if (p == -1)
		return "";

	// For " text/plain; charset=x" this gives "plain".
	for (int i = p + 1; i < line.length(); i++)
	{
		char c = line.charAt(i);
		if (c == ' ' || c == '"' || c == '\t' || c==';' || c==cr)
			return result;
		result = result + c;
	}

	return result;
}




/* closes the connection to the pop3 Server and gives a Quit message */
public boolean disconnect()
{
	try
	{
		toServer.WriteToStream("QUIT" + cr + lf);

		if (!waitForResponse(fromServer))
		{
			setStatusText(response);
			return false;
		}
	}
	catch (Exception e)
	{
		setStatusText(e.getMessage());
		return false;
	}

	// Each close is tried even if an earlier one fails; only the socket close decides the result.
	setStatusText("disconnecting ...");
	try
	{
		toServer.Close();
	}
	catch (IOException e)
	{
		setStatusText("error closing OUTPUT");
	}
	try
	{
		fromServer.Close();
	}
	catch (IOException e)
	{
		setStatusText("error closing INPUT");
	}
	try
	{
		sock.close();
		setStatusText("");
		return true;
	}
	catch (IOException e)
	{
		setStatusText("error closing SOCKET");
		return false;
	}
}



/// retrieves a message to the appropriate number
/// returns null when an error occurs
public MailMsg retrieveMsg(int num)
{
	// send RETR
	try
	{
		toServer.WriteToStream("RETR " + num + cr + lf);

		if (!waitForResponse(fromServer))
		{
			setStatusText(response);
			return null;
		}
		if (readData(fromServer))
		{
	       return parseMsg(false, null);
	    }
		else
		return null;
	}
	catch (Exception e)
	{
		setStatusText(e.getMessage());
		return null;
	}
}

// return the boundary from the
// line!!
private String getBoundary(String line)
{
	int p = line.toLowerCase().indexOf("boundary");
	String result = "";
	boolean quoted = false;

	if (p == -1)
		return "";

	line = line.substring(p + 8, line.length());
    p = line.indexOf("=");
    if (p==-1)
    	return "";
    line = line.substring(p+1,line.length()).trim();
    if (line.length()==0)
       return "";
    if (line.charAt(0)=='"')
    {
    	line = line.substring(1,line.length());
    	quoted = true;
	}
	// ` boundary="a b"` gives "a b"; an unquoted value stops at tab, space, CR or ';'.
	for (int i = 0; i < line.length(); i++)
	{
		char c = line.charAt(i);
		if (c=='"' && quoted)
		  return result;
		if (!quoted && (c=='\t' || c==' ' || c==cr || c==';'))
		  return result;
		result = result + c;
	}

	return result;
}







// passes the status text to the listener
private void setStatusText(String s)
{
	if (liste != null) liste.progressText(s);
}



/// connects to the POP-Server AND logs in.
/// return false if an error occurs ! (UserID OR PW not correct, no Connection
/// etc...)
public boolean connect(String serverAdd, String userName, String userPwd)
{
	String s;
	setStatusText("Connecting ...");

	// open socket
	try
	{
		sock = new Socket(serverAdd, popPort);
	}
	catch (Exception e)
	{
		setStatusText("unable to connect " + e.getMessage());
		return false;
	}

	try
	{
		fromServer = new POPIn(sock);
	}
	catch (Exception e)
	{
		setStatusText("unable to connect (IS) " + e.getMessage());
		return false;
	}
	try
	{
		toServer = new POPOut(sock);
	}
	catch (Exception e)
	{
		setStatusText("unable to connect (OS) " + e.getMessage());
		return false;
	}

	setStatusText("connected");


	try
	{
		if (!waitForResponse(fromServer))
		{
			setStatusText(response);
			return false;
		}
		setStatusText("LOGON...");
		/* send to SERVER: USER xxxx */

		toServer.WriteToStream("USER " + userName + cr + lf);


		if (!waitForResponse(fromServer))
		{
			setStatusText(response);
			return false;
		}
		toServer.WriteToStream("PASS " + userPwd + cr + lf);

		if (!waitForResponse(fromServer))
		{
			setStatusText(response);
			return false;
		}

		// answer like +OK xy xy xy
		// find first number
		toServer.WriteToStream("STAT " + cr + lf);

		if (!waitForResponse(fromServer))
		{
			setStatusText(response);
			return false;
		}
	}
	catch (Exception e)
	{
		setStatusText(e.getMessage());
		return false;
	}



	// A STAT answer "+OK 3 1200" gives "3"; msgs stays 0 if that is not a number.
	s = response.substring(4, response.length());
	s =  s.trim();
	int p = s.indexOf(" ");
	if (p>-1) s = s.substring(0,p);
	msgs = 0;
	try
	{
		msgs = Integer.parseInt(s);
	}
	catch (Exception e)
	{
	}

	return true;
}
}

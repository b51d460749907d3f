/*
 * Models one MIME body part that can hold nested parts. The setters store the body already encoded
 * for transfer. getHeader builds the Content-Type, disposition and transfer-encoding lines from
 * the public fields. getData either returns the stored body or, once parts have been added, writes
 * each child as a boundary line, its header, a blank line and its body. addPart turns this part
 * into a multipart and picks a new boundary on every call.
 */
package TorneTix;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MailMsgPart
{
  public String ContentType = "Text";
  public String ContentSubType = "Plain";
  public int Encoding = MimeEncoder.NO_ENCODE;
  public String Name = "";
  public String FileName = "";
  public String rawHDR = "";
  /**
   * Child parts in the order they were added; only the first partCounter slots are used, and the
   * array holds at most ten.
   */
  MailMsgPart[] parts = new MailMsgPart[10];
  public int partCounter = 0;
  public String boundary = "";

  String Data = "";
  byte[] bData;
  char cr = (char) 13;
  char lf = (char) 10;

  public MailMsgPart()
  {
  }

  public String getHeader()
  {
    String hdr = "";

    hdr = "Content-Type: " + ContentType + "/" + ContentSubType;
    // Only multipart headers get the boundary parameter that getData uses to separate children;
    // the check ignores case, so the "Multipart" set by addPart matches.
    if (ContentType.toLowerCase().compareTo("multipart") == 0)
    {
      hdr += (";" + cr + lf + "     boundary=\"" + boundary + "\"");
    }

    if (Name.compareTo("") != 0)
    {
      hdr += (";" + cr + lf + "     name=\"" + Name + "\"");
    }

    if (FileName.compareTo("") != 0)
    {
      hdr += ("" + cr + lf + "Content-Disposition: attachment;");
      hdr += ("" + cr + lf + "     filename=\"" + FileName + "\"");
    }

    if (Encoding == MimeEncoder.BASE64)
    {
      hdr += ("" + cr + lf + "Content-Transfer-Encoding: base64");
    }

    if (Encoding == MimeEncoder.QUOTED)
    {
      hdr += ("" + cr + lf + "Content-Transfer-Encoding: quoted-printable");
    }

    // The last header built is kept in rawHDR, which changes only when getHeader runs again.
    rawHDR = hdr;
    return hdr;
  }

  public void setBinaryData(byte[] b)
  {
    // Binary content is always sent as base64: the raw bytes stay available through getBinaryData,
    // and Data holds their encoded form.
    Encoding = MimeEncoder.BASE64;
    bData = b;
    Data = MimeEncoder.encodeB64(b);
  }

  public byte[] getBinaryData()
  {
    return bData;
  }

  public MailMsgPart getPart(int num)
  {
    // Part numbers start at 1, so getPart(1) returns the first part added, and any number above
    // partCounter gives null.
    if (num <= partCounter)
    {
      return parts[num - 1];
    }
    else
    {
      return null;
    }
  }

  public void setData(String d, int encoding)
  {
    Encoding = encoding;

    if (Encoding == MimeEncoder.NO_ENCODE)
    {
      Data = d;
    }
    if (Encoding == MimeEncoder.QUOTED)
    {
      Data = MimeEncoder.encodeQuoted(d);
    }

    if (Encoding == MimeEncoder.BASE64)
    {
      // Each char is cast to a byte, which keeps only its low eight bits, so this suits text whose
      // chars are all below 256; bData is not set here.
      byte[] b = new byte[d.length()];

      for (int i = 0; i < d.length(); i++)
      {
        b[i] = (byte) d.charAt(i);
      }

      Data = MimeEncoder.encodeB64(b);
    }
  }

  public String getData()
  {
    // The method is recursive: a child that is itself multipart writes out its own parts with its
    // own boundary.
    if (partCounter > 0)
    {
      String d = "";
      for (int i = 0; i < partCounter; i++)
      {
        d += "" + cr + lf + "--" + boundary + cr + lf;

        d += parts[i].getHeader();
        d += ("" + cr + lf + cr + lf + parts[i].getData() + cr + lf);
      }

      // The closing delimiter is the boundary followed by two extra dashes.
      d += ("" + cr + lf + "--" + boundary + "--");

      return d;
    }
    else
    {
      return Data;
    }
  }

  /**
   * Takes a body as received and needs Encoding to be set first. Base64 keeps Data encoded and
   * fills bData; quoted-printable replaces Data with the decoded text; any other encoding stores
   * the text unchanged.
   */
  public void setCodedData(String d)
  {
    Data = d;
    if (Encoding == MimeEncoder.BASE64)
    {
      bData = MimeEncoder.decodeB64(d);
    }
    if (Encoding == MimeEncoder.QUOTED)
    {
      Data = MimeEncoder.decodeQuoted(d);
    }
  }

  public void addPart(MailMsgPart p)
  {
    parts[partCounter] = p;
    partCounter++;
    if (ContentType.toLowerCase().compareTo("multipart") != 0)
    {
      ContentType = "Multipart";
    }

    // From the second part on, the subtype becomes Mixed unless a different multipart subtype was
    // already chosen.
    if (partCounter > 1)
    {
      // "Plain" is the subtype that a new part starts with, not a multipart one
      if (ContentSubType.compareTo("") == 0 || ContentSubType.compareTo("Plain") == 0)
      {
        ContentSubType = "Mixed";
      }
    }

    String miliseconds = "";
    // Busy-waits until the clock moves to the next millisecond, so two calls made in the same
    // millisecond still get different boundaries.
    long startTime = System.currentTimeMillis();
    while (startTime == System.currentTimeMillis())
    {
      //wait for a new milisecond
    }

    try
    {
      // The boundary suffix is the seconds and milliseconds of the current time; for example,
      // 12.345 s past the minute gives "--=RMail_12_345".
      SimpleDateFormat formatter2 = new SimpleDateFormat("ss_SSS");
      miliseconds = formatter2.format(Calendar.getInstance().getTime());
    }
    catch (Exception e)
    {}

    boundary = "--=RMail_" + miliseconds;
  }

}

/*
 * Static codecs for the two MIME transfer encodings that MailMsgPart selects with the constants
 * defined here. encodeB64 splits the input into groups of three bytes, and encodeGroup turns each
 * group into four characters from B64CharSet, padding with '='. decodeB64 first strips line
 * breaks, then feeds every four characters to decodeGroup. encodeQuoted and decodeQuoted work on
 * chars, writing non-literal characters as '=' plus two hex digits and breaking lines with soft
 * breaks.
 */
package TorneTix;

public class MimeEncoder
{
  public static final int NO_ENCODE = 0;
  public static final int BASE64 = 1;
  public static final int QUOTED = 2;

  private static String B64CharSet =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  public static String encodeQuoted(String DataIn)
  {
    String DataOut = "";
    char cr = (char) 13;
    char lf = (char) 10;

    boolean cok = false;
    int len = 0;
    for (int i = 0; i < DataIn.length(); i++)
    {
      char c = DataIn.charAt(i);
      cok = false;
      // A soft line break ("=" then CRLF) is inserted once the current line has more than 72
      // characters; the decoder drops it.
      if (len > 72)
      {
        DataOut += "=" + cr + lf;
        len = 0;
      }

      // Printable ASCII passes through unchanged, except '=' (61), which must be escaped; for
      // example, "a=b" becomes "a=3db".
      if ( (c >= 33 && c <= 60) ||
          (c >= 62 && c <= 126))
      {
        DataOut += c;
        len++;
        cok = true;
      }

      if ( (c == 9 || c == 32) && DataOut.length() < 72)
      {
        len++;
        DataOut += c;
        cok = true;
      }

      if (!cok)
      {
        // Hex digits are lowercase, and only the last two are kept, so chars above 255 lose their
        // high bits; a tab gives "09" after zero padding.
        String hex = Integer.toHexString(c);
        if (hex.length() > 2)
        {
          hex = hex.substring(hex.length() - 2, hex.length());
        }

        if (hex.length() == 1)
        {
          hex = "0" + hex;
        }

        DataOut += "=" + hex;
        len += 3;
      }
    }
    return DataOut;
  }

  public static String encodeB64(byte[] DataIn)
  {
    char cr = (char) 13;
    char lf = (char) 10;
    byte[] g1 = new byte[1];
    byte[] g2 = new byte[2];
    byte[] g3 = new byte[3];

    int len = 0;
    // The output buffer allows four characters per three input bytes, plus slack and two bytes for
    // each line break; for example, three bytes give 4+4 = 8 slots, of which four are used.
    double bufferSize = DataIn.length*4.0/3.0+4.0;
    bufferSize += (bufferSize/70.0)*2.0;
    byte[] DataOutb = new byte[(int)bufferSize];
    int DataOutCount = 0;

    for (int i = 0; i < DataIn.length; i += 3)
    {
      int groupL = 3;
      if (i + groupL > DataIn.length)
      {
        groupL = DataIn.length - i;
      }

      // g1, g2 and g3 are reused across iterations; the last group gets the one-byte or two-byte
      // array, so encodeGroup pads it.
      g1[0] = DataIn[i];
      g2[0] = DataIn[i];
      g3[0] = DataIn[i];
      String encodedGroup = "";
      if (groupL == 1)
      {
        encodedGroup = encodeGroup(g1);
      }
      if (groupL == 2)
      {
        g2[1] = DataIn[i + 1];
        encodedGroup = encodeGroup(g2);
      }
      if (groupL > 2)
      {
        g3[2] = DataIn[i + 2];
        g3[1] = DataIn[i + 1];
        encodedGroup = encodeGroup(g3);
      }

      len += 4;
      DataOutb[DataOutCount] = (byte) encodedGroup.charAt(0);
      DataOutb[DataOutCount+1] = (byte) encodedGroup.charAt(1);
      DataOutb[DataOutCount+2] = (byte) encodedGroup.charAt(2);
      DataOutb[DataOutCount+3] = (byte) encodedGroup.charAt(3);
      DataOutCount += 4;
      // The counter grows by four per group, so a break comes after the 19th group, giving lines
      // of 76 characters.
      if (len > 72)
      {
        DataOutb[DataOutCount] = (byte) cr;
        DataOutb[DataOutCount + 1] = (byte) lf;
        DataOutCount += 2;
        len = 0;
      }
    }

    return new String(DataOutb, 0, DataOutCount);
  }

  private static String encodeGroup(byte[] g)
  {
    boolean haveb2 = true;
    boolean haveb3 = true;

    byte b1 = g[0];
    byte b2 = 0;
    byte b3 = 0;

    if (g.length > 1)
    {
      b2 = g[1];
    }
    else
    {
      haveb2 = false;
    }

    if (g.length > 2)
    {
      b3 = g[2];
    }
    else
    {
      haveb3 = false;
    }

    // Masks keep each index in 0..63 even though Java bytes are signed. For example, "Man" (77,
    // 97, 110) gives 19, 22, 5 and 46, which is "TWFu".
    byte bo1 = (byte) ( ( (b1 >>> 2) & 63)); //6
    byte bo2 = (byte) ( ( ( (b2 >>> 4) & 15) | ( (b1 << 4) & 63))); //6
    byte bo3 = (byte) ( ( ( (b3 >>> 6) & 3) | ( (b2 << 2) & 63))); //6
    byte bo4 = (byte) (b3 & 63); //6

    char c1 = B64CharSet.charAt(bo1);
    char c2 = B64CharSet.charAt(bo2);
    char c3 = B64CharSet.charAt(bo3);
    char c4 = B64CharSet.charAt(bo4);

    // A single byte such as 'M' gives "TQ==", and two bytes end in one '='.
    if (!haveb2)
    {
      c3 = '=';
      c4 = '=';
    }
    if (!haveb3)
    {
      c4 = '=';
    }

    return "" + c1 + c2 + c3 + c4;
  }

  public static String decodeQuoted(String DataIn)
  {
    String DataOut = "";
    char cr = (char) 13;
    char lf = (char) 10;

    for (int i = 0; i < DataIn.length(); i++)
    {
      char c = DataIn.charAt(i);
      boolean cok = false;

      if (c == 61) //=
      {
        // An '=' among the last two characters has no room for a code and is copied as it stands.
        if (i + 2 < DataIn.length())
        {
          if (DataIn.charAt(i + 1) == cr && DataIn.charAt(i + 2) == lf)
          {
            i += 2;
            cok = true;
          }
          else
          {
            char co = ' ';
            try
            {
              // If the two characters are not hex, a space is written in their place, and both are
              // still skipped; for example, "A=3DB" decodes to "A=B".
              co = (char) Integer.parseInt("" + DataIn.charAt(i + 1) +
                                           DataIn.charAt(i + 2), 16);
            }
            catch (Exception e)
            {}

            DataOut += co;
            i += 2;
            cok = true;
          }
        }
      }

      if (!cok)
      {
        DataOut += c;
      }
    }

    return DataOut;
  }

  public static byte[] decodeB64(String DataIn)
  {
    // The same array first holds the text without line breaks and is then overwritten with decoded
    // bytes, which is possible because three bytes come from every four characters.
    byte[] tmpResult = new byte[DataIn.length()];
    int counter = 0;

    //remove CR and LF
    int count = 0;
    String tmp = DataIn;
    for (int i = 0; i < tmp.length(); i++)
    {
      char c = tmp.charAt(i);
      if (c != 13 && c != 10) //CR & LF
      {
        tmpResult[count] = (byte) c;
        count++;
      }
    }

    DataIn = new String(tmpResult, 0, count);

    // Only whole groups of four are decoded; any characters left over at the end are ignored.
    for (int i = 3; i < DataIn.length(); i += 4)
    {
      String GroupStr = DataIn.substring(i - 3, i + 1);
      byte[] group = decodeGroup(GroupStr);
      for (int j = 0; j < group.length; j++)
      {
        tmpResult[j + counter] = group[j];
      }
      counter += group.length;

    }

    byte[] result = new byte[counter];
    for (int i = 0; i < counter; i++)
    {
      result[i] = tmpResult[i];
    }

    return result;
  }

  private static byte[] decodeGroup(String g)
  {
    byte[] result1 = new byte[1];
    byte[] result2 = new byte[2];
    byte[] result3 = new byte[3];

    char c1 = g.charAt(0);
    char c2 = g.charAt(1);
    char c3 = g.charAt(2);
    char c4 = g.charAt(3);

    byte bi1 = 0;
    byte bi2 = 0;
    byte bi3 = 0;
    byte bi4 = 0;
    // An unknown character such as '=' has index -1 and is left at 0, the same value as 'A'. For
    // example, "TQ==" gives 19 and 16, and the first byte is (19<<2)|(16>>>4) = 77, 'M'.
    int p = B64CharSet.indexOf("" + c1);
    if (p > 0)
    {
      bi1 = (byte) p;
    }
    p = B64CharSet.indexOf("" + c2);
    if (p > 0)
    {
      bi2 = (byte) p;
    }
    p = B64CharSet.indexOf("" + c3);
    if (p > 0)
    {
      bi3 = (byte) p;
    }
    p = B64CharSet.indexOf("" + c4);
    if (p > 0)
    {
      bi4 = (byte) p;
    }

    byte b1 = (byte) ( ( ( (bi1 << 2) & 255) | ( (bi2 >>> 4) & 3)));
    byte b2 = (byte) ( ( ( (bi2 << 4) & 255) | ( (bi3 >>> 2) & 15)));
    byte b3 = (byte) ( ( ( (bi3 << 6) & 255) | (bi4 & 63)));

    result1[0] = b1;
    result2[0] = b1;
    result3[0] = b1;

    result2[1] = b2;
    result3[1] = b2;

    result3[2] = b3;

    // Padding decides the output length: '=' in the third place returns one byte, and '=' only in
    // the fourth returns two.
    if (c3 == '=')
    {
      return result1;
    }

    if (c4 == '=')
    {
      return result2;
    }

    return result3;
  }
}

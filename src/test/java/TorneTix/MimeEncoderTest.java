/*
 * Checks MimeEncoder's Base64 output against the JDK's MIME encoder and decodes it back. It also
 * checks that quoted-printable escapes special characters, adds soft line breaks, keeps lines
 * short and round-trips.
 */
package TorneTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;
import org.junit.jupiter.api.Test;

class MimeEncoderTest
{
  @Test
  void base64RoundTripsWithPaddingAnd76CharacterLines()
  {
    // 1 and 2 bytes end in "==" and "=", 3 bytes have no padding, 300 bytes take several lines.
    for (int n : new int[] {1, 2, 3, 300})
    {
      byte[] data = new byte[n];
      for (int i = 0; i < n; i++)
      {
        // Values start at 200 and grow by 7, so most bytes have the high bit set and come out
        // negative as Java bytes.
        data[i] = (byte) (200 + i * 7);
      }
      String coded = MimeEncoder.encodeB64(data);
      assertEquals(Base64.getMimeEncoder().encodeToString(data), coded);
      assertArrayEquals(data, MimeEncoder.decodeB64(coded));
    }
  }

  @Test
  void quotedPrintableRoundTripsWithEscapesAndSoftBreaks()
  {
    String text = "a=b caf\u00e9 " + "x".repeat(100);
    String coded = MimeEncoder.encodeQuoted(text);
    // Escapes are expected in lowercase hex: "=" becomes "=3d" and é becomes "=e9". The run of 100
    // x's forces at least one soft break "=\r\n".
    assertTrue(coded.contains("=3d") && coded.contains("=e9") && coded.contains("=\r\n"), coded);
    for (String line : coded.split("\r\n"))
    {
      assertTrue(line.length() <= 76, line);
    }
    assertEquals(text, MimeEncoder.decodeQuoted(coded));
  }
}

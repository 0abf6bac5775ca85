/*
 * Orders record store records, earliest first, by a long that follows a leading UTF string in each
 * record. A record that cannot be read counts as timestamp 0, because the IOException is swallowed
 * and the initial value is returned.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

final class TimestampComparator implements RecordComparator
{
  public int compare(byte[] left, byte[] right)
  {
    // For example, timestamps 5 and 9 give -1, so the left record precedes the right; equal values
    // give 0.
    long timestamp1 = readTimestamp(left);
    long timestamp2 = readTimestamp(right);

    if (timestamp1 < timestamp2) return -1;
    if (timestamp2 < timestamp1) return 1;

    return 0;
  }

  private static long readTimestamp(byte[] data)
  {
    ByteArrayInputStream byteInput = null;
    DataInputStream dataInput = null;
    long timestamp = 0L;

    try
    {
      byteInput = new ByteArrayInputStream(data);
      dataInput = new DataInputStream(byteInput);

      // readUTF consumes the two-byte length and the string bytes, leaving the stream positioned
      // at the eight-byte long.
      dataInput.readUTF(); // skips the leading string field
      timestamp = dataInput.readLong(); // this is the timestamp

    }
    catch (IOException ex)
    {
      /* nothing to do */
    }
    finally
    {
      try
      {
        dataInput.close();
      }
      catch (IOException ex2) {/* nothing to do */
      }

      try
      {
        byteInput.close();
      }
      catch (IOException ex2) {/* nothing to do */
      }
    }
    return timestamp;
  }
}

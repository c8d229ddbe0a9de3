/*
 * Range decoder of the LZMA kind: init primes the 32-bit code from the input, decodeBit decodes
 * one bit against an adaptive 11-bit probability and decodeDirectBits decodes bits at probability
 * one half, each refilling a byte whenever range drops below 2^24.
 */
import java.io.IOException;
import java.io.InputStream;

public final class RangeDecoder
{
  public int range;
  public int code;
  public InputStream input;

  public final void release()
  {
    input = null;
  }

  public final void init() throws IOException
  {
    code = 0;
    // range starts at 0xFFFFFFFF; five bytes are read because the first is shifted out of the
    // 32-bit code.
    range = -1;
    for( int i = 0; i < 5; i++)
    {
      code = code << 8 | input.read();
    }
  }

  public final int decodeDirectBits( int numBits) throws IOException
  {
    int result = 0;
    for(int numTotalBits = numBits; numTotalBits != 0; numTotalBits--)
    {
      range >>>= 1;
      int bit = code - range >>> 31;
      code -= (bit - 1 & range);
      result = result << 1 | 1 - bit;
      if((range & 0xFF000000) == 0)
      {
        code = code << 8 | input.read();
        range <<= 8;
      }
    }
    return result;
  }

  public final int decodeBit(short[] probs, int index) throws IOException
  {
    short prob = probs[index];
    int bound = (range >>> 11) * prob;
    // Flipping the sign bits makes this an unsigned comparison.
    if((code ^ 0x80000000) < (bound ^ 0x80000000))
    {
      range = bound;
      probs[index] = (short)(prob + (2048 - prob >>> 5));
      if((range & 0xFF000000) == 0)
      {
        code = code << 8 | input.read();
        range <<= 8;
      }
      return 0;
    }

    range -= bound;
    code -= bound;
    probs[index] = (short)(prob - (prob >>> 5));
    if((range & 0xFF000000) == 0)
    {
      code = code << 8 | input.read();
      range <<= 8;
    }
    return 1;
  }

  public static final void initProbs(short[] probs)
  {
    for(int i = 0; i < probs.length; i++)
    {
      // 1024 of 2048 is probability one half.
      probs[i] = 1024;
    }
  }

}

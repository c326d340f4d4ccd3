// Utility routines for colors

public class ColorUtil
{
  public static int rgb(int r, int g, int b)
  {
    // Each part is masked to 8 bits, e.g. rgb(255, 128, 0) gives 0xFF8000; values outside 0-255
    // wrap instead of clamping.
    return ((r & 255) << 16 | (g & 255) << 8 | (b & 255));
  }
}

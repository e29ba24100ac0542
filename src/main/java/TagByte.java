/**
 * Public mutable fields with no behaviour; callers fill and read them directly.
 */
class TagByte {
  public int type;
  public int numberOfBytes;
  public int offsetRequired;
  public boolean smallElement;
  public int remainder;
  public int variableSize;
}

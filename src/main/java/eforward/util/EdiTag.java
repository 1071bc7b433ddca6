package eforward.util;

/**
 * Tag bytes of the X12 envelope records, compared with raw record bytes through Array.isEqual.
 */
public interface EdiTag
{
  /**
   * Interface arrays are public and mutable, so callers must never change these bytes.
   */
  byte[] ISA = {'I', 'S', 'A'};
  byte[] GS = {'G', 'S'};
}

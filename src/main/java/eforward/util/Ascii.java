package eforward.util;

/** Marker interface implemented by Pack; it declares nothing that Pack uses. */
public interface Ascii
{
}

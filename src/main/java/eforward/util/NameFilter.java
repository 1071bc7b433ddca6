package eforward.util;

/**
 * Matches a whole file name against a wildcard pattern: '*' matches any run of characters
 * (also none), '?' exactly one. A null or empty pattern matches every name.
 */
public class NameFilter
{
  public boolean match(String name, String pattern, boolean caseSensitive)
  {
    if (pattern == null || pattern.length() == 0) return true;
    // A null name is "", which only a pattern of '*'s matches.
    String n = name == null ? "" : name;
    String p = pattern;
    if (!caseSensitive) {
      n = n.toLowerCase();
      p = p.toLowerCase();
    }
    // greedy match, backtracking to the last '*'
    int i = 0, j = 0, star = -1, mark = 0;
    while (i < n.length()) {
      if (j < p.length() && p.charAt(j) == '*') {
        // Remembers the star and where in the name it began matching.
        star = j++;
        mark = i;
      } else if (j < p.length() && (p.charAt(j) == '?' || p.charAt(j) == n.charAt(i))) {
        i++;
        j++;
      } else if (star >= 0) {
        // On a mismatch the last star takes one more character and matching resumes after it.
        // "a*c" against "abxc" tries b, then bx.
        j = star + 1;
        i = ++mark;
      } else {
        return false;
      }
    }
    while (j < p.length() && p.charAt(j) == '*') j++;
    return j == p.length();
  }
}

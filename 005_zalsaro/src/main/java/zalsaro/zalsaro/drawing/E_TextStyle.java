/*
 * Marks a run of text positions with bold, italic, underline and strikethrough flags. A new style
 * covers the single position n, with endIndex set to n + 1. setEndIndex can widen it but throws
 * IllegalArgumentException for any end not past beginIndex.
 */
package zalsaro.zalsaro.drawing;

public class E_TextStyle {
  private int beginIndex, endIndex;
  private boolean bold, italic, underline, strikethrough;

  public E_TextStyle(int n, boolean bold, boolean italic, boolean underline, boolean strikethrough) {
    this.beginIndex = n;
    this.endIndex = (n + 1);
    this.bold = bold;
    this.italic = italic;
    this.underline = underline;
    this.strikethrough = strikethrough;
  }

  public int getBeginIndex() {
    return this.beginIndex;
  }

  public int getEndIndex() {
    return this.endIndex;
  }

  public void setEndIndex(int n) {
    if (n <= this.beginIndex) {
      throw new IllegalArgumentException();
    }
    this.endIndex = n;
  }

  public boolean isBold() {
    return this.bold;
  }

  public boolean isItalic() {
    return this.italic;
  }

  public boolean isUnderline() {
    return this.underline;
  }

  public boolean isStrikethrough() {
    return this.strikethrough;
  }

}

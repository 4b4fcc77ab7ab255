/*
 * Holds three points for the left end of a text and three for its right end. They are filled by
 * E_TextFont.createFont: index 0 is below the baseline, 1 is on it and 2 is at the ascent.
 */
package zalsaro.zalsaro.drawing;

public class E_TextMetrics {
  public E_Vt[] left;
  public E_Vt[] right;

  public E_TextMetrics() {
    this.left = new E_Vt[3];
    this.left[0] = new E_Vt();
    this.left[1] = new E_Vt();
    this.left[2] = new E_Vt();
    this.right = new E_Vt[3];
    this.right[0] = new E_Vt();
    this.right[1] = new E_Vt();
    this.right[2] = new E_Vt();
  }
}

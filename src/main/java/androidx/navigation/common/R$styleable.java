/*
 * Generated styleable tables: each int array lists attribute resource identifiers, and the plain
 * int constants hold positions into those arrays. The positions match the array lengths; for
 * instance, b through l run 0 to 10 across the eleven entries of a, and n through q run 0 to 3
 * across the four entries of m.
 */
package androidx.navigation.common;

public final class R$styleable {
  public static final int A = 2;
  
  public static final int[] a = new int[] { 
      16842960, 2130968915, 2130968959, 2130968967, 2130969136, 2130969415, 2130969416, 2130969417, 2130969418, 2130969419, 
      2130969471 };
  
  public static final int b = 0;
  
  public static final int c = 1;
  
  public static final int d = 2;
  
  public static final int e = 3;
  
  public static final int f = 4;
  
  public static final int g = 5;
  
  public static final int h = 6;
  
  public static final int i = 7;
  
  public static final int j = 8;
  
  public static final int k = 9;
  
  public static final int l = 10;
  
  public static final int[] m = new int[] { 16842755, 16843245, 2130968634, 2130969373 };
  
  public static final int n = 0;
  
  public static final int o = 1;
  
  public static final int p = 2;
  
  public static final int q = 3;
  
  /**
   * Positions for r start at 1, so its first entry has no constant here.
   */
  public static final int[] r = new int[] { 16844014, 2130968578, 2130969321, 2130969749 };
  
  public static final int s = 1;
  
  public static final int t = 2;
  
  public static final int u = 3;
  
  public static final int[] v = new int[] { 2130969565 };
  
  public static final int w = 0;
  
  public static final int[] x = new int[] { 16842753, 16842960, 2130969491 };
  
  public static final int y = 0;
  
  public static final int z = 1;
}

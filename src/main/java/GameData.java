/**
 * Holds only static final int and byte tables for classes that implement or name this interface.
 * The tables come in several shapes: eight-entry int rows (ids, counts, order, durations,
 * anchors), where order is a permutation of 0 to 7 and so can index the others; six-int rows in
 * spriteRects; six eight-int rows in layouts, matching the six entries of widths; and ten
 * coordinate pairs in offsetPairs. final fixes each array reference, not its elements.
 */
public interface GameData
{
  public static final byte[] pattern={0,3,0,3,2,5,2,5,0,3,1,4,1,4,1,4};

  public static final int[] ids={2,3,4,5,6,7,8,9};

  public static final int[] counts={2,2,4,4,2,7,7,7};

  public static final int[][] spriteRects={{6,270,201,100,36,33},{6,65,195,200,36,33},{6,247,125,100,26,33},{6,65,90,200,36,33},{6,140,95,100,36,33},{3,320,265,240,23,33},{3,300,278,240,23,33},{6,65,195,200,36,33},{6,65,207,200,36,33},{6,67,69,120,29,3},{6,105,192,120,36,33},{3,287,142,130,36,33},{6,100,100,100,26,33}};

  public static final int[] order={7,5,6,0,4,3,1,2};

  public static final int[] durations={321,321,321,321,321,321,321,321};

  public static final int[] anchors={93,210,92,210,90,205,90,215};

  public static final int[] offsets={331,156,50,70};

  public static final int[] widths={700,485,485,485,485,485};

  public static final int[] bounds={25,30,590,300};

  public static final int[][] layouts={
    {10,295,20,603,324,0,0,580},
    {80,295,20,603,324,20,359,500},
    {10,295,20,526,324,601,359,480},
    {10,295,20,526,324,581,359,480},
    {10,295,20,526,324,583,359,480},
    {10,295,20,486,324,583,359,429}};

  public static final int[] origin={20,60};

  public static final int[][] offsetPairs={{-2,-39},{-2,41},{49,-1},{-48,-1},{57,-60},{-56,-60},{0,-62},{-50,-2},{0,48},{50,-2}};
}

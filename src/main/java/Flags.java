/**
 * Holds flag, a public static int shared across classes, starting at zero.
 */
public final class Flags extends Thread
{
  public static int flag = 0;

  public static void setFlag(boolean state)
  {
  }
}

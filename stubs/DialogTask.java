/**
 * Stand-in for the pay-by-SMS billing step of screen 35 (the real step sends a paid message
 * through the handset's billing service, which cannot be had here). It answers at once, in the
 * constructor, because GameCanvas reads dialogAccepted on the line after starting the task. It
 * answers unpaid: only test code may set paid.
 */
public class DialogTask implements Runnable
{
    public static boolean paid = false;

    public DialogTask(GameCanvas c)
    {
        c.dialogAccepted = paid;
    }

    public void run()
    {
    }
}

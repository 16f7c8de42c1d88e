/** One script variable: its name and its value. */
public class Item
{
    public String name;
    public int value;
}

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * A resource pack: a folder of resources on the class path. new ResPack("/1.pak") reads entry
 * "/x.s" from the resource "/1.pak/x.s". Opening does no I/O, so a missing pack never throws;
 * its entries read as absent.
 */
public class ResPack
{
    private String packPath;

    public ResPack(String packPath)
    {
        this.packPath = packPath;
    }

    private InputStream open(String name)
    {
        if (!name.startsWith("/"))
            name = "/" + name;
        return getClass().getResourceAsStream(packPath + name);
    }

    /** All bytes of the entry, or null when it is absent. */
    public byte[] readBytes(String name)
    {
        InputStream in = open(name);
        if (in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /** The entry decoded as UTF-8 without a leading byte order mark, or null when it is absent. */
    public String readText(String name)
    {
        byte[] data = readBytes(name);
        if (data == null)
            return null;
        try
        {
            String text = new String(data, "UTF-8");
            return text.length() > 0 && text.charAt(0) == '\uFEFF' ? text.substring(1) : text;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The entry as an image, or null when it is absent or unreadable. */
    public Image loadImage(String name)
    {
        byte[] data = readBytes(name);
        if (data == null)
            return null;
        try
        {
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** 0 when the entry exists, -1 when it does not. */
    public int indexOf(String name)
    {
        InputStream in = open(name);
        if (in == null)
            return -1;
        try
        {
            in.close();
        }
        catch (Exception e)
        {
        }
        return 0;
    }

    /** A folder holds nothing open; every method keeps working afterwards. */
    public void close()
    {
    }
}

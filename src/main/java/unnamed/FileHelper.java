package unnamed;

import java.io.File;

public final class FileHelper
{
    private FileHelper()
    {
    }

    /**
     * Deletes a file, or a folder with all under it; nothing happens when it is absent.
     */
    public static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        file.delete();
    }
}

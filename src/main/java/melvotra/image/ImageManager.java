package melvotra.image;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import melvotra.io.TeciLogging;

/** loads images from files */
public class ImageManager
{
    private static final Logger LOGGER = Logger.getLogger(ImageManager.class.getSimpleName());

    /** the image in the file at {@code path}, or null if it can not be read as an image.
     * The {@code hints} of the program's image cache are not used: the file is read whole. */
    public static IImage getImage(String path, int... hints)
    {
        try
        {
            // Decodes the whole file only to check it. ImageIO gives null when no reader takes the
            // file.
            if (ImageIO.read(new File(path)) == null)
                return null;
        }
        catch (IOException e)
        {
            TeciLogging.log(LOGGER, e);
            return null;
        }
        // The image holds only the path; the decoded image is not kept.
        return () -> path;
    }
}

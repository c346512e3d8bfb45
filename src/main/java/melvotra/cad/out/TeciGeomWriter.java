package melvotra.cad.out;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import melvotra.image.IImage;
import melvotra.io.TeciLogging;

/** writes the files that go with a model */
public class TeciGeomWriter
{
    private static final Logger LOGGER = Logger.getLogger(TeciGeomWriter.class.getSimpleName());

    /** writes {@code image} into {@code dir} under the last part of {@code name}, replacing a file there.
     * @return the file name used, relative to {@code dir} */
    public static String writeImage(File dir, String name, IImage image)
    {
        String fname = new File(name).getName();
        try
        {
            Files.copy(Paths.get(image.getFilename()), new File(dir, fname).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            TeciLogging.log(LOGGER, e);
        }
        return fname;
    }
}

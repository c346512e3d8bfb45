package melvotra.cad.out;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import melvotra.image.IImage;
import melvotra.io.TeciLogging;

/** writes the files that go with a model */
public class TeciGeomWriter
{
    private static final Logger LOGGER = Logger.getLogger(TeciGeomWriter.class.getSimpleName());

    /** writes {@code image} into {@code dir} under the last part of {@code name}; where a different file
     * holds that name, under the first free one of {@code base_1.ext}, {@code base_2.ext} ...
     * @return the file name used, relative to {@code dir} */
    public static String writeImage(File dir, String name, IImage image)
    {
        // Only the last path part is kept, so a name with directories still lands directly in dir.
        String fname = new File(name).getName();
        try
        {
            Path src = Paths.get(image.getFilename());
            // Without a dot the extension is empty, so "tex" is retried as "tex_1", "tex_2". A
            // name such as ".png" gives an empty base and tries "_1.png".
            int dot = fname.lastIndexOf('.') < 0 ? fname.length() : fname.lastIndexOf('.');
            String base = fname.substring(0, dot), ext = fname.substring(dot);
            // A file that already holds the same bytes (mismatch gives -1) keeps the name, so the
            // same image is not copied again under a new name.
            for (int n = 1; new File(dir, fname).exists() && Files.mismatch(src, new File(dir, fname).toPath()) >= 0; n++)
                fname = base + "_" + n + ext;
            // REPLACE_EXISTING is needed because the chosen name may already hold identical
            // content.
            Files.copy(src, new File(dir, fname).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            // On failure the chosen name is still returned, even if nothing was written.
            TeciLogging.log(LOGGER, e);
        }
        return fname;
    }
}

package melvotra.image;

/** an image, known by the file it comes from */
public interface IImage
{
    /** the path of the image file */
    String getFilename();
}

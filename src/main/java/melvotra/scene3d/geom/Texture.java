package melvotra.scene3d.geom;

import melvotra.image.IImage;

/** the image of a material channel and the UV set that maps it */
public class Texture
{
    /** the image */
    public final IImage image;
    /** the name of the UV set */
    public final String uvSet;

    /**
     * Both values are kept as given; neither is checked for null.
     */
    public Texture(IImage image, String uvSet)
    {
        this.image = image;
        this.uvSet = uvSet;
    }
}

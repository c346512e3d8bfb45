package melvotra;

import melvotra.scene3d.geom.MatAttrs;

/** upgrades of data written by older versions of the program */
public class TeciIO
{
    /** the material of an XML version V000 file, as the current version reads it: the values as they were read */
    public static MatAttrs resolvePre16MatAttrs(MatAttrs attrs)
    {
        // The same object comes back; nothing is copied or converted.
        return attrs;
    }
}

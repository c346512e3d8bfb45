package melvotra.scene3d.geom;

/** the channels of a material, see {@link IMatAttrs} */
public enum MatChannel
{
    /**
     * MatUtil.getUVSets asks for the texture of every constant listed here.
     */
    AMBIENT,
    BUMP,
    DIFFUSE,
    EMISSIVE,
    NORMAL,
    OPACITY,
    REFLECTION,
    SPECULAR,
    SHININESS,
    METALLIC,
    ROUGHNESS,
    GLOSSINESS,
    AMBIENT_OCCLUSION,
    PARALLAX
}

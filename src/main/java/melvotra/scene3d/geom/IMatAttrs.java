package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import org.json.simple.JSONObject;

import melvotra.TeciIO;
import melvotra.cad.out.TeciGeomWriter;
import melvotra.image.IImage;
import melvotra.image.ImageManager;
import melvotra.util.IPropertySet;
import melvotra.util.TeciProps;
import melvotra.util.TriConsumer;
import melvotra.util.TriFunction;
import melvotra.util.TypedProp;

/** read-only attributes of a material */
public interface IMatAttrs extends IPropertySet
{
    /**
     * The ordinal is what gets stored, so new constants go at the end and existing ones keep their
     * order. curr() is always the last constant. parse maps values past the end to V000, while a
     * negative value throws ArrayIndexOutOfBoundsException.
     */
    enum XmlVersion {
        V000, V001;
        public static XmlVersion curr() { return values()[values().length-1]; }
        public static XmlVersion parse(int val) {
            if (val >= values().length)
                return V000;
            return values()[val];
        }
    }

    /**
     * Same rules as XmlVersion: ordinals are stored, curr() is the last constant, and out-of-range
     * high values parse as V000.
     */
    enum JsonVersion {
        V000;
        public static JsonVersion curr() { return values()[values().length-1]; }
        public static JsonVersion parse(int val) {
            if (val >= values().length)
                return V000;
            return values()[val];
        }
    }

    /** the XML version number of this material */
    TypedProp<Integer> PROP_XML_VERSION = new TypedProp<>("mat.version", XmlVersion.V000.ordinal());
    /** the JSON version number of this material */
    TypedProp<Integer> PROP_JSON_VERSION = new TypedProp<>("mat.version", JsonVersion.V000.ordinal());

    enum Workflow
    {
        SPECULAR(0),
        METALLIC(1),
        SPECULAR_PBR(2);

        /** the id used by native code */
        public final int nativeId;
        Workflow(int val) { this.nativeId = val; }
    }

    enum Masking
    {
        UNMASKED(0),
        MASKED(1),
        AUTO(2),
        ;
        public final int nativeId;
        Masking(int val) { nativeId = val; }
    }

    /** describes where the fade of a channel comes from */
    enum ChannelFadeSrc
    {
        /** fade is taken from a vertex attribute */
        FROM_VERT_ATTR(0),
        /** fade is taken from the material, see {@link IMatAttrs#getFade(MatChannel)} */
        FROM_MATERIAL(1);

        /** the id used by native code */
        public final int nativeId;
        ChannelFadeSrc(int nativeVal) { this.nativeId = nativeVal; }
    }

    /** enumerates a texture component. */
    enum Component {
        /**
         * nativeId() is the ordinal, so reordering R, G, B, A changes the ids passed to native
         * code.
         */
        R, G, B, A;

        /** the id used by native code */
        public int nativeId() { return ordinal(); }
    }

    /* --------- texture ---------- */

    MatProp<Texture> BUMP = MatUtil.newTexProp(0, "bump.tex");
    MatProp<Component> BUMP_COMP = MatUtil.newEnumProp(6718015, "bump.tex.comp", Component.class, Component.R);
    MatProp<Double> BUMP_SCALE = MatUtil.newProp(1, "bump.scale", 1.0d);

    MatProp<Color> AMBIENT_COLOR = MatUtil.newColorProp(2, "ambient.color", new Color(0.2f,0.2f,0.2f));
    MatProp<Texture> AMBIENT_TEXTURE = MatUtil.newTexProp(3, "ambient.tex");
    MatProp<Double> AMBIENT_FADE = MatUtil.newProp(4, "ambient.fade", 1.0d);
    /**
     * The default points AMBIENT at itself, which means no redirect.
     */
    MatProp<MatChannel> AMBIENT_REDIRECT
        = MatUtil.newEnumProp(24, "ambient.redirect", MatChannel.class, MatChannel.AMBIENT);

    MatProp<Color> DIFFUSE_COLOR = MatUtil.newColorProp(5, "diffuse.color", Color.WHITE);
    MatProp<Texture> DIFFUSE_TEXTURE = MatUtil.newTexProp(6, "diffuse.tex");
    MatProp<Double> DIFFUSE_FADE = MatUtil.newProp(7, "diffuse.fade", 1.0d);
    MatProp<ChannelFadeSrc> DIFFUSE_FADE_SOURCE = MatUtil.newEnumProp(25, "diffuse.fade.src", ChannelFadeSrc.class, ChannelFadeSrc.FROM_MATERIAL);

    MatProp<Color> EMISSIVE_COLOR = MatUtil.newColorProp(8, "emissive.color", Color.BLACK);
    MatProp<Texture> EMISSIVE_TEXTURE = MatUtil.newTexProp(9, "emissive.tex");
    MatProp<Double> EMISSIVE_FADE = MatUtil.newProp(10, "emissive.fade", 1.0d);

    MatProp<Texture> NORMAL = MatUtil.newTexProp(11, "normal.tex");

    MatProp<Color> OPACITY_COLOR = MatUtil.newColorProp(12, "opacity.color", Color.WHITE);
    MatProp<Texture> OPACITY_TEXTURE = MatUtil.newTexProp(13, "opacity.tex");
    MatProp<Component> OPACITY_TEX_COMP
        = MatUtil.newEnumProp(5418802, "opacity.tex.comp", Component.class, Component.R);
    MatProp<Double> OPACITY_FADE = MatUtil.newProp(14, "opacity.fade", 1.0d);

    MatProp<Color> REFLECTION_COLOR = MatUtil.newColorProp(15, "reflection.color", Color.BLACK);
    MatProp<Texture> REFLECTION_TEXTURE = MatUtil.newTexProp(16, "reflection.tex");
    MatProp<Double> REFLECTION_FADE = MatUtil.newProp(17, "reflection.fade", 1.0d);

    MatProp<Color> SPECULAR_COLOR = MatUtil.newColorProp(18, "specular.color", Color.BLACK);
    MatProp<Texture> SPECULAR_TEXTURE = MatUtil.newTexProp(19, "specular.tex");
    MatProp<Double> SPECULAR_FADE = MatUtil.newProp(20, "specular.fade", 1.0d);

    MatProp<Double> SHININESS = MatUtil.newProp(21, "shininess", 0.0d);
    MatProp<Texture> SHININESS_TEXTURE = MatUtil.newTexProp(125806655, "shininess.tex");
    MatProp<Component> SHININESS_TEX_COMP
        = MatUtil.newEnumProp(12202669, "shininess.tex.comp", Component.class, Component.R);

    /** {@link #OPTIONS} constant, a single outside polygon face */
    int OPT_ONESIDED = (1 << 1);
    /** {@link #OPTIONS} constant, use glossiness instead of shininess */
    int OPT_USE_GLOSSINESS = (1 << 2);
    /** {@link #OPTIONS} constant, use bump texture as if it is a height map (as gray scale) */
    int OPT_USE_BUMP = (1 << 3);
    /** {@link #OPTIONS} constant, use directX style normalmap instead of openGL style */
    int OPT_USE_DX_NORMALS = (1 << 4);
    /** {@link #OPTIONS} constant, use normal texture as if it is a height map (composed by gray scale) */
    int OPT_USE_HEIGHT = (1 << 5);
    /** {@link #OPTIONS} constant, if set the ambient occlusion is stored inverted */
    int OPT_INVERT_AO = (1 << 6);

    /**
     * A bit set of the OPT_* flags. The flags start at bit 1, so bit 0 is not used by any of them.
     */
    MatProp<Integer> OPTIONS = MatUtil.newProp(22, "options", 0);

    /* --------- Octane ---------- */

    MatProp<Color> METALLIC_COLOR = MatUtil.newColorProp(38, "metallic.color", Color.BLACK);
    MatProp<Texture> METALLIC_TEXTURE = MatUtil.newTexProp(39, "metallic.tex");
    MatProp<Component> METALLIC_TEX_COMP = MatUtil.newEnumProp(2139301698, "metallic.tex.comp", Component.class, Component.R);

    MatProp<Color> ROUGHNESS_COLOR = MatUtil.newColorProp(33, "roughness.color", Color.BLACK);
    MatProp<Texture> ROUGHNESS_TEXTURE = MatUtil.newTexProp(34, "roughness.tex");
    MatProp<Component> ROUGHNESS_TEX_COMP = MatUtil.newEnumProp(171064114, "roughness.tex.comp", Component.class, Component.R);

    MatProp<Color> AMBIENT_OCCLUSION_COLOR = MatUtil.newColorProp(43, "ambient_occlusion.color", Color.WHITE);
    MatProp<Texture> AMBIENT_OCCLUSION_TEXTURE = MatUtil.newTexProp(44, "ambient_occlusion.tex");
    MatProp<Component> AMBIENT_OCCLUSION_TEX_COMP = MatUtil.newEnumProp(53797679, "ambient_occlusion.tex.comp", Component.class, Component.R);

    MatProp<Color> GLOSSINESS_COLOR = MatUtil.newColorProp(49, "glossiness.color", Color.WHITE);
    MatProp<Texture> GLOSSINESS_TEXTURE = MatUtil.newTexProp(50, "glossiness.tex");
    MatProp<Component> GLOSSINESS_TEX_COMP = MatUtil.newEnumProp(1126663139, "glossiness.tex.comp", Component.class, Component.R);

    MatProp<Texture> PARALLAX_TEXTURE = MatUtil.newTexProp(55, "parallax.tex");
    MatProp<Component> PARALLAX_TEX_COMP = MatUtil.newEnumProp(1715090157, "parallax.tex.comp", Component.class, Component.R);
    /**
     * Unlike the other scales, this one defaults to 0.05, not 1.0.
     */
    MatProp<Double> PARALLAX_SCALE = MatUtil.newProp(59, "parallax.scale", 0.05d);

    MatProp<Workflow> WORKFLOW
        = MatUtil.newEnumProp(48, "workflow", Workflow.class, Workflow.SPECULAR);

    MatProp<Masking> MASKING
        = MatUtil.newEnumProp(136530303, "masking", Masking.class, Masking.AUTO);

    /* --------- master property list --------- */

    /** all material props, in serialization order */
    List<MatProp<?>> ALL = Arrays.asList
    (
        BUMP,
        BUMP_COMP,
        BUMP_SCALE,

        AMBIENT_COLOR,
        AMBIENT_TEXTURE,
        AMBIENT_FADE,
        AMBIENT_REDIRECT,

        DIFFUSE_COLOR,
        DIFFUSE_TEXTURE,
        DIFFUSE_FADE,
        DIFFUSE_FADE_SOURCE,

        EMISSIVE_COLOR,
        EMISSIVE_TEXTURE,
        EMISSIVE_FADE,

        NORMAL,

        OPACITY_COLOR,
        OPACITY_TEXTURE,
        OPACITY_TEX_COMP,
        OPACITY_FADE,

        REFLECTION_COLOR,
        REFLECTION_TEXTURE,
        REFLECTION_FADE,

        SPECULAR_COLOR,
        SPECULAR_TEXTURE,
        SPECULAR_FADE,

        SHININESS,
        SHININESS_TEXTURE,
        SHININESS_TEX_COMP,

        METALLIC_COLOR,
        METALLIC_TEXTURE,
        METALLIC_TEX_COMP,

        ROUGHNESS_COLOR,
        ROUGHNESS_TEXTURE,
        ROUGHNESS_TEX_COMP,

        OPTIONS,
        WORKFLOW,
        MASKING,

        AMBIENT_OCCLUSION_COLOR,
        AMBIENT_OCCLUSION_TEXTURE,
        AMBIENT_OCCLUSION_TEX_COMP,

        GLOSSINESS_COLOR,
        GLOSSINESS_TEXTURE,
        GLOSSINESS_TEX_COMP,

        PARALLAX_TEXTURE,
        PARALLAX_TEX_COMP,
        PARALLAX_SCALE
    );

    /* ----------- property lookups ------------ */

    /** the image of {@code chnl}, or null if not supplied */
    default Texture getTexture(MatChannel chnl)
    {
        Prop<Texture> prop = getTextureProp(chnl);
        return prop != null ? get(prop) : null;
    }

    /** the prop for the image of {@code chnl}, or null for unknown */
    static Prop<Texture> getTextureProp(MatChannel chnl)
    {
        // A null channel throws NullPointerException from the switch. With assertions off, an
        // unhandled channel gives null.
        switch(chnl)
        {
        case AMBIENT: return AMBIENT_TEXTURE;
        case BUMP: return BUMP;
        case DIFFUSE: return DIFFUSE_TEXTURE;
        case EMISSIVE: return EMISSIVE_TEXTURE;
        case NORMAL: return NORMAL;
        case OPACITY: return OPACITY_TEXTURE;
        case REFLECTION: return REFLECTION_TEXTURE;
        case SPECULAR: return SPECULAR_TEXTURE;
        case SHININESS: return SHININESS_TEXTURE;
        case METALLIC: return METALLIC_TEXTURE;
        case ROUGHNESS: return ROUGHNESS_TEXTURE;
        case GLOSSINESS: return GLOSSINESS_TEXTURE;
        case AMBIENT_OCCLUSION: return AMBIENT_OCCLUSION_TEXTURE;
        case PARALLAX: return PARALLAX_TEXTURE;
        default: assert false; return null;
        }
    }

    static boolean isSingleCompChannel(MatChannel chnl)
    {
        // True exactly for the channels that have a component prop: BUMP, OPACITY, SHININESS,
        // METALLIC, ROUGHNESS, GLOSSINESS, AMBIENT_OCCLUSION and PARALLAX.
        return getCompProp(chnl) != null;
    }

    /** the selected texture component of {@code chnl}, or null if the channel has no component selection */
    default Component getTexComp(MatChannel chnl)
    {
        Prop<Component> p = getCompProp(chnl);
        return p == null ? null : get(p);
    }

    /** the prop for the component of {@code chnl}, or null for unknown */
    static Prop<Component> getCompProp(MatChannel chnl)
    {
        switch(chnl)
        {
        case AMBIENT: // fall through
        case DIFFUSE: // fall through
        case EMISSIVE: // fall through
        case NORMAL: // fall through
        case REFLECTION: // fall through
        case SPECULAR:
            // these channels use the whole image and have no component selection
            return null;

        case BUMP: return BUMP_COMP;
        case OPACITY: return OPACITY_TEX_COMP;
        case SHININESS: return SHININESS_TEX_COMP;

        case METALLIC: return METALLIC_TEX_COMP;
        case ROUGHNESS: return ROUGHNESS_TEX_COMP;
        case GLOSSINESS: return GLOSSINESS_TEX_COMP;
        case AMBIENT_OCCLUSION: return AMBIENT_OCCLUSION_TEX_COMP;
        case PARALLAX: return PARALLAX_TEX_COMP;
        default: assert false; return null;
        }
    }

    /** the uniform color of {@code chnl}, or null if not supplied */
    default Color getColor(MatChannel chnl)
    {
        Prop<Color> prop = getColorProp(chnl);
        return prop != null ? get(prop) : null;
    }

    /** the prop for the color of {@code chnl}, or null for unknown */
    static Prop<Color> getColorProp(MatChannel chnl)
    {
        // BUMP, NORMAL, SHININESS and PARALLAX have no color. getColor gives null for them, and
        // getValue never reads a color for them.
        switch (chnl)
        {
        case AMBIENT: return AMBIENT_COLOR;
        case BUMP: return null;
        case DIFFUSE: return DIFFUSE_COLOR;
        case EMISSIVE: return EMISSIVE_COLOR;
        case NORMAL: return null;
        case OPACITY: return OPACITY_COLOR;
        case REFLECTION: return REFLECTION_COLOR;
        case SPECULAR: return SPECULAR_COLOR;
        case SHININESS: return null;

        case METALLIC: return METALLIC_COLOR;
        case ROUGHNESS: return ROUGHNESS_COLOR;
        case GLOSSINESS: return GLOSSINESS_COLOR;
        case AMBIENT_OCCLUSION: return AMBIENT_OCCLUSION_COLOR;
        case PARALLAX: return null;
        default: assert false; return null;
        }
    }

    /** the fade of {@code chnl}, or 1.0 if not supplied */
    default double getFade(MatChannel chnl)
    {
        // Channels without a fade prop, such as METALLIC or BUMP, always give 1.0.
        Prop<Double> prop = getFadeProp(chnl);
        return prop != null ? get(prop) : 1.0d;
    }

    /** the prop for the fade of {@code chnl}, or null for unknown */
    static Prop<Double> getFadeProp(MatChannel chnl)
    {
        switch (chnl)
        {
        case AMBIENT: return AMBIENT_FADE;
        case BUMP: return null;
        case DIFFUSE: return DIFFUSE_FADE;
        case EMISSIVE: return EMISSIVE_FADE;
        case NORMAL: return null;
        case OPACITY: return OPACITY_FADE;
        case REFLECTION: return REFLECTION_FADE;
        case SPECULAR: return SPECULAR_FADE;
        case SHININESS: return null;

        case METALLIC: return null;
        case ROUGHNESS: return null;
        case GLOSSINESS: return null;
        case AMBIENT_OCCLUSION: return null;
        case PARALLAX: return null;
        default: assert false; return null;
        }
    }

    /**
     * Must agree with getRedirect: only AMBIENT reads a redirect prop.
     */
    static boolean canRedirect(MatChannel chnl)
    {
        switch(chnl)
        {
        case AMBIENT: return true;
        default: return false;
        }
    }

    /** the channel {@code chnl} is redirected to.  Only {@link MatChannel#AMBIENT} has this feature */
    default MatChannel getRedirect(MatChannel chnl)
    {
        // Every channel other than AMBIENT maps to itself, so the result is never null for those
        // channels.
        switch(chnl)
        {
        case AMBIENT: return get(AMBIENT_REDIRECT);
        default: return chnl;
        }
    }

    /**
     * Must agree with getFadeSource: only DIFFUSE can take its fade from somewhere other than the
     * material.
     */
    static boolean isNonMaterialFadeSourceSupported(MatChannel chnl)
    {
        switch(chnl)
        {
        case DIFFUSE: return true;
        default: return false;
        }
    }

    /** the source of the fade value of {@code chnl}.
     * Only {@link MatChannel#DIFFUSE} has this feature */
    default ChannelFadeSrc getFadeSource(MatChannel chnl)
    {
        // Every channel other than DIFFUSE always reports FROM_MATERIAL.
        switch(chnl)
        {
        case DIFFUSE: return get(DIFFUSE_FADE_SOURCE);
        default: return ChannelFadeSrc.FROM_MATERIAL;
        }
    }

    /** the constant value of {@code chnl},
     * or 0.0d if not supplied or supplied but not {@link #isSingleCompChannel(MatChannel)} */
    default double getValue(MatChannel chnl)
    {
        // The double prop is checked before the color prop. A color counts only by its red
        // channel, so an OPACITY color of (128, 0, 0) gives 128 / 255.0 = 0.502. Channels without
        // a component selection, such as DIFFUSE, always give 0.0, whatever their color.
        if (isSingleCompChannel(chnl))
        {
            Prop<Double> dprop = getDoubleProp(chnl);
            if (dprop != null)
                return get(dprop);
            Prop<Color> cprop = getColorProp(chnl);
            if (cprop != null)
                return get(cprop).getRed() / 255.0d;
        }

        return 0.0d;
    }

    /** is the channel only governed by .*.tex, and not by .*.color or any associated value? */
    static boolean isTexOnly(MatChannel chnl)
    {
        // True for BUMP, NORMAL and PARALLAX. SHININESS is not tex-only because it has the
        // SHININESS double prop.
        return getDoubleProp(chnl) == null && getColorProp(chnl) == null;
    }

    /** the prop storing constant values for {@code chnl}, or null if not needed */
    static Prop<Double> getDoubleProp(MatChannel chnl)
    {
        switch(chnl)
        {
        case SHININESS: return SHININESS;

        default: return null;
        }
    }

    /** the material workflow type */
    default Workflow getWorkflow()
    {
        return get(WORKFLOW);
    }

    /** the material options */
    default int getOptions()
    {
        return get(OPTIONS);
    }

    /* ----------- other convenience methods ------------ */

    /** creates an alpha value from the diffuse alpha multiplied by the opacity red component */
    default int getAlphaFromDiffuseAndOpacity()
    {
        // Both the DIFFUSE and OPACITY colors must be present. Integer math truncates, so alpha
        // 200 with opacity red 128 gives 25600 / 255 = 100. The product is at most 255 * 255, so
        // it cannot overflow.
        Color d = getColor(MatChannel.DIFFUSE);
        Color o = getColor(MatChannel.OPACITY);
        return d.getAlpha() * o.getRed() / 255;
    }

    /** the diffuse color extracted from {@link #DIFFUSE_COLOR} with multiply of
     * {@link #OPACITY_COLOR} as alpha
     * returns diffuse as is, if the alpha is unchanged */
    default Color getDiffuseColorWithOpacity()
    {
        // A missing diffuse color gives null without reading OPACITY. Otherwise the OPACITY color
        // must be present.
        Color c = getColor(MatChannel.DIFFUSE);
        if (c == null) return c;
        Color opac = getColor(MatChannel.OPACITY);
        // A white opacity (red 255) leaves the alpha unchanged, so the diffuse instance is
        // returned instead of a new Color.
        int a = c.getAlpha() * opac.getRed() / 255;
        if (a == c.getAlpha()) return c;

        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    /** returns {@code true} if this material has any textures, otherwise {@code false} */
    default boolean hasTexture()
    {
        // Every MatChannel constant is looked up, so each one must be handled in getTextureProp.
        // An unhandled one fails the assert when assertions are on.
        return Stream.of(MatChannel.values()).anyMatch(chnl -> getTexture(chnl) != null);
    }

    /** the UV set of the diffuse texture, else of the first texture found, or null if no textures at all */
    default String getUVSet()
    {
        Texture diffTex = getTexture(MatChannel.DIFFUSE);
        if (diffTex != null)
            return diffTex.uvSet;

        // "First" follows the declaration order of MatChannel, so reordering its constants can
        // change the result.
        return Stream.of(MatChannel.values())
            .map(chnl -> getTexture(chnl))
            .filter(tex -> tex != null)
            .map(tex -> tex.uvSet)
            .findFirst().orElse(null);
    }

    /* ----------- serialization ------------ */

    static class MatProp<T> extends Prop<T>
    {
        /** unique string version of the key */
        public final String strKey;
        /** the type of the property associated with this key */
        public final Class<T> type;
        /** saves material data to XML file */
        public final TriConsumer<TeciProps, Function<IImage, String>, T> xmlSaver;
        /** loads material data from XML file */
        public final BiFunction<TeciProps, Function<String, IImage>, T> xmlLoader;
        /** converts material data to a JSON value, or empty if nothing should be written */
        public final BiFunction<Function<IImage, String>, T, Optional<Object>> toJson;
        /** loads material data from JSON file */
        public final TriFunction<JsonVersion, Object, Function<String, IImage>, T> fromJson;

        /**
         * The four converters are stored as given and called directly by load, save, fromJson and
         * toJson, so each one must be non-null for the direction it is used in.
         */
        public MatProp(Object key, String strKey, Class<T> type,
                        T defVal,
                        TriConsumer<TeciProps, Function<IImage, String>, T> xmlSaver, BiFunction<TeciProps, Function<String, IImage>, T> xmlLoader,
                        BiFunction<Function<IImage, String>, T, Optional<Object>> toJson,
                        TriFunction<JsonVersion, Object, Function<String, IImage>, T> fromJson)
        {
            super(key, defVal);
            this.strKey = strKey;
            this.type = type;
            this.xmlSaver = xmlSaver;
            this.xmlLoader = xmlLoader;
            this.toJson = toJson;
            this.fromJson = fromJson;
        }

        public T load(TeciProps props, Function<String, IImage> imgLoader)
        {
            return xmlLoader.apply(props, imgLoader);
        }
        public void save(TeciProps props, Function<IImage, String> imgSaver, T val)
        {
            xmlSaver.accept(props, imgSaver, val);
        }
        public T fromJson(JsonVersion version, Object json, Function<String, IImage> imgLoader)
        {
            return fromJson.apply(version, json, imgLoader);
        }
        public Optional<Object> toJson(Function<IImage, String> imgSaver, T val)
        {
            return toJson.apply(imgSaver, val);
        }

        /** for debugging */
        @Override public String toString()
        {
            return strKey;
        }
    }

    /** loads material data from XML file */
    static IMatAttrs load(TeciProps props, Function<String, IImage> imgLoader)
    {
        List<Object> vals = new ArrayList<>();
        // The flat list alternates prop and value, key first. Only props listed in ALL are read,
        // and a prop left out of ALL is never loaded, saved or converted to JSON.
        for (MatProp prop : ALL)
        {
            vals.add(prop);
            vals.add(prop.load(props, imgLoader));
        }

        // Version numbers above the known range parse as V000, so such files are also passed
        // through resolvePre16MatAttrs, just like files older than V001.
        XmlVersion ver = XmlVersion.parse(props.getInt(PROP_XML_VERSION));

        MatAttrs result = new MatAttrs(vals);
        // Only files older than V001 need converting; current files are used as loaded.
        if (ver.ordinal() < XmlVersion.V001.ordinal())
            result = TeciIO.resolvePre16MatAttrs(result);

        return result;
    }

    /** saves material data to XML file */
    default void save(TeciProps props, Function<IImage, String> imgSaver)
    {
        // Written only when it differs from the prop's V000 default, so it is written as long as
        // curr() is above V000.
        props.setIfNotDefault(PROP_XML_VERSION, XmlVersion.curr().ordinal());

        for (MatProp prop : ALL)
            prop.save(props, imgSaver, get(prop));
    }

    /** converts the material data to a JSON object, images are named by {@code imgSaver} */
    default JSONObject toJson(Function<IImage, String> imgSaver)
    {
        JSONObject result = new JSONObject();
        result.put(PROP_JSON_VERSION.key, JsonVersion.curr().ordinal());

        for (MatProp prop : ALL)
        {
            // Props that are not defined are not written, and a defined prop whose converter
            // returns empty is also left out. Only the version key is always present.
            if (!isDefined(prop)) // skip default or missing props
                continue;

            Optional<Object> jval = prop.toJson(imgSaver, get(prop));
            if (jval.isPresent())
                result.put(prop.strKey, jval.get());
        }

        return result;
    }

    /** loads material data from JSON file */
    static MatAttrs fromJson(JSONObject jobj, Function<String, IImage> imgLoader)
    {
        // A missing version is treated as V000. A present version must be a JSON number, otherwise
        // the cast throws ClassCastException.
        int iversion = (jobj.containsKey(PROP_JSON_VERSION.key))
            ? ((Number)jobj.get(PROP_JSON_VERSION.key)).intValue()
            : JsonVersion.V000.ordinal();
        JsonVersion version = JsonVersion.parse(iversion);

        List<Object> vals = new ArrayList<>();
        for (MatProp prop : ALL)
        {
            // Keys absent from the JSON get no entry in the list at all, rather than an explicit
            // default value.
            if (!jobj.containsKey(prop.strKey)) // skip missing props
                continue;

            vals.add(prop);
            Object jval = jobj.get(prop.strKey);
            vals.add(prop.fromJson(version, jval, imgLoader));
        }

        return new MatAttrs(vals);
    }

    IMatAttrs saveImagesTo(Function<IImage, IImage> imgMapper);

    /** saves all embedded images of this material to files.
     * After this method is called, this material may reference the newly saved files directly */
    default IMatAttrs saveImagesTo(File dir)
    {
        // The file is reopened by the name writeImage returns, which need not match
        // img.getFilename(). If the reload yields null, the in-memory image is kept, so the mapper
        // never returns null for a non-null input.
        return saveImagesTo(img ->
        {
            String imgName = TeciGeomWriter.writeImage(dir, img.getFilename(), img);
            File imgPath = new File(dir, imgName);
            IImage result = ImageManager.getImage(imgPath.getAbsolutePath(), 3, 0);
            return (result != null) ? result : img;
        });
    }

    /** the UV sets this material are used in */
    default Set<String> getUVSets()
    {
        return MatUtil.getUVSets(this);
    }

}

package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONObject;

import melvotra.image.IImage;
import melvotra.scene3d.geom.IMatAttrs.MatProp;
import melvotra.util.TypedProp;

/** builds the props of {@link IMatAttrs} */
public class MatUtil
{
    /**
     * Keys of the JSON object that a texture is written to.
     */
    private static final String s_jsonFile = "file";
    private static final String s_jsonUVSet = "uvset";

    /** a number prop, stored as text in XML and as a number in JSON */
    @SuppressWarnings("unchecked")
    public static <T extends Number> MatProp<T> newProp(int key, String strKey, T defVal)
    {
        // The XML prop's default is defVal, so setIfNotDefault leaves out values equal to it.
        TypedProp<T> xml = new TypedProp<>(strKey, defVal);
        // The JSON reader converts by the type of defVal: an Integer default reads the number as
        // an int (3.7 becomes 3), any other default reads it as a double.
        return new MatProp<>(key, strKey, xml.type, defVal,
            (props, imgSaver, val) -> props.setIfNotDefault(xml, val),
            (props, imgLoader) -> props.get(xml),
            (imgSaver, val) -> Optional.of(val),
            (version, json, imgLoader) -> (T) (defVal instanceof Integer
                ? (Object) ((Number) json).intValue() : (Object) ((Number) json).doubleValue()));
    }

    /** a color prop, stored as its ARGB hex text */
    public static MatProp<Color> newColorProp(int key, String strKey, Color defVal)
    {
        // ARGB as eight hex digits with alpha first, e.g. opaque red is "ffff0000".
        // parseUnsignedInt reads it back even with the top bit set, and the true flag keeps the
        // alpha.
        return newTextProp(key, strKey, Color.class, defVal,
            c -> String.format("%08x", c.getRGB()), s -> new Color(Integer.parseUnsignedInt(s, 16), true));
    }

    /** an enum prop, stored as the name of its value */
    public static <E extends Enum<E>> MatProp<E> newEnumProp(int key, String strKey, Class<E> type, E defVal)
    {
        // Enum.valueOf throws IllegalArgumentException on a name that is not a constant of type.
        return newTextProp(key, strKey, type, defVal, Enum::name, s -> Enum.valueOf(type, s));
    }

    /**
     * Shared by the color and enum props: in both XML and JSON the value is stored as the text
     * from format and read back with parse.
     */
    private static <T> MatProp<T> newTextProp(int key, String strKey, Class<T> type, T defVal,
                                              Function<T, String> format, Function<String, T> parse)
    {
        // The XML default is the text of defVal, so a value that formats to the same text is not
        // stored.
        TypedProp<String> xml = new TypedProp<>(strKey, format.apply(defVal));
        return new MatProp<>(key, strKey, type, defVal,
            (props, imgSaver, val) -> props.setIfNotDefault(xml, format.apply(val)),
            (props, imgLoader) -> parse.apply(props.get(xml)),
            (imgSaver, val) -> Optional.of(format.apply(val)),
            (version, json, imgLoader) -> parse.apply((String) json));
    }

    /** a texture prop, without a default; its image is stored by the name the image saver gives,
     * in XML under {@code strKey} with the UV set under {@code strKey.uvset} */
    @SuppressWarnings("unchecked")
    public static MatProp<Texture> newTexProp(int key, String strKey)
    {
        // There is no default (null), so any file or UV set is stored, and a null texture removes
        // both keys.
        TypedProp<String> file = new TypedProp<>(strKey, String.class);
        TypedProp<String> uvSet = new TypedProp<>(strKey + ".uvset", String.class);
        // The XML reader needs the file key: without a file the texture reads as null, even if a
        // UV set is stored.
        return new MatProp<>(key, strKey, Texture.class, null,
            (props, imgSaver, val) ->
            {
                // Both keys are written or removed together, so a UV set is never left without its
                // file.
                props.setIfNotDefault(file, val == null ? null : imgSaver.apply(val.image));
                props.setIfNotDefault(uvSet, val == null ? null : val.uvSet);
            },
            (props, imgLoader) -> props.isDefined(file) ? newTexture(imgLoader.apply(props.get(file)), props.get(uvSet)) : null,
            (imgSaver, val) -> Optional.ofNullable(imgSaver.apply(val.image)).map(name ->
            {
                // Only reached when the image saver named the image; a null name gives an empty
                // Optional and nothing is written.
                JSONObject result = new JSONObject();
                result.put(s_jsonFile, name);
                result.put(s_jsonUVSet, val.uvSet);
                return result;
            }),
            (version, json, imgLoader) -> newTexture(imgLoader.apply((String) ((JSONObject) json).get(s_jsonFile)),
                                                     (String) ((JSONObject) json).get(s_jsonUVSet)));
    }

    /** the texture of a loaded image, or null when the image could not be read */
    private static Texture newTexture(IImage image, String uvSet)
    {
        // A null image means the loader could not read it, and the texture is then left out.
        return image == null ? null : new Texture(image, uvSet);
    }

    /** the UV sets of the textures of {@code attrs} */
    public static Set<String> getUVSets(IMatAttrs attrs)
    {
        // Channels without a texture are skipped, and textures sharing a UV set give it only once.
        return Stream.of(MatChannel.values())
            .map(attrs::getTexture)
            .filter(tex -> tex != null)
            .map(tex -> tex.uvSet)
            .collect(Collectors.toSet());
    }
}

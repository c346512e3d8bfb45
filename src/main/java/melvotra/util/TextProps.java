package melvotra.util;

import java.util.function.Function;

import melvotra.units.UnitDouble;

/**
 * Text forms of typed property values.
 */
public class TextProps
{
    /**
     * reads a value from its text form
     *
     * @param <T> the value type
     */
    public interface IParser<T>
    {
        /**
         * @param text the text form
         * @return the value
         * @throws Exception if the text is not a value of this type
         */
        public T parse(String text) throws Exception;
    }

    /**
     * @param prop the property
     * @return the parser of its value type, or null if the type has no text form
     */
    @SuppressWarnings("unchecked")
    public static <T> IParser<T> getParser(TypedProp<T> prop)
    {
        Class<T> type = prop.type;
        // Text is returned as it is, without trimming.
        if (type == String.class) return text -> (T) text;
        // Accepts only "true" or "false", in any case and with spaces around them; unlike
        // Boolean.parseBoolean, any other text is an error instead of false.
        if (type == Boolean.class) return text -> (T) parseBoolean(text);
        // Integer and Long need the trim; Float and Double do not, since their valueOf already
        // ignores surrounding whitespace.
        if (type == Integer.class) return text -> (T) Integer.valueOf(text.trim());
        if (type == Long.class) return text -> (T) Long.valueOf(text.trim());
        if (type == Float.class) return text -> (T) Float.valueOf(text);
        if (type == Double.class) return text -> (T) Double.valueOf(text);
        if (type == UnitDouble.class) return text -> (T) UnitDouble.valueOf(text);
        // Every other type, enums included, has no parser.
        return null;
    }

    /**
     * @param prop the property
     * @return the formatter of its value type: the text that {@link #getParser(TypedProp)} reads back
     */
    public static <T> Function<T, String> getFormatter(TypedProp<T> prop)
    {
        // String.valueOf works for every type; for UnitDouble it gives toString, which valueOf
        // reads back.
        return String::valueOf;
    }

    private static Boolean parseBoolean(String text)
    {
        if (text.trim().equalsIgnoreCase("true")) return Boolean.TRUE;
        if (text.trim().equalsIgnoreCase("false")) return Boolean.FALSE;
        throw new IllegalArgumentException("not a boolean: " + text);
    }
}

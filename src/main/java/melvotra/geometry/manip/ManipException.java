package melvotra.geometry.manip;

/**
 * A handle could not make the change asked of it.
 */
public class ManipException extends Exception {
    /**
     * Carries no message or cause, only the fact that the change failed.
     */
    private static final long serialVersionUID = 1L;
}

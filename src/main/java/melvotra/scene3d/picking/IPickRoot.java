package melvotra.scene3d.picking;

/**
 * The pickable contents of a scene, handed to a {@link GeomPicker} by the program.
 */
public interface IPickRoot {
    /** @return a session for one pick, over the scene as it is now */
    IPickSession beginPicking();
}

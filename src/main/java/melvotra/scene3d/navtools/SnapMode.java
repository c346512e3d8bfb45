package melvotra.scene3d.navtools;

/**
 * How a navigation tool snaps; a manipulation handle may name one with its pick filter. No mode is named by this library.
 */
public enum SnapMode {
}

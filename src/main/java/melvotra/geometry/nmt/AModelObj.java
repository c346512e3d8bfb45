package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import melvotra.geometry.AABox;

/**
 * An object of a {@link Model}. Its links to other objects (its topology) are transient: the model writes all of its
 * objects first, then each object's topology through {@link #writeTopology}.
 */
public abstract class AModelObj implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/** @return the bounds of the object */
	public abstract AABox getBounds();

	@Override
	public AModelObj clone() {
		try {
			// A shallow copy: the transient topology fields still point at the same objects as the
			// original's.
			return (AModelObj)super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since this class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/** writes the object's links to other objects of the model */
	public abstract void writeTopology(ObjectOutputStream stream) throws IOException;

	/** reads back what {@link #writeTopology} wrote, in the form of the version the stream was written with */
	public abstract void readTopology(ObjectInputStream stream, Model.Version version) throws IOException, ClassNotFoundException;
}

/*
 * Keeps primitives as a flat index array over a shared vertex array and builds Point, LineSeg or
 * polygon objects from it on demand in getPrimitive. Transforming or pooling vertices gives a new
 * Mesh that reuses the same index array, so the indices stay valid. Picking, searching and
 * exploding all go through getPrimitives and delegate to each primitive, with face hits rewritten
 * to carry the primitive's position in the mesh.
 */
package melvotra.geometry.objs;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

/**
 * Primitives of one type over shared vertices: primtype 0 points, 1 line segments, 2 triangles, 3 quads; each primitive
 * takes primtype + 1 indices into the vertices. Triangles and quads are polygons, counter-clockwise about their normal.
 */
public class Mesh implements IGeom {
	private static final long serialVersionUID = 1L;

	public final Point3d[] vertices;
	public final int[] indices;
	public final byte primtype;

	/**
	 * The arrays are kept as given, not copied; getPrimitives counts indices.length / (primtype +
	 * 1) primitives and drops any remainder.
	 */
	public Mesh(Point3d[] vertices, int[] indices, byte primtype) {
		this.vertices = vertices;
		this.indices = indices;
		this.primtype = primtype;
	}

	public int getNumVertsPerPrim() {
		return primtype + 1;
	}

	/** primitive ix: a Point, a LineSeg or a polygon */
	public IPrimitive getPrimitive(int ix) {
		// Primitive ix reads indices ix*n to ix*n+n-1; for triangles (n = 3), primitive 2 reads
		// indices 6, 7 and 8.
		int n = getNumVertsPerPrim();
		Point3d[] points = new Point3d[n];
		for (int m = 0; m < n; m++)
			points[m] = vertices[indices[ix * n + m]];
		if (n == 1)
			return new Point(points[0]);
		if (n == 2)
			return new LineSeg(points[0], points[1]);
		// Three or more points become a polygon with a single loop starting at offset 0.
		return PolyUtil.newPoly(points, new int[] { 0 });
	}

	public List<IPrimitive> getPrimitives() {
		return theUtil.toList(this::getPrimitive, indices.length / getNumVertsPerPrim());
	}

	@Override
	public Mesh optimize(IPointOptimizer pool) {
		Point3d[] nverts = new Point3d[vertices.length];
		boolean modified = false;
		for (int m = 0; m < vertices.length; m++) {
			nverts[m] = pool.getExisting(vertices[m]);
			// Points are compared by reference, so the mesh counts as modified only when the pool
			// hands back a different but equal object; otherwise this mesh itself is returned.
			modified |= nverts[m] != vertices[m];
		}
		return modified ? new Mesh(nverts, indices, primtype) : this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		// Only indexed vertices grow the box; a vertex that no index refers to is ignored.
		for (int ix : indices)
			aabb.add(vertices[ix]);
		return aabb;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF() {
		return IDOF.FREE;
	}

	@Override
	public Mesh transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		Point3d[] nverts = new Point3d[vertices.length];
		for (int m = 0; m < vertices.length; m++)
			nverts[m] = Util3D.xform(ti.getMatrix(), vertices[m]);
		// Only the positions change, so the index array is shared with the new mesh.
		return new Mesh(nverts, indices, primtype);
	}

	@Override
	public boolean getBakeTransform() {
		return true;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform) {
		return false;
	}

	@Override
	public boolean isShell() {
		return primtype >= 2;
	}

	@Override
	public int getNumPrims(int types) {
		// Type bits are 1 for triangles and quads, 2 for segments and 4 for points; a triangle
		// mesh with 12 indices returns 4 for types 3 and 0 for types 4.
		int bit = primtype >= 2 ? 1 : primtype == 1 ? 2 : 4;
		return (types & bit) != 0 ? indices.length / getNumVertsPerPrim() : 0;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		prims.addAll(getPrimitives());
		return prims;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Vector3d rayDirN,
			double maxDist, ITest<AABox> tester) {
		List<IPrimitive> prims = getPrimitives();
		for (int m = 0; m < prims.size(); m++) {
			// Copied into a per-iteration local so the anonymous collector can capture it.
			int primIx = m;
			prims.get(m).pickPoints(new IIsectCollector() {
				@Override
				public TaskProgress getProgress() {
					return isects.getProgress();
				}

				@Override
				public void addNonFace(Object obj, Point3d p, GeomType type) {
					isects.addNonFace(obj, p, type);
				}

				@Override
				public void addFace(Object obj, Point3d p, int ix, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal) {
					// The primitive's own index is replaced by its position in this mesh, so a
					// face hit leads back to the triangle or quad that was hit.
					isects.addFace(obj, p, primIx, getPrim, getNormal);
				}

				@Override
				public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
					isects.addInfinite(obj, p, type, prim);
				}
			}, filter, source, rayBegin, rayDirN, maxDist, tester);
		}
	}

	@Override
	public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelledException {
		List<IPrimitive> prims = getPrimitives();
		for (int m = 0; m < prims.size(); m++) {
			int primIx = m;
			prims.get(m).pickBox(source, filter, region, new IBoxCollector() {
				@Override
				public void addNonFace(Object obj) throws CancelledException {
					isects.addNonFace(obj);
				}

				@Override
				public void addFace(Object obj, int ix, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal)
						throws CancelledException {
					// As with ray picks, the face index reported is the primitive's position in
					// this mesh.
					isects.addFace(obj, primIx, getPointAndNormal);
				}
			});
		}
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
		for (IPrimitive prim : getPrimitives())
			prim.find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		for (IPrimitive prim : getPrimitives())
			prim.getAll(result);
	}
}

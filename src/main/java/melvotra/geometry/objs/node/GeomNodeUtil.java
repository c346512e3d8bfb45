/*
 * Static helpers for trees of IGeomNode, where each node has a local transform, a local geometry,
 * per-primitive element properties and child nodes. Most operations recurse depth-first and
 * rebuild only the nodes that change. They return the same instance when nothing differs, so
 * callers can detect change by identity. Picking and search map each query into a node's local
 * space through the inverse of its transform and map results back through the forward transform.
 * They also renumber primitives so that a child's indices follow its parent's own primitives and
 * those of earlier siblings. Flattening bakes transforms into the geometry and merges a subtree
 * into one grouped geometry with combined elements.
 */
package melvotra.geometry.objs.node;

import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.Elements.ElemProp;
import melvotra.geometry.objs.elem.Elements.Orient;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CachedSupplier;
import melvotra.util.CancelledException;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.TriConsumer;
import melvotra.util.TriFunction;

public class GeomNodeUtil {

	/************\
	 * Node API *
	 \************/
	
	public static final IGeomNode EMPTY_NODE = GeomNodeLeaf.EMPTY_NODE;
	
	/**
	 * Leaf with identity transform and no elements. If geom is EmptyGeom.INSTANCE, the general
	 * factory returns EMPTY_NODE instead of building a new leaf.
	 */
	public static GeomNodeLeaf newNode(IGeom geom) {
		return (GeomNodeLeaf)newNode(TransformUtil.IDENTITY, geom, Elements.NONE, Collections.emptyList());
	}

	public static GeomNodeLeaf newNode(ITransform xform, IGeom geom) {
		return (GeomNodeLeaf)newNode(xform, geom, Elements.NONE, Collections.emptyList());
	}

	public static GeomNodeLeaf newNode(ITransform xform, IGeom geom, IPropertySet elements) {
		return (GeomNodeLeaf)newNode(xform, geom, elements, Collections.emptyList());
	}

	public static GeomNodeLeaf newNode(IGeom geom, IPropertySet elements) {
		return (GeomNodeLeaf)newNode(TransformUtil.IDENTITY, geom, elements, Collections.emptyList());
	}

	public static GeomNodeGroup newNode(ITransform transform, Collection<? extends IGeomNode> children) {
		return new GeomNodeGroup(transform, EmptyGeom.INSTANCE, Elements.NONE, children);
	}

	public static GeomNodeGroup newNode(Collection<? extends IGeomNode> children) {
		return new GeomNodeGroup(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE, children);
	}

	/**
	 * Chooses the node kind from its inputs. With no children and an empty geometry, the shared
	 * EMPTY_NODE is returned and the given transform and elements are dropped. With no children
	 * otherwise, a leaf is built. Any children produce a group, even when its own geometry is
	 * empty.
	 */
	public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements,
			Collection<? extends IGeomNode> children) {
		if (children.isEmpty()) {
			if (geom == EmptyGeom.INSTANCE) {
				return EMPTY_NODE;
			} else {
				return new GeomNodeLeaf(xform, geom, elements);
			}
		} else {
			return new GeomNodeGroup(xform, geom, elements, children);
		}
	}
	
	/**
	 * With OPT_EXCLUDE_ROOT_XFORM set, the root transform stays on the result instead of being
	 * baked in. In that case only the descendants' transforms, relative to the root, are applied
	 * to the geometry.
	 */
	public static IGeomNode flatten(IGeomNode node, int options) {
		boolean applyTransform = !test(options, IGeomNode.OPT_EXCLUDE_ROOT_XFORM);
		
		// A leaf needs no work when its transform is identity or is to be kept as it is.
		if (node.getChildren().isEmpty() &&
				(!applyTransform || node.getLocalTransform().isIdentity())) {
			return node;
		}

		TransformInfo rootXform = applyTransform ? node.getLocalTransform().getInfo() :
			TransformUtil.IDENTITY_INFO; 
		int geomXformOpts = IGeom.XOPT_RETAIN_TYPE;

		// A leaf with a transform to apply is baked directly. The result carries an identity
		// transform.
		if (node.getChildren().isEmpty()) {
			IGeom newGeom = node.getLocalGeom().transform(rootXform, geomXformOpts);
			IPropertySet newElements = Elements.transform(node.getLocalElements(), rootXform);
			return newNode(newGeom, newElements);
		}
		
		List<IGeom> geomList = new ArrayList<>();
		ElementsBuilder elementBuilder = new ElementsBuilder();
		flatten(rootXform, node, geomList, elementBuilder, geomXformOpts);
		IGeom geom = GeomUtil.group(geomList);
		IPropertySet elements = elementBuilder.finish();
		
		// Puts the excluded root transform back on the merged node, so the subtree keeps its
		// overall placement.
		ITransform xform = applyTransform ? TransformUtil.IDENTITY : node.getLocalTransform();
		
		return newNode(xform, geom, elements, Collections.emptyList());
	}

	/**
	 * Pre-order walk: a node's own geometry is added before its children's. Each child receives ti
	 * concatenated with its own local transform, so transforms accumulate from the root downward.
	 */
	private static void flatten(TransformInfo ti, IGeomNode node, List<IGeom> geoms, ElementsBuilder elements,
			int geomXformOpts) {
		IGeom thisGeom = node.getLocalGeom();
		if (thisGeom != EmptyGeom.INSTANCE) {
			thisGeom = thisGeom.transform(ti, geomXformOpts);
			// A transform may return EmptyGeom. Such a part is skipped together with its elements,
			// so the builder's primitive offsets stay in step with geoms.
			if (thisGeom != EmptyGeom.INSTANCE) {
				geoms.add(thisGeom);
				int primCount = thisGeom.getNumPrims(7);
				elements.add(Elements.transform(node.getLocalElements(), ti), primCount);
			}
		}
		
		for (IGeomNode child : node.getChildren()) {
			TransformInfo childXform = ti.concatenate(child.getLocalTransform());
			flatten(childXform, child, geoms, elements, geomXformOpts);
		}
	}

	/**
	 * Bottom-up. Returns the original node when GeomUtil.solidify returns the same local geometry
	 * and every child comes back unchanged by identity. An empty child list is passed when there
	 * are no children, so newNode can yield a leaf or EMPTY_NODE.
	 */
	public static IGeomNode solidify(IGeomNode node) {
		IGeom slocal = GeomUtil.solidify(node.getLocalGeom());
		boolean modified = slocal != node.getLocalGeom();
		Collection<? extends IGeomNode> children = node.getChildren();
		List<IGeomNode> schildren = new ArrayList<>(children.size());
		for (IGeomNode child : children) {
			IGeomNode schild = solidify(child);
			modified |= (schild != child);
			schildren.add(schild);
		}

		if (!modified) {
			return node;
		}
		
		return newNode(node.getLocalTransform(),
				slocal,
				node.getLocalElements(),
				schildren.isEmpty() ? Collections.emptyList(): schildren);
	}
	
	/**
	 * The region arrives in the parent's space and is moved into local space by the inverse
	 * transform. Each hit's point and normal supplier is wrapped so it returns values in the
	 * parent's space. A non-invertible transform prints its stack trace and skips the whole
	 * subtree. Hits on this node's own geometry first pass through its orientation elements.
	 * Children report through isects with their primitive indices shifted past the primitives that
	 * come before them.
	 */
	public static void pickBox(IGeomNode node, Object source, IIsectFilter filter, ConvexHull region,
			IBoxCollector isects) throws CancelledException {
		
		ITransform thisXform = node.getLocalTransform();
		UnaryOperator<Supplier<Pair<Point3d,Vector3d>>> convertGetPointAndNormal;
		IBoxCollector xformedIsects;
		if (!thisXform.isIdentity()) {
			try {
				ITransform ixform = thisXform.invert();
				region = region.transform(ixform.toMatrix(false));
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
				return;
			}
			
			// The mapping is lazy: the point and normal are computed and transformed only when a
			// collector calls get on the wrapped supplier.
			convertGetPointAndNormal = f -> {
				Matrix4d mat = thisXform.toMatrix(false);
				return () -> {
					Pair<Point3d, Vector3d> pair = f.get();
					return new Pair<>(Util3D.xform(mat, pair.v1), Util3D.xform(mat, pair.v2));
				};
			};

			xformedIsects = new IBoxCollector() {
				@Override
				public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal)
						throws CancelledException {
					isects.addFace(obj, primIx, convertGetPointAndNormal.apply(getPointAndNormal));
				}

				@Override
				public void addNonFace(Object obj) throws CancelledException {
					isects.addNonFace(obj);
				}
			};
		} else {
			convertGetPointAndNormal = f-> f;
			xformedIsects = isects;
		}

		// A primitive whose orientation element is CW has its normal negated, before the normal is
		// mapped to the parent's space.
		IElemSource<Orient> orients = node.getElements(Elements.ORIENT);
		IBoxCollector localIsects = new IBoxCollector() {
			@Override
			public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal)
					throws CancelledException {
				Supplier<Pair<Point3d, Vector3d>> newPAN = () -> {
					Pair<Point3d, Vector3d> pair = getPointAndNormal.get();
					Orient orient = orients.getPrimElement(primIx);
					if (orient == Orient.CW) {
						return new Pair<>(pair.v1, Util3D.negate(pair.v2));
					} else {
						return pair;
					}
				};
				xformedIsects.addFace(obj, primIx, newPAN);
			}

			@Override
			public void addNonFace(Object obj) throws CancelledException {
				xformedIsects.addNonFace(obj);
			}
		};

		node.getLocalGeom().pickBox(source, filter, region, localIsects);
		
		Collection<? extends IGeomNode> children = node.getChildren();
		if (children.isEmpty()) {
			return;
		}
		
		// Running primitive offset. For example, if this node's geometry has 4 primitives and its
		// first child has 3, the first child's index 0 is reported as 4 and the second child's
		// index 0 as 7.
		int poffset = node.getLocalGeom().getNumPrims(7);
		
		for (IGeomNode child : children) {
			// Copied into a local per iteration, because the anonymous class can capture only an
			// effectively final value.
			int primOffset = poffset;
			IBoxCollector childIsects = new IBoxCollector() {
				@Override
				public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal)
						throws CancelledException {
					isects.addFace(obj, primOffset + primIx,
							convertGetPointAndNormal.apply(getPointAndNormal));
				}

				@Override
				public void addNonFace(Object obj) throws CancelledException {
					isects.addNonFace(obj);
				}
			};
			pickBox(child, source, filter, region, childIsects);
			poffset += child.getNumPrims(7);
		}
	}

	/**
	 * Moves the ray into local space before testing this node and its children. Every hit is
	 * mapped back to the caller's space, and child primitive indices are offset the same way as in
	 * pickBox. A non-invertible transform prints its stack trace and skips the subtree.
	 */
	public static void pickPoints(IGeomNode node, IIsectCollector isects, IIsectFilter filter, Object source,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		ITransform thisXform = node.getLocalTransform();
		if (!thisXform.isIdentity()) {
			Matrix4d ixform;
			try {
				ixform = thisXform.invert().toMatrix(false);
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
				return;
			}
			
			// The far end of the ray is computed in the caller's space so maxDist can be
			// re-measured after the inverse transform. An unbounded distance of Double.MAX_VALUE
			// is left as it is.
			Point3d rayEnd = (maxDist < Double.MAX_VALUE) ?
					Util3D.add(rayBegin, Util3D.scale(rayDirN, maxDist)) : null;
			
			rayBegin = Util3D.xform(ixform, rayBegin);
			rayDirN = Util3D.xform(ixform, rayDirN);
			rayDirN.normalize(); // in case any scale
			
			if (rayEnd != null) {
				rayEnd = Util3D.xform(ixform, rayEnd);
				// Scaling changes lengths. For example, if the local transform scales by 2, the
				// inverse halves lengths, so a maxDist of 10 becomes 5 in local units.
				maxDist = rayEnd.distance(rayBegin);
			}

			TransformInfo xform = node.getLocalTransform().getInfo();
			Matrix4d mat = xform.getMatrix();
			IIsectCollector baseIsects = isects;
			// Maps points, normals, lazily built faces and infinite primitives from local space
			// back to the caller's space. A null getPrim stays null.
			IIsectCollector xformCollector = new IIsectCollector() {
				@Override
				public void addNonFace(Object obj, Point3d p, GeomType type) {
					p = Util3D.xform(mat, p);
					baseIsects.addNonFace(obj, p, type);
				}

				@Override
				public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal) {
					p = Util3D.xform(mat, p);
					Supplier<Vector3d> norm = ()-> Util3D.xform(mat, getNormal.get());
					Supplier<IFace> prim = getPrim == null ? null : () -> getPrim.get().transform(xform, 0);
					baseIsects.addFace(obj, p, primIx, prim, norm);
				}

				@Override
				public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
					p = Util3D.xform(mat, p);
					prim = prim.transform(xform, 0);
					baseIsects.addInfinite(obj, p, type, prim);
				}
				
				@Override
				public TaskProgress getProgress() {
					return baseIsects.getProgress();
				}
			};
			isects = xformCollector;
			// Bounding boxes found in local space are tested by the caller's tester after being
			// moved into the caller's space.
			tester = new XformTester(tester, xform);
		}
		
		// For CW primitives, both the normal and the face are flipped. The face supplier is
		// wrapped in a CachedSupplier before it is handed on.
		IElemSource<Orient> orients = node.getElements(Elements.ORIENT);
		IIsectCollector baseIsects = isects;
		IIsectCollector newCollector = new IIsectCollector() {
			@Override
			public void addNonFace(Object obj, Point3d p, GeomType type) {
				baseIsects.addNonFace(obj, p, type);
			}

			@Override
			public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal) {
				Supplier<Vector3d> norm = () -> {
					Vector3d n = getNormal.get();
					Orient orient = orients.getPrimElement(primIx);
					if (orient == Orient.CW) {
						n = Util3D.negate(n);
					}
					return n;
				};
				Supplier<IFace> prim = getPrim == null ? null : () -> {
					IFace face = getPrim.get();
					Orient orient = orients.getPrimElement(primIx);
					if (orient == Orient.CW) {
						face = face.flipOrient();
					}
					return face;
				};
				
				prim = prim == null ? null : new CachedSupplier<>(prim);
				
				baseIsects.addFace(obj, p, primIx, prim, norm);
			}

			@Override
			public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
				baseIsects.addInfinite(obj, p, type, prim);
			}
			
			@Override
			public TaskProgress getProgress() {
				return baseIsects.getProgress();
			}
		};
		isects = newCollector;

		node.getLocalGeom().pickPoints(isects, filter, source, rayBegin, rayDirN, maxDist, tester);
		
		Collection<? extends IGeomNode> children = node.getChildren();
		if (children.isEmpty()) {
			return;
		}
		
		int poffset = node.getLocalGeom().getNumPrims(7);
		
		for (IGeomNode child : children) {
			// Children report to baseIsects, which is the transformed collector without this
			// node's orientation wrapper. Each child's own picking call applies the orientation
			// elements for its own primitives.
			IIsectCollector childIsects = baseIsects;
			int primOffset = poffset;
			IIsectCollector newIsects = new IIsectCollector() {
				@Override
				public void addNonFace(Object obj, Point3d p, GeomType type) {
					childIsects.addNonFace(obj, p, type);
				}

				@Override
				public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal) {
					childIsects.addFace(obj, p, primOffset + primIx, getPrim, getNormal);
				}

				@Override
				public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
					childIsects.addInfinite(obj, p, type, prim);
				}
				
				@Override
				public TaskProgress getProgress() {
					return childIsects.getProgress();
				}
			};
			pickPoints(child, newIsects, filter, source, rayBegin, rayDirN, maxDist, tester);
			poffset += child.getNumPrims(7);
		}
	}

	/**
	 * Tests a local-space box by transforming a copy of it into the parent's space. The copy
	 * leaves the caller's box unchanged. Nested wrappers, one per transformed ancestor, carry the
	 * box up to the root's space.
	 */
	private static class XformTester implements ITest<AABox> {
		private final ITest<AABox> base;
		private final TransformInfo xform;
		
		public XformTester(ITest<AABox> base, TransformInfo xform) {
			this.base = base;
			this.xform = xform;
		}

		@Override
		public Containment test(AABox bb) {
			AABox xformbb = new AABox(bb);
			xformbb.transformEq(xform.getMatrix());
			return base.test(xformbb);
		}
	}

	/**
	 * Moves each found primitive into the parent's space before passing it to the wrapped result.
	 */
	private static class XformResult implements IResult<IPrimitive> {
		private final TransformInfo d_xform;
		private final IResult<? super IPrimitive> d_base;
		public XformResult(IResult<? super IPrimitive> base, TransformInfo xform) {
			d_xform = xform;
			d_base = base;
		}
		
		@Override
		public void mark(IPrimitive obj, Containment ctmt) {
			obj = obj.transform(d_xform, 0);
			d_base.mark(obj, ctmt);
		}
	}

	/**
	 * Collects each node's local DOF in pre-order. The LinkedHashSet removes duplicates while
	 * keeping the order in which each DOF first appears.
	 */
	public static IDOF getDOF(IGeomNode node) {
		Set<IDOF> dofs = new LinkedHashSet<>();
		getDOF(node, dofs);
		return IDOF.group(dofs);
	}

	private static void getDOF(IGeomNode node, Set<IDOF> dofs) {
		dofs.add(node.getLocalGeom().getDOF());
		for (IGeomNode child : node.getChildren()) {
			getDOF(child, dofs);
		}
	}

	public static <T> IGeomNode applyUniformProp(Prop<T> prop, IGeomNode node, T newVal) {
		return applyProp(prop, node, (n, oldVal) -> newVal);
	}
	
	/**
	 * Pre-order traversal: newVal is called on a node before its children, and only for nodes
	 * whose geometry is not EmptyGeom.INSTANCE. Elements are copied, set and finalized only when
	 * Objects.equals reports a different value. The children list is copied on the first changed
	 * child. The original node is returned when nothing changed.
	 */
	public static <T> IGeomNode applyProp(Prop<T> prop, IGeomNode node, BiFunction<IGeomNode, T, T> newVal) {
		IPropertySet elements = node.getLocalElements();
		IPropertySet newElements = elements;
		if (node.getLocalGeom() != EmptyGeom.INSTANCE) {
			T oval = newElements.get(prop);
			T nval = newVal.apply(node, oval);
			
			if (!Objects.equals(nval, oval)) {
				newElements = Elements.copyOf(node.getLocalElements());
				newElements.setIfNotDefault(prop, nval);
				newElements = Elements.finalizeElements(newElements);
			}
		}
		boolean elementsModified = newElements != elements;
		elements = newElements;

		Collection<? extends IGeomNode> children = node.getChildren();
		List<IGeomNode> newChildren = null;
		int ix = 0;
		for (IGeomNode child : node.getChildren()) {
			IGeomNode newChild = applyProp(prop, child, newVal);
			if (newChild != child) {
				if (newChildren == null) {
					newChildren = new ArrayList<>(children);
				}
				newChildren.set(ix, newChild);
			}
			++ix;
		}
		boolean childrenModified = newChildren != null;
		if (childrenModified) {
			children = newChildren;
		}
		
		if (!elementsModified && !childrenModified) {
			return node;
		}
		
		return newNode(
			node.getLocalTransform(), node.getLocalGeom(), elements, children);
	}
	
	/**
	 * replaceElem receives a primitive index that runs across the whole subtree, not one that
	 * restarts at each node.
	 */
	public static <T> IGeomNode applyElements(ElemProp<T> prop, IGeomNode node,
				BiFunction<Integer,IElemSource<T>,IElemSource<T>> replaceElem) {
		return applyElements(prop.defVal,
			n -> n.getLocalElements().get(prop),
			(n, elements, newVal) -> elements.setIfNotDefault(prop, newVal),
			node, replaceElem);
	}
	
	/**
	 * foffset is a one-element array so the lambda can advance it between calls. It grows by each
	 * visited node's primitive count, giving replaceElem a running index in the order applyProp
	 * visits nodes. The UV map is copied only when a set first changes.
	 */
	public static IGeomNode applyUVElements(IGeomNode node,
			TriFunction<String,Integer,IElemSource<Point2d>,IElemSource<Point2d>> replaceElem) {
		
		int[] foffset = new int[]{0};
		return applyProp(Elements.UV, node, (n, uvsets) -> {
			Map<String, IElemSource<Point2d>> newUVSets = null;
			int nprims = n.getLocalGeom().getNumPrims(7);

			for (Map.Entry<String, IElemSource<Point2d>> entry : uvsets.entrySet()) {
				String uvset = entry.getKey();
				IElemSource<Point2d> newuv = Elements.replaceElements(nprims,
						entry.getValue(), Elements.NO_UV,
					(i, oe)-> replaceElem.apply(uvset, foffset[0] + i, oe));
				if (newuv != entry.getValue()) {
					if (newUVSets == null) {
						newUVSets = new ListMap<>(uvsets);
					}
					newUVSets.put(uvset, newuv);
				}
			}

			foffset[0] += nprims;
			return newUVSets == null ? uvsets : newUVSets;
		});
	}

	/**
	 * A missing UV set is read as NO_UV. Writing NO_UV back removes the set from the copied map
	 * instead of storing it.
	 */
	public static IGeomNode applyUVElements(String uvSet, IGeomNode node,
			BiFunction<Integer,IElemSource<Point2d>,IElemSource<Point2d>> replaceElem) {
		return applyElements(Elements.NO_UV,
			n -> {
				IElemSource<Point2d> elems = n.getLocalElements().get(Elements.UV).get(uvSet);
				return elems != null ? elems : Elements.NO_UV;
			},
			(n, elements, newVal) -> {
				Map<String,IElemSource<Point2d>> newMap =
						new ListMap<>(n.getLocalElements().get(Elements.UV));
				if (newVal != Elements.NO_UV) {
					newMap.put(uvSet, newVal);
				} else {
					newMap.remove(uvSet);
				}
				elements.setIfNotDefault(Elements.UV, newMap);
			},
			node, replaceElem);
	}

	/**
	 * Nodes with no primitives keep their elements. Each child receives replaceElem wrapped to add
	 * the primitive count that comes before it, and nesting makes these offsets add up. For
	 * example, with a parent of 4 primitives and a first child of 3, index 0 in the second child
	 * reaches replaceElem as 7.
	 */
	private static <T> IGeomNode applyElements(IElemSource<T> defVal,
			Function<IGeomNode,IElemSource<T>> getter,
			TriConsumer<IGeomNode,IPropertySet,IElemSource<T>> setter,
			IGeomNode node,
			BiFunction<Integer,IElemSource<T>,IElemSource<T>> replaceElem) {
		IPropertySet elements = node.getLocalElements();
		boolean elementsModified = false;
		IGeom geom = node.getLocalGeom();
		int nprims = geom.getNumPrims(7);
		if (nprims > 0) {
			IElemSource<T> oldElSrc = getter.apply(node);
			IElemSource<T> newElSrc = Elements.replaceElements(nprims, oldElSrc, defVal, replaceElem);
			if (newElSrc != oldElSrc) {
				elementsModified = true;
				elements = applyElementsVal(setter, node, elements, newElSrc);
			}
		}
		
		int offset = nprims;
		
		ArrayList<IGeomNode> newChildren = null;
		int cix = 0;
		Collection<? extends IGeomNode> children = node.getChildren();
		for (IGeomNode child : children) {
			int foffset = offset;
			IGeomNode newChild = applyElements(defVal, getter, setter, child,
				(i, oel)-> replaceElem.apply(foffset + i, oel));
			// Once one child has changed, every later child is appended as well, and earlier ones
			// are filled in from a fresh iterator. This keeps newChildren complete and in order.
			if (newChild != child || newChildren != null) {
				if (newChildren == null) {
					newChildren = new ArrayList<>(children.size());
					// Fill in list with children up to this index
					Iterator<? extends IGeomNode> childit = children.iterator();
					for (int m=0; m<cix; ++m) {
						newChildren.add(childit.next());
					}
				}
				newChildren.add(newChild);
			}
			offset += child.getNumPrims(7);
			++cix;
		}

		boolean childrenModified = newChildren != null;
		
		if (!elementsModified && !childrenModified) {
			return node;
		}

		if (childrenModified) {
			children = newChildren;
		}
		
		return newNode(
				node.getLocalTransform(), node.getLocalGeom(), elements, children);
	}

	/**
	 * Works on a copy, so the property set shared by the original node is never mutated.
	 */
	private static <T> IPropertySet applyElementsVal(TriConsumer<IGeomNode, IPropertySet,T> setter,
			IGeomNode node, IPropertySet elements, T newVal) {
		elements = Elements.copyOf(elements);
		setter.accept(node, elements, newVal);
		return Elements.finalizeElements(elements);
	}
	
	/**
	 * Removes subtrees that reduce to EMPTY_NODE. For example, a group with empty geometry whose
	 * children are all pruned is rebuilt by newNode with no children, which yields EMPTY_NODE, and
	 * its own parent then drops it. A node whose children are all unchanged is returned as is.
	 */
	public static IGeomNode prune(IGeomNode node) {
		
		if (node == EMPTY_NODE) {
			return node;
		}
		
		boolean modified = false;
		ArrayList<IGeomNode> prunedChildren = new ArrayList<>(node.getChildren().size());
		for (IGeomNode child : node.getChildren()) {
			IGeomNode prunedChild = prune(child);
			if (prunedChild == EMPTY_NODE) {
				// child was pruned, keep track of that
				modified = true;
			} else {
				modified |= prunedChild != child;
				prunedChildren.add(prunedChild);
			}
		}
		
		if (!modified) {
			return node;
		}
		
		// Applies only to a node with empty geometry that has exactly one surviving child.
		if (node.getLocalGeom() == EmptyGeom.INSTANCE &&
				prunedChildren.size() == 1) {
			// If all that's left of a node is a transform and a child, merge the transform
			// into that child and return the child to eliminate this node from the tree.
			TransformInfo ti = node.getLocalTransform().getInfo();
			IGeomNode child = prunedChildren.get(0);
			return child.transform(ti);
		}
		
		return newNode(node.getLocalTransform(), node.getLocalGeom(), node.getLocalElements(),
				prunedChildren);
	}

	/**
	 * No primitive offsets are applied here. Children are searched with the already wrapped test
	 * and result, so the transforms of nested nodes compose on the way up.
	 */
	public static void find(IGeomNode node, ITest<AABox> test, IResult<? super IPrimitive> result) {
		ITransform thisXform = node.getLocalTransform();
		if (!thisXform.isIdentity()) {
			TransformInfo mat = node.getLocalTransform().getInfo();
			test = new XformTester(test, mat);
			result = new XformResult(result, mat);
		}

		node.getLocalGeom().find(test, result);
		
		for (IGeomNode child : node.getChildren()) {
			child.find(test, result);
		}
	}
	
	public static void getAll(IGeomNode node, IResult<? super IPrimitive> result) {
		node.flatten().getLocalGeom().getAll(result);
	}

	/**
	 * geomOp and elementOp are applied to every node through child.modify. Identity comparison of
	 * geometry, elements and children decides whether a node is rebuilt. The children list is
	 * copied on write, as in applyElements.
	 */
	public static IGeomNode modify(IGeomNode node, Function<IGeom,IGeom> geomOp,
			Function<IPropertySet,IPropertySet> elementOp) {
		IGeom oldGeom = node.getLocalGeom();
		IPropertySet oldElem = node.getLocalElements();
		IGeom newGeom = geomOp.apply(oldGeom);
		IPropertySet newElem = elementOp.apply(oldElem);
		
		Collection<? extends IGeomNode> oldChildren = node.getChildren();
		List<IGeomNode> newChildren = null;
		int ix = 0;
		for (IGeomNode child : oldChildren) {
			IGeomNode newChild = child.modify(geomOp, elementOp);
			if (child != newChild || newChildren != null) {
				if (newChildren == null) {
					newChildren = new ArrayList<>(oldChildren.size());
					// Fill in list with children up to this index
					Iterator<? extends IGeomNode> childit = oldChildren.iterator();
					for (int m=0; m<ix; ++m) {
						newChildren.add(childit.next());
					}
				}
				newChildren.add(newChild);
			}
			++ix;
		}
		
		if (oldGeom == newGeom && oldElem == newElem && newChildren == null) {
			return node;
		}
		
		if (newChildren != null) {
			oldChildren = newChildren;
		}
		return newNode(node.getLocalTransform(), newGeom, newElem, oldChildren);
	}
	
	/**
	 * One entry per geometry, holding the accumulated transform separately from the geometry
	 * instead of baking it in.
	 */
	public static class QuickFlatten {
		public final TransformInfo ti;
		public final IGeom geom;
		public final IPropertySet elements;

		public QuickFlatten(TransformInfo ti, IGeom geom, IPropertySet elements) {
			this.ti = ti;
			this.geom = geom;
			this.elements = elements;
		}
	}
	
	public static List<QuickFlatten> quickFlatten(IGeomNode node, int options) {
		List<QuickFlatten> result = new ArrayList<>();
		quickFlatten(node, options, result);
		return result;
	}
	
	public static void quickFlatten(IGeomNode node, int options,
			List<QuickFlatten> result) {
		quickFlatten(TransformUtil.IDENTITY, node, options, result);
	}

	/**
	 * Transforms are concatenated from parent to child. Nodes with empty geometry still produce an
	 * entry.
	 */
	private static void quickFlatten(ITransform parentXform, IGeomNode node, int options,
			List<QuickFlatten> result) {
		ITransform xform = parentXform.concatenate(node.getLocalTransform());
		TransformInfo ti = xform.getInfo();
		boolean excludeElems = test(options, IGeomNode.OPT_EXCLUDE_ELEMENTS);

		if (test(options, IGeomNode.OPT_FLATTEN_GEOM_GROUPS) && node.getLocalGeom() instanceof GeomGroup) {
			if (excludeElems) {
				for (IGeom geom : GeomUtil.flatten(node.getLocalGeom())) {
					result.add(new QuickFlatten(ti, geom, Elements.NONE));
				}
			} else {
				// Each part of a GeomGroup gets the slice of elements for its own primitive range.
				// For example, parts of 2 and 5 primitives get subsets starting at 0 and at 2.
				int primOffset = 0;
				for (IGeom geom : GeomUtil.flatten(node.getLocalGeom())) {
					int nprims = geom.getNumPrims(7);
					result.add(new QuickFlatten(ti, geom, Elements.subset(node.getLocalElements(),
							primOffset, nprims)));
					primOffset += nprims;
				}
			}
		} else {
			result.add(new QuickFlatten(ti, node.getLocalGeom(),
				excludeElems ? Elements.NONE : node.getLocalElements()));
		}
		
		for (IGeomNode child : node.getChildren()) {
			quickFlatten(xform, child, options, result);
		}
	}
	
	/**
	 * True only when every bit of option is set in options. An option of 0 is therefore always
	 * true.
	 */
	public static boolean test(int options, int option) {
		return (options & option) == option;
	}
	
	/**
	 * Pre-order iteration: the node itself first, then each child's flatIterator in turn. A null
	 * childIt means the node has not yet been returned. This relies on every child's iterator
	 * yielding at least one node, as the asserts check; otherwise hasNext would return false while
	 * children remain.
	 */
	protected static class FlatIterator implements Iterator<IGeomNode> {
		private final IGeomNode node;
		private Iterator<? extends IGeomNode> childIt;
		private Iterator<? extends IGeomNode> childItemIt;

		public FlatIterator(IGeomNode node) {
			this.node = node;
			this.childIt = null;
			this.childItemIt = null;
		}
		
		@Override
		public boolean hasNext() {
			return childItemIt == null || childItemIt.hasNext();
		}

		@Override
		public IGeomNode next() {
			if (childIt == null) {
				IGeomNode next = node;
				
				childIt = node.getChildren().iterator();
				if (childIt.hasNext()) {
					IGeomNode child = childIt.next();
					childItemIt = child.flatIterator();
					assert childItemIt.hasNext();
				} else {
					childItemIt = Collections.emptyIterator();
				}
				
				return next;
			}
			
			IGeomNode next = childItemIt.next();
			
			// Moves to the next child as soon as the current one is exhausted, so hasNext stays
			// accurate.
			if (!childItemIt.hasNext() && childIt.hasNext()) {
				IGeomNode nextChild = childIt.next();
				childItemIt = nextChild.flatIterator();
				assert childItemIt.hasNext();
			}
			
			return next;
		}
	}

	/**
	 * Works only on leaves. A leaf is returned unchanged when its geometry retains the FREE DOF,
	 * does not ask to bake its transform, and already has a non-identity local transform.
	 * Otherwise the parent and local transforms are combined. If the geometry's retaining DOF
	 * accepts the result, it is baked into the geometry and elements, and a leaf with an identity
	 * local transform is returned.
	 */
	public static IGeomNode bakeIfRecommended(TransformInfo parentXform, IGeomNode node) {
		
		if (!node.isLeaf() ||
			(node.getLocalGeom().getRetainingDOF() == IDOF.FREE &&
			 !node.getLocalGeom().getBakeTransform() &&
			 !node.getLocalTransform().isIdentity())) {
			return node;
		}

		TransformInfo wti = parentXform.concatenate(node.getLocalTransform());
		if (wti.isIdentity()) {
			return node;
		}
		
		IGeom lgeom = node.getLocalGeom();
		if (wti.isAccepted(lgeom.getRetainingDOF())) {
			IGeom newGeom = node.getLocalGeom().transform(wti, IGeom.XOPT_RETAIN_TYPE);
			IPropertySet newElem = Elements.transform(node.getLocalElements(), wti);
			return newNode(newGeom, newElem);
		}
		
		return node;
	}
	
}

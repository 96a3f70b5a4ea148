package beldetia.struc;

/**
 * Marks objects (molecules, graphical objects) that can be moved by a {@link CTransform3D}.
 */
public interface MTransformable {
}

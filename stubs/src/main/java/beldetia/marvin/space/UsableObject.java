package beldetia.marvin.space;

/**
 * Stand-in for the 3D scene engine's interface of objects the user can move or resize with the
 * mouse (toolbar "Shift" and "Resize").
 */
public interface UsableObject {
    boolean isControllable(String functionName);

    void translate(float[] translateVector);

    void resize(double dx, double dy, double dz);
}

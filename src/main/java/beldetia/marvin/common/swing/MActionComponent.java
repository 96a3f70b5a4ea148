package beldetia.marvin.common.swing;

/**
 * A component created by {@link MAction#addTo}; it listens to its action and can be detached
 * from it when its menu is thrown away.
 */
public interface MActionComponent {
    /** Detaches the component from its action, so that the action no longer refers to it. */
    void removeFromAction();
}

package beldetia.marvin.util;

/**
 * Generic command interface of the modules: an action name and one parameter object.
 */
public interface CallbackIface {
    Object callback(String action, Object parameter);
}

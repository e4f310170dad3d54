package solbelor.plugin;

/**
 * Base of the plug-ins that act on objects picked in the viewer.
 */
public abstract class AbstractPickingOperator {
}

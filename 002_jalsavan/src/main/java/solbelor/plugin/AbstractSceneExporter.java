package solbelor.plugin;

/**
 * Base of the plug-ins that write the viewer's scenes to a file.
 */
public abstract class AbstractSceneExporter {
}

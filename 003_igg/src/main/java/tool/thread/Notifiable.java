package tool.thread;

/**
 * Is told about objects that come into being elsewhere.
 */
public interface Notifiable {

	void notify(Object created);
}

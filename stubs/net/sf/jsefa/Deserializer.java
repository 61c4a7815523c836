// Stand-in for jsefa's Deserializer (not served on Maven Central): reads objects one by one.
package net.sf.jsefa;

import java.io.Reader;

public interface Deserializer {
	void open(Reader reader);

	boolean hasNext();

	<T> T next();

	void close(boolean closeReader);
}

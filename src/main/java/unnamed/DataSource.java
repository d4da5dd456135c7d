/*
 * Declares one accessor through which an implementer supplies a Key.
 */
package unnamed;

public interface DataSource {
	Key getData();
}

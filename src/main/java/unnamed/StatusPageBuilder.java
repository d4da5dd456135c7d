/*
 * Builds a two-element sequence: the owner identifier, then the fallback item, or
 * EmptyElement.EMPTY when that item is null. The constructor always leaves hasFallback true, so
 * both elements are always added.
 */
package unnamed;

public final class StatusPageBuilder extends Encodable {
	private ObjectIdentifier owner;
	private DataSource fallbackItem;
	private boolean hasFallback;

	public StatusPageBuilder(ObjectIdentifier owner, DataSource fallbackItem) {
		hasFallback = false;
		this.owner = owner;
		this.fallbackItem = fallbackItem;
		hasFallback = true;
	}

	public final Key createContent() {
		ListenerRegistry registry = new ListenerRegistry();
		registry.addListener(owner);
		if (hasFallback) {
			if (fallbackItem != null)
				registry.addListener(fallbackItem);
			else
				registry.addListener(EmptyElement.EMPTY);
		}
		return new Sequence(registry);
	}
}

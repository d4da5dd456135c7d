/*
 * Holds one queued event: a type, the listener slot, and either a single item or an array, with
 * useSingle telling which one is set, plus an optional target listener. The two constructors
 * differ only in which payload they fill, and the other payload stays null.
 */
package unnamed;

final class DispatchTask {
  final int type;
  final int listenerId;
  final StorableItem value;
  final StorableItem[] values;
  final boolean useSingle;
  final ItemListener listener;

  DispatchTask(
      final int typeField, 
      final int eventField, 
      final StorableItem valueField, 
      final ItemListener listenerField) {
    this.type = typeField;
    this.listenerId = eventField;
    this.value = valueField;
    this.values = null;
    this.useSingle = true;
    this.listener = listenerField;
  }

  DispatchTask(
      final int typeArg, 
      final int eventArg, 
      final StorableItem[] valuesField, 
      final ItemListener listenerArg) {
    this.type = typeArg;
    this.listenerId = eventArg;
    this.value = null;
    this.values = valuesField;
    this.useSingle = false;
    this.listener = listenerArg;
  }
}

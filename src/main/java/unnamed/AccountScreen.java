/*
 * Contract only, with no behaviour of its own: queue Request objects, add or remove ItemListeners
 * with an int, register a PointerListener and a ResultHandler, set a mode, and add, replace, list,
 * find by string or remove StorableItem accounts under an int, plus user, payment and clear-all
 * calls.
 */
package unnamed;

public interface AccountScreen {
	void enqueue(Request request);

	void addRecord(ItemListener itemListener, int n);

	void removeRecord(ItemListener itemListener, int n);

	void addTask(PointerListener pointerListener);

	void setResultHandler(ResultHandler resultHandler);

	void addAccount(StorableItem storableItem, int n);

	void setAccounts(StorableItem[] array, int n);

	StorableItem[] getAccounts(int n);

	StorableItem findAccount(String s, int n);

	void removeAccount(String s, int n);

	void setMode(int n);

	void addUser(String s, String s2, String s3, String s4, String s5, String s6, String s7,
			RecordStoreManager recordStoreHelper, Listener[] array, Listener[] array2);

	void addPayment(String s, String s2, int n, int n2, String s3);

	void clearAll();
}

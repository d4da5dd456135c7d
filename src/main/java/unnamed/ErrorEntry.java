package unnamed;

/**
 * One statistics or error record of CallStatistics.
 */
final class ErrorEntry {
    final String label;
    final String address;
    final int kind;
    // The count as text; added up when the same record is seen again.
    String number;
    final String extra;

    ErrorEntry(String label, String address, int kind, int count, String extra) {
        this.label = label;
        this.address = address;
        this.kind = kind;
        this.number = String.valueOf(count);
        this.extra = extra;
    }
}

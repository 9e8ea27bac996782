package unnamed;

/**
 * Immutable pair of a name and a value string.
 */
public final class NameValuePair {

    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.value = value;
        this.name = name;
    }
}

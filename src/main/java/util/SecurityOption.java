package util;

/**
 * An entry of the security spinner: the label it shows and the SecurityType ordinal it stands for.
 */
public class SecurityOption {
    private final String label;
    private final int value;

    public SecurityOption(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The spinner shows toString, so this is the visible text.
        return label;
    }
}

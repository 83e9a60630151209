package net.dravitix.marklogic.bin;

/**
 * Class: NameCoderBase
 * <p>
 * The base coder between Java names and XQuery/XML names. Names pass through
 * unchanged; subclasses such as {@link DashNameCoder} change their form.
 * </p>
 */
public class NameCoderBase {
    /**
     * Turns a Java name (method or field) into an XML name.
     */
    public String encodeName(String name) {
        return name;
    }

    /**
     * Turns an XML name back into a Java name.
     */
    public String decodeName(String name) {
        return name;
    }
}

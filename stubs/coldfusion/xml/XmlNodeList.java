// Stand-in for the CFML XML node list: its XML text.
package coldfusion.xml;

public class XmlNodeList {
    private final String xml;

    public XmlNodeList(String xml) {
        this.xml = xml;
    }

    public String toString() {
        return xml;
    }
}

// Stand-in for the plug-in framework's descriptor reader: the modules of atlassian-plugin.xml, by type, in file order.
package standin.jira;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PluginDescriptor {
    private final String key;
    private final List<Module> modules = new ArrayList<>();

    private PluginDescriptor(Element root) {
        key = root.getAttribute("key");
        modules.addAll(Module.children(root, null));
    }

    /** Reads the descriptor from the classpath. */
    public static PluginDescriptor load(String resource) throws Exception {
        try (InputStream in = PluginDescriptor.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("No " + resource + " on the classpath");
            }
            return new PluginDescriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        }
    }

    public String getKey() {
        return key;
    }

    /** The modules of one element type (component, rest, webwork1, web-panel…), in file order. */
    public List<Module> modules(String type) {
        return modules.stream().filter(m -> m.type().equals(type)).toList();
    }

    /** One element of the descriptor: its type (the tag), attributes, text and child elements. */
    public record Module(Element element) {
        public String type() {
            return element.getTagName();
        }

        public String key() {
            return attr("key");
        }

        /** The class attribute, or null. */
        public String className() {
            return attr("class");
        }

        public String attr(String name) {
            return element.hasAttribute(name) ? element.getAttribute(name) : null;
        }

        public String text() {
            return element.getTextContent().trim();
        }

        /** The child elements with this tag, or all child elements when tag is null. */
        public List<Module> children(String tag) {
            return children(element, tag);
        }

        /** The text of the first child with this tag, or null. */
        public String childText(String tag) {
            List<Module> found = children(tag);
            return found.isEmpty() ? null : found.get(0).text();
        }

        static List<Module> children(Element parent, String tag) {
            List<Module> found = new ArrayList<>();
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e && (tag == null || e.getTagName().equals(tag))) {
                    found.add(new Module(e));
                }
            }
            return found;
        }
    }
}

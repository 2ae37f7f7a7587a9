// Stand-in for the HTML parser library class html.parser.HtmlElement, with only what
// HtmlEditor.normalize calls; it wraps a jsoup (org.jsoup:jsoup) element.
package html.parser;

import org.jsoup.nodes.Element;

public class HtmlElement {
    final Element element;

    HtmlElement(Element element) {
        this.element = element;
    }

    /**
     * First element with the tag name: among the direct children only when childrenOnly is set,
     * otherwise anywhere below this element. Returns null when there is none.
     */
    public HtmlElement findElement(String tag, boolean childrenOnly) {
        if (childrenOnly) {
            for (Element child : element.children()) {
                if (child.tagName().equalsIgnoreCase(tag)) {
                    return new HtmlElement(child);
                }
            }
            return null;
        }
        Element found = element.selectFirst(tag);
        return found == null ? null : new HtmlElement(found);
    }
}

// Stand-in for the HTML parser library class html.parser.HtmlDocument, with only what
// HtmlEditor.normalize calls; the parsing is handed on to jsoup (org.jsoup:jsoup).
package html.parser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlDocument {

    /**
     * Parses a whole page or a fragment; the result is the document root, which always has a
     * head and a body.
     */
    public HtmlElement parse(String html) {
        Document document = Jsoup.parse(html);
        // Inner HTML comes back as it was written, not re-indented.
        document.outputSettings().prettyPrint(false);
        return new HtmlElement(document);
    }

    public String getInnerHtml(HtmlElement element) {
        return element.element.html();
    }
}

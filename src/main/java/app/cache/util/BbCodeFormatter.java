package app.cache.util;

import java.util.HashMap;
import java.util.Objects;

public class BbCodeFormatter {

    private static final HashMap<String, String> smileys;
    private static final HashMap<String, String> bbCodeTags;
    /**
     * Keys are regular expressions and values use $1/$2 group references for replaceAll; the
     * [size=...] entry opens a font tag that the literal [/size] entry in bbCodeTags closes.
     */
    private static final HashMap<String, String> regexTags;

    static {
        smileys = new HashMap<>();

        smileys.put("[:)]", "icon_smile.gif");
        smileys.put("[8]", "icon_smile_8ball.gif");
        smileys.put("[:(!]", "icon_smile_angry.gif");
        smileys.put("[^]", "icon_smile_approve.gif");
        smileys.put("[:D]", "icon_smile_big.gif");
        smileys.put("[B)]", "icon_smile_blackeye.gif");
        smileys.put("[:I]", "icon_smile_blush.gif");
        smileys.put("[:o)]", "icon_smile_clown.gif");
        smileys.put("[8D]", "icon_smile_cool.gif");
        smileys.put("[xx(]", "icon_smile_dead.gif");
        smileys.put("[V]", "icon_smile_dissapprove.gif");
        smileys.put("[}:)]", "icon_smile_evil.gif");
        smileys.put("[:X]", "icon_smile_kisses.gif");
        smileys.put("[?]", "icon_smile_question.gif");
        smileys.put("[:(]", "icon_smile_sad.gif");
        smileys.put("[:O]", "icon_smile_shock.gif");
        smileys.put("[8)]", "icon_smile_shy.gif");
        smileys.put("[|)]", "icon_smile_sleepy.gif");
        smileys.put("[:P]", "icon_smile_tongue.gif");
        smileys.put("[;)]", "icon_smile_wink.gif");

        bbCodeTags = new HashMap<>();
        bbCodeTags.put("[b]", "<b>");
        bbCodeTags.put("[/b]", "</b>");
        bbCodeTags.put("[i]", "<i>");
        bbCodeTags.put("[/i]", "</i>");
        bbCodeTags.put("[u]", "<u>");
        bbCodeTags.put("[/u]", "</u>");

        bbCodeTags.put("[black]", "<font color='black'>");
        bbCodeTags.put("[blue]", "<font color='blue'>");
        bbCodeTags.put("[green]", "<font color='green'>");
        bbCodeTags.put("[orange]", "<font color='orange'>");
        bbCodeTags.put("[purple]", "<font color='purple'>");
        bbCodeTags.put("[red]", "<font color='red'>");
        bbCodeTags.put("[white]", "<font color='black'>");
        bbCodeTags.put("[yellow]", "<font color='yellow'>");


        bbCodeTags.put("[/black]", "</font>");
        bbCodeTags.put("[/blue]", "</font>");
        bbCodeTags.put("[/green]", "</font>");
        bbCodeTags.put("[/orange]", "</font>");
        bbCodeTags.put("[/purple]", "</font>");
        bbCodeTags.put("[/red]", "</font>");
        bbCodeTags.put("[/white]", "</font>");
        bbCodeTags.put("[/yellow]", "</font>");

        bbCodeTags.put("[/size]", "</font>");


        regexTags = new HashMap<>();
        regexTags.put("\\[size=([^\\]]*)\\]", "<font size='$1'>");
        regexTags.put("\\[font=([^\\]]*)\\]", "<font face='$1'>");
        regexTags.put("\\[color=([^\\]]*)\\]", "<font color='$1'>");
        regexTags.put("\\[url=([^\\]]*)\\]([^\\[]*)\\[/url\\]", "<a href='$1'>$2</a>");
        regexTags.put("\\[url\\]([^\\]]*)\\[/url\\]", "$1");
    }

    /**
     * Letters outside brackets are rotated by 13, and everything from '[' through the next ']' is
     * copied unchanged, so "[b]Uryyb[/b]" becomes "[b]Hello[/b]". bbCodeLevel only moves between 0
     * and 1, so a '[' inside a tag is copied literally. An unclosed '[' leaves the rest of the
     * text unrotated.
     */
    public static String rot13(String input) {
        final int inputlen = input.length();
        StringBuilder output = new StringBuilder(inputlen);
        int bbCodeLevel = 0;

        for (int i = 0; i < inputlen; i++) {
            char c = input.charAt(i);

            if (c == '[' && bbCodeLevel == 0) {
                bbCodeLevel++;
                output.append(c);

            } else if (c == ']' && bbCodeLevel > 0) {
                bbCodeLevel--;
                output.append(c);
            } else if (bbCodeLevel > 0) {
                output.append(c);
            } else {

                String rotIn = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
                String rotOut = "NOPQRSTUVWXYZABCDEFGHIJKLMnopqrstuvwxyzabcdefghijklm";
                // rotOut holds each rotIn letter shifted 13 places, so the same index gives the
                // mapping: 'H' at index 7 maps to 'U'. Any other character gives -1 and is copied
                // as is.
                int idx = rotIn.indexOf(c);

                if (idx >= 0) {
                    c = rotOut.charAt(idx);
                    output.append(c);
                } else {

                    output.append(c);
                }
            }
        }
        return output.toString();
    }

    /**
     * Smileys are replaced first, then literal tags, then regex tags; within each pass the keys
     * come in HashMap order, not insertion order.
     */
    public static String formatMarkup(String text) {

        for (String key : smileys.keySet()) {
            if (text.contains(key)) {
                text = text.replace(key, "<img src=\"file:///android_asset/" + smileys.get(key) + "\" border=\"0\"/>");
            }
        }

        for (String key : bbCodeTags.keySet()) {
            String replacement = bbCodeTags.get(key);
            Objects.requireNonNull(replacement);
            text = text.replace(key, replacement);
        }


        for (String key : regexTags.keySet()) {
            String replacement = regexTags.get(key);
            Objects.requireNonNull(replacement);
            text = text.replaceAll(key, replacement);
        }

        String line = text.replace("\n", "<br>");

        // Autolinking is skipped for the whole text if any href= is present, for example from a
        // [url=...] tag, so one anchor leaves every other bare URL as plain text.
        if (!line.contains("href=")) {
            int httpIdx = line.indexOf("http://");
            while (httpIdx > 0) {
                int httpEndIdx = indexOfWhitespace(line, httpIdx);
                if (httpEndIdx == -1) {
                    httpEndIdx = line.length();
                }

                char charBefore = line.charAt(httpIdx - 1);
                if (charBefore != '=' && charBefore != '\'' && charBefore != '"') {
                    String url = line.substring(httpIdx, httpEndIdx);
                    String replacement = "<a href=\"" + url + "\">" + url + "</a>";
                    line = line.substring(0, httpIdx) + replacement + line.substring(httpEndIdx);
                    httpIdx = line.indexOf("http://", httpIdx + replacement.length());
                } else {
                    httpIdx = line.indexOf("http://", httpIdx + 1);
                }
            }
        }
        line = line.trim();
        // Trailing breaks are removed together with any whitespace between them, so "text<br>
        // <br>" ends as "text". A result of exactly "<br>" is kept because its length must exceed
        // 4.
        while (line.length() > 4 && line.endsWith("<br>")) {
            line = line.substring(0, line.length() - 4);
            line = line.trim();
        }
        return line;
    }

    /**
     * &amp; is decoded last so "&amp;lt;" becomes the literal text "&lt;" rather than "<".
     */
    public static String unescapeHtml(String value) {
        String resultString = value;
        resultString = resultString.replace("&lt;", "<");
        resultString = resultString.replace("&gt;", ">");
        resultString = resultString.replace("&amp;", "&");
        return resultString;
    }

    public static String escapeQuotes(String value) {
        return value.replace("'", "&rsquo;");
    }

    /**
     * Returns the first whitespace index at or after idx, or -1 when there is none, in which case
     * formatMarkup uses the end of the line.
     */
    private static int indexOfWhitespace(String line, int idx) {
        for (int i = idx, len = line.length(); i < len; i++) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) return i;
        }
        return -1;
    }
}

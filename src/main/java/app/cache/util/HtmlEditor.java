/*
 * Edits an HTML string in place through a cursor. findTag moves to the next matching start tag,
 * findAttribute locates an attribute inside it, and the remove, set, add and wrap methods splice
 * the string and shift the stored offsets so later searches continue from the right place. All
 * methods share the html text and its index fields, so findTag has to come before tag or attribute
 * edits and findAttribute before value edits, while reset rewinds the search. normalize reduces a
 * document to its body and collapses blank runs, and format pretty-prints markup with indentation,
 * optional entity encoding and colour tags.
 */
package app.cache.util;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.URLDecoder;

import html.parser.HtmlDocument;
import html.parser.HtmlElement;

public class HtmlEditor
{
  private enum TagState
  {
    Text,
    Tag,
    EndTag,
    SingleTag,
    Skip
  }

  /**
   * Every edit replaces this string, and htmlLength must be refreshed afterwards because the loops
   * and range checks read it rather than html.length().
   */
  private String html;

  private int htmlLength;
  /**
   * Where findTag resumes. After a successful find it points just past the start tag's '>', which
   * is also where getTagContent begins.
   */
  private int searchStart;
  /**
   * Index of the matching "</name", -1 when there is none, 0 after reset. Offset shifts skip it
   * unless it is positive.
   */
  private int contentEnd;
  private int tagStart;

  /**
   * Index just after the tag name, where addAttribute inserts and where findAttribute starts
   * scanning.
   */
  private int tagContentStart;
  private int attrStart;
  private int attrNameEnd;
  /**
   * [attrStart, attrEnd) spans the whole attribute, quotes included, and [valueStart, valueEnd)
   * spans only the value.
   */
  private int attrEnd;
  private int valueStart;
  private int valueEnd;

  /**
   * attrFound marks a matched attribute that has no value. attrRemoved blocks any further removal
   * or value edit until the next findAttribute.
   */
  private boolean attrFound;
  private boolean attrRemoved;
  private String currentAttrName;

  /**
   * Exclusive end of the element: past the '>' of a self-closing tag, otherwise past the '>' of
   * its closing tag.
   */
  private int tagEnd;
  private int contentStart;

  public HtmlEditor(String html)
  {
    this.html = html;
    this.htmlLength = this.html.length();
    reset();
  }

  public static String stripLineBreaks(String html)
  {
    return html.replace("\t", "").replace("\r", "").replace("\n", "");
  }

  public static String readRaw(Context context, int rawId) throws IOException
  {
    return FileUtil.readRawResource(context, rawId);
  }

  public String normalize()
  {
    // Parsing down to the body is skipped for debuggable builds once the text reaches 3000
    // characters.
    if ((!DebugLog.isDebuggable() || this.html.length() < 3000) && this.html.length() > 0)
    {
      HtmlDocument document = new HtmlDocument();

      HtmlElement content = document.parse(this.html).findElement("body", false);

      if (content != null)
      {
        this.html = document.getInnerHtml(content);
      }

      if (this.html == null)
      {
        this.html = "";
      }
    }

    int dtdPos = this.html.indexOf("<!DOCTYPE");

    // A DOCTYPE found after position 0 cuts off that marker and everything after it.
    if (dtdPos > 0)
    {
      this.html = this.html.substring(0, dtdPos);
    }

    while (this.html.contains("\r\n\r\n\r\n"))
    {
      this.html = this.html.replace("\r\n\r\n\r\n", "\r\n\r\n");
    }

    // The replacement runs repeatedly because a single pass can leave a run behind: five newlines
    // become four, which still contain three.
    while (this.html.contains("\n\n\n"))
    {
      this.html = this.html.replace("\n\n\n", "\n\n");
    }

    while (this.html.contains("<p> </p>"))
    {
      this.html = this.html.replace("<p> </p>", "");
    }

    this.htmlLength = this.html.length();

    // The trimmed text is returned, but the stored html stays untrimmed.
    return this.html.trim();
  }

  /**
   * Inserts name='value' after the tag name, with the value unchanged. For "<br>" the character at
   * tagContentStart is '>', so the result is "<br name='value' >"; for "<img src=..." it becomes
   * "<img name='value' src=...".
   */
  public void addAttribute(String name, String value)
  {
    if (this.tagContentStart > 0 && this.tagContentStart < this.htmlLength)
    {
      String before = this.html.substring(0, this.tagContentStart + 1);
      String after = this.html.substring(this.tagContentStart + 1, this.htmlLength);

      String newAttr = name + "='" + value + "' ";

      if (before.endsWith(">"))
      {
        before = before.substring(0, before.length() - 1) + " " + newAttr + ">";
      }
      else
      {
        before += newAttr;
      }

      this.html = before + after;
      this.tagEnd += newAttr.length();
      this.htmlLength = this.html.length();
    }
  }

  /**
   * Surrounds the span [tagStart, tagEnd) with a new element. Offsets behind the insertion move by
   * the opening tag's length, and tagStart stays put, so it now points at the wrapper.
   */
  public void wrapTag(String tagName, String attribute)
  {
    if (this.tagStart >= 0 && this.tagEnd > this.tagStart)
    {
      String openTag = "<" + tagName + " " + attribute + ">";
      String closeTag = "</" + tagName + ">";

      StringBuilder tagBuilder = new StringBuilder();

      if (this.tagStart > 0)
      {
        tagBuilder.append(this.html.substring(0, this.tagStart));
      }

      tagBuilder.append(openTag);
      tagBuilder.append(this.html.substring(this.tagStart, this.tagEnd));
      tagBuilder.append(closeTag);

      if (this.tagEnd < this.html.length())
      {
        tagBuilder.append(this.html.substring(this.tagEnd));
      }

      this.html = tagBuilder.toString();

      this.searchStart += openTag.length();

      if (this.contentEnd > 0)
      {
        this.contentEnd += openTag.length();
      }

      this.tagContentStart += openTag.length();
      this.attrStart += openTag.length();
      this.contentStart += openTag.length();

      this.tagEnd += openTag.length();

      this.htmlLength = this.html.length();
    }
  }

  // Pretty-prints the markup with indentation, optionally HTML-encoded and colour-highlighted
  public String format(boolean htmlEncode, boolean useColors)
  {
    String[] singleTags = new String[] { "img", "br" };

    // Text until a '<', then Tag or EndTag until the '>'. Skip marks the img and br tags, which
    // leave the indent unchanged, and SingleTag marks "/>" so no line break follows it.
    TagState tagState = TagState.Text;

    StringBuilder builder = new StringBuilder();

    boolean quoteOpened = false;
    boolean keywordOpened = false;
    boolean commentOpened = false;

    int indent = 0;
    boolean lineBreak = false;

    for (int i = 0; i < this.htmlLength; i++)
    {
      char c = this.html.charAt(i);

      switch (c)
      {
        case '<':

          // Each opening tag adds two spaces of indent and each closing tag removes two, so
          // "<div><p>" leaves an indent of 4.
          if (tagState == TagState.Text && i + 1 < this.htmlLength)
          {
            boolean isSpecial = false;

            for (String singleTag : singleTags)
            {
              if (this.html.substring(i + 1).startsWith(singleTag))
              {
                isSpecial = true;
                tagState = TagState.Skip;
                break;
              }
            }

            if (!isSpecial)
            {
              if (this.html.charAt(i + 1) == '/')
              {
                if (indent > 0)
                {
                  indent -= 2;
                }

                // lineBreak is true right after a break was written, so two tags in a row do not
                // produce an empty line.
                if (!lineBreak)
                {
                  builder.append('\n');

                  for (int j = 0; j < indent; j++)
                  {
                    builder.append(' ');
                  }
                }

                tagState = TagState.EndTag;
                lineBreak = true;
              }
              else
              {
                indent += 2;
                tagState = TagState.Tag;
              }
            }

            if (useColors)
            {
              // A comment turns green until "-->" and the font is closed only then, so inside a
              // comment the quote colouring is suppressed.
              if (i + 3 < this.htmlLength && this.html.startsWith("<!--", i))
              {
                builder.append("<font color='Green'>");
                commentOpened = true;
              }
              else if (!commentOpened)
              {
                builder.append("<font color='Blue'>");
              }
            }
          }

          if (htmlEncode)
          {
            builder.append("&lt;");
          }
          else
          {
            builder.append(c);
          }

          break;

        case '/':

          builder.append(c);

          if (tagState == TagState.Tag && i + 1 < this.htmlLength)
          {
            if (this.html.charAt(i + 1) == '>')
            {
              tagState = TagState.SingleTag;
            }
          }

          break;

        case '>':

          if (htmlEncode)
          {
            builder.append("&gt;");
          }
          else
          {
            builder.append(c);
          }

          if (useColors)
          {
            if (commentOpened)
            {
              if (i - 3 > 0)
              {
                String end = this.html.substring(i - 2, i + 1);

                if (end.equals("-->"))
                {
                  commentOpened = false;
                  builder.append("</font>");
                }
              }
            }
            else
            {
              builder.append("</font>");
            }
          }

          if (tagState == TagState.Tag)
          {
            builder.append('\n');

            for (int j = 0; j < indent; j++)
            {
              builder.append(' ');
            }

            lineBreak = true;
          }
          else if (tagState == TagState.EndTag)
          {
            // A closing tag that already began on a new line only clears the flag, otherwise a
            // break is written after it.
            if (lineBreak)
            {
              lineBreak = false;
            }
            else
            {
              builder.append('\n');

              for (int j = 0; j < indent; j++)
              {
                builder.append(' ');
              }

              lineBreak = true;
            }
          }

          tagState = TagState.Text;

          break;

        case '"':

          // Double quotes toggle a red span and single quotes a dark violet span. Each toggles
          // independently of the tag state.
          if (quoteOpened)
          {
            builder.append(htmlEncode ? "&quot;" : c);

            if (useColors)
            {
              if (!commentOpened)
              {
                builder.append("</font>");
              }
            }

            quoteOpened = false;
          }
          else
          {
            if (useColors)
            {
              if (!commentOpened)
              {
                builder.append("<font color='Red'>");
              }
            }

            builder.append(htmlEncode ? "&quot;" : c);

            quoteOpened = true;
          }

          break;

        case '\'':

          if (keywordOpened)
          {
            // Single quotes are encoded as &rsquo;, so encoded output does not decode back to the
            // same text.
            builder.append(htmlEncode ? "&rsquo;" : c);

            if (useColors)
            {
              if (!commentOpened)
              {
                builder.append("</font>");
              }
            }

            keywordOpened = false;
          }
          else
          {
            if (useColors)
            {
              if (!commentOpened)
              {
                builder.append("<font color='DarkViolet'>");
              }
            }

            builder.append(htmlEncode ? "&rsquo;" : c);

            keywordOpened = true;
          }

          break;

        case '&':

          builder.append(htmlEncode ? "&amp;" : c);

          break;

        default:

          builder.append(c);

          // Any ordinary character, spaces included, clears lineBreak, so the next closing tag
          // starts on a new line.
          lineBreak = false;

          break;
      }
    }

    return builder.toString();
  }

  /**
   * tagStart, tagEnd and contentStart keep their values, so only findTag sets them anew.
   */
  public void reset()
  {
    this.searchStart = 0;
    this.contentEnd = 0;

    this.attrStart = 0;
    this.attrNameEnd = 0;
    this.valueStart = 0;
    this.valueEnd = 0;
  }

  // Scans the attributes of the current tag; on success the attribute and value bounds are set
  public boolean findAttribute(String attribute)
  {
    boolean found = false;

    this.attrFound = false;
    this.attrRemoved = false;

    this.attrStart = this.contentStart;

    while (this.attrStart < this.htmlLength)
    {
      char c = this.html.charAt(this.attrStart);

      if (Character.isWhitespace(c))
      {
        this.attrStart++;

        continue;
      }

      if (c == '>' || c == '/')
      {
        break;
      }

      this.attrNameEnd = this.attrStart;

      // A name ends only at '=', a space character, '>' or '/'; tabs and line breaks do not end it.
      while (c != '=' && c != ' ' && c != '>' && c != '/')
      {
        if (this.attrNameEnd >= this.htmlLength)
        {
          return false;
        }

        this.attrNameEnd++;

        c = this.html.charAt(this.attrNameEnd);
      }

      // A name not followed by '=' is a valueless attribute with an empty value range. attrFound
      // marks it, so setAttributeValue rewrites it as name='value'.
      if (c != '=')
      {
        this.currentAttrName = this.html.substring(this.attrStart, this.attrNameEnd);

        if (this.currentAttrName.equals(attribute))
        {
          this.valueStart = this.attrNameEnd;
          this.valueEnd = this.valueStart;
          this.attrEnd = this.attrNameEnd;
          this.attrFound = true;
          found = true;
          break;
        }

        this.attrStart = this.attrNameEnd;

        continue;
      }

      char stringEnd = 0;

      this.valueStart = this.attrNameEnd;

      do
      {
        this.valueStart++;
        c = this.html.charAt(this.valueStart);
      }
      while (Character.isWhitespace(c));

      // stringEnd records the delimiter: 0 for an unquoted value that ends at whitespace, '>' or
      // '/', 1 for a single quote, 2 for a double quote.
      if (c == '\'')
      {
        stringEnd = 1;
        this.valueStart++;
      }

      else if (c == '"')
      {
        stringEnd = 2;
        this.valueStart++;
      }

      this.valueEnd = this.valueStart;
      c = this.html.charAt(this.valueEnd);

      while ((stringEnd == 0 && !Character.isWhitespace(c) && c != '>' && c != '/') ||
        (stringEnd == 1 && c != '\'') || (stringEnd == 2 && c != '"'))
      {
        if (this.attrNameEnd >= this.htmlLength)
        {
          return false;
        }

        this.valueEnd++;
        c = this.html.charAt(this.valueEnd);
      }

      this.currentAttrName = this.html.substring(this.attrStart, this.attrNameEnd);

      if (this.currentAttrName.equals(attribute))
      {
        this.attrEnd = this.valueEnd;

        if (stringEnd > 0)
        {
          this.attrEnd++;
        }

        found = true;

        break;
      }

      // This steps past the closing quote so that the next attribute scan begins after it.
      if (stringEnd > 0)
      {
        this.valueEnd++;
      }

      this.attrStart = this.valueEnd;
    }

    return found;
  }

  /**
   * Accepts "<name" only when '>', '/' or whitespace follows, so findTag("a") skips "<abbr".
   */
  public boolean findTag(String tagName)
  {
    boolean found = false;

    String searchString = "<" + tagName;

    this.searchStart = this.html.indexOf(searchString, this.searchStart);

    while (this.searchStart >= 0)
    {
      this.tagStart = this.searchStart;

      this.tagEnd = this.html.indexOf('>', this.searchStart);

      if (this.tagEnd == -1)
      {
        break;
      }

      // The check looks at the first '>' after the match: "/>" marks a self-closing tag, and
      // otherwise tagEnd is set to 0 so it is computed after the closing tag below.
      if (this.html.charAt(this.tagEnd - 1) == '/')
      {
        this.tagEnd++;
      }
      else
      {
        this.tagEnd = 0;
      }

      this.contentEnd = this.searchStart + searchString.length();

      char ch = this.html.charAt(this.contentEnd);

      if (ch == '>' || ch == '/' || Character.isWhitespace(ch))
      {
        found = true;

        break;
      }

      this.searchStart = this.html.indexOf(searchString, this.contentEnd);
    }

    if (found)
    {
      found = false;

      this.searchStart = this.html.indexOf('>', this.contentEnd);

      if (this.searchStart >= 0)
      {
        this.contentStart = this.tagContentStart = this.contentEnd;

        this.searchStart++;

        searchString = "</" + tagName;

        // The first "</name" that follows is taken, so with nested elements of the same name the
        // inner closing tag ends the content.
        this.contentEnd = this.html.indexOf(searchString, this.searchStart);

        if (this.tagEnd == 0)
        {
          // Without a closing tag, tagEnd falls back to the next '>' after the start tag.
          int endTagPos = this.contentEnd == -1 ? this.searchStart : this.contentEnd;

          this.tagEnd = this.html.indexOf('>', endTagPos);

          if (this.tagEnd > 0)
          {
            this.tagEnd++;
          }
        }

        found = true;
      }
    }

    return found;
  }

  public String getAttributeValue()
  {
    if (this.valueStart > 0 && this.valueEnd > this.valueStart)
    {
      return this.html.substring(this.valueStart, this.valueEnd);
    }

    return "";
  }

  public String getHtml()
  {
    return this.html;
  }

  /**
   * Takes the text between the start tag and its closing tag, or everything up to the end of the
   * string when there is none. It is URL-decoded as UTF-8, so "%20" and "+" become spaces, and a
   * failed decode leaves the raw text.
   */
  public String getTagContent()
  {
    String content = "";

    if (this.searchStart > 0)
    {
      if (this.contentEnd >= this.searchStart)
      {
        content = this.html.substring(this.searchStart, this.contentEnd);
      }
      else
      {
        content = this.html.substring(this.searchStart);
      }

      try
      {
        content = URLDecoder.decode(content, "utf-8");
      }
      catch (Exception ignore)
      {
      }
    }

    return content;
  }

  public boolean hasContent()
  {
    return this.contentEnd > 0;
  }

  /**
   * Inserts "<tag />" before the current tag and keeps the original tag after it. None of the
   * offsets are shifted.
   */
  public void replaceWithEmptyTag(String tag)
  {
    String firstPart = "";
    String lastPart = "";

    if (this.tagStart > 0)
    {
      firstPart = this.html.substring(0, this.tagStart);
    }

    if (this.tagStart >= 0 && this.tagStart < this.htmlLength)
    {
      lastPart = this.html.substring(this.tagStart);
    }

    this.html = firstPart + "<" + tag + " />" + lastPart;
    this.htmlLength = this.html.length();
  }

  /**
   * Finds the nearest "<name" before the current tag and the first "</name" after it. The result
   * is true when that closing tag lies at or after tagEnd, and a missing one gives -1 and so
   * false.
   */
  public boolean isWithinTag(String tagName)
  {
    String startTag = "<" + tagName;
    int tagStart = this.html.lastIndexOf(startTag, this.tagStart - 1);

    if (tagStart >= 0)
    {
      int tagEnd = this.html.indexOf("</" + tagName, tagStart);

      return tagEnd >= this.tagEnd;
    }

    return false;
  }

  /**
   * Cuts only [attrStart, attrEnd), so the whitespace in front of the attribute stays.
   */
  public void removeAttribute()
  {
    if (this.attrStart > 0 && this.attrEnd > this.attrStart && !this.attrRemoved)
    {
      this.html = this.html.substring(0, this.attrStart) + this.html.substring(this.attrEnd);

      int diff = this.attrEnd - this.attrStart;

      this.tagEnd -= diff;

      if (this.contentEnd > 0)
      {
        this.contentEnd -= diff;
      }

      this.htmlLength = this.html.length();

      this.attrRemoved = true;
    }
  }

  /**
   * Drops the text from tagStart up to searchStart, which is the start tag alone. The content and
   * the closing tag remain.
   */
  public void removeTag()
  {
    String firstPart = "";
    String lastPart = "";

    if (this.tagStart > 0)
    {
      firstPart = this.html.substring(0, this.tagStart);
    }

    if (this.searchStart < this.htmlLength)
    {
      lastPart = this.html.substring(this.searchStart);
    }

    this.html = firstPart + lastPart;
    this.htmlLength = this.html.length();
  }

  public void removeCssProperty(String propertyName)
  {
    if (!this.attrRemoved)
    {
      int ruleEnd;
      int ruleStart;
      int searchStart;
      String searchStr;

      String css = this.getAttributeValue();

      // Matches preceded by '-' are skipped. In "background-color: red; color: blue;", "color"
      // first matches at 11 after '-', then at 23. Its ';' at 34 is the last character, so the
      // result is "background-color: red;".
      ruleStart = css.indexOf(propertyName + ":");

      while (ruleStart > 0 && css.charAt(ruleStart - 1) == '-')
      {
        searchStart = ruleStart + 1;
        searchStr = propertyName + ":";

        ruleStart = css.indexOf(searchStr, searchStart);
      }

      if (ruleStart >= 0)
      {
        String firstPart = ruleStart <= 0 ? "" : css.substring(0, ruleStart);
        String lastPart = "";

        ruleEnd = css.indexOf(";", ruleStart);

        // A rule with no ';' is removed up to the end of the value.
        if (ruleEnd != -1 && ruleEnd != css.length() - 1)
        {
          lastPart = css.substring(ruleEnd + 1);
        }

        css = (firstPart + lastPart).trim();

        if (css.length() == 0)
        {
          this.removeAttribute();
        }
        else
        {
          this.setAttributeValue(css);
        }
      }
    }
  }

  /**
   * An attribute without a value is removed and added again as name='value' after the tag name.
   * Otherwise the value is spliced in place, and the offsets move by the length change, for
   * example +2 when "a" becomes "abc".
   */
  public void setAttributeValue(String value)
  {
    if (this.valueStart > 0 && this.valueEnd >= this.valueStart && !this.attrRemoved)
    {
      if (this.attrFound)
      {
        this.removeAttribute();
        this.addAttribute(this.currentAttrName, value);
      }
      else
      {
        this.html = this.html.substring(0, this.valueStart) + value + this.html.substring(this.valueEnd, this.htmlLength);

        int diff = this.valueEnd - this.valueStart;

        if (this.contentEnd > 0)
        {
          this.contentEnd -= diff;
          this.contentEnd += value.length();
        }

        this.tagEnd -= diff;
        this.tagEnd += value.length();

        this.attrEnd -= diff;
        this.attrEnd += value.length();
        this.valueEnd = this.valueStart + value.length();

        this.htmlLength = this.html.length();
      }
    }
  }

  @NonNull
  @Override
  public String toString()
  {
    return this.html;
  }
}

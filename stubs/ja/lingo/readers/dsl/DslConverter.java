/*
 * Stand-in for ja.lingo.readers.dsl.DslConverter, the DSL card reader of the ja.lingo dictionary
 * library, which no package registry serves. It turns the DSL card markup of an entry body into
 * the HTML that the description view renders with Html.fromHtml: [b], [i], [u], [sup], [sub],
 * [c] and [c name] (colour), [p] (label), [ex] (example), [mN] (margin, one line each),
 * <<word>> and [ref]word[/ref] (links to the entry with that title), ~ (the headword) and the
 * escapes \[ \] \~ \\. Other tags ([trn], [t], [lang], [com], [*] and the like) are dropped and
 * their text kept. HTML already in the body (edited or added entries) passes through unchanged.
 */
package ja.lingo.readers.dsl;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DslConverter {

    private static final String LINE_BREAK = "<br/>";

    private static final Pattern REF = Pattern.compile("<<(.+?)>>|\\[ref(?:\\s[^\\]]*)?\\](.+?)\\[/ref\\]");
    private static final Pattern TAG_OR_NEWLINE = Pattern.compile("\\[(/?)([^\\]\\s]+)(?:\\s+([^\\]]*))?\\]|\\r?\\n[ \\t]*");

    public DslConverter(Context context) {
    }

    /**
     * Converts one entry body. A ~ in the body stands for title; with an empty title it is kept.
     */
    public String convertBody(String title, String body) {
        String text = escape(body.trim());

        Matcher ref = REF.matcher(text);
        StringBuffer linked = new StringBuffer();
        while (ref.find()) {
            String word = ref.group(1) != null ? ref.group(1) : ref.group(2);
            ref.appendReplacement(linked, Matcher.quoteReplacement("<a href=\"" + word + "\">" + word + "</a>"));
        }
        ref.appendTail(linked);
        text = linked.toString();

        if (title != null && !title.isEmpty()) {
            text = text.replace("~", TextUtils.htmlEncode(title));
        }

        StringBuilder html = new StringBuilder();
        Matcher m = TAG_OR_NEWLINE.matcher(text);
        int last = 0;
        while (m.find()) {
            html.append(text, last, m.start());
            last = m.end();
            if (m.group(2) == null) {
                html.append(LINE_BREAK);
                continue;
            }
            boolean closing = !m.group(1).isEmpty();
            String tag = m.group(2);
            String param = m.group(3);
            if (tag.matches("m\\d*")) {
                // Each margin block starts a line, indented by its level above 1.
                if (!closing) {
                    if (html.length() > 0 && !endsWithBreak(html)) html.append(LINE_BREAK);
                    int level = tag.length() > 1 ? Integer.parseInt(tag.substring(1)) : 1;
                    for (int i = 1; i < level; i++) html.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                }
            } else if (tag.equals("b") || tag.equals("i") || tag.equals("u") || tag.equals("sup") || tag.equals("sub")) {
                html.append(closing ? "</" + tag + ">" : "<" + tag + ">");
            } else if (tag.equals("c")) {
                html.append(closing ? "</font>" : "<font color=\"" + (param == null ? "green" : param.trim()) + "\">");
            } else if (tag.equals("p")) {
                html.append(closing ? "</font></i>" : "<i><font color=\"green\">");
            } else if (tag.equals("ex")) {
                html.append(closing ? "</font>" : "<font color=\"gray\">");
            }
        }
        html.append(text, last, text.length());
        return html.toString();
    }

    private static boolean endsWithBreak(StringBuilder html) {
        return html.length() >= LINE_BREAK.length()
                && html.lastIndexOf(LINE_BREAK) == html.length() - LINE_BREAK.length();
    }

    /**
     * Replaces the escaped characters with HTML entities, so that the later steps leave them as
     * text.
     */
    private static String escape(String body) {
        StringBuilder out = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (ch == '\\' && i + 1 < body.length()) {
                char next = body.charAt(++i);
                out.append(next == '[' || next == ']' || next == '~' || next == '\\' ? "&#" + (int) next + ";" : String.valueOf(next));
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }
}

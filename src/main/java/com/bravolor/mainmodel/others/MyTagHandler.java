/*
 * Handles tags that Html.fromHtml passes to a custom TagHandler: strike and s become strikethrough
 * spans, and ul, ol and li become indented list lines. tagStack records which kinds of list are
 * open, innermost on top. olCounters holds the next number for each open ordered list, so an outer
 * list resumes its own count after an inner one closes. Strikethrough and ordered items use the
 * same pattern: a zero-length marker span at the opening tag, replaced by a ranged span when the
 * closing tag arrives.
 */
package com.bravolor.mainmodel.others;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class MyTagHandler implements Html.TagHandler {

    /**
     * Pixel margin unit; listItemIndent comes to 50.
     */
    private final static int indent = 10;
    private final static int listItemIndent = indent * 5;

    Stack<String> tagStack = new Stack<String>();
    Stack<Integer> olCounters = new Stack<Integer>();
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        if(tag.equalsIgnoreCase("strike") || tag.equals("s")) {
            processStrike(opening, output);
        }

        else if (tag.equalsIgnoreCase("ul")) {
            if (opening)
                tagStack.push(tag);
            else
            {
                tagStack.pop();
                output.append("\n");
            }

        }
        else if (tag.equalsIgnoreCase("ol")) {
            if (opening)
            {
                tagStack.push(tag);
                // Each ordered list starts counting at 1 on its own counter.
                olCounters.push(1).toString();
            }
            else
            {
                tagStack.pop();
                // Popping restores the counter of the enclosing ordered list, if there is one.
                olCounters.pop().toString();
                output.append("\n");
            }
        }
        else if (tag.equalsIgnoreCase("li"))
        {
            if (opening) {

                // Starts each item on its own line unless the text is empty or already ends with a
                // newline.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }
                // Expects li inside ul or ol; with no open list the stack is empty and peek
                // throws.
                String parentTag = tagStack.peek();
                if (parentTag.equalsIgnoreCase("ol")) {
                    // Places a zero-length Ol marker where this item starts; end() later turns it
                    // into the leading-margin span.
                    start(output, new Ol());
                    int len = output.length();
                    // Example: for the second item the counter is 2, so "\t\t\t2. " is appended
                    // and made bold, and the counter becomes 3.
                    output.append("\t\t\t" + olCounters.peek().toString() + ". ");
                    // setSpan failures are swallowed so that a bad range does not stop the parse.
                    try {
                        output.setSpan(new StyleSpan(Typeface.BOLD), len, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    catch (Exception e){}
                    olCounters.push(olCounters.pop() + 1);
                } else if (parentTag.equalsIgnoreCase("ul")) {
                    output.append("\t\t\t" + " " + (char) 8226 + " ");
                }

            }
            else
            {
                if (tagStack.peek().equalsIgnoreCase("ul")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                } else if (tagStack.peek().equalsIgnoreCase("ol")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    // tagStack holds only ul and ol, so its size is the list nesting depth. Depth
                    // 1 gives 0, depth 2 gives 1*50 = 50, and depth 3 gives 2*50 - 1*50 = 50, so
                    // any depth above 1 comes to 50.
                    int marginIndex;
                    if (tagStack.size() > 2)
                        marginIndex = (tagStack.size() - 1) * listItemIndent - ((tagStack.size() - 2) * listItemIndent);
                    else
                        marginIndex = (tagStack.size()-1) * listItemIndent;
                    end(output, Ol.class, new LeadingMarginSpan.Standard(marginIndex));
                }
            }
        }
    }

    private static class Ol {}

    private static void start(Editable text, Object mark) {
        int len = text.length();
        try {
            text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
        } catch (Exception ignored) {
        }
    }

    /**
     * Finds the last span of the given kind and removes it; if text followed its start, applies
     * repl from that start to the current end. An empty item, where the start equals len, gets no
     * replacement span.
     */
    private static void end(Editable text, Class kind, Object repl) {
        int len = text.length();
        Object obj = getLast(text, kind);
        int where = text.getSpanStart(obj);

        text.removeSpan(obj);

        if (where != len) {
            try {
                text.setSpan(repl, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the last element of the array that getSpans gives, or null when there is none.
     */
    private static Object getLast(Spanned text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);

        if (objs.length == 0) {
            return null;
        } else {
            return objs[objs.length - 1];
        }
    }

    /**
     * An opening tag marks the current end with a zero-length strikethrough flagged
     * SPAN_MARK_MARK. The closing tag swaps that mark for a strikethrough covering the text
     * between the two tags.
     */
    private void processStrike(boolean opening, Editable output) {
        int len = output.length();
        if(opening) {
            try{
                output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
            }catch (Exception e){}

        } else {
            Object obj = getLastStartMarker(output, StrikethroughSpan.class);
            int where = output.getSpanStart(obj);
            output.removeSpan(obj);
            if (where != len) {
                try{
                    output.setSpan(new StrikethroughSpan(), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }catch (Exception e){}

            }
        }
    }

    /**
     * Walks the spans from the end of the array and returns the first whose flags are exactly
     * SPAN_MARK_MARK, skipping finished strikethroughs, which carry SPAN_EXCLUSIVE_EXCLUSIVE;
     * returns null when none match.
     */
    private static Object getLastStartMarker(Editable text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0)
            return null;

        for (int i = objs.length; i > 0; i--) {
            if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                return objs[i - 1];
            }
        }

        return null;
    }
}

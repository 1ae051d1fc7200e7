package span;

/**
 * Marks where a paragraph starts after a blank line in a chapter's text (the second newline of
 * each "\n\n"), so the page code can tell paragraph breaks from line breaks.
 */
public final class ParagraphStartSpan {
}

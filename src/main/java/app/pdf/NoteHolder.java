package app.pdf;

/**
 * Gives NoteDialog the page whose highlights it saves.
 */
public final class NoteHolder {
    public final ReaderPageFragment controller;

    public NoteHolder(ReaderPageFragment controller) {
        this.controller = controller;
    }
}

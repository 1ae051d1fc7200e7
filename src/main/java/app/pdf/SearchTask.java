/*
 * Searches a book in the background for SearchResultsFragment. Each query word is looked up in a
 * JSON word index stored in the book archive, each hit page is tagged with its chapter, and the
 * hits are sorted, merged across words and deduplicated. It reads initialQuery and writes
 * pendingItems, foundItems, tocEntries and fileInfo on the owner, so SearchQueryListener clears
 * those lists before each run. onPostExecute then hands the list to showResults or shows the empty
 * hint.
 */
package app.pdf;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import app.book.BookArchive;
import co.ixtara.app.util.ArabicSearch;
import model.Chapter;

import co.ixtara.reader.api.Font;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchTask extends AsyncTask {

    public final SearchResultsFragment owner;

    public SearchTask(SearchResultsFragment searchResultsFragment) {
        super();
        this.owner = searchResultsFragment;
    }

    @Override
    public final Object doInBackground(Object[] array) {
        Void[] voids = (Void[]) array;
        int defaultFlag = SearchResultsFragment.DEFAULT_FLAG;

        List<SearchResult> search_result = null;
        Log.d("C", "doInBackground: called");
        // Chapters and book info load on the background thread. If either is null, the task
        // returns null and the empty hint is shown.
        owner.tocEntries = BookArchive.loadChapters(owner.bookPath);
        owner.fileInfo = BookArchive.getBookInfo(owner.bookPath);

        if (owner.fileInfo != null && owner.tocEntries != null) {
            // Each raw part goes to pendingItems. Only parts whose normalized form is longer than
            // 2 characters are searched, and at most the first 10.
            String[] queryParts = owner.initialQuery.trim().split("\\s+");
            for (String qPart : queryParts) {
                owner.pendingItems.add(qPart);
                String q = ArabicSearch.normalizeArabicWord(qPart, owner.fileInfo.formatVersion);
                if (q.length() > 2) {
                    owner.foundItems.add(q);
                }
            }
            if (owner.foundItems.size() > 10) {
                owner.foundItems.subList(10, owner.foundItems.size()).clear();
            }

            LinkedList<SearchResult> result = new LinkedList<>();
            LinkedList<SearchResult> mergedSorted;
            boolean isArabic = owner.fileInfo.language.equals("ar");

            // Each term reopens the archive and parses its whole index file.
            for (String term : (ArrayList<String>) owner.foundItems) {
                String bookPath = owner.bookPath;
                int formatVersion = owner.fileInfo.formatVersion;
                String fileName;
                // The index file depends on the term's first character. For English, a first
                // letter after 'm' selects en_index1 and anything else en_index2, so "nile" reads
                // en_index1 and "map" reads en_index2. Arabic terms split the same way at 'ظ',
                // using ar_-prefixed names from format version 6 on.
                if (isArabic) {
                    if (term.charAt(0) > 'ظ') {
                        if (formatVersion >= 6) {
                            fileName = "Index/ar_index1.json";
                        } else {
                            fileName = "Index/index1.json";
                        }
                    } else {
                        if (formatVersion >= 6) {
                            fileName = "Index/ar_index2.json";
                        } else {
                            fileName = "Index/index2.json";
                        }
                    }
                } else {
                    if (term.charAt(0) > 'm') {
                        fileName = "Index/en_index1.json";
                    } else {
                        fileName = "Index/en_index2.json";
                    }
                }
                Map<String, Integer[]> index = null;
                File file = new File(bookPath);
                if (file.exists()) {

                    ZipFile zip = null;
                    try {
                        zip = new ZipFile(file);
                        ZipEntry entry = zip.getEntry(fileName);
                        if (entry == null) {
                            zip.close();
                        } else {
                            InputStream is = zip.getInputStream(entry);
                            byte[] bytes;
                            // Books before format version 10 store the index as plain bytes; later
                            // ones go through decryptInflate.
                            if (formatVersion < 10) {
                                bytes = BookArchive.readStream(is);
                            } else {

                                bytes = BookArchive.decryptInflate(is);
                            }
                            String indexJSON = new String(bytes, "utf8");
                            is.close();
                            zip.close();

                            index = new HashMap<>();
                            JSONObject data = new JSONObject(indexJSON);
                            Iterator<?> keys = data.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                // Only array values are kept, and optInt turns a non-numeric
                                // element into 0.
                                if (data.get(key) instanceof JSONArray) {
                                    JSONArray list_ = (JSONArray) data.get(key);
                                    Integer[] pages = new Integer[list_.length()];
                                    for (int i = 0; i < list_.length(); i++) {
                                        pages[i] = list_.optInt(i);
                                    }
                                    index.put(key, pages);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // Any read or parse failure drops this term's index, and the term is
                        // skipped below.
                        index = null;
                        if (zip != null) {
                            try {
                                zip.close();
                            } catch (Exception closeFailure) {
                                // nothing more to release
                            }
                        }
                    }


                }

                if (index == null) continue;

                Integer[] pages = index.get(term);
                if (pages == null) continue;

                // At most 5000 pages per term are used.
                if (pages.length > 5000) {
                    pages = Arrays.copyOf(pages, 5000);
                }
                for (Integer page : pages) {
                    // entries past the start of the last chapter belong to it
                    int chapter = 0;
                    Chapter[] toc = owner.tocEntries;
                    int chapterNum = 0;
                    while (chapterNum < toc.length) {
                        if (chapterNum >= toc.length - 1) {
                            chapter = chapterNum + 1;
                            break;
                        }
                        if (page >= toc[chapterNum].startOffset && page < toc[chapterNum + 1].startOffset) {
                            chapter = chapterNum + 1;
                            break;
                        }
                        chapterNum++;
                    }

                    result.add(new SearchResult(term, page, chapter));
                }
            }

            // Sorting uses SearchResult's own ordering, and the merge below compares only
            // neighbours in this order.
            Collections.sort(result);
            // With several terms, neighbouring hits in one chapter are combined. A pair stays
            // separate when the next hit's first word is already in the current group or the
            // combined length would exceed 160. Each accepted combination is added and becomes the
            // group carried on to the next pair.
            if (owner.foundItems.size() > 1) {

                SearchResult latest = null;
                mergedSorted = new LinkedList<>();
                for (int i = 0; i < result.size() - 1; i++) {
                    if (latest == null)
                        latest = result.get(i);

                    SearchResult next = result.get(i + 1);
                    if (latest.chapterNumber != next.chapterNumber) {
                        mergedSorted.add(latest);
                        latest = null;
                        continue;
                    }
                    boolean contains = false;
                    for (String word : latest.words) {
                        if (next.words[0].equals(word)) {
                            contains = true;
                            break;
                        }
                    }
                    SearchResult merged = new SearchResult(latest, next);
                    if (contains || merged.length > 160) {
                        mergedSorted.add(latest);
                        latest = null;
                        continue;
                    }
                    mergedSorted.add(merged);
                    latest = merged;
                }
                // When the last pair ended a group, or there was only one hit, the final hit is
                // still missing and is appended here.
                if (latest == null && !result.isEmpty()) {
                    mergedSorted.add(result.getLast());
                }

                Collections.sort(mergedSorted);
            } else {
                mergedSorted = result;
            }
            // Above 5000 results, only the first 4999 are kept.
            if (mergedSorted.size() > 5000) {
                search_result = mergedSorted.subList(0, 4999);
            } else {
                search_result = mergedSorted;

            }
            // Drops any entry equal to the one kept before it, so each run of equal neighbours
            // collapses to one entry.
            ListIterator<SearchResult> iterator = search_result.listIterator();
            if (iterator.hasNext()) {
                SearchResult first = iterator.next();
                while (iterator.hasNext()) {
                    SearchResult other = iterator.next();
                    if (first.equals(other)) {
                        iterator.remove();
                    } else {
                        first = other;
                    }
                }
            }
        }
        return search_result;
    }

    @Override
    public final void onPostExecute(Object s) {
        // A non-empty list sets the bar's maximum to the result count before showResults. A null
        // or empty list shows the empty hint in the default font and hides the bar.
        List<SearchResult> result = (List<SearchResult>) s;
        if (result != null && result.size() != 0) {
            owner.emptyHint.setVisibility(View.GONE);
            owner.progressBar.setIndeterminate(false);
            owner.progressBar.setMax(result.size());
            SearchResultsFragment.showResults(owner, result);
        } else {
            owner.emptyHint.setVisibility(View.VISIBLE);
            owner.emptyHint.setTypeface(Font.DEFAULT.getTypeface());
            owner.progressBar.setVisibility(View.GONE);
        }
    }
}

package co.ixtara.reader;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.panels.ReaderPagerAdapter;

import co.ixtara.reader.api.NotesAndMarks;

import java.util.ArrayList;
import java.util.List;

/**
 * The book's notes-and-marks and table-of-contents tabs (R.layout.tabs_layout: toolbar, pager
 * with pager_title_strip). The reader hands the book over through the static setters before
 * starting it. The tabs finish this activity themselves with RESULT_OK and the chosen position as
 * the long extra "gotoPosition".
 * <p>
 * Extras: "type" 222 opens on the notes tab, otherwise the contents tab is shown first; "player"
 * true when started from the audio player, which lists every chapter rather than only the titled
 * ones.
 */
public class TabsActivity extends AppCompatActivity {

    private static String bookPath;
    private static List<NotesAndMarks> marks = new ArrayList<>();
    private static String bookTitle;

    public static void setBookPath(String path) {
        bookPath = path;
    }

    @SuppressWarnings("unchecked")
    public static void setMarks(List notesAndMarks) {
        marks = notesAndMarks == null ? new ArrayList<>() : new ArrayList<NotesAndMarks>(notesAndMarks);
    }

    public static void setBookTitle(String title) {
        bookTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab fragments are built with the book from the static fields, so saved fragments
        // are not restored.
        super.onCreate(null);
        setContentView(R.layout.tabs_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
            actionBar.setDisplayShowTitleEnabled(bookTitle != null);
            if (bookTitle != null) {
                actionBar.setTitle(bookTitle);
            }
        }

        boolean fromPlayer = getIntent().getBooleanExtra("player", false);
        ReaderPagerAdapter adapter = new ReaderPagerAdapter(getSupportFragmentManager(), this, bookPath, !fromPlayer, marks);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
        int type = getIntent().getIntExtra("type", 0);
        pager.setCurrentItem(type == 222 ? 0 : adapter.getCount() - 1, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Holds one book row from the legacy store: file paths, reader settings, catalog text, reading
 * position, timestamps and several yes/no flags kept as ints. When the class loads, the embedded
 * JSON is parsed once into a class-wide map, and all instances share it. getBookId uses that map
 * to translate the stored id into a second id, while getId returns the stored value untouched.
 * Flag setters write 1 or 0, and flag getters read any nonzero int as true.
 */
package co.ixtara.app.database.legacy.data;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class LegacyBook implements Serializable {

    /**
     * A JSON object whose keys and values are both numeric strings. The static block runs
     * Integer.parseInt on each of them, so any non-numeric entry would end the loading early.
     */
    private static final String ID_MAPPING = "{\"7148\":\"7272\",\"7149\":\"7270\",\"7150\":\"7271\",\"7151\":\"7266\",\"7152\":\"7267\",\"7153\":\"7268\",\"7154\":\"7273\",\"7155\":\"7234\",\"7156\":\"7274\",\"7157\":\"7275\",\"7158\":\"7237\",\"7160\":\"7276\",\"7161\":\"7277\",\"7162\":\"7278\",\"7163\":\"7241\",\"7164\":\"7279\",\"7165\":\"7280\",\"7166\":\"7244\",\"7167\":\"7245\",\"7169\":\"7247\",\"7170\":\"7248\",\"7171\":\"7249\",\"7172\":\"7250\",\"7173\":\"7251\",\"7174\":\"7252\",\"7175\":\"7284\",\"7176\":\"7254\",\"7177\":\"7281\",\"7178\":\"7256\",\"7179\":\"7282\",\"7180\":\"7258\",\"7181\":\"7259\",\"7182\":\"7260\",\"7183\":\"7261\",\"7185\":\"7285\",\"7186\":\"7283\",\"7187\":\"7286\",\"7188\":\"7287\",\"7189\":\"7288\",\"7190\":\"7289\",\"7192\":\"7291\",\"7193\":\"7292\",\"7194\":\"7293\",\"7196\":\"7295\",\"7197\":\"7296\",\"7198\":\"7297\",\"7199\":\"7298\",\"7200\":\"7299\",\"7201\":\"7300\",\"7202\":\"7301\",\"7203\":\"7302\",\"7204\":\"7303\",\"7205\":\"7304\",\"7208\":\"7307\",\"7209\":\"7308\",\"7210\":\"7309\",\"7211\":\"7310\",\"7212\":\"7311\",\"7213\":\"7312\",\"7214\":\"7313\",\"7216\":\"7315\",\"7217\":\"7316\",\"7218\":\"7317\",\"7219\":\"7318\",\"7221\":\"7320\",\"7222\":\"7321\",\"7224\":\"7323\",\"7225\":\"7324\",\"7226\":\"7325\",\"7228\":\"7327\",\"7229\":\"7353\",\"7230\":\"7328\",\"7231\":\"7329\",\"7232\":\"7330\",\"7233\":\"7331\",\"7234\":\"7332\",\"7235\":\"7333\",\"7236\":\"7334\",\"7237\":\"7335\",\"7238\":\"7336\",\"7239\":\"7337\",\"7240\":\"7338\",\"7241\":\"7339\",\"7242\":\"7340\",\"7243\":\"7341\",\"7244\":\"7342\",\"7245\":\"7343\",\"7246\":\"7344\",\"7247\":\"7345\",\"7248\":\"7346\",\"7249\":\"7347\",\"7251\":\"7349\",\"7252\":\"7350\",\"7253\":\"7269\",\"7254\":\"7352\"}";

    /**
     * Inverse of ID_MAPPING: it is keyed by the JSON values and holds the JSON keys. It is filled
     * once during static initialization and is only read after that.
     */
    private static final HashMap<Integer, Integer> sIdMapping = new HashMap<>();

    static {
        // A parse failure is caught silently. Entries put before the failure stay, later ones are
        // absent, and getBookId then returns the raw id for those.
        try {
            JSONObject mappingJson = new JSONObject(ID_MAPPING);
            Iterator<String> keysIterator = mappingJson.keys();
            while (keysIterator.hasNext()) {
                String oldId = keysIterator.next();
                String newId = mappingJson.optString(oldId, "0");
                // Stores the pair reversed, so "7148":"7272" becomes 7272 -> 7148. If two keys
                // shared one value, the key that keys() yields last would win, and JSONObject
                // promises no key order.
                sIdMapping.put(Integer.parseInt(newId), Integer.parseInt(oldId));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Raw stored id, which getId returns as is and getBookId may translate through sIdMapping.
     */
    private int id;
    private String epubPath;
    private String coverPath;
    // start of settings
    private int style;
    private int lineSpacing;
    private int fontType;
    private int fontSize;
    // end of settings
    private String title;
    private String subTitle;
    private String category;
    private int position;
    private String author;
    private String publisher;
    private String sourceCategory;
    private String bookMd5;
    private int part;
    /**
     * isSaved, isJustified, isFavorite, isSyncBook and isLocal are ints used as booleans. The
     * setters below write only 1 or 0, and the getters treat any nonzero value as true.
     */
    private int isSaved;
    private int isJustified;
    private Date lastOpened;
    private Date lastModified;
    private long length;
    private int isFavorite;
    private int isSyncBook;
    private int isLocal;

    public LegacyBook() {
    }

    /**
     * Builds a placeholder with id -1 and both titles set to "debug", while every other field
     * keeps its default of null or 0. -1 is never a key of sIdMapping, whose keys all parse from
     * four-digit strings, so getBookId returns -1 for this object.
     */
    public LegacyBook(String path) {
        this.epubPath = path;
        this.id = -1;
        this.title = "debug";
        this.subTitle = "debug";
    }

    /**
     * Returns the mapped id when the stored id is a key of sIdMapping, otherwise the stored id
     * itself. For example, a stored 7272 yields 7148, while 7148 is not a key and comes back as
     * 7148.
     */
    public int getBookId() {
        if (sIdMapping.containsKey(id)) {
            return sIdMapping.get(id);
        }
        return id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return epubPath;
    }

    public void setPath(String path) {
        this.epubPath = path;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public int getFontType() {
        return fontType;
    }

    public void setFontType(int fontType) {
        this.fontType = fontType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getSourceCategory() {
        return sourceCategory;
    }

    public void setSourceCategory(String sourceCategory) {
        this.sourceCategory = sourceCategory;
    }

    public String getBookMd5() {
        return bookMd5;
    }

    public void setBookMd5(String bookMd5) {
        this.bookMd5 = bookMd5;
    }

    public int getPart() {
        return part;
    }

    public void setPart(int part) {
        this.part = part;
    }

    public boolean isSaved() {
        return isSaved != 0;
    }

    public boolean getIsJustified() {
        return isJustified != 0;
    }

    public void setIsJustified(boolean isJustified) {
        this.isJustified = isJustified ? 1 : 0;
    }

    public void setIsSaved(boolean isSaved) {
        this.isSaved = isSaved ? 1 : 0;
    }


    @Override
    public String toString() {
        // The output is labelled "Book{", and isSaved, isJustified and lastModified are left out
        // of it.
        return "Book{" +
                "id=" + id +
                ", epubPath='" + epubPath + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", style=" + style +
                ", lineSpacing=" + lineSpacing +
                ", fontType=" + fontType +
                ", fontSize=" + fontSize +
                ", title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", category='" + category + '\'' +
                ", position=" + position +
                ", author='" + author + '\'' +
                ", publisher='" + publisher + '\'' +
                ", sourceCategory='" + sourceCategory + '\'' +
                ", bookMd5='" + bookMd5 + '\'' +
                ", lastOpened=" + lastOpened +
                ", length=" + length +
                ", part=" + part +
                ", isFavorite=" + isFavorite +
                ", isSyncBook=" + isSyncBook +
                ", isLocal=" + isLocal +
                '}';
    }

    public Date getLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(Date lastOpened) {
        this.lastOpened = lastOpened;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public boolean isFavorite() {
        return isFavorite != 0;
    }

    /**
     * This setter, setSyncBook and setLocal branch to write 1 or 0, the same values setIsSaved and
     * setIsJustified produce, so a flag set here reads back unchanged.
     */
    public void setFavorite(boolean favorite) {
        if (favorite) {
            this.isFavorite = 1;
        } else {
            this.isFavorite = 0;

        }
    }

    public boolean isSyncBook() {
        return isSyncBook != 0;
    }

    public void setSyncBook(boolean syncBook) {
        if (syncBook) {
            this.isSyncBook = 1;
        } else {
            this.isSyncBook = 0;
        }
    }

    public boolean isLocal() {
        return isLocal != 0;
    }

    public void setLocal(boolean localBook) {
        if (localBook) {
            this.isLocal = 1;
        } else {
            this.isLocal = 0;
        }
    }

    /**
     * Neither constructor sets lastModified, so it stays null until setLastModified runs;
     * lastOpened behaves the same way.
     */
    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}

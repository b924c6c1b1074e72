package de.dradetix.textbrowser2;

/**
 * One stored favorite: its url and the row number that DBHelper reads with it.
 */
public class FavoriteModel {

    private String url;
    private long count;

    public FavoriteModel(String url, String title, long count) {
        this.url = url;
        this.count = count;
    }

    public String getUrl() {
        return url;
    }

    public long getCount() {
        return count;
    }
}

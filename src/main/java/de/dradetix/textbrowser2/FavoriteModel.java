package de.dradetix.textbrowser2;

/**
 * One stored favorite: its url and its row id.
 */
public class FavoriteModel {

    private String url;
    private long id;

    public FavoriteModel(String url, String title, long id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public long getId() {
        return id;
    }
}

/*
 * Plain mutable holder for one item's title and link; it is filled through the setters, and both
 * fields stay null until set.
 */
package es.dravaza.conanmobile.osi_recommendations.parsers;

/**
 * Recomendación de la OSI: título y enlace de un elemento item.
 */
public class ItemBean {

    private String title;
    private String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
